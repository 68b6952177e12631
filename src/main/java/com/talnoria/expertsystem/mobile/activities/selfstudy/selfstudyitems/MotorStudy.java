/*
 * Runs motor self-learning through a chain of dialogs. It reads the motor type, encoder (PG) type
 * and auto-tune mode parameters from the controller, sends a start command, and shows progress,
 * fault details or the learned angle in an alert dialog. Each read, write and command reply
 * arrives as a Message on one of the Handler fields, which branch on msg.what and msg.obj, so
 * control passes from callback to callback rather than through one method. For angle learning,
 * judgetAutoTuneModeSel must run first, because startSelfLearning and refreshAngleView read the
 * mode, PG type, page text and text view it stores.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.ElectricTrouble;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

/**
 * Uses inherited helpers for reads, uploads and operating commands, plus the shared mDialogAlert
 * and mVibrator. The Handler fields use the no-argument constructor, so an instance must be
 * created on a thread that has a Looper, and every reply is handled on that thread.
 */
public class MotorStudy extends SelfStudy {

    /**异步电机的电机类型值*/
    private static final int MOTORTYPE_ASYNCHRONOUS =1;
    /**
     * Values for mCurrentPage. Both public entry points receive one of them as type, and the
     * motor-type handler, mWriteHandler and startSelfLearning branch on it.
     */
    public static final  int MOTOR_PARAMETERS_SELFLEARNING = 0;
    public static final  int MOTOR_ANGLE_SELFLEARNING = 1;

    /**自学习方式*/
    private static Parameter mAutoTuneModeSelParameter =null;
    /**
     * The mode parameter is tagged with this id so that mReadSelfLearnintStyleHandler and
     * mWriteHandler can recognise its replies by comparing msg.what with it.
     */
    private static final int AUTOTUNE_MODESEL_ID = 433;
    /**
     * Static, so every MotorStudy instance shares it; the last entry point called decides which
     * page the handlers act for.
     */
    private static int mCurrentPage;

    /**电机类型*/
    private Parameter mMotorTypeParameter;
    /**
     * Replies to the motor-type read are recognised by msg.what equal to this id.
     */
    private static final int MOTOR_TYPE_ID = 312;

    private static Parameter mPgTypeParameter =null;
    /**
     * The PG type parameter is tagged with this id; its read reply only stores the value, which
     * refreshAngleView later uses to pick the encoder-specific text.
     */
    private static final int PG_TYPE_ID = 344;
    /**增量式*/
    private static final int PG_TYPE_ZENGLIANGSHI = 0;
    /**正余弦*/
    private static final int PG_TYPE_ZHENGYUXIAN = 1;
    /**
     * Values of the auto-tune mode parameter, 0 for rotation and 1 for static learning.
     * startSelfLearning sends operating tag 3 for 0 and tag 2 for 1, and showChoiceDialog maps
     * list position 0 to 1 and position 1 to 0.
     */
    private static final int ROTATIONANGLE_SELFLEARNING = 0;
    private static final int STATICPOINTVIEW_SELFLEARNING = 1;

    /**
     * Passed to every mode upload. A write reply of 0 sets it false, and only this initializer
     * sets it true, so after one failed write it stays false for this instance.
     */
    private boolean isContinueUpload =true;
    /**角度类参数的ID*/
    private int ANGLE_PARAMETER_ID = 400;
    /**
     * Stays -1 until mReadHandler stores the angle read after a successful angle-learning run.
     */
    private int mCurrentAngle = -1;

    /**
     * Markers that divide mContentOfPage[1] into sections. refreshAngleView expects them in the
     * order STATIC, ROTA, ZENGLIANGSHI, ZHENGYUXIAN.
     */
    private final static String NODE_ROTA="-ROTA-";
    private final static String NODE_STATIC="-STATIC-";
    private final static String NODE_ZENGLIANGSHI="-ZENGLIANGSHI-";
    private final static String NODE_ZHENGYUXIAN="-ZHENGYUXIAN-";

    /**
     * Prefix that setNoteRed styles red, bold and larger inside the rotation-learning text.
     */
    private static final String NOTE = "★注意";

