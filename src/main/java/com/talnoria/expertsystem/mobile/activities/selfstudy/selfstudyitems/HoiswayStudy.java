/*
 * Drives a hoistway learning run over Bluetooth and shows the controller's replies in an ESDialog.
 * startStudy checks the connection and lift state, judgetLowLimite applies the lower-limit gate,
 * and startSelfLearning shows a cancellable dialog and sends command 0006 with what code 4. Each
 * reply reaches mHandler, which decodes progress, success, fault and inverter-failure codes.
 * getTotalFloor fills the static TOTAL_FLOOR_NUMBER used in the progress text, which stays -1
 * until it succeeds. Cancelling, or fault 30 on pattern MU_V6, sends stop command 0011 with what
 * code 7.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.ReadParametersCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

/**
 * 描述：井道标定
 */
public class HoiswayStudy extends SelfStudy {
	/**
	 * Static, so every instance shares it. It is set just before an automatic stop so that the
	 * next payload-less message to mHandler is swallowed once instead of showing the failure text,
	 * and it is cleared when that happens.
	 */
	private static boolean flagStopByError = false;
	public HoiswayStudy(Context context) {
		super(context);
	}

	/**
	 * Replies are read as hex strings: characters 4 and 5 are the status code, and everything from
	 * character 6 on is the value, whose first two characters are the floor. For example
	 * "AABB0107" gives code "01" and floor 7.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// A message with no payload is shown as a failure, unless flagStopByError is set; in
			// that case the message is consumed and the flag is reset.
			if(msg.obj == null){
				if(flagStopByError){
					flagStopByError = false;
					return;
				}
				String errorInfo = mContext.getResources().getString(R.string.setupwizard_dialog_runningdelay_failure);
				mDialogAlert.setMessage(errorInfo);
				mDialogAlert.setImage(R.drawable.dlg_loading_ok);
				mDialogAlert.setIsAnimation(false);
				changeDialogButtonToConfirmDismiss();//改变Cancel按钮为Ok按钮
			} else {
				String data = (String) msg.obj;

				String commandCode = data.substring(4, 6);
				String floorInHex = data.substring(6);
				String floor = floorInHex.substring(0, 2);

				// The whole value part, not just the floor byte, goes through DataUtil.getInt, and
				// the result is the fault number that code 03 uses.
				byte[] beteWrongNum = DataUtil.convertHEXString2bytes(floorInHex);
				final int wrongNum = DataUtil.getInt(beteWrongNum);
				switch (msg.what) {

				case 4://正在标定井道
					String strSelfLeaninng = mContext.getResources().getString(R.string.expressdebugging_wells_selflearning);
					if(commandCode.equals("01")){ //标定进行中，更新楼层
						// The floor is parsed as base 16, so "0A" shows as floor 10.
						updateDialogMessage(Integer.parseInt(floor, 16));
					} else if(commandCode.equals("02")) {//标定成功
						mVibrator.vibrate(DURATION);
						String success = mContext.getResources().getString(R.string.setupwizard_dialog_runningsuccess);
						mDialogAlert.setTitle(R.string.setupwizard_dialog_prompt);
						mDialogAlert.setImage(R.drawable.dlg_loading_ok);
						mDialogAlert.setIsAnimation(false);
						mDialogAlert.setMessage(strSelfLeaninng + success);
						changeDialogButtonToConfirmDismiss();//改变Cancel按钮为Ok按钮
					} else if (commandCode.equals("03")) {//标定错误
						mVibrator.vibrate(DURATION);
						mDialogAlert.setTitle(R.string.setupwizard_dialog_prompt);
						mDialogAlert.setIsAnimation(false);
						mDialogAlert.setImage(R.drawable.dlg_loading_ok);
						//错误代码
						final WellTrouble used = getMessageFromWrongNum(wrongNum);
						// 关于fault的msg的描述信息
						String  msgDescription = mContext.getResources().getString(R.string.setupwizard_dialog_troublename) + used.mTroubleMeaning;
						//维修的描述
						String msgRepair = mContext.getResources().getString(R.string.setupwizard_dialog_troublesolution) + used.mTroubleSolution;
						//fault code
						String strFaultCode = mContext.getResources().getString(R.string.setupwizard_dialog_troublecode) + used.mTroubleName + wrongNum;
						// The fault-code line is the entry's name followed directly by the numeric
						// fault number.
						mDialogAlert.setMessage(msgDescription + "\n" + strFaultCode + "\n" + msgRepair);
						changeDialogButtonToConfirmDismiss();//改变Cancel按钮为Ok按钮
						//MU_V6 机种出现故障 30 时停止标定
						if(wrongNum == 30 && "MU_V6".equals(PrefUtil.getInstance(mContext).get("pattern"))){
							// For pattern MU_V6, fault 30 also sends the stop command. The flag is
							// set first so the next payload-less message to this handler is
							// ignored rather than replacing this fault text.
							flagStopByError = true;
							stopSelfLearing();
						}
					}else if (commandCode.equals("04")) {//逆变器故障
						mVibrator.vibrate(DURATION);
						mDialogAlert.setTitle(R.string.setupwizard_dialog_prompt);
						mDialogAlert.setIsAnimation(false);
						mDialogAlert.setImage(R.drawable.dlg_loading_ok);
						String strError = mContext.getResources().getString(R.string.setupwizard_dialog_runningfailureofinverter);
						mDialogAlert.setMessage(strSelfLeaninng + strError);
						changeDialogButtonToConfirmDismiss();//改变Cancel按钮为Ok按钮
					}

					break;
				case 7:
					// What code 7 is used only by stopSelfLearing, and its replies are only
					// logged.
					Logger.d(TAG, "MotorSelfLearning:Cancel SelfLearning：" + data);
					break;
				}
			}
		};
	};
	/**
	 * One listener instance is reused by every getTotalFloor call and by each retry.
	 */
	TotalFloorCallBack totalFloorCallBack = new TotalFloorCallBack();

