/*
 * Runs the slow-run test in two phases that share this activity's fields. On Start, three
 * parameter reads are sent in a fixed order, and mHandler stores each reply in valuesList,
 * counting them in mParamIndex. After the third reply the values are checked against each other.
 * The result is either a prompt to the user or an SSDCommand with code 3 that starts the test.
 * Progress replies then arrive as SSDInfo messages, and a flag byte in each one picks how the
 * reply is listed and whether the test passed. Stop, onStop and the "new_activity_launched"
 * broadcast each send the same stop command.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.SSDCommand;
import com.talnoria.expertsystem.mobile.data.SSDInfo;

import java.util.ArrayList;

/**
 * 极限低速运行测试
 *
 */

public class SlowRunTestActivity extends TestBaseActivity{
	
	/**
	 * Every SSDCommand here carries code 3, and updateView acts only on replies whose code is 3.
	 */
	private byte mCommandCode = 3;
	private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
	private Button mBtnStart ;//开始
	private Button mBtnStop ;//停止
	/**
	 * Also counts the replies received; it is reset to 0 on Start and in stopped().
	 */
	private int mParamIndex = 0;//0,1,2分别代表读取高速度、低速度与平层准停距离
	private ArrayList<Float> valuesList = new ArrayList<>() ;
	/**
	 * Set only when the user confirms the too-small dialog; it hides entry 7 of the lists in
	 * stages 3 and 4.
	 */
	private boolean isLowFloor = false;// true 为低层
	/**
	 * Reset by started() and set in stage 3 when its four result bytes are all zero; stage 4
	 * reports a pass only if this is true.
	 */
	private boolean checkPass = false;
	private static final int SSD_STATE_NONE = 0;
	private static final int SSD_STATE_PROGRESSING = 1;
	private static final int SSD_STATE_END = 2;
	//外理检测的状态--开始、检测中、结束
	private int mDiagnosisState = SSD_STATE_NONE;
	/**
	 * 广播接收者
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		/**
		 * 新界面启动时停止检测并注销接收者
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while connected, and unregisters itself after stopping the test.
			if ((mBluetoothService != null) && (mBluetoothService.isConnected())) {
				if ("new_activity_launched".equals(intent.getAction())) {
					//停止系统自检
					stopped();
					mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
					unregisterReceiver(mReceiver);
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_selfdiagnosis);
		tv_info = (TextView) findViewById(R.id.ssd_troubles);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		append(mTestedResult);
		mBtnStart = (Button) findViewById(R.id.btn_start);
		if (null != mBluetoothService && mBluetoothService.isConnected()) {
			mBtnStart.setEnabled(true);
		}
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ((null != mBluetoothService) && mBluetoothService.isConnected()) {
					// Clears the previous run so the three new replies land at indexes 0, 1 and 2.
					mParamIndex = 0;
					isLowFloor = false;
					valuesList.clear();
					showReadDataDialog(getString(R.string.ea_please_wait),
							getString(R.string.parmeter_setting_isreading_waiting), false);
					//先发高速度，然后低速度，然后是平层准停距离
					ReadParameterCommand command ;
					// All three reads share the READ_FLOOR_INFO code, so the handler tells them
					// apart only by the order in which the replies reach valuesList.
					command  = new ReadParameterCommand(makeCommand(CMD_SDZ, 2), READ_FLOOR_INFO, mHandler);
					mBluetoothService.sendCommand(command);
					command  = new ReadParameterCommand(makeCommand(CMD_XDZ, 2), READ_FLOOR_INFO, mHandler);
					mBluetoothService.sendCommand(command);
					command  = new ReadParameterCommand(makeCommand(CMD_POSITION, 2), READ_FLOOR_INFO, mHandler);
					mBluetoothService.sendCommand(command);
				}
			}
		});
		mBtnStop = (Button) findViewById(R.id.btn_stop);
		mBtnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ((null != mBluetoothService) && mBluetoothService.isConnected()) {
					// Marks the test as failed before asking the controller to stop.
					setPass(false);
					mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
					mDiagnosisState = SSD_STATE_END;
					mBtnStop.setEnabled(false);
					mBtnStart.setEnabled(true);
				}
			}
		});
		// Unregistered either by the receiver itself or in onBackPressed.
		registerBroadCastReceiver(mReceiver);
		TextView textView = (TextView) findViewById(R.id.tv_title);
		textView.setText(R.string.test_srta);
		ImageButton but = (ImageButton) findViewById(R.id.ib_help);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(getString(R.string.test_fun_intr),
						getString(R.string.test_srta_intr));
			}
		});
	}

	private static final int READ_FLOOR_INFO = 11;
	private static final int WAIT = 10;
	public static final int MESSAGE_RECEIVE_SSDINFO = 0;
	private static final String CMD_XDZ = "FE84";
	private static final String CMD_SDZ = "FE88";
	private static final String CMD_POSITION = "C07A";
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_RECEIVE_SSDINFO:
					// A null SSDInfo is reported as a timeout.
					if (msg.obj != null) {
						SSDInfo ssdInfo = (SSDInfo) msg.obj;
						updateView(ssdInfo);
					} else {
						displayToast(getString(R.string.ssd_txt_time_out));
					}
					break;
				case READ_FLOOR_INFO:
					//记录读取的值
					byte[] content = (byte[]) msg.obj;
					// A timed-out read ends this round, and any values already read stay in
					// valuesList until the next Start clears them.
					if (content == null) {
						dismissReadDataDialog();
						displayToast(getString(R.string.ssd_txt_time_out));
						break;
					}
					String value = DataUtil.accuracyData(DataUtil.getLong(content), 2);
					valuesList.add(Float.valueOf(value));
					mParamIndex++;
					//读取完三个数后校验
					if (mParamIndex == 3) {
						//高速度
						float highSpeed = valuesList.get(0);
						//低速度
						float lowSpeed = valuesList.get(1);
						//平层准停
						float stopValue = valuesList.get(2);
						dismissReadDataDialog();
						// The parking distance must lie in [lowSpeed + 0.5, highSpeed - 2]. With
						// high 10 and low 8, 8.5 >= 8 and the too-small dialog appears; confirming
						// it runs the test in low-floor mode. With high 10 and low 2, a distance
						// of 9 gives the down prompt, 2 gives the up prompt and 5 starts the test.
						if (lowSpeed + 0.5 >= highSpeed - 2) {
							showConfirmDialog(getString(R.string.setupwizard_dialog_prompt),
									getString(R.string.test_srta_too_small), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											isLowFloor = true;
											clearText();
											mBluetoothService.sendCommand(new SSDCommand(mCommandCode, true, mHandler));
											started();
										}
									});
						} else if (stopValue > (highSpeed - 2)) {
							showDialog(getString(R.string.setupwizard_dialog_prompt), getString(R.string.test_srta_down));
						} else if (stopValue < (lowSpeed + 0.5)) {
							showDialog(getString(R.string.setupwizard_dialog_prompt), getString(R.string.test_srta_up));
						} else {
							clearText();
							mBluetoothService.sendCommand(new SSDCommand(mCommandCode, true, mHandler));
							started();
						}
					}
					break;
				case WAIT:
					append(getText(R.string.long_press_down) + "\n");
					displayToast(getString(R.string.long_press_down));
					break;
			}
		}
	};

	/**
	 * 开始检测，更新状态
	 */
	private void started() {
		// Each run starts out not passed until stage 3 reports zero.
		checkPass = false;
		append("" +getText(R.string.ssd_txt_detecting));
		mDiagnosisState = SSD_STATE_PROGRESSING;
		mBtnStart.setEnabled(false);
		mBtnStop.setEnabled(true);
	}

