/*
 * Drives a motor over Bluetooth in one of two modes, continuous or inching, with a speed the user
 * can nudge, save, then run or stop. On creation it asks the device for the speed-source register.
 * The reply reaches mHandler and sets mSpeedSource, and every control refuses to act until that
 * value is 3. Holding add or minus starts a Timer whose thread changes the shared mSpeed, and
 * mUpdateResults is posted back to redraw the text. Save writes the speed to the current mode's
 * register, and run and stop send operating commands; each shows a progress dialog that mHandler
 * dismisses when the matching reply type arrives.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses mBluetoothService, displayToast, makeCommandCode and sendWriteParameterCommand without
 * declaring them, so they come from BaseActivity or its supertypes.
 */
public class MotorRunningActivity extends BaseActivity {

	private static final String TAG = "MotorRunningActivity";
	private RadioGroup mRunningRadioGroup;
	private Button mButtonAdd;
	private Button mButtonMinus;
	private Button mButtonSave;
	private Button mButtonRun;
	private Button mButtonStop;
	private TextView mSpeedTV;
	private TextView mDescTV;

	/**
	 * The mode picks which address Save writes and which operating codes Run and Stop send; it
	 * stays continuation until the radio group changes.
	 */
	private static final int RUNNING_TYPE_CONTUNUATION = 0;
	private static final int RUNNING_TYPE_INCHING = 1;
	private int mRunningType = RUNNING_TYPE_CONTUNUATION;

	private static final String CONTINUATION_RUNNING_SPEED_ADDRESS = "8FEB";
	private static final String INCHING_RUNNING_SPEED_ADDRESS = "8108";
	/**
	 * Both the slow and fast steps are held to this range, so Save sends at most ±59500.
	 */
	private static final double MAX_VALUE = 59.5;
	private static final double MIN_VALUE = -59.5;

	/**
	 * Written by the UI thread and by timer threads, and read by updateUI and Save.
	 */
	private double mSpeed;
	/**
	 * Set on ACTION_DOWN; the slow timer task compares the current time with it to decide when to
	 * speed up.
	 */
	private long mTouchStartTime = 0;
	private Timer mTimer;
	/**
	 * Cleared on release so that a pending switchToFastTimer does not start a fast timer after the
	 * finger is lifted.
	 */
	private volatile boolean mChanging;
	/**
	 * Created with the activity on the main thread, so runnables posted from timer threads touch
	 * views on the UI thread.
	 */
	final Handler handler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	private ESDialog mProgressDialog;

