/*
 * Base class for self-learning items, holding the shared Bluetooth service and the dialog, toast
 * and vibrator they use. Subclasses build hex command codes with makeCommandCode, turn them into
 * bytes, and send them as operating, read-parameter or write-parameter commands whose replies go
 * to the Handler they pass in. Every send method does nothing when the service is missing or
 * disconnected. mDialogAlert is a public field that the subclass assigns and that the send and
 * button helpers update.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterCommand;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

public class SelfStudy {
	private static final String TAG = "SelfStudy";
	public ESDialog mDialogAlert;

	public BluetoothService mBluetoothService;
	private Toast mToast;
	public static byte[] mBroadcastData;
	public Context mContext;

	protected Vibrator mVibrator = null;
	/**
	 * Vibration length in milliseconds, used by subclasses when a result arrives.
	 */
	protected static final long DURATION = 500L;

	public SelfStudy(Context context) {
		mContext = context;
		// The service is fetched once here. Only the write and upload paths fetch it again if it
		// is still null.
		mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Swaps the two halves of a four-character hex code, so "0006" becomes "0600". A code of any
	 * other length is logged and returned unchanged.
	 */
	public String makeCommandCode(String location_far) {
		String location = location_far;
		String x;
		if (location_far.length() == 4) {
			x = location_far.substring(0, 2);
			location = location_far.substring(2) + x;
		} else {
			Logger.d(TAG, "Command Code Bit is wrong.");
		}
		return location;
	}

	public void sendReadParameterCommand(byte[] data,
			Handler mHandler, int commandCode, int parameterID) {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			ReadParameterCommand readParameterCommand = new ReadParameterCommand(
					data, mHandler, commandCode, parameterID);
			mBluetoothService.sendCommand(readParameterCommand);
		}
	}

	public void initialParameterCurrentValue(Parameter para,
			Handler mHandler, int resquestCode) {
		// Packs the swapped two-byte address and then the parameter length into a three-byte read
		// request. For example, address "1234" gives bytes 34 12 followed by the length. A null
		// para sends nothing.
		if (para != null) {
			String address_Fault = makeCommandCode(para.address);
			sendReadParameterCommand(new byte[] {
					DataUtil.convertHEXString2bytes(address_Fault)[0],
					DataUtil.convertHEXString2bytes(address_Fault)[1],
					(byte) para.length }, mHandler, resquestCode, para.id);
		}
	}

	/**
	 * 发送OperatingCommand命令
	 * 
	 * @param commandCode
	 */
	public void sendOperatingCommand(byte[] data, Handler mHandler,
			int commandCode) {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			OperatingCommand command = new OperatingCommand(data, mHandler,
					commandCode);
			// What code 7 is the stop path: it goes through stopCommand instead of sendCommand and
			// leaves the dialog alone. Every other code re-shows mDialogAlert if one exists.
			if (commandCode == 7)
				mBluetoothService.stopCommand(command);
			else
				mBluetoothService.sendCommand(command);
			if (commandCode != 7 && mDialogAlert != null) {
				mDialogAlert.show();
			}
		}
	}

	/**
	 * 发送WriteParameterCommand 命令
	 * 
	 * @param data
	 *            电梯参数
	 * @param mHandler
	 *            处理器
	 */
	public void sendWriteParameterCommand(byte[] data, Handler mHandler,
			int paraID) {
		// Fetches the service again if it was null at construction.
		if (mBluetoothService == null) {
			mBluetoothService = ExpertSystemMobileActivityGroup
					.getBluetoothService();
		}
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			WriteParameterCommand writeParameterCommand = new WriteParameterCommand(
					data, mHandler, paraID);
			mBluetoothService.sendCommand(writeParameterCommand);
		}
	}

	/**
	 * 更改Dialog按钮为OK,点击Dialog时消失
	 */
	protected void changeDialogButtonToConfirmDismiss() {

		if (mDialogAlert != null) {
			// Only relabels the negative button to OK; its click listener is not changed here.
			mDialogAlert.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.setting_btn_ok);
		}
	}

	protected boolean checkLiftStatus(String processName) {
		// The checks run in order and stop at the first hit. The two running flags share one
		// message, and liftStatusFlag 3 shows the locked message.
		if (ExpertSystemMobileActivityGroup.mIsLiftERing) {
			displayToast(String.format(mContext.getString(R.string.selflearning_alert_msg_lift_runing), processName));
			return false;
		}else if (ExpertSystemMobileActivityGroup.mIsLiftRuning) {
			displayToast(String.format(mContext.getString(R.string.selflearning_alert_msg_lift_runing), processName));
			return false;
		} else if (ExpertSystemMobileActivityGroup.liftStatusFlag == 3) {
			displayToast(String.format(mContext.getString(R.string.selflearning_alert_msg_lift_locked), processName));
			return false;
		}
		return true;
	}

	/**
	 * 显示Toast消息
	 * 
	 * @param message
	 *            消息对象
	 */
	protected void displayToast(String message) {
        // One Toast is reused, so a new message replaces the text of the previous one.
        if (mToast == null) {
            mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
        }
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

	public void uploadParameter(boolean mUpLoad, Parameter putValue,
			Handler mHandler) {
		// Nothing happens when mUpLoad is false or the service is unavailable.
		if (mUpLoad) {
			if (mBluetoothService == null) {
				mBluetoothService = ExpertSystemMobileActivityGroup
						.getBluetoothService();
			}
			if (mBluetoothService == null || !mBluetoothService.isConnected()) {
				return;
			}
			long value = putValue.currentValue;
			String message_address = makeCommandCode(putValue.address);
			// The frame is two address bytes followed by putValue.length value bytes, so length 2
			// gives four bytes. The value bytes are the first length bytes of DataUtil.longToByte.
			byte[] data = new byte[putValue.length + 2];
			//地址
			System.arraycopy(DataUtil.convertHEXString2bytes(message_address),
					0, data, 0, 2);
			//值
			System.arraycopy(DataUtil.longToByte(value), 0, data, 2, putValue.length);
			sendWriteParameterCommand(data, mHandler, putValue.id);
			// unsureValue is set to -101L once the write has been handed to the service.
			putValue.unsureValue = -101L;
		} else {
			return;
		}
	}

	public SpannableString getLearingWithAlert() {
		String preStr = mContext.getResources().getString(R.string.setupwizard_dialog_learning);
		String postStr = mContext.getResources().getString(R.string.setupwizard_dialog_learning_alert_add);
		String innerHTMLData = preStr + postStr;
		// start is the first index of postStr in the joined text, and end is start plus
		// postStr.length(), since preStrPlain adds nothing. For example, a 10-character prefix and
		// a 6-character suffix color characters 10 through 15.
		int start = innerHTMLData.indexOf(postStr);
		String preStrPlain = "";
		int end = (preStrPlain + postStr).length() + start;
		SpannableString spannable = new SpannableString(innerHTMLData);
		spannable.setSpan(new ForegroundColorSpan(Color.RED), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
}
