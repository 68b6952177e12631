/*
 * Runs weighing self-learning on the connected controller through the Bluetooth command helpers
 * inherited from SelfStudy, and sets three weighing parameters before it runs.
 * uploadWeighParameter starts reads of two parameters. The read handler copies each reply into the
 * shared mParametersByte buffer, changes one bit and writes the buffer back only when the stored
 * bit differs from the requested value. The third parameter is written directly without a read.
 * startSelfLearning shows a progress dialog and sends a light or full load start command, and
 * mHandler turns each status reply into dialog text, vibration and a confirm button.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

/**
 * 称重自学习：轻载一键自学习和全量程一键自学习
 * <p>
 * Weigh self-learning: light load and full load self-learning
 */
public class WeighStudy extends SelfStudy {

    /**
     * The parameter descriptors stay null until uploadWeighParameter builds them, so the read
     * handler depends on that call having run first.
     */
    public WeighStudy(Context context) {
        super(context);
    }


    /*∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷全局变量∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷*/

    private static final String TAG = "WeighStudy";

    /**
     * These are the values startSelfLearning accepts as type. Any other value shows the dialog but
     * sends no command.
     */
    public static final int FULL_LOAD_SELFLEARNING = 1;

    public static final int LIGHT_LOAD_SELFLEARNING = 0;
    /**
     * 称重方式所在位
     * <br> Weigh Manner bit position
     */
    private static final int WEIGH_MANNER_POSITION = 23;

    /**
     * 负载比较源选择参数ID：358
     * <br> Load Source Select Parameter ID :358
     */
    private static final int LOAD_SOURCE_SEL_ID = 358;

    /**
     * 负载比较源选择参数序号
     * <br> Load Source Select Parameter order
     */
    private static final int LOAD_SOURCE_SEL_ORDER = 0;

    /**
     * 负载有效参数ID：268
     * <br> Load Enable Parameter ID :268
     */
    private static final int LOAD_ENABLE_ID = 268;

    /**
     * 负载有效参数序号
     * <br> Load Enable Parameter order
     */
    private static final int LOAD_ENABLE_ORDER = 1;


    /**
     * 功能选择1参数ID：310
     * <br> Function Selection 1 Parameter ID :310
     */
    private static final int FUNTION_SELECT1_ID = 310;


    /**
     * 功能选择1参数序号
     * <br> Function Selection 1 Parameter order
     */
    private static final int FUNTION_SELECT1_ORDER = 2;


    /**
     * 负载有效参数，负载比较源选择参数
     * <br> Load Enable parameter, Load Source Select parameter
     */
    private Parameter mLoadEnableParameter, mLoadSourceSelParameter;


    /**
     * 功能选择1参数
     * <br> Function Selection 1 parameter
     */
    private Parameter mFuntionSelect1Parameter;

    /**
     * 称重方式
     * <br> Weigh Manner
     */
    private int mWeighManner = 0;

    /**
     * 负载有效
     * <br> Laod Enable
     */
    private int mLoadEnable = 0;

    /**
     * 是否继续上传
     * <br> Is it continue uploading
     */
    private boolean isContinueUpload = true;

    /**
     * 参数数据字节
     * <br> Parameter data bytes
     */
    private byte[] mParametersByte = new byte[4];

