/*
 * Runs a door and light-curtain self-diagnosis over the shared Bluetooth service and shows the
 * results as text. The start button sends an SSDCommand with start set and this activity's
 * handler. Each reply arrives on the handler as an SSDInfo and is formatted by doorUpdateView
 * according to its data count. Counts 3, 4 and 5 end the run through stopped(), while the stop
 * button, onStop and the "new_activity_launched" broadcast cancel it with a stopping SSDCommand.
 * Pass or fail is reported through setPass, and checkPass carries the count-2 result into the
 * later count-3 check.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.SSDCommand;
import com.talnoria.expertsystem.mobile.data.SSDInfo;

/**
 * 门检测和光幕检测
 */
public class DoorTestActivity extends TestBaseActivity {

	private Button mBtnStart;

	private Button mBtnStop;

	private static final int SSD_STATE_NONE = 0;

	private static final int SSD_STATE_PROGRESSING = 1;

	private static final int SSD_STATE_END = 2;

	/**
	 * Command code used for every SSDCommand sent or stopped here, and the only code that
	 * updateView hands on to doorUpdateView.
	 */
	private byte mCommandCode = 1;

	private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();

	/**
	 * 在进行第一项检测时查询过通讯状态
	 */
	private boolean checkPass = false;

	/**
	 * Only onStop reads this state, to decide whether a running command still needs stopping.
	 */
	private int mDiagnosisState = SSD_STATE_NONE;

