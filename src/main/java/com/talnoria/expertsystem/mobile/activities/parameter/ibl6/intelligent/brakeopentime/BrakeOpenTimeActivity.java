/*
 * Runs a brake open and close time test on an elevator controller over Bluetooth. Start checks the
 * connection, repair mode and door lock, then asks the Requester to back up the open-brake time.
 * Each reply comes back through callback with a command code, and callback picks the next request,
 * so the test is a chain of request and reply steps. The shared running flag lets any path end
 * that chain, and update stops the test when the observed door lock or repair state changes.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.brakeopentime;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.IntelligentBaseActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.Observable;
import java.util.Observer;

public class BrakeOpenTimeActivity extends IntelligentBaseActivity implements
		View.OnClickListener, Requester.RequesterCallback, Observer {

	/**
	 * Set by Start and cleared by every stop path; most callback steps check it before sending the
	 * next request, so Stop takes effect at the next reply rather than cancelling a request
	 * already sent.
	 */
	private boolean running;

	private Button btnStart;

	private Button btnStop;

	private Requester mRequester;

	/**
	 * Tracks whether this screen is between onStart/onResume and onPause/onStop.
	 */
	public static boolean active;

	/**
	 * Snapshots compared in update so that only a change of door-lock or repair state acts, not
	 * every status notification.
	 */
	private boolean mIsDoorLocked = BaseActivity.mElevatorStatusData.isDoorLocked(this);
	private boolean mIsRepair = BaseActivity.mElevatorStatusData.isRepair();
	/**
	 * Filled in order by replies -101, -102 and -103, and handed whole to recoverParameters when
	 * reply -104 reports an error.
	 */
	public int[] backupParameters = {0,0,0};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intelligent);
		mRequester = new Requester(this);
		TextView titleText = (TextView) findViewById(R.id.titleText);
		String title = getIntent().getStringExtra("title");
		titleText.setText(title);

		scrollView = (ScrollView) this.findViewById(R.id.scroll);
		console = (TextView) this.findViewById(R.id.console);

		btnStart = (Button) this.findViewById(R.id.btn1);
		btnStop = (Button) this.findViewById(R.id.btn3);
		btnStart.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		// Also clears running and stops heartbeat observation, so the screen opens idle.
		setButtonsStop();

		// Shown on every creation; OK only dismisses it, and nothing waits on it.
		dialogAlert = new ESDialog(this);
		dialogAlert.setTitle(getString(R.string.ibl6_prompt));
		dialogAlert
				.setMessage(getString(R.string.intelbo_ensure_empty_and_repair));
		dialogAlert.setImage(R.drawable.es_dialog_alert);
		dialogAlert.setPositiveButton(
				R.string.setting_btn_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
					}
				});
		dialogAlert.show();
		
		initHelpButton(getClass());
		if(ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()){
			mRequester.readOpenBrakeTimeOld();
			console(getString(R.string.intelbo_open_brake_time_testing),true);
		}else{
			console(getString(R.string.intelbo_open_brake_bt_disconnect),true);
		}
	}

	@Override
	public void callback(byte[] data, int command) {
		// A null reply for any command aborts the test.
		if(data == null){
			console(getString(R.string.intel_data_error));
			setButtonsStop();
			showEnd();
			return;
		}
		switch (command) {
		// A reply of 1 writes 60 as the open-brake time; case -4 shows readings times 10 as ms, so
		// on that scale this is 600 ms.
		case 0:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			} else {
				int isEnterDebugCommand = DataUtil.getInt(data);
				if (isEnterDebugCommand == 1) {
					console(getString(R.string.intelbo_set_open_brake_600));
					mRequester.writeOpenBrakeTime(60);
				} else {
					mRequester.startDebugCommand();
					console(getString(R.string.intelbo_testing_wait));
					// After 3500 ms, feeds itself a synthetic reply with code 10; that case never
					// reads the empty array and goes on to readOpenBrakeTime.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							callback(new byte[] {}, 10);
						}
					}, 3500);
				}
			}
			break;
		// Reports the close-brake write result and ends the test on success and on failure alike.
		case 5:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			} else {
				int isWriteBrakeSuccess = DataUtil.getInt(data);
				if (isWriteBrakeSuccess == 1) {
					console(getString(R.string.intelbo_write_close_brake_success));
					console(getString(R.string.intelbo_work_done_remember_save));
					setButtonsStop();
					showEnd();
				} else {
					console(getString(R.string.intelbo_write_close_brake_failed));
					setButtonsStop();
					showEnd();
				}
			}
			break;
		// Only a successful open-brake write goes on to write the close-brake time, also as 60.
		case 4:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			} else {
				int isWriteBrakeSuccess = DataUtil.getInt(data);
				if (isWriteBrakeSuccess == 1) {
					console(getString(R.string.intelbo_write_open_brake_success));
					mRequester.writeCloseBrakeTime(60);
				} else {
					console(getString(R.string.intelbo_write_open_brake_failed));
					setButtonsStop();
					showEnd();
				}
			}

			break;

		case 10:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}
			mRequester.readOpenBrakeTime();
			break;
		case 11:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}
			// The car must be strictly between floor 1 and the value read: with 10, floor 5
			// passes, floors 1 and 10 stop the test.
			int top_floor_cant_tested = DataUtil.getInt(data);
			int cur_floor = mElevatorStatusData.getFloorNumber(this);
			if (cur_floor < top_floor_cant_tested && cur_floor > 1) {
				mRequester.readMotorType();
			} else {
				console(getString(R.string.intel_car_at_top_or_bottom_cant_test));
				setButtonsStop();
				showEnd();
				return;
			}
			break;
		// The value is in 10 ms units. For example, 45 shows 450 ms, is not above 200, and writes
		// a no-compensation time of 45*10-100 = 350. Above 200 (over 2000 ms) it warns, writes
		// nothing and reads the close-brake time instead.
		case -4:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			} else {
				int isEnterDebugCommand = DataUtil.getInt(data);
				console(getString(R.string.intelbo_new_open_brake_is)
						+ (isEnterDebugCommand * 10) + "ms");
				if (isEnterDebugCommand > 200) {
					console(getString(R.string.intelbo_open_brake_too_long_please_check));
					mRequester.readCloseBrakeTime();
				} else {
					console(getString(R.string.intelbo_set_no_compensate_time)
							+ (DataUtil.getInt(data) * 10 - 100));
					mRequester.writeNoCompensationEffectTime(DataUtil.getInt(data) * 10 - 100);
				}
			}
			break;
		case -5:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			} else {
				int isEnterDebugCommand = DataUtil.getInt(data);
				// Above 150 (1500 ms) only warns; the test still ends normally.
				if (isEnterDebugCommand > 150) {
					console(getString(R.string.intelbo_close_brake_too_long_please_check));
				}
				console(getString(R.string.intelbo_new_close_brake_is)
						+ (isEnterDebugCommand * 10) + "ms");
				console(getString(R.string.intelbo_work_done_remember_save));
				showEnd();
				setButtonsStop();
			}
			break;
		// Unlike most steps, this one does not check running, so it can run before Start is
		// pressed.
		case -40:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			mRequester.readCloseBrakeTimeOld();
			console(getString(R.string.intelbo_close_brake_time_testing));
			break;
		// Ends silently unless an error is flagged.
		case -50:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			break;
		case -60:
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}
			mRequester.readCloseBrakeTime();
			break;
		// The three backup steps chain into one another and skip the running check; only after the
		// last one does the test read the floor count and start watching the error heartbeat.
		case -101:
			backupParameters[0] = DataUtil.getInt(data);
			mRequester.backupCloseBrakeTime();
			break;
		case -102:
			backupParameters[1] = DataUtil.getInt(data);
			mRequester.backupNoCompensationEffectTime();
			break;
		case -103:
			backupParameters[2] = DataUtil.getInt(data);
			mRequester.readFloorCount();
			mRequester.startObserveErrorHeartBeat();
			break;
		// Stops the test, which also stops the heartbeat watch, then restores the three backed-up
		// values.
		case -104:
			console(getString(R.string.intel_error_exists));
			setButtonsStop();
			mRequester.recoverParameters(backupParameters);
			break;
		default:
			break;
		}
	}


	/**
	 * running is cleared at once on the calling thread, while the button states are posted to the
	 * UI thread because callback and update may arrive from other threads.
	 */
	private void setButtonsStop() {
		running = false;
		mRequester.stopObserveErrorHeartBeat();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnStop.setEnabled(false);
				btnStart.setEnabled(true);
			}
		});
		
	}

	private void setButtonsRunning() {
		running = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		mElevatorStatusData.addObserver(this);
		active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mElevatorStatusData.deleteObserver(this);
		active = false;
		// Leaving the screen ends any test in progress.
		setButtonsStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mElevatorStatusData.deleteObserver(this);
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mElevatorStatusData.addObserver(this);
		active = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			// The test starts only when connected, in repair mode and with the door locked, and it
			// begins with the backup chain. running is set right after that first request is sent.
			if(ExpertSystemMobileActivityGroup.getBluetoothService() == null || !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()){
				displayToast(getString(R.string.common_bluetooth_disconnect));
			}else{
				// 2 = lift is in repair mode
				if(mElevatorStatusData.getLiftStatusFlag(this) == 2){
					if(!mElevatorStatusData.isDoorLocked(this)) {
						displayToast(getString(R.string.intelbo_door_unlocked));
					} else {
						mRequester.backupOpenBrakeTime();
						setButtonsRunning();
					}
				}else{
					displayToast(getString(R.string.host_not_repair));
				}
			}
			break;
		case R.id.btn3:
			// Only clears running; the current request still returns, and its handler then ends
			// the flow.
			setButtonsStop();
			break;
		default:
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// A door that unlocks returns early, so the repair snapshot is not refreshed in that call
		// and is compared on the next notification.
		boolean IsDoorLocked = mElevatorStatusData.isDoorLocked(this);
		if (IsDoorLocked != mIsDoorLocked) {
			mIsDoorLocked = IsDoorLocked;
			if (!IsDoorLocked) {
				// The toast is posted to the UI thread since notifications may come from another
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayToast(getString(R.string.intelbo_door_unlocked));
					}
				});
				setButtonsStop();
				showEnd();
				return;
			}
		}
		boolean IsRepair = mElevatorStatusData.isRepair();
		if (IsRepair != mIsRepair) {
			mIsRepair = IsRepair;
			// Only a change into non-repair stops the test; returning to repair just updates the
			// snapshot.
			if (!IsRepair) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayToast(getString(R.string.intelbo_not_repair_set_retry));
					}
				});
				setButtonsStop();
				showEnd();
			}
		}
	}

}
