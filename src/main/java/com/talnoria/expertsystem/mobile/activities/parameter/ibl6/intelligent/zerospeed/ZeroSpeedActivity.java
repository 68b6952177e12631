package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.zerospeed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.IntelligentBaseActivity;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * 智能调零速阈值
 * <p>
 * In repair mode with the door locked: back up the zero speed (parameter id 255), set it to 1 and
 * try a slow-down run. When the car stops cleanly, 1 stays; when the slow-down fails, 3 is set. A
 * fault, a failed write or leaving repair mode or the locked door writes the backup back.
 */
public class ZeroSpeedActivity extends IntelligentBaseActivity implements View.OnClickListener,
		Requester.RequesterCallback, Observer {

	/** 零速参数 */
	private static final int ZERO_SPEED_ID = 255;
	private static final int ZERO_SPEED_TRY = 1;
	private static final int ZERO_SPEED_FALLBACK = 3;

	private Button btnStart, btnStop;
	private Requester mRequester;
	private Runnable mRunnable;
	private boolean running;
	/** 进入调试前的零速值 */
	private int mBackupZeroSpeed;
	/** Set once the backup is held, so a stop before that writes nothing back. */
	private boolean mBackedUp;
	/** The try run is under way, so its stop decides between 1 and 3. */
	private boolean mTrying;

	// 门锁状态
	private boolean mIsDoorLocked = mElevatorStatusData.isDoorLocked(this);
	// 大修状态
	private boolean mIsRepair = mElevatorStatusData.isRepair();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intelligent);

		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(getIntent().getStringExtra("title"));

		// Column 10 of the parameter row is the address, column 11 the length in bytes.
		String[] zeroSpeed = ParamsDataUtil.getParDataById(String.valueOf(ZERO_SPEED_ID), mAllParamsList);
		mRequester = new Requester(this, zeroSpeed[10], Integer.parseInt(zeroSpeed[11]));

		scrollView = (ScrollView) findViewById(R.id.scroll);
		console = (TextView) findViewById(R.id.console);
		btnStart = (Button) findViewById(R.id.btn1);
		btnStop = (Button) findViewById(R.id.btn3);
		btnStart.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		setButtonsStop();

		initHelpButton(getClass());

		if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
				|| !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			console(getString(R.string.intelzero_bt_disconnected), true);
		} else {
			console(getString(R.string.intelzero_set_lockeddoor_repair), true);
		}
	}

	@Override
	public void callback(byte[] data, int command) {
		if (data == null) {
			console(getString(R.string.intel_data_error));
			stopAndRecover();
			showEnd();
			return;
		}

		switch (command) {
		case Requester.BACKUP_ZERO_SPEED:
			mBackupZeroSpeed = DataUtil.getInt(data);
			mBackedUp = true;
			if (!running) {
				stopAndRecover();
				showEnd();
				return;
			}
			console(getString(R.string.intelzero_set_zerospeed_1));
			mRequester.writeZeroSpeed(ZERO_SPEED_TRY, Requester.WRITE_ZERO_SPEED_1);
			break;

		case Requester.WRITE_ZERO_SPEED_1:
			if (!running) {
				stopAndRecover();
				showEnd();
				return;
			}
			if (DataUtil.getLong(data) != 1) {
				console(getString(R.string.intelzero_write_zerospeed_failed));
				stopAndRecover();
				showErrorEnd();
				return;
			}
			console(getString(R.string.intelzero_try_run));
			mTrying = true;
			mRequester.start(Requester.START_INTENT);
			break;

		case Requester.START_SUCCESS:
			if (!running) {
				mRequester.stop(Requester.STOP_INTENT_NORMAL);
				stopAndRecover();
				showEnd();
				return;
			}
			// The car is running; the slow-down to a standstill tests the zero speed.
			mRequester.stop(Requester.STOP_INTENT_NORMAL);
			break;

		case Requester.START_FAILED:
			mTrying = false;
			stopAndRecover();
			showErrorEnd();
			break;

		case Requester.STOP_SUCCESS_NORMAL:
			if (!mTrying) {
				break;
			}
			mTrying = false;
			if (mElevatorStatusData.getIsError(this)) {
				slowDownFailed();
				break;
			}
			// The car stopped at zero speed 1, which stays.
			mBackedUp = false;
			console(getString(R.string.intelbo_work_done_remember_save));
			setButtonsStop();
			showEnd();
			break;

		case Requester.STOP_FAILED:
			if (!mTrying) {
				break;
			}
			mTrying = false;
			slowDownFailed();
			break;

		case Requester.WRITE_ZERO_SPEED_3:
			if (!running) {
				// The tuning was stopped and the backup written back after this write.
				return;
			}
			if (DataUtil.getLong(data) != 1) {
				console(getString(R.string.intelzero_write_zerospeed_failed));
				stopAndRecover();
				showErrorEnd();
				return;
			}
			mBackedUp = false;
			console(getString(R.string.intelbo_work_done_remember_save));
			setButtonsStop();
			showEnd();
			break;

		case Requester.ERROR_EXIST_STOP:
			// A fault while the car slows down is the failed slow-down; any other fault ends the
			// tuning with the backup written back.
			if (mTrying) {
				mTrying = false;
				slowDownFailed();
				break;
			}
			console(getString(R.string.intel_error_exists));
			stopAndRecover();
			showErrorEnd();
			break;

		case Requester.PARAMETERS_RECOVER:
			if (DataUtil.getLong(data) != 1) {
				console(getString(R.string.intelzero_write_zerospeed_failed));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Zero speed 1 did not bring the car to a clean stop, so 3 is written as the final value.
	 */
	private void slowDownFailed() {
		mRequester.stopObserveErrorHeartBeat();
		console(getString(R.string.intelzero_slowdown_failed));
		console(getString(R.string.intelzero_set_zerospeed_3));
		mRequester.writeZeroSpeed(ZERO_SPEED_FALLBACK, Requester.WRITE_ZERO_SPEED_3);
	}

	/**
	 * Stops the tuning and, when the backup is held, writes it back once.
	 */
	private void stopAndRecover() {
		mTrying = false;
		setButtonsStop();
		if (mBackedUp) {
			mBackedUp = false;
			mRequester.recoverZeroSpeed(mBackupZeroSpeed);
		}
	}

	private void setButtonsStop() {
		running = false;
		mRequester.stopObserveErrorHeartBeat();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
					|| !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				displayToast(getString(R.string.common_bluetooth_disconnect));
				return;
			}
			// 2 = repair mode
			if (mElevatorStatusData.getLiftStatusFlag(this) != 2 || !mElevatorStatusData.isDoorLocked(this)) {
				console(getString(R.string.intelzero_set_lockeddoor_repair));
				return;
			}
			mBackedUp = false;
			mTrying = false;
			setButtonsRunning();
			console(getString(R.string.intel_debugging));
			mRequester.startObserveErrorHeartBeat();
			mRequester.backupZeroSpeed();
			break;
		case R.id.btn3:
			if (mTrying) {
				mRequester.stop(Requester.STOP_INTENT_NORMAL);
			}
			stopAndRecover();
			showEnd();
			break;
		default:
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!running) {
			mIsDoorLocked = mElevatorStatusData.isDoorLocked(this);
			mIsRepair = mElevatorStatusData.isRepair();
			return;
		}
		boolean doorLocked = mElevatorStatusData.isDoorLocked(this);
		boolean repair = mElevatorStatusData.isRepair();
		boolean doorOpened = doorLocked != mIsDoorLocked && !doorLocked;
		boolean repairLeft = repair != mIsRepair && !repair;
		mIsDoorLocked = doorLocked;
		mIsRepair = repair;
		// Opening the door or leaving repair mode ends the tuning; entering them only records it.
		if (doorOpened || repairLeft) {
			final int message = doorOpened ? R.string.intelbo_door_unlocked : R.string.intelbo_not_repair_set_retry;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayToast(getString(message));
				}
			});
			if (mTrying) {
				mRequester.stop(Requester.STOP_INTENT_NORMAL);
			}
			stopAndRecover();
			showEnd();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mElevatorStatusData.addObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mElevatorStatusData.addObserver(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mElevatorStatusData.deleteObserver(this);
		if (running) {
			if (mTrying) {
				mRequester.stop(Requester.STOP_INTENT_NORMAL);
			}
			stopAndRecover();
		}
	}

	@Override
	public void onExit(Runnable runnable) {
		mRunnable = runnable;
		final ESDialog exitDialog = new ESDialog(this);
		exitDialog.setTitle(getString(R.string.ibl6_prompt));
		exitDialog.setMessage(getString(R.string.ibl6_exit_or_not));
		exitDialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				leave();
				runOnUiThread(mRunnable);
			}
		});
		exitDialog.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		exitDialog.show();
	}

	@Override
	public void onBackPressed() {
		final ESDialog exitDialog = new ESDialog(this);
		exitDialog.setTitle(getString(R.string.ibl6_prompt));
		exitDialog.setMessage(getString(R.string.ibl6_exit_or_not));
		exitDialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				leave();
				ZeroSpeedActivity.super.onBackPressed();
			}
		});
		exitDialog.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		exitDialog.show();
	}

	/**
	 * Stops a try run and restores the zero speed before the screen is left.
	 */
	private void leave() {
		if (mTrying) {
			mRequester.stop(Requester.STOP_INTENT_NORMAL);
		}
		mElevatorStatusData.deleteObserver(this);
		stopAndRecover();
	}
}