    /*∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷Handler Start∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷*/

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        // msg.what tells which command a reply belongs to: 5 for full load, 6 for light load, 7
        // for cancel, as tagged in startSelfLearning and stopSelfLearing. msg.obj is the reply as
        // a string, or null when no reply arrived.
        public void handleMessage(android.os.Message msg) {

            String infoString = "";
            String learnType;

            // With no reply, the dialog shows the failure text and switches to a confirm button,
            // whichever command was sent.
            if (null == msg.obj) {

                infoString = mContext.getResources().getString(R.string.setupwizard_dialog_runningdelay_failure);

                mDialogAlert.setMessage(infoString);
                changeDialogButtonToConfirmDismiss();

            } else {

                infoString = (String) msg.obj;

                // The status code is the two characters at index 4 and 5, so the reply must be at
                // least six characters long or substring throws. For example, a reply with "03" in
                // those places gives learnType "03".
                learnType = infoString.substring(4, 6);

                switch (msg.what) {
                    case 5:
                        // Full Load SelfLearning
                        infoString = mContext.getResources().getString(
                                R.string.comfortdebugging_radiobtn_fullweigh_selflearning_name);
                        // "01" means learning is still running. The name set just above is
                        // replaced by the in-progress text, and the cancel button stays.
                        if (learnType.equals("01")) {
                            infoString = mContext.getResources().getString(R.string.setupwizard_dialog_learning);
                            infoString += mContext.getResources().getString(R.string.setupwizard_dialog_learning_alert_add);

                            mDialogAlert.setMessage(infoString);
                        } else if (learnType.equals("02")) {

                            // Codes "02" to "04" each end the run: the phone vibrates for 500 ms,
                            // the result text is appended to the full-load name, and a confirm
                            // button replaces cancel. Any code other than "01" to "04" leaves the
                            // dialog unchanged.
                            mVibrator.vibrate(500);

                            infoString += mContext.getResources().getString(R.string.setupwizard_dialog_runningsuccess);

                            mDialogAlert.setMessage(infoString);
                            changeDialogButtonToConfirmDismiss();
                        } else if (learnType.equals("03")) {

                            mVibrator.vibrate(500);

                            infoString += mContext.getResources().getString(
                                    R.string.setupwizard_dialog_runningfailureofelevatorboard);

                            mDialogAlert.setMessage(infoString);
                            changeDialogButtonToConfirmDismiss();
                        } else if (learnType.equals("04")) {

                            mVibrator.vibrate(500);

                            infoString += mContext.getResources().getString(
                                    R.string.setupwizard_dialog_runningfailureofinverter);

                            mDialogAlert.setMessage(infoString);
                            changeDialogButtonToConfirmDismiss();
                        }

                        break;

                    // Handled the same way as case 5, with the light-load name as the prefix. For
                    // example, code "02" shows that name followed by the success text.
                    case 6:
                        // Light Load SelfLearning
                        infoString = mContext.getResources().getString(
                                R.string.comfortdebugging_radiobtn_lightweigh_selflearning_name);
                        if (learnType.equals("01")) {
                            infoString = mContext.getResources().getString(R.string.setupwizard_dialog_learning);
                            infoString += mContext.getResources().getString(R.string.setupwizard_dialog_learning_alert_add);

                            mDialogAlert.setMessage(infoString);
                        } else if (learnType.equals("02")) {

                            mVibrator.vibrate(500);

                            infoString += mContext.getResources().getString(R.string.setupwizard_dialog_runningsuccess);

                            mDialogAlert.setMessage(infoString);
                            changeDialogButtonToConfirmDismiss();
                        } else if (learnType.equals("03")) {

                            mVibrator.vibrate(500);

                            infoString += mContext.getResources().getString(
                                    R.string.setupwizard_dialog_runningfailureofelevatorboard);

                            mDialogAlert.setMessage(infoString);
                            changeDialogButtonToConfirmDismiss();
                        } else if (learnType.equals("04")) {

                            mVibrator.vibrate(500);

                            infoString += mContext.getResources().getString(
                                    R.string.setupwizard_dialog_runningfailureofinverter);

                            mDialogAlert.setMessage(infoString);
                            changeDialogButtonToConfirmDismiss();
                        }

                        break;

                    // The cancel reply is only logged. infoString still holds the raw reply here,
                    // and the dialog is left as it is.
                    case 7:
                        // Cancel SelfLearning
                        Logger.d(TAG, "MotorSelfLearning:Cancel SelfLearning\uff1a" + infoString);

                        break;

                    default:
                        break;
                }

            }

        }
    };


    /**
     * 读取不同参数后的句柄
     * <br> Read different parameters after handle
     */
    @SuppressLint("HandlerLeak")
    private final Handler mReadDifferentParameterHandler = new Handler() {

        // Receives the current value of a parameter read started by uploadWeighParameter. msg.what
        // is matched against the parameter IDs, msg.obj holds the raw bytes, and a null obj only
        // shows a toast.
        public void handleMessage(android.os.Message msg) {

            if (null == msg.obj) {

                String infoString = mContext.getResources().getString(R.string.setupwizard_dialog_reddelay_failure);

                displayToast(infoString);

            } else {

                switch (msg.what) {

                    case LOAD_ENABLE_ID:

                        // Only byte 0 of the shared buffer is refreshed here, so the bit changed
                        // below must lie in the first byte. getNum builds masks for bits 0 to 7
                        // only.
                        System.arraycopy((byte[]) msg.obj, 0, mParametersByte, 0, 1);

                        // A write happens only when the stored bit differs from mLoadEnable. For
                        // example, with several = 3, a set bit and mLoadEnable 0 gives mask 247,
                        // which clears bit 3; a clear bit and mLoadEnable 1 ORs in 8. When the bit
                        // already matches, nothing is sent.
                        if (DataUtil.getBooleanFrom((byte[]) msg.obj, mLoadEnableParameter.several)) {
                            if (mLoadEnable == 0) {

                                mParametersByte[0] &= getNum(false, mLoadEnableParameter.several);

                                uploadSpeciaParameter(mLoadEnableParameter);
                            }

                        } else {
                            if (mLoadEnable == 1) {

                                mParametersByte[0] |= getNum(true, mLoadEnableParameter.several);

                                uploadSpeciaParameter(mLoadEnableParameter);
                            }
                        }

                        break;

                    case FUNTION_SELECT1_ID:

                        // All four bytes are copied because the weigh-manner bit is tested by its
                        // position, 23, across the whole buffer.
                        System.arraycopy((byte[]) msg.obj, 0, mParametersByte, 0, 4);

                        if (DataUtil.getBooleanFrom(mParametersByte, WEIGH_MANNER_POSITION)) {
                            // The flag is changed as bit 7 of byte 2; 2 × 8 + 7 gives the 23
                            // tested above when bits are counted eight per byte from byte 0.
                            // Clearing uses mask 127 and setting ORs in 128, and nothing is
                            // written when the bit already equals mWeighManner.
                            if (mWeighManner == 0) {

                                mParametersByte[2] &= getNum(false, 7);

                                // The other bytes keep the values just read, so the upload writes
                                // back the read value with only this bit changed.
                                uploadSpeciaParameter(mFuntionSelect1Parameter);
                            }

                        } else {
                            if (mWeighManner == 1) {

                                mParametersByte[2] |= getNum(true, 7);

                                uploadSpeciaParameter(mFuntionSelect1Parameter);
                            }
                        }

                        break;
                }

            }
        }

    };


    /**
     * 写入句柄
     * <br> Write handle
     */
    @SuppressLint("HandlerLeak")
    private final Handler mWriteHandler = new Handler() {

        // Reports the result of each parameter write as a toast. msg.obj is null when there was no
        // reply; otherwise it is a Long where 1 means success, 0 means failure, and anything else
        // is reported as unknown.
        public void handleMessage(android.os.Message msg) {

            if (null == msg.obj) {

                // A write with no reply only shows a toast; isContinueUpload stays true.
                String infoString = mContext.getResources().getString(R.string.setupwizard_dialog_writedelay_failure);

                displayToast(infoString);
            } else if (((Long) msg.obj) == 1) {

                String infoString = "";

                infoString += mContext.getResources().getString(R.string.setupwizard_text_uploadsuccess);

                displayToast(infoString);

            } else if (((Long) msg.obj) == 0) {

                // After a failed write, uploadSpeciaParameter sends nothing and uploadParameter
                // receives false. No code in this class sets the flag back to true.
                isContinueUpload = false;

                String infoString = "";

                infoString += mContext.getResources().getString(R.string.setupwizard_text_uploadfailure);


                displayToast(infoString);
            } else {

                String infoString = "";

                infoString += mContext.getResources().getString(R.string.setupwizard_text_uploadunknown);
                displayToast(infoString);

            }
        }

    };

    /*∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∥Function Start∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷∷*/

    /**
     * 上传称重参数
     * <br> Upload Weigh Parameter
     *
     * @param params :负载比较源选择，负载有效，称重方式
     *               <br> Load Source Select , Load Enable , Weigh Manner
     */
    public void uploadWeighParameter(int[] params) {


        // Returns without reading or writing anything when checkLiftStatus returns false.
        if (!checkLiftStatus(mContext.getResources().getString(R.string.selflearning_alert_msg_processname_set))) {
            return;
        } else {

            String[] parameterDatas;

            // 参数数据：10～地址，11～长度，18～位
            parameterDatas = ParamsDataUtil.getParDataById(String.valueOf(LOAD_ENABLE_ID), BaseActivity.mAllParamsList);

            // Integer.valueOf throws NumberFormatException if the length or bit field is not a
            // decimal number. Only this descriptor gets a bit position, because the read handler
            // changes it by its own bit index.
            mLoadEnableParameter = new Parameter();
            mLoadEnableParameter.id = LOAD_ENABLE_ID;
            mLoadEnableParameter.address = parameterDatas[10];
            mLoadEnableParameter.length = Integer.valueOf(parameterDatas[11]);
            mLoadEnableParameter.several = Integer.valueOf(parameterDatas[18]);

            parameterDatas = ParamsDataUtil.getParDataById(String.valueOf(LOAD_SOURCE_SEL_ID), BaseActivity.mAllParamsList);

            mLoadSourceSelParameter = new Parameter();
            mLoadSourceSelParameter.id = LOAD_SOURCE_SEL_ID;
            mLoadSourceSelParameter.address = parameterDatas[10];
            mLoadSourceSelParameter.length = Integer.valueOf(parameterDatas[11]);

            // This descriptor has no bit position, since its weighing bit is fixed by
            // WEIGH_MANNER_POSITION.
            parameterDatas = ParamsDataUtil.getParDataById(String.valueOf(FUNTION_SELECT1_ID), BaseActivity.mAllParamsList);

            mFuntionSelect1Parameter = new Parameter();
            mFuntionSelect1Parameter.id = FUNTION_SELECT1_ID;
            mFuntionSelect1Parameter.address = parameterDatas[10];
            mFuntionSelect1Parameter.length = Integer.valueOf(parameterDatas[11]);

            // 称重方式（初始值和写入值）
            mWeighManner = params[2];
            // params needs at least three entries: index 2 is weigh manner, 1 is load enable, 0 is
            // source select. Each target is stored before its read starts, so the read handler can
            // compare the reply with it. Both reads share mParametersByte, and each handler case
            // refills the buffer before changing it.
            initialParameterCurrentValue(mFuntionSelect1Parameter, mReadDifferentParameterHandler, 1);

            // 负载有效（初始值和写入值）
            mLoadEnable = params[1];
            initialParameterCurrentValue(mLoadEnableParameter, mReadDifferentParameterHandler, 1);

            // 负载比较源选择（只有写入值）
            mLoadSourceSelParameter.currentValue = params[0];
            // The source-select value is written as given, without a read first, and
            // uploadParameter gets the isContinueUpload value as it stands at this moment.
            uploadParameter(isContinueUpload, mLoadSourceSelParameter, mWriteHandler);

        }

    }

    /**
     * 执行自学习
     * <br> Perform self-learning
     *
     * @param type :type = (0: light load studying) , type =(1： full load studying)
     */
    public void startSelfLearning(int type) {

        // Returns with no dialog and no command when checkLiftStatus returns false.
        if (!checkLiftStatus(mContext.getResources().getString(R.string.selflearning_alert_msg_processname_learn))) {
            return;
        } else {

            // Each call creates a new dialog and stores it in mDialogAlert, where mHandler later
            // writes status text. Its Cancel button sends the stop command.
            mDialogAlert = new ESDialog(mContext);
            mDialogAlert.setTitle(R.string.setupwizard_dialog_prompt); // 提示
            mDialogAlert.setMessage(R.string.setupwizard_dialog_learning);
            mDialogAlert.setImage(R.drawable.es_dialog_alert);
            mDialogAlert.setNeutralButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /*取消自学习*/
                    stopSelfLearing();
                }
            });
            mDialogAlert.show();

            // Light load sends code 0007 tagged 6, and full load sends 0008 tagged 5; these tags
            // choose the branch in mHandler. Any other type leaves the dialog open with no command
            // sent.
            switch (type) {
                case LIGHT_LOAD_SELFLEARNING:

                    sendOperatingCommand(DataUtil.convertHEXString2bytes(makeCommandCode("0007")), mHandler,
                            6);

                    break;
                case FULL_LOAD_SELFLEARNING:

                    sendOperatingCommand(DataUtil.convertHEXString2bytes(makeCommandCode("0008")), mHandler,
                            5);

                    break;
            }

        }

    }

    /**
     * 取消自学习
     * <br> Cancel self-learning
     */
    private void stopSelfLearing() {

        // Tag 7 sends the cancel reply to mHandler, which only logs it.
        sendOperatingCommand(DataUtil.convertHEXString2bytes(makeCommandCode("0011")), mHandler,
                7);

    }

    /**
     * 将参数数据字节写入指定参数
     * <br> Write the parameter data bytes to the given parameter
     *
     * @param p: 参数操作对象
     *           <br> Parameter Operation Object
     */
    private void uploadSpeciaParameter(Parameter p) {

        // Without a connected Bluetooth service the change is dropped and no toast is shown.
        if ((null != mBluetoothService) && (mBluetoothService.isConnected())) {

            // Builds the write frame: the first two bytes of the converted address, then p.length
            // data bytes from mParametersByte. For example, a length of 1 gives a three-byte
            // frame. A p.length above 4 would run past the buffer and make arraycopy throw.
            String address = makeCommandCode(p.address);

            byte[] length = new byte[p.length + 2];

            System.arraycopy(DataUtil.convertHEXString2bytes(address), 0, length, 0, 2);

            System.arraycopy(mParametersByte, 0, length, 2, p.length);

            if (isContinueUpload) {
                // The parameter ID is passed as the tag on mWriteHandler's messages.
                sendWriteParameterCommand(length, mWriteHandler, p.id);
            }

        }

    }


    /**
     * 获取位掩码
     * <br> Get a bit mask
     *
     * @param isHigh    :true 时仅指定位为1，否则除指定位外的低8位均为1
     *                  <br> true: only the specified bit is set, otherwise all low 8 bits except the specified one are set
     * @param conditoin :指定位置
     *                  <br> Specified location
     * @return :返回掩码值
     * <br>Returns the mask value
     */
    private int getNum(boolean isHigh, int conditoin) {
        // Builds an 8-bit mask from powers of two. For conditoin 3, true gives 8 and false gives
        // 255 − 8 = 247. For a position outside 0 to 7, false gives 255, which clears nothing when
        // used with &=.
        int num = 0;

        if (isHigh) {

            num = (int) Math.pow(2, conditoin);
        } else {
            for (int i = 0; i < 8; i++) {

                if (i != conditoin) {

                    num += (int) Math.pow(2, i);
                }
            }
        }
        return num;
    }


}