    /**
     * Page texts and target view stored by judgetAutoTuneModeSel. Only element 1 is read, by
     * refreshAngleView after a successful mode write.
     */
    private String[] mContentOfPage = null;
    private TextView mAngleSelfLearningTextView =null;

    public MotorStudy(Context context) {
        super(context);
    }

    /** 电机自学习 */
    public void startAngleStudy(final int type) {
        //开门的情况下，禁止操作
        if(!BaseActivity.mElevatorStatusData.isDoorLocked(mContext)) {
            displayToast(mContext.getResources().getString(R.string.comfortdebugging_close_door_and_run));
            return;
        }
        // Stored before the motor-type read, because the reply handler decides from it whether
        // this motor type may be learned on this page.
        mCurrentPage = type;
        // The sequence continues only when checkLiftStatus returns true; the process name it
        // receives is the localized learning label.
        if (checkLiftStatus(mContext.getResources().getString(R.string.selflearning_alert_msg_processname_learn))) {
            judgetMotorType();
        }
    }

    //判断电机类型
    private void judgetMotorType(){
        // Fetches the parameter row by id. Columns 10 and 11 supply the address and length, and a
        // non-numeric length column makes Integer.valueOf throw NumberFormatException.
        String[] params = ParamsDataUtil.getParDataById(String.valueOf(MOTOR_TYPE_ID), BaseActivity.mAllParamsList);
        mMotorTypeParameter =new Parameter();
        mMotorTypeParameter.id=MOTOR_TYPE_ID;
        mMotorTypeParameter.address=params[10];
        mMotorTypeParameter.length = Integer.valueOf(params[11]);
        // The reply goes to mReadMoteTypeHandler, which either starts learning or shows a prompt.
        initialParameterCurrentValue(mMotorTypeParameter, mReadMoteTypeHandler, 2);
    }

    public void judgetAutoTuneModeSel(String[] contextOfPage,TextView mTextView ,final int type) {
        mCurrentPage = type;
        mContentOfPage = contextOfPage;
        mAngleSelfLearningTextView = mTextView;
        // This row is looked up by code, not by AUTOTUNE_MODESEL_ID; the id is only set afterwards
        // so that replies can be matched.
        String[] params = ParamsDataUtil.getParDataByCode("FC-13", BaseActivity.mAllParamsList);
        mAutoTuneModeSelParameter =new Parameter();
        mAutoTuneModeSelParameter.id=AUTOTUNE_MODESEL_ID;
        mAutoTuneModeSelParameter.address=params[10];
        mAutoTuneModeSelParameter.length = Integer.valueOf(params[11]);

        String[] params2 = ParamsDataUtil.getParDataById(String.valueOf(PG_TYPE_ID), BaseActivity.mAllParamsList);
        mPgTypeParameter =new Parameter();
        mPgTypeParameter.id=PG_TYPE_ID;
        mPgTypeParameter.address=params2[10];
        mPgTypeParameter.length = Integer.valueOf(params2[11]);
        // Both reads share one handler. The PG read is issued first and its reply only stores the
        // value, while the mode reply opens the choice dialog.
        initialParameterCurrentValue(mPgTypeParameter, mReadSelfLearnintStyleHandler, 2);
        initialParameterCurrentValue(mAutoTuneModeSelParameter, mReadSelfLearnintStyleHandler, 2);
    }