	/**
	 * BluetoothService 对应的Handler 
	 */
	public static final int MESSAGE_RECEIVE_SSDINFO = 0x00;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// A null payload is treated as a timeout, so only non-null objects are cast to
			// SSDInfo.
			if (msg.what == MESSAGE_RECEIVE_SSDINFO) {
				if (msg.obj != null) {
					SSDInfo info = (SSDInfo) msg.obj;
					updateView(info);
				} else {
					displayToast(getString(R.string.ssd_txt_time_out));
				}
			}
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The run is cancelled only while connected, and only then is the receiver
			// unregistered from inside its own callback.
			if (mBluetoothService != null && mBluetoothService.isConnected()) {
				if ("new_activity_launched"
						.equals(intent.getAction())) {
					stopped();
					SSDCommand command = new SSDCommand(mCommandCode, false, mHandler);
					mBluetoothService.stopCommand(command);
					unregisterReceiver(mReceiver);
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_selfdiagnosis);
	
		tv_info = (TextView) findViewById(R.id.ssd_troubles);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		// Adds the inherited mTestedResult before any new output.
		append(mTestedResult);
		mBtnStart = (Button) findViewById(R.id.btn_start);

		// Start is enabled here only when a connection already exists when the screen is created.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {

			mBtnStart.setEnabled(true);
		}
		mBtnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBluetoothService != null && mBluetoothService.isConnected()) {

					// Old text and the inherited mIndex counter are reset before the new command
					// is sent.
					clearText();
					SSDCommand command = new SSDCommand(mCommandCode, true, mHandler);
					mBluetoothService.sendCommand(command);
					started();
				}
			}
		});

		mBtnStop = (Button) findViewById(R.id.btn_stop);
		mBtnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBluetoothService != null && mBluetoothService.isConnected()) {
					// Stopping by hand marks the test failed and resets the buttons without
					// calling stopped(), so no finish text is added.
					setPass(false);
					SSDCommand command = new SSDCommand(mCommandCode, false, mHandler);
					mBluetoothService.stopCommand(command);
					mDiagnosisState = SSD_STATE_END;
					mBtnStop.setEnabled(false);
					mBtnStart.setEnabled(true);
				}
			}
		});
		registerBroadCastReceiver(mReceiver);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.test_dta);
		((ImageButton) findViewById(R.id.ib_help)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(getString(R.string.test_fun_intr),getString(R.string.test_bfa_dta_intr));
			}
		});
	
	}

	/**
	 * Overridden with an empty body, so configuration changes do nothing in this activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	private void started() {
		// checkPass is cleared for each run so that a light-curtain pass counts only when this
		// run's count-2 reply matched.
		checkPass = false;
		append(getString(R.string.ssd_txt_detecting));
		mDiagnosisState = SSD_STATE_PROGRESSING;
		mBtnStart.setEnabled(false);
		mBtnStop.setEnabled(true);
	}

	private void stopped() {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			mBluetoothService.clearCurrentCommand();
		}
		append(getString(R.string.ssd_txt_detecting_finish));
		// The no-trouble line is added only when the text view is still empty after the finish
		// text.
		if (TextUtils.isEmpty(tv_info.getText()))
			append(getString(R.string.ssd_txt_no_trouble));
		mDiagnosisState = SSD_STATE_END;
		mBtnStop.setEnabled(false);
		mBtnStart.setEnabled(true);
	}

	private void clearText() {
		tv_info.setText("");
		mIndex = 0;
	}

	/**
	 * 根据指令的不同，调用不同的处理方法
	 */
	private void updateView(SSDInfo info) {

		// Replies with any other command code are ignored.
		if (info.getmCommandCode() == 1) {
			// 门检
			doorUpdateView(info);
		}

	}

	/**
	 * 显示门检自诊断的故障码
	 */
	private void doorUpdateView(SSDInfo info) {
		byte[] data = info.getmData();
		int dataSize = data.length;
		// The data count selects how the payload is read, not the array length.
		byte dataNum = info.getmDataNum();
		StringBuffer sb = new StringBuffer();
		StringBuffer noteText = new StringBuffer();

		Log.d("sky", DataUtil.convertBytes2HEXString(data));
		switch (dataNum) {
		case 1:
			if (2 != mCommandCode) {
				int size = 0;
				// A nonzero first byte sets size to 1, which turns on the enable line and the two
				// upper flags of byte 2.
				if (data[0] != 0x00) {
					size = 1;
				}
				sb.append(getResources().getString(R.string.selfdiagnosis_door_type));
				sb.append(data[0]);
				sb.append("\u3002");
				sb.append('\n');
				// Bytes past index 4 are read by the loop but produce no text.
				for (int i = 1; i < dataSize; i++) {

					byte state = data[i];
					if (i == 1 && size == 1) {
						sb.append(getResources().getString(R.string.selfdiagnosis_door_enable));
						sb.append('\n');

					} else if (i == 2) {
						String s_true[] = getResources().getStringArray(
								R.array.ssd_ary_main_door_0109_true);
						String s_false[] = getResources().getStringArray(
								R.array.ssd_ary_main_door_0109_false);
						// Flags 0 and 1 are always shown, from either the true or the false array,
						// while flags 2 and 3 are shown only when size is 1.
						for (int j = 0; j < 4; j++) {
							if (j >= 2 && size != 1) {
								continue;
							}
							if (DataUtil.getBooleanFrom(data[i], j)) {
								sb.append(s_true[j]);
								sb.append('\n');
							} else {
								sb.append(s_false[j]);
								sb.append('\n');
							}
						}
					} else if (i == 3) {
						String s[] = getResources()
								.getStringArray(R.array.ssd_ary_main_door_0110);
						if (state == 0x01) {
							sb.append(s[0]);
							sb.append('\n');
						} else {
							sb.append(s[1]);
							sb.append('\n');
						}
					} else if (i == 4) {
						String s[] = getResources()
								.getStringArray(R.array.ssd_ary_main_door_0111);
						// Only flags reported as set add a line, so a zero byte adds nothing.
						for (int j = 0; j < 8; j++) {
							if (DataUtil.getBooleanFrom(data[i], j)) {
								sb.append(s[j]);
								sb.append('\n');
							}
						}
					}

				}
				append(addIndex(sb.toString()));
			}
			break;
		case 2:
			// A negative byte is sign-extended to a 32-digit string, so it can never match; for
			// example 0x12 (18) gives "10010", which passes and sets checkPass.
			String status = Integer.toBinaryString(data[0]);
			if ("10010".equals(status)) {// 如果采用百分百配置的项目 为两个
				checkPass = true;
				setPass(true);
			} else {
				setPass(false);
			}
			String fileName = "self_diagnosis/diagnosis_"+Definition.LANGUAGE_TAG+".txt";
			CSVFile  file = new CSVFile(getAssets(), fileName);
			int rows = file.getRowCount();
			// The first row whose column 0 equals the binary string supplies the column-2 text,
			// and no text is added when no row matches.
			for(int i=0;i<rows;i++){
				if(file.getData(i, 0).equals(status)){
					sb.append(file.getData(i, 2));
					sb.append('\n');
					break;
				}
			}

			append(addIndex(sb.toString()));
			break;
		case 3:// (数据个数为3时仅针对光幕检测)
			// Zero passes only if this run's count-2 reply already passed; values 1 and 2 fail
			// with a message, and any other value adds nothing and leaves the pass state
			// unchanged.
			if (data[0] == 0x00 && checkPass) {//如果采用百分百配置的项目 为一个
				setPass(true);
			}
			if (data[0] == 0x01) {
				sb.append(getString(R.string.test_bfa_d2ta_errinfo));
				sb.append('\n');
				setPass(false);
			}
			if (data[0] == 0x02) {
				sb.append(getString(R.string.selfdiagnosis_light_curtain_exception));
				sb.append('\n');
				setPass(false);
			}

			append(addIndex(sb.toString()));
			stopped();
			break;
		case 4:
			String[] array = getResources().getStringArray(
					R.array.ssd_ary_door_detecting_troubles);
			// Reads exactly four bytes, and only the value 1 counts as a fault.
			for (int i = 0; i < 4; i++) {
				if (data[i] == 1) {
					noteText.append(array[i]);
					noteText.append('\n');
					sb.append(array[i]);
					sb.append('\n');
				}
			}
			// sb and noteText receive the same lines, so the whole message is colored red.
			append(addIndex(setNoteRed(sb.toString(), noteText.toString()).toString()));
			stopped();
			break;

		case 5:
			array = getResources().getStringArray(R.array.ssd_ary_system_troubles);
			for (int i = 0; i < 8; i++) {
				// Each of the eight flags of the first byte that is reported as set adds its fault
				// text.
				if (DataUtil.getBooleanFrom(data[0], i)) {
					noteText.append(array[i]);
					noteText.append('\n');
					sb.append(array[i]);
					sb.append('\n');
				}
			}
			append(addIndex(setNoteRed(sb.toString(), noteText.toString()).toString()));
			stopped();
			break;
		default:
			break;
		}
		// Runs for every data count, including counts that add no text.
		setCheckFinish(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mDiagnosisState == SSD_STATE_PROGRESSING) {
			if (mBluetoothService != null && mBluetoothService.isConnected()) {
				mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
			}
		}
	}

	private SpannableString setNoteRed(String content, String... redText) {
		// Any text passed through here marks the test failed, even when no fault lines were found.
		setPass(false);
		SpannableString spanString = new SpannableString(content);
		for (String text : redText) {
			// Colors only the first place each red text occurs, and skips any text that is not
			// found.
			int start = content.indexOf(text);
			int end = ("" + text).length() + start;
			if (start != -1) {
				ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
				spanString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanString;
	}

	@Override
	public void onBackPressed() {
		// Returns the shown text as the result before the receiver is unregistered.
		exitWithResult(tv_info.getText().toString());
		unregisterBroadCastReceiver(mReceiver);
	}
}