	private static final int SPEED_SOURCE = 0;
	private static final String SPEED_SOURCE_ADDRESS = "80E2";
	/**
	 * Starts at 0, so until a reply of 3 arrives every button only shows the depend-on toast.
	 */
	private int mSpeedSource = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motor_running);

		mRunningRadioGroup = (RadioGroup) this.findViewById(R.id.motor_running_radio_group);
		mButtonAdd = (Button) this.findViewById(R.id.motor_running_add);
		mButtonMinus = (Button) this.findViewById(R.id.motor_running_minus);
		mButtonSave = (Button) this.findViewById(R.id.motor_running_save);
		mButtonRun = (Button) this.findViewById(R.id.motor_running_run);
		mButtonStop = (Button) this.findViewById(R.id.motor_running_stop);
		mSpeedTV = (TextView) this.findViewById(R.id.motor_running_speed);
		mDescTV = (TextView) this.findViewById(R.id.motor_running_desc);
		// The reply comes back later through mHandler, so the gate above stays closed until then.
		readSpeedSource();

		mProgressDialog = new ESDialog(MotorRunningActivity.this);
		mProgressDialog.setTitle(R.string.motor_running_waiting);
		mProgressDialog.setMessage(R.string.motor_running_communicating);
		mProgressDialog.setImage(R.drawable.es_dialog_loading);
		mProgressDialog.setIsAnimation(true);
		mProgressDialog.setCancelable(false);

		// When no reply arrives within 10 seconds, for example because a command was never sent
		// while disconnected, this listener shows a toast and dismisses the dialog.
		mProgressDialog.setTimeOut(10000L, new ESDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(ESDialog progressDialog) {
				displayToast(getString(R.string.common_time_out));
				progressDialog.dismiss();
			}
		});

		mRunningRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Resets the speed on each mode change, so a value set for one mode is not saved
				// to the other mode's address.
				mSpeed = 0;
				handler.post(mUpdateResults);
				if (checkedId == R.id.continuation) {
					mRunningType = RUNNING_TYPE_CONTUNUATION;
					mDescTV.setText(R.string.motor_running_desc_continuation);
				} else {
					mRunningType = RUNNING_TYPE_INCHING;
					mDescTV.setText(R.string.motor_running_desc_inching);
				}
			}
		});

		mButtonAdd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false lets the button's own touch handling keep the gesture, so
				// ACTION_UP still reaches this listener and stops the timer.
				if (mSpeedSource != 3) {
					displayToast(getString(R.string.motor_running_depend_on));
					return false;
				}
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mTouchStartTime = System.currentTimeMillis();
					startIncreaseNumber();
					break;
				case MotionEvent.ACTION_UP:
					stopChangeNumber();
					break;
				}
				return false;
			}
		});

		mButtonMinus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (mSpeedSource != 3) {
					displayToast(getString(R.string.motor_running_depend_on));
					return false;
				}
				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mTouchStartTime = System.currentTimeMillis();
					startdecreaseNumber();
					break;
				case MotionEvent.ACTION_UP:
					stopChangeNumber();
					break;
				}
				return false;
			}
		});

		mButtonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (mSpeedSource != 3) {
					displayToast(getString(R.string.motor_running_depend_on));
					return;
				}
				String command;
				if (mRunningType == RUNNING_TYPE_CONTUNUATION) {
					command = DataUtil.makeCommandCode(CONTINUATION_RUNNING_SPEED_ADDRESS);
				} else {
					command = DataUtil.makeCommandCode(INCHING_RUNNING_SPEED_ADDRESS);
				}
				// Two address bytes followed by a four-byte speed value that is copied into
				// indexes 2 to 5.
				byte[] commandCode = new byte[6];
				commandCode[0] = DataUtil.convertHEXString2bytes(command)[0];
				commandCode[1] = DataUtil.convertHEXString2bytes(command)[1];
				// The value is rounded to the nearest unit. For example 12.34 sends 12340 and -59.5
				// sends -59500, and an accumulated 12.3399999 also sends 12340.
				int value = (int) Math.round(mSpeed * 1000);// 发送的命令需要放大1000倍
				System.arraycopy(DataUtil.converInt2Btyes(value, 4), 0, commandCode, 2, 4);

				// Type 9 is the reply case in mHandler that reports upload success, failure or
				// unknown.
				sendWriteParameterCommand(commandCode, mHandler, 9);
				if (mProgressDialog != null) {
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
		});

		mButtonRun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSpeedSource != 3) {
					displayToast(getString(R.string.motor_running_depend_on));
					return;
				}
				// Inching runs with 000F (reply type 12) and continuation with 000D (type 10);
				// when disconnected nothing is sent, but the dialog still shows until the timeout.
				if (mRunningType == RUNNING_TYPE_INCHING && mBluetoothService != null && mBluetoothService.isConnected()) {
					String opCommand = makeCommandCode("000F");
					sendOperatingCommand(DataUtil.convertHEXString2bytes(opCommand), mHandler, 12);
				}
				if (mRunningType == RUNNING_TYPE_CONTUNUATION && mBluetoothService != null && mBluetoothService.isConnected()) {
					String opCommand = makeCommandCode("000D");
					sendOperatingCommand(DataUtil.convertHEXString2bytes(opCommand), mHandler, 10);
				}
				if (mProgressDialog != null) {
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
		});

		mButtonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSpeedSource != 3) {
					displayToast(getString(R.string.motor_running_depend_on));
					return;
				}
				// Inching stops with 0010 (type 13) and continuation with 000E (type 11).
				if (mRunningType == RUNNING_TYPE_INCHING && mBluetoothService != null && mBluetoothService.isConnected()) {
					String opCommand = makeCommandCode("0010");
					sendOperatingCommand(DataUtil.convertHEXString2bytes(opCommand), mHandler, 13);
				}
				if (mRunningType == RUNNING_TYPE_CONTUNUATION && mBluetoothService != null && mBluetoothService.isConnected()) {
					String opCommand = makeCommandCode("000E");
					sendOperatingCommand(DataUtil.convertHEXString2bytes(opCommand), mHandler, 11);
				}
				if (mProgressDialog != null) {
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Builds an OperatingCommand carrying mHandler and a type that matches one of mHandler's
	 * cases. It sends nothing when the service is absent or disconnected.
	 */
	public void sendOperatingCommand(byte[] commandCode, Handler mHandler, int command_type) {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			OperatingCommand command = new OperatingCommand(commandCode, mHandler, command_type, 1);
			mBluetoothService.sendCommand(command);
		}
	}

	@Override
	protected void close() {
		finish();
	}

	/**
	 * Locale.US keeps '.' as the decimal mark so that the start methods can read the text back
	 * with Double.parseDouble; for example 12.3 shows as "12.30".
	 */
	private void updateUI() {
		mSpeedTV.setText(String.format(Locale.US, "%.2f", mSpeed));
	}

	/**
	 * Resumes from the displayed text, so counting starts from the two-decimal value the user sees
	 * rather than from any unrounded mSpeed.
	 */
	private void startIncreaseNumber() {
		mSpeed = Double.parseDouble(mSpeedTV.getText().toString());
		mChanging = true;
		// A fresh Timer for each press; its task runs at once and then about every second.
		mTimer = new Timer();
		// Step slowly each second; after a one-second hold switch to a fast 50ms step
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mSpeed >= MAX_VALUE) {
					mSpeed = MAX_VALUE;
					handler.post(mUpdateResults);
					mTimer.cancel();
				} else {
					// The first run at press time does not pass this check; a run about a second
					// later does, replacing this timer with a 50ms one.
					if (System.currentTimeMillis() - mTouchStartTime > 1000) {
						switchToFastTimer(new TimerTask() {
							@Override
							public void run() {
								if (mSpeed >= MAX_VALUE) {
									mSpeed = MAX_VALUE;
									handler.post(mUpdateResults);
									mTimer.cancel();
								} else {
									// Fast step of 0.1, capped with Math.min so the value lands
									// exactly on MAX_VALUE.
									mSpeed = Math.min(mSpeed + 0.1, MAX_VALUE);
									handler.post(mUpdateResults);
								}
							}
						});
					}
					// Cancelling a Timer does not stop the task that is already running, so the
					// run that switches timers still adds this 0.01. A two-second hold from 0
					// gives roughly 0.01 + 0.01 + 20 × 0.1 ≈ 2.02.
					mSpeed += 0.01;
					handler.post(mUpdateResults);
				}
			}
		}, 0, 1000);
	}

	/**
	 * Mirror of startIncreaseNumber that steps down toward MIN_VALUE.
	 */
	private void startdecreaseNumber() {
		mSpeed = Double.parseDouble(mSpeedTV.getText().toString());
		mChanging = true;
		mTimer = new Timer();
		// Step slowly each second; after a one-second hold switch to a fast 50ms step
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mSpeed <= MIN_VALUE) {
					mSpeed = MIN_VALUE;
					handler.post(mUpdateResults);
					mTimer.cancel();
				} else {
					if (System.currentTimeMillis() - mTouchStartTime > 1000) {
						switchToFastTimer(new TimerTask() {
							@Override
							public void run() {
								if (mSpeed <= MIN_VALUE) {
									mSpeed = MIN_VALUE;
									handler.post(mUpdateResults);
									mTimer.cancel();
								} else {
									// Fast step of 0.1 downward, held at MIN_VALUE with Math.max.
									mSpeed = Math.max(mSpeed - 0.1, MIN_VALUE);
									handler.post(mUpdateResults);
								}
							}
						});
					}
					mSpeed -= 0.01;
					handler.post(mUpdateResults);
				}
			}
		}, 0, 1000);
	}

	/**
	 * Shares the lock with switchToFastTimer. Either a switch ran first and its new timer is the
	 * one cancelled here, or the switch then sees mChanging false and creates none.
	 */
	private void stopChangeNumber() {
		synchronized (this) {
			mChanging = false;
			mTimer.cancel();
		}
	}

	/**
	 * Called from inside the slow timer's own task; cancelling that timer ends its schedule while
	 * the current run completes.
	 */
	private void switchToFastTimer(TimerTask task) {
		synchronized (this) {
			mTimer.cancel();
			if (mChanging) {
				mTimer = new Timer();
				mTimer.schedule(task, 0, 50);
			}
		}
	}

	/**
	 * Reads one register at SPEED_SOURCE_ADDRESS; the reply comes back with what = SPEED_SOURCE.
	 */
	private void readSpeedSource() {
		byte[] value = new byte[3];
		String command = DataUtil.makeCommandCode(SPEED_SOURCE_ADDRESS);
		value[0] = DataUtil.convertHEXString2bytes(command)[0];
		value[1] = DataUtil.convertHEXString2bytes(command)[1];
		value[2] = 0x01;// 一次读取1个寄存器
		sendReadParameterCommand(value, SPEED_SOURCE, -1, false);
	}

	/**
	 * Fetches the service from the activity group when this activity has none yet. If it is still
	 * absent or disconnected nothing is sent, and mSpeedSource stays 0.
	 */
	private void sendReadParameterCommand(byte[] commandCode, int type, int index, boolean isFactoryVerify) {
		if (mBluetoothService == null) {
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		}
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			ReadParameterValueCommand command = new ReadParameterValueCommand(commandCode, mHandler, type, index);
			mBluetoothService.sendCommand(command);
		}
	}

	/**
	 * Receives every reply on the main thread. The what values match the types sent: 0 for speed
	 * source, 9 for save, 10 and 11 for continuous run and stop, 12 and 13 for inching run and
	 * stop.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Logger.d(TAG, "" + msg.obj);
			// A null result shows a failure toast and returns without dismissing the dialog, which
			// is left to the 10-second timeout.
			if (msg.obj == null) {
				String error = getResources().getString(R.string.setupwizard_dialog_writedelay_failure);
				displayToast(error);
				return;
			}
			switch (msg.what) {
			case SPEED_SOURCE:
				// The speed-source reply arrives as a Long and is narrowed to the int that the
				// button gates compare with 3.
				long speed = (Long) msg.obj;
				mSpeedSource = (int) speed;
				break;
			case 10:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				String result10 = String.valueOf(msg.obj);
				// The status is characters 4–5 of the reply text; for a reply whose characters 4–7
				// are "032A", the failure toast ends with error code "2A".
				String status10 = result10.substring(4, 6);
				if ("00".equals(status10)) {
					displayToast(getString(R.string.motor_running_invalid));
				} else if ("01".equals(status10)) {
				} else if ("02".equals(status10)) {
					displayToast(getString(R.string.motor_running_success));
				} else if ("03".equals(status10)) {
					displayToast(getString(R.string.motor_running_failed) + getString(R.string.motor_running_error_code) + result10.substring(6, 8));
				}
				break;
			case 11:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				String result11 = String.valueOf(msg.obj);
				// Same status decoding as case 10, for a continuous stop.
				String status11 = result11.substring(4, 6);
				if ("00".equals(status11)) {
					displayToast(getString(R.string.motor_running_invalid));
				} else if ("01".equals(status11)) {
				} else if ("02".equals(status11)) {
					displayToast(getString(R.string.motor_running_success));
				} else if ("03".equals(status11)) {
					displayToast(getString(R.string.motor_running_failed) + getString(R.string.motor_running_error_code) + result11.substring(6, 8));
				}
				break;
			case 12:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				String result12 = String.valueOf(msg.obj);
				// Same status decoding as case 10, for an inching run.
				String status12 = result12.substring(4, 6);
				if ("00".equals(status12)) {
					displayToast(getString(R.string.motor_running_invalid));
				} else if ("01".equals(status12)) {
				} else if ("02".equals(status12)) {
					displayToast(getString(R.string.motor_running_success));
				} else if ("03".equals(status12)) {
					displayToast(getString(R.string.motor_running_failed) + getString(R.string.motor_running_error_code) + result12.substring(6, 8));
				}
				break;
			case 13:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				String result13 = String.valueOf(msg.obj);
				// Same status decoding as case 10, for an inching stop.
				String status13 = result13.substring(4, 6);
				if ("00".equals(status13)) {
					displayToast(getString(R.string.motor_running_invalid));
				} else if ("01".equals(status13)) {
				} else if ("02".equals(status13)) {
					displayToast(getString(R.string.motor_running_success));
				} else if ("03".equals(status13)) {
					displayToast(getString(R.string.motor_running_failed) + getString(R.string.motor_running_error_code) + result13.substring(6, 8));
				}
				break;
			case 9:

				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				String notice = "";
				// 修改运行速度
				if ((Long) msg.obj == 1) {
					notice += getString(R.string.setupwizard_text_uploadsuccess);
				} else if ((Long) msg.obj == 0) {
					notice += getString(R.string.setupwizard_text_uploadfailure);
				} else {
					notice += getString(R.string.setupwizard_text_uploadunknown);
				}
				displayToast(notice);
				break;
			default:
				break;
			}
		}
	};
}