	/**
	 * 开始标定
	 */
	private void startSelfLearning(){
		String learning = mContext.getString(R.string.setupwizard_dialog_learning);
		// Each run creates a new dialog and stores it in the shared mDialogAlert field, which both
		// this handler and the base-class helpers update.
		mDialogAlert = new ESDialog(mContext);

		mDialogAlert.setTitle(R.string.setupwizard_dialog_prompt);
		mDialogAlert.setMessage(learning);
		mDialogAlert.setImage(R.drawable.es_dialog_loading);
		mDialogAlert.setIsAnimation(true);
		// Pressing Cancel while learning runs sends the stop command.
		mDialogAlert.setNeutralButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopSelfLearing();//点击取消按钮，发送标定结束命令
			}
		});
		mDialogAlert.show();
		// makeCommandCode swaps the pairs, so 0006 is sent as bytes 06 00, and replies arrive at
		// mHandler with what = 4.
		String cmd_code = "0006";
		sendOperatingCommand(DataUtil.convertHEXString2bytes(
				makeCommandCode(cmd_code)), mHandler, 4);
	}

	/**
	 * 停止手动标定
	 */
	private void stopSelfLearing(){
		// Stop is 0011 swapped to 1100 and sent with what code 7, which the base class routes
		// through stopCommand without re-showing the dialog.
		sendOperatingCommand(DataUtil.convertHEXString2bytes(
				makeCommandCode("0011")), mHandler,
				7);

	}

	private static final int MAX_FLOOR_COUNT = 64;
	/**
	 * Static total used in the progress text. It stays -1 until a getTotalFloor reply arrives, and
	 * after that it holds at most MAX_FLOOR_COUNT.
	 */
	private static int TOTAL_FLOOR_NUMBER = -1;
	private static final String TAG = "HoiswayStudy";

	/**
	 * 动态更新对话框消息
	 * @param floor
	 */
	private void updateDialogMessage(Integer floor){
		mDialogAlert.setTitle(R.string.selflearning_running);
		//动态生成对话框消息
		String currentFloor = String.format(mContext.getString(R.string.
				selflearning_dlg_current_floor), floor);
		// Shows TOTAL_FLOOR_NUMBER as it stands, including -1 if getTotalFloor has not yet
		// succeeded.
		String totalFloor = String.format(mContext.getString(R.string.selflearning_dlg_total_floor),
				TOTAL_FLOOR_NUMBER);
		String message = currentFloor + " / " + totalFloor;
		mDialogAlert.setMessage(message);
	}

	/**
	 * 根据错误代码找出错误对象
	 * @param mTroubleCode	错误代码
	 * @return				错误对象
	 */
	private WellTrouble getMessageFromWrongNum(int mTroubleCode) {
		WellTrouble wrong = findUsedMessage(mTroubleCode);
		// A missing entry gets a placeholder whose name and meaning are both the unknown-fault
		// text and whose solution is empty, so callers can join the fields without null checks.
		if (wrong == null) {
			wrong = new WellTrouble();
			wrong.mTroubleName = mContext.getResources().getString(R.string.expressdebugging_unknown_fault_code);
			wrong.mTroubleMeaning = mContext.getResources().getString(R.string.expressdebugging_unknown_fault_code);
			wrong.mTroubleCode = mTroubleCode;
			wrong.mTroubleSolution = "";
		}
		return wrong;
	}
	/**
	 * Looks the code up in a per-pattern asset table, building a new CSVFile on every call. For
	 * example, pattern MU_V6 reads data_pattern/MU_V6/MU_V6_LER_ followed by the language tag and
	 * .txt.
	 */
	private WellTrouble findUsedMessage(int troubleCode) {
		CSVFile csvFile;
		String language = Definition.LANGUAGE_TAG;
		String assetsPath = null;
		String columnName = "self_study_trouble";
		WellTrouble used = null;
		String pattern = PrefUtil.getInstance(mContext).get("pattern");
		AssetManager assetManager = mContext.getAssets();

		// 机种参数
		assetsPath = "data_pattern" + "/" + pattern +
				"/" + pattern + "_LER_" + language + ".txt";
		csvFile = new CSVFile(columnName, assetManager, assetsPath,pattern);

		String[] str = csvFile.getSelfStudyTroubleRecord(String.valueOf(troubleCode));

		// Record columns are taken as 0 code, 1 meaning, 2 solution and 3 name. A non-numeric code
		// column makes Integer.valueOf throw.
		if(str != null){
			used= new WellTrouble();
			used.mTroubleName =str[3];
			used.mTroubleCode =Integer.valueOf(str[0]);
			used.mTroubleMeaning =str[1];
			used.mTroubleSolution = str[2];
		}else{
			return null;
		}
		return used;
	}

	/**
	 * Returns false on every path, including after learning has started, so the run's outcome is
	 * shown only through the dialog.
	 */
	public boolean startStudy() {
		if(mBluetoothService == null || !mBluetoothService.isConnected()){
			return false;
		}
		String learn = mContext.getResources().getString(R.string.selflearning_alert_msg_processname_learn);
		if(!checkLiftStatus(learn)){
			return false;
		}

		judgetLowLimite();
		return false;
	}
	/**
	 * MU_V6 starts at once. Other patterns start only when the elevator status does not report
	 * isXiaXianWei; otherwise a lower-limit error toast is shown and nothing is sent.
	 */
	private void judgetLowLimite(){
		//MU_V6 机种不进行下限位的校验
		if("MU_V6".equals(PrefUtil.getInstance(mContext).get("pattern"))){
			startSelfLearning();
		}
		else if( WelcomeActivity.getElevatorStatusData().isXiaXianWei()){
			String strLowerLimit = mContext.getResources().getString(R.string.expressdebugging_wells_lowerlimit_error);
			displayToast(strLowerLimit);
		}
		else{
			startSelfLearning();
		}
	}
	/**
	 * Used only to schedule total-floor retries on the thread that created this object.
	 */
	private Handler mDelayHandler = new Handler();
	/**
	 * 获得总楼层数
	 */
	public void getTotalFloor(){
		if(mBluetoothService == null || !mBluetoothService.isConnected()){
			return ;
		}
		// Requests parameter 40960 with argument 1 and delivers the reply to totalFloorCallBack.
		ReadParametersCommand command = new ReadParametersCommand(
				40960,
				(byte) 1, totalFloorCallBack);
		mBluetoothService.sendCommand(command);
	}

	class TotalFloorCallBack implements ReadParametersCommand.OnCallBackListener {

		@Override
		public void callback(final byte[] data) {
			// A null or wrong-length reply retries after 800 ms. Retrying stops once the service
			// is disconnected, because getTotalFloor then returns early.
			if(data == null){
				mDelayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getTotalFloor();
					}
				},800);
				return ;
			}
			if(data.length != 1){
				mDelayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getTotalFloor();
					}
				},800);
				return ;
			}
			// A reply of 200, for example, is clamped to 64.
			TOTAL_FLOOR_NUMBER = Math.min(DataUtil.getInt(data), MAX_FLOOR_COUNT);
		}
	};
}