	/**
	 * 停止检测，更新状态
	 */
	private void stopped() {
		mParamIndex = 0;
		// Hides the title text that updateView shows on code-3 replies.
		parentActivity.hiddenTextOnTitle();
		if ((null != mBluetoothService) && mBluetoothService.isConnected()) {
			mBluetoothService.clearCurrentCommand();
		}
		append(getText(R.string.ssd_txt_detecting_finish)+"\n");
		if (TextUtils.isEmpty(tv_info.getText())) {
			append(getString(R.string.ssd_txt_no_trouble));
		}
		mDiagnosisState = SSD_STATE_END;
		mBtnStop.setEnabled(false);
		mBtnStart.setEnabled(true);
	}

	private void clearText() {
		tv_info.setText("");
		mIndex = 0;
	}

	/**根据返回的电梯状态信息，更新View**/
	private void updateView(SSDInfo pSSDInfo) {
		switch (pSSDInfo.getmCommandCode()) {
			case 3:
				parentActivity.showTextOnTitle();
				maintenanceUpdateView(pSSDInfo);
				break;
			default:
				break;
		}
	}

	/**根据自检返回的信息，更新检修显示**/
	private void maintenanceUpdateView(SSDInfo pSSDInfo) {
		byte[] data = pSSDInfo.getmData();
		byte flag = pSSDInfo.getmDataNum();
		StringBuffer content = new StringBuffer();
		StringBuffer remind = new StringBuffer();
		Log.d("sky", DataUtil.convertBytes2HEXString(data));
		// The flag byte picks the stage. Flags 1 and 3 list results and prompt the next press.
		// Flags 2, 4 and 5 list results and end the run through stopped(). Any other flag only
		// reaches setCheckFinish.
		switch (flag) {
			case 0x01:
				setPass(true);
				String[] titles = getResources().getStringArray(R.array.ssd_ary_run_slow_0107);
				for (int i = 0; i < 4; i++) {
					// Lists the titles of whichever of bits 0 to 3 of data[0] are set.
					if (DataUtil.getBooleanFrom(data[0], i)) {
						content.append(titles[i]);
						content.append('\n');
					}
				}
				append(addIndex(content.toString()));
				append(getText(R.string.long_press_up)+"\n");
				displayToast(getString(R.string.long_press_up));
				break;
			case 0x02:
				setPass(false);
				titles = getResources().getStringArray(R.array.ssd_ary_maintenance02_detecting_troubles);
				// Bit i is read from data[i / 8] at bit i % 8; e.g. i = 13 reads bit 5 of data[1].
				// For the six listed indexes the logic is inverted, and the title is reported when
				// the bit is clear.
				for (int i = 0; i < 32; i++) {
					if (!TextUtils.isEmpty(titles[i])) {
						if ((i == 5) || (i == 6) || (i == 13) || (i == 20) || (i == 28) || (i ==29)) {//取反
							if (!DataUtil.getBooleanFrom(data[i / 8], i % 8)) {
								content.append(titles[i]);
								content.append('\n');
								remind.append(titles[i]);
								remind.append('\n');
							}
						} else {
							if (DataUtil.getBooleanFrom(data[i / 8], i % 8)) {
								content.append(titles[i]);
								content.append('\n');
								remind.append(titles[i]);
								remind.append('\n');
							}
						}
					}
				}

				//变频器故障
				if (data[4] == 1) {
					content.append(getString(R.string.frequency_changer_error));
					content.append('\n');
					remind.append(getString(R.string.frequency_changer_error));
					remind.append('\n');
				}
				// content and remind are built identically, so the whole appended block is colored
				// red.
				append(addIndex(setNoteRed(content.toString(), remind.toString()).toString()));
				stopped();
				break;
			case 0x03:
				// The four bytes are combined into one int, so the stage passes only if every bit
				// is zero.
				if (DataUtil.getInt(new byte[]{data[0], data[1], data[2], data[3]}) == 0) {
					checkPass = true;
					setPass(true);
				} else {
					setPass(false);
				}
				titles = getResources().getStringArray(R.array.ssd_ary_maintenance03_detecting_troubles);
				for (int i = 0; i < 16; i++) {
					//注释门保持取消（低层）
					if (!TextUtils.isEmpty(titles[i]) && !(isLowFloor&&(i==7))) {
						if (DataUtil.getBooleanFrom(data[i / 8], i % 8)) {
							content.append(titles[i]);
							content.append('\n');
						}
					}
				}
				append(addIndex(content.toString()));
				append(getString(R.string.test_srta_lift_up)+"\n");
				displayToast(getString(R.string.test_srta_lift_up));
				//5秒后提示长按下行
				mHandler.sendEmptyMessageDelayed(WAIT,5000);
				break;
			case 0x04:
				if (DataUtil.getInt(new byte[] {data[0],data[1],data[2],data[3]}) == 0) {
					// A pass needs zero results in both stage 3 and stage 4; any set bit here
					// fails the test.
					if (checkPass) {
						setPass(true);
					}
				} else {
					setPass(false);
				}
				titles = getResources().getStringArray(R.array.ssd_ary_maintenance04_detecting_troubles);
				for (int i = 0; i < 16; i++) {
					//注释门保持取消（低层）
					if (!TextUtils.isEmpty(titles[i]) && !(isLowFloor&&(i==7))) {
						if (DataUtil.getBooleanFrom(data[i / 8], i % 8)) {
							content.append(titles[i]);
							content.append('\n');
						}
					}
				}
				append(addIndex(content.toString()));
				stopped();
				break;
			case 0x05:
				setPass(false);
				titles = getResources().getStringArray(R.array.ssd_ary_maintenance05_detecting_troubles);
				for (int i = 0; i < 16; i++) {
					if (!TextUtils.isEmpty(titles[i]) && DataUtil.getBooleanFrom(data[i / 8], i % 8)) {
						content.append(titles[i]);
						content.append('\n');
						remind.append(titles[i]);
						remind.append('\n');
					}
				}
				append(addIndex(setNoteRed(content.toString(), remind.toString()).toString()));
				stopped();
				break;
			default:
				break;
		}
		// Runs for every code-3 reply, including those with an unknown flag.
		setCheckFinish(true);
	}

	protected void onStop() {
		super.onStop();
		// Sends the stop command only if a run is still in progress when the activity stops.
		if (mDiagnosisState == SSD_STATE_PROGRESSING) {
			if ((null != mBluetoothService) && mBluetoothService.isConnected()) {
				mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
			}
		}
	}

	/** 将给定的字符串设置成红色 */
	private SpannableString setNoteRed(String content, String... troubles) {
		setPass(false);
		SpannableString spannableString = new SpannableString(content);
		for (String trouble : troubles) {
			// Only the first occurrence of each trouble string is colored, and a string not found
			// in content is skipped.
			int start = content.indexOf(trouble);
			int end = ("" + trouble).length() + start;
			if (start != -1) {
				spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
	@Override
	public void onBackPressed() {
		// Hands the text result back before unregistering the receiver and clearing the pending
		// command.
		exitWithResult(tv_info.getText().toString());
		unregisterBroadCastReceiver(mReceiver);
		if(mBluetoothService != null && mBluetoothService.isConnected()){
			mBluetoothService.clearCurrentCommand();
		}
		parentActivity.hiddenTextOnTitle();
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}
}