    private final Handler mReadMoteTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null obj means the read gave no value, so the sequence stops with a read-failure
            // toast.
            if (msg.obj == null) {
                String toast = mContext.getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(toast);
                return;
            } else if (msg.what == MOTOR_TYPE_ID) {
                // The two pages accept opposite motor types. Angle learning refuses the
                // asynchronous type (1) and runs for any other value; parameter learning runs only
                // for type 1 and shows the gearless prompt otherwise.
                if(mCurrentPage==MOTOR_ANGLE_SELFLEARNING){
                    if ((Integer)msg.obj == MOTORTYPE_ASYNCHRONOUS){
                        String toast = mContext.getResources().getString(R.string.motorselflearning_motor_prompt);
                        displayToast(toast);
                    }else{
                        startSelfLearning();
                    }
                } else if(mCurrentPage==MOTOR_PARAMETERS_SELFLEARNING){
                    if ((Integer)msg.obj == MOTORTYPE_ASYNCHRONOUS){
                        startSelfLearning();
                    }else{
                        String toast = mContext.getResources().getString(R.string.motorselflearning_motor_prompt_gearless);
                        displayToast(toast);
                    }
                }
            }
        }
    };

    private final Handler mReadSelfLearnintStyleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String toast = mContext.getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(toast);
                return;
            } else{
                switch (msg.what) {
                    case AUTOTUNE_MODESEL_ID:
                        // Stores the controller's current mode before showChoiceDialog uses it to
                        // preselect an item.
                        mAutoTuneModeSelParameter.currentValue = (Integer) msg.obj;
                        showChoiceDialog();
                        break;
                    case PG_TYPE_ID:
                        mPgTypeParameter.currentValue=(Integer)msg.obj;
                        break;
                    default:
                        break;
                }
            }

        }
    };

    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.obj == null) {
                String toast = mContext.getResources().getString(R.string.setupwizard_dialog_writedelay_failure);
                displayToast(toast);
                return;
            } else {
                // Write replies carry a Long: 1 is success, 0 is failure, and any other value
                // gives the unknown-result toast.
                if ((Long) msg.obj == 1) {
                    String successMsg = mContext.getResources().getString(R.string.setupwizard_text_uploadsuccess);
                    String toast = successMsg;
                    displayToast(toast);

                    //刷新页面提示
                    if(msg.what ==AUTOTUNE_MODESEL_ID && mCurrentPage==MOTOR_ANGLE_SELFLEARNING ){
                        refreshAngleView();
                    }

                } else if ((Long) msg.obj == 0) {
                    //同步失败
                    isContinueUpload = false;
                    String failureMsg = mContext.getResources().getString(R.string.setupwizard_text_uploadfailure);
                    String toast = failureMsg;
                    displayToast(toast);
                } else {
                    String failureMsg = mContext.getResources().getString(R.string.setupwizard_text_uploadunknown);
                    displayToast(failureMsg);
                }
            }
        }
    };


    private final Handler mOperatingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null reply ends the run; the dialog shows the failure text and its button becomes
            // a confirm-and-dismiss button.
            if (msg.obj == null) {
                String tips = mContext.getResources().getString(R.string.setupwizard_dialog_runningdelay_failure);
                mDialogAlert.setMessage(tips);
                changeDialogButtonToConfirmDismiss();
                return;
            } else {
                String result = (String) msg.obj;
                // The reply is a hex string. Characters 4–5 hold the run state and everything from
                // index 6 is converted to bytes for the fault number. For example, a reply whose
                // characters 4–5 are "03" takes the fault branch.
                String state = result.substring(4, 6);
                int wrongNum = DataUtil.getInt(DataUtil.convertHEXString2bytes(result.substring(6)));
                String last=mContext.getResources().getString(R.string.setupwizard_dialog_troublefinish_toast);

                switch (msg.what) {
                    // Tag 1 is parameter learning. States 02, 03 and 04 all vibrate and switch to
                    // a confirm button; any other state prints the raw state and reply.
                    case 1:
                        //获取电机自学习的名字
                        String selfLearningName = mContext.getResources().getString(R.string.motorselflearning_motor_parameters_selflearning);
                        if(state.equals("01")){
                            // 01:正在运行
                            mDialogAlert.setMessage(mContext.getString(R.string.setupwizard_dialog_learning));
                        }else if (state.equals("02")){
                            // 02:电机运行状态已结束 反馈“自学习完成”
                            mVibrator.vibrate(500);
                            String runningsuccess = mContext.getResources().getString(R.string.setupwizard_dialog_runningsuccess);
                            mDialogAlert.setMessage(selfLearningName+runningsuccess);
                            changeDialogButtonToConfirmDismiss();
                        }else if (state.equals("03")){
                            // 03：故障异常 反馈错误代码
                            mVibrator.vibrate(500);
                            ElectricTrouble mTrouble = getMessageFromWrongNum(wrongNum);
                            String name=mContext.getResources().getString(R.string.setupwizard_dialog_troublename)+mTrouble.mTroubleMeaning.replace("-LF-", "\n");
                            String reason=mContext.getResources().getString(R.string.setupwizard_dialog_troublereason)+mTrouble.mTroubleReason.replace("-LF-", "\n");
                            String solution=mContext.getResources().getString(R.string.setupwizard_dialog_troublesolution)+mTrouble.mTroubleSolution.replace("-LF-", "\n");
                            // getMessageFromWrongNum replaces a code of -1 with the fault number,
                            // so the number is appended unless the fault number itself is -1.
                            String code =mContext.getResources().getString(R.string.setupwizard_dialog_troublecode)+mTrouble.mTroubleName+(mTrouble.mTroubleCode==-1?"":wrongNum);
                            mDialogAlert.setMessage(name+"\n"+code+"\n"+reason+"\n"+solution+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }else if(state.equals("04")){
                            mVibrator.vibrate(500);
                            String runningFailurOfInverter = mContext.getResources().getString(R.string.setupwizard_dialog_runningfailureofinverter);
                            mDialogAlert.setMessage(selfLearningName+runningFailurOfInverter+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }else{
                            // 未知状态 显示原始结果
                            mVibrator.vibrate(500);
                            mContext.getResources().getString(R.string.setupwizard_dialog_runningfailureofinverter);
                            mDialogAlert.setMessage(selfLearningName+"state:"+state +"result:" + result+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }
                        break;
                    // Tag 2 is static angle learning. State 02 does not end the run here: getAngle
                    // reads the angle, and mReadHandler then shows the result.
                    case 2:
                        //获取电机自学习的名字
                        String selfLearningStaticPointName = mContext.getResources().getString(R.string.motorselflearning_motor_staticpointview_selflearning);
                        if(state.equals("01")){
                            // 01:正在运行
                            mDialogAlert.setMessage(mContext.getString(R.string.setupwizard_dialog_learning));
                        }else if (state.equals("02")){
                            // 02:电机运行状态已结束 反馈角度
                            getAngle();
                        }else if (state.equals("03")){
                            // 03：故障异常 反馈错误代码
                            mVibrator.vibrate(500);
                            ElectricTrouble mTrouble = getMessageFromWrongNum(wrongNum);
                            String name=mContext.getResources().getString(R.string.setupwizard_dialog_troublename)+mTrouble.mTroubleMeaning.replace("-LF-", "\n");
                            String reason=mContext.getResources().getString(R.string.setupwizard_dialog_troublereason)+mTrouble.mTroubleReason.replace("-LF-", "\n");
                            String solution=mContext.getResources().getString(R.string.setupwizard_dialog_troublesolution)+mTrouble.mTroubleSolution.replace("-LF-", "\n");
                            String code =mContext.getResources().getString(R.string.setupwizard_dialog_troublecode)+mTrouble.mTroubleName+(mTrouble.mTroubleCode==-1?"":wrongNum);
                            mDialogAlert.setMessage(selfLearningStaticPointName+"\n"+name+"\n"+code+"\n"+reason+"\n"+solution+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }else if(state.equals("04")){
                            mVibrator.vibrate(500);
                            String runningFailurOfInverter = mContext.getResources().getString(R.string.setupwizard_dialog_runningfailureofinverter);
                            mDialogAlert.setMessage(selfLearningStaticPointName+runningFailurOfInverter+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }
                        break;
                    // Tag 3 is rotation angle learning. It matches tag 2 except that state 02
                    // vibrates before the angle is read.
                    case 3:
                        //获取电机自学习的名字
                        String selfLearningRotationanglenName = mContext.getResources().getString(R.string.motorselflearning_motor_rotationangle_selflearning);
                        if(state.equals("01")){
                            // 01:正在运行
                            mDialogAlert.setMessage(mContext.getString(R.string.setupwizard_dialog_learning));
                        }else if (state.equals("02")){
                            // 02:电机运行状态已结束
                            //反馈角度
                            mVibrator.vibrate(500);
                            getAngle();
                        }else if (state.equals("03")){
                            // 03：故障异常 反馈错误代码
                            mVibrator.vibrate(500);
                            ElectricTrouble mTrouble = getMessageFromWrongNum(wrongNum);
                            String name=mContext.getResources().getString(R.string.setupwizard_dialog_troublename)+mTrouble.mTroubleMeaning.replace("-LF-", "\n");
                            String reason=mContext.getResources().getString(R.string.setupwizard_dialog_troublereason)+mTrouble.mTroubleReason.replace("-LF-", "\n");
                            String solution=mContext.getResources().getString(R.string.setupwizard_dialog_troublesolution)+mTrouble.mTroubleSolution.replace("-LF-", "\n");
                            String code =mContext.getResources().getString(R.string.setupwizard_dialog_troublecode)+mTrouble.mTroubleName+(mTrouble.mTroubleCode==-1?"":wrongNum);
                            mDialogAlert.setMessage(selfLearningRotationanglenName+"\n"+name+"\n"+code+"\n"+reason+"\n"+solution+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }else if(state.equals("04")){
                            mVibrator.vibrate(500);
                            String runningFailurOfInverter = mContext.getResources().getString(R.string.setupwizard_dialog_runningfailureofinverter);
                            mDialogAlert.setMessage(selfLearningRotationanglenName+ runningFailurOfInverter+"\n"+last);
                            changeDialogButtonToConfirmDismiss();
                        }
                        break;
                    // Replies to the stop command (tag 7) fall here: the reply is still parsed,
                    // but the message is left unchanged.
                    default:
                        break;
                }
                // Runs for every non-null reply, including the running state 01, so the dialog can
                // be cancelled while learning is in progress.
                mDialogAlert.setCancelable(true);
            }
        }
    };

    private final Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String toast = mContext.getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(toast);
                return;
            } else {
                // Only the angle read tagged ANGLE_PARAMETER_ID is handled. The heading reflects
                // the stored mode and stays empty if the mode is neither 0 nor 1.
                if (msg.what == ANGLE_PARAMETER_ID) {
                    mCurrentAngle=(Integer) msg.obj;
                    String msg1 ="";
                    if(mAutoTuneModeSelParameter.currentValue== STATICPOINTVIEW_SELFLEARNING){
                        msg1 =mContext.getResources().getString(R.string.motorselflearning_motor_staticpointview_selflearning);
                    } else if (mAutoTuneModeSelParameter.currentValue == ROTATIONANGLE_SELFLEARNING){
                        msg1 = mContext.getResources().getString(R.string.motorselflearning_motor_rotationangle_selflearning);
                    }
                    String runningsuccess = mContext.getResources().getString(R.string.setupwizard_dialog_runningsuccess);
                    String runningsuccess_note = mContext.getResources().getString(R.string.setupwizard_dialog_runningsuccess_note);
                    String runningsuccess_angle = mContext.getResources().getString(R.string.motorselflearning_motor_currentangle);
                    String angle = msg1+runningsuccess+"\n"+runningsuccess_note+"\n" +runningsuccess_angle +mCurrentAngle;
                    // The span covers the first occurrence of the angle digits. For example, with
                    // angle 123 appended last and no "123" earlier in the text, start is its index
                    // and end is start+3.
                    int start = angle.indexOf(""+mCurrentAngle); //字符串的起始位置
                    int end = start+(""+mCurrentAngle).length(); //字符串的结束位置
                    SpannableString style = new SpannableString(angle);
                    style.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The true flag makes 22 a density-independent size, matching setNoteRed.
                    style.setSpan(new AbsoluteSizeSpan(22, true), start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mDialogAlert.setMessage(style);
                    changeDialogButtonToConfirmDismiss();
                }
            }

        }
    };

    private void refreshAngleView() {
        // Each section is the text between consecutive markers. For example,
        // "A-STATIC-s-ROTA-r-ZENGLIANGSHI-z-ZHENGYUXIAN-y" gives rotation "s", rotation1 "r",
        // rotation2 "z" and rotation3 "y", and the leading "A" is dropped.
        String str =mContentOfPage[1];
        int index1 = str.indexOf(NODE_ROTA);
        int index2 = str.indexOf(NODE_STATIC);
        int index3 = str.indexOf(NODE_ZENGLIANGSHI);
        int index4 = str.indexOf(NODE_ZHENGYUXIAN);
        String rotation = str.substring(index2+NODE_STATIC.length(),index1);
        String rotation1 = str.substring(index1+NODE_ROTA.length(),index3);
        String rotation2 = str.substring(index3+NODE_ZENGLIANGSHI.length(),index4);
        String rotation3 = str.substring(index4+NODE_ZHENGYUXIAN.length());

        // Static mode shows the static section only. Rotation mode shows the common rotation
        // section plus the sine-cosine or incremental section chosen by the PG type, with NOTE
        // highlighted; other PG values leave the view unchanged.
        if(mAutoTuneModeSelParameter!=null){
            if(mAutoTuneModeSelParameter.currentValue==STATICPOINTVIEW_SELFLEARNING){
                mAngleSelfLearningTextView.setText(rotation);
            }else if(mAutoTuneModeSelParameter.currentValue==ROTATIONANGLE_SELFLEARNING){
                if(mPgTypeParameter!=null){
                    if(mPgTypeParameter.currentValue==PG_TYPE_ZHENGYUXIAN){
                        mAngleSelfLearningTextView.setText(setNoteRed(rotation1+rotation3,NOTE));
                    }else if(mPgTypeParameter.currentValue==PG_TYPE_ZENGLIANGSHI){
                        mAngleSelfLearningTextView.setText(setNoteRed(rotation1+rotation2,NOTE));
                    }
                }
            }
        }
    }

    /**
     * Shortcut that applies all three styles: red colour, bold and 22dp size.
     */
    private SpannableString setNoteRed(String content,String... notes){
        return setNoteRed(content,true,true,true,notes);
    }

    private SpannableString setNoteRed(String content,final boolean isSetFrontColor,boolean isBold,boolean isFrontSize,String... notes){
        SpannableString style = new SpannableString(content);
        // Only the first occurrence of each note is styled, and notes missing from content are
        // skipped.
        for(String note:notes){
            int start = content.indexOf(note); //字符串的起始位置
            int end = start+(""+note).length(); //字符串的结束位置
            //如果字符串中有字符串
            if(start != -1){
                if(isSetFrontColor){
                    style.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if(isBold){
                    style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if(isFrontSize){
                    style.setSpan(new AbsoluteSizeSpan(22, true), start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return style;
    }

    private void startSelfLearning() {
        // A new dialog is built for each run and stored in the shared field, which
        // mOperatingHandler and mReadHandler then update. Its cancel button sends the stop
        // command.
        mDialogAlert = new ESDialog(mContext);
        mDialogAlert.setTitle(R.string.setupwizard_dialog_prompt);
        mDialogAlert.setMessage(getLearingWithAlert());
        mDialogAlert.setImage(R.drawable.es_dialog_alert);
        mDialogAlert.setNeutralButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSelfLearing();
            }
        });
        mDialogAlert.show();
        // The command is sent after the dialog is shown, so replies always find a dialog to
        // update. The tag (1, 2 or 3) selects the mOperatingHandler branch.
        switch (mCurrentPage){
            case MOTOR_PARAMETERS_SELFLEARNING:
                sendOperatingCommand(DataUtil.convertHEXString2bytes(makeCommandCode("000C")), mOperatingHandler, 1);
                break;
            case MOTOR_ANGLE_SELFLEARNING:
                // Requires judgetAutoTuneModeSel to have created the mode parameter. Both angle
                // modes send the same command code and differ only in the reply tag.
                if(mAutoTuneModeSelParameter.currentValue==1){
                    sendOperatingCommand(DataUtil.convertHEXString2bytes(makeCommandCode("000B")), mOperatingHandler, 2);
                }else if(mAutoTuneModeSelParameter.currentValue==0){
                    sendOperatingCommand(DataUtil.convertHEXString2bytes(makeCommandCode("000B")), mOperatingHandler, 3);
                }
                break;
        }

    }

    private void stopSelfLearing() {
        // Reply tag 7 has no branch in mOperatingHandler, so the stop reply does not change the
        // dialog text.
        String stopSelfCodeLearing = makeCommandCode("0011");
        sendOperatingCommand(DataUtil.convertHEXString2bytes(stopSelfCodeLearing), mOperatingHandler, 7);
    }

    private void showChoiceDialog(){
        // The controller's value is kept for preselection, and the local value is then reset to 1
        // (static), so the local mode reads static until an item is clicked.
        final int mCurrent = (int)mAutoTuneModeSelParameter.currentValue;
        mAutoTuneModeSelParameter.currentValue = 1;
        ESDialog dialog = new ESDialog(mContext);
        dialog.setTitle(R.string.motorselflearning_motor_dialog_selflearningstyle);
        String[] items =mCurrentPage==MOTOR_ANGLE_SELFLEARNING?new String[]{mContext.getString(R.string.motorselflearning_motor_staticstudy),mContext.getString(R.string.motorselflearning_motor_rotatestudy)}:new String[]{mContext.getString(R.string.motorselflearning_motor_staticstudy_param),mContext.getString(R.string.motorselflearning_motor_rotatestudy_param)};
        // Preselects the item for the controller's mode. A stored 0 (rotation) checks position 1,
        // and any other value checks position 0 (static).
        dialog.setSingleChoiceItems(items, mCurrent == ROTATIONANGLE_SELFLEARNING ? STATICPOINTVIEW_SELFLEARNING : ROTATIONANGLE_SELFLEARNING, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position){
                    case 0:
                        mAutoTuneModeSelParameter.currentValue=1;
                        break;
                    case 1:
                        mAutoTuneModeSelParameter.currentValue=0;
                        break;
                }
                // Each click writes the mode at once; mWriteHandler reports the result and, on the
                // angle page, refreshes the instructions.
                uploadParameter(isContinueUpload, mAutoTuneModeSelParameter, mWriteHandler);
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private ElectricTrouble getMessageFromWrongNum(int num) {
        AssetManager assetManager = mContext.getAssets();
        PrefUtil mPrefUtil = PrefUtil.getInstance(mContext);
        String pattern = mPrefUtil.get("pattern");
        // Builds the asset path from the stored pattern and the language tag:
        // data_pattern/<pattern>/<pattern>_RF_<tag>.txt.
        String fileName = "data_pattern/" + pattern + "/" + pattern + "_RF_"
                + Definition.LANGUAGE_TAG + "." + "txt";
        CSVFile file = new CSVFile("electric_trouble", assetManager, fileName, pattern);
        String[] content = file.getElecTroubleRecord(String.valueOf(num));
        ElectricTrouble mElectricTrouble = new ElectricTrouble();
        // An unknown fault number falls back to the record keyed -1. If that record is also
        // missing, content stays null and the reads below fail.
        if (content == null) {//取不到详细的错误信息，取默认的错误
            content = file.getElecTroubleRecord(String.valueOf(-1));
        }
        mElectricTrouble.mTroubleId = num;
        // Columns used: 0 code, 1 meaning, 2 solution, 3 name, and an optional 4 reason that
        // defaults to empty.
        mElectricTrouble.mTroubleCode = Integer.valueOf(content[0]);
        mElectricTrouble.mTroubleMeaning = content[1];
        mElectricTrouble.mTroubleSolution = content[2];
        mElectricTrouble.mTroubleReason = content.length>4?content[4]:"";
        // A -1 code from the fallback record is replaced by the fault number. For example, fault
        // 42 with no record of its own gets code 42.
        if (mElectricTrouble.mTroubleCode == -1){
            mElectricTrouble.mTroubleCode = num;
        }
        mElectricTrouble.mTroubleName = content[3];
        return mElectricTrouble;
    }

    //获取角度码值
    private void getAngle() {
        // Only the first two bytes of the converted command code are kept as the address, followed
        // by the length 0x02. The reply is tagged ANGLE_PARAMETER_ID so that mReadHandler accepts
        // it.
        String commandCode = makeCommandCode("8046");
        byte[] address = DataUtil.convertHEXString2bytes(commandCode);
        byte[] addressandlength = new byte[3];
        addressandlength[0] = address[0];
        addressandlength[1] = address[1];
        addressandlength[2] = 0x02;
        sendReadParameterCommand(addressandlength, mReadHandler, 2, ANGLE_PARAMETER_ID);
    }
}
