/*
 * Runs a guided, multi-step tuning sequence over Bluetooth. It looks for a value of
 * no-compensation ratio 1 that gives an acceptable start. Start checks the connection, repair
 * status and door lock, then asks the Requester for a backup and the floor count. Every reply
 * comes back through callback, keyed by a command code, and each branch issues the next request,
 * so the codes form a chain. The chain writes fixed timing and ratio settings, then a trial ratio
 * 1 of DEFAULT_VALUE + STEP_VALUE * n. It then drives three slowdown runs, feeding curve samples
 * into Algorithmer, and lets its analysis finish, abort or shift n for another trial. The running
 * flag, mRunTimes, mExecuteFlag, n and backupParameters are shared across callback, the button
 * handlers and the status observer.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.IntelligentBaseActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * 电梯无补偿启动电流环1调节
 */
public class UnPIActivity extends IntelligentBaseActivity implements View.OnClickListener, Requester.RequesterCallback, Observer {
	// 开抱闸的等待时间
	private int mOpenBrakeTime = 100;
	// 曲线的运行次数
	public static int mRunTimes;
	/**
	 * Trial values are DEFAULT_VALUE + STEP_VALUE * n, so n = 2 writes 3600 + 1000 = 4600. The
	 * same base value is written back on faults and on excessive slip.
	 */
	private int DEFAULT_VALUE = 3600;
	private int STEP_VALUE = 500;
	/**
	 * Accumulated step count; Start resets it to 0 and each non-final analysis result is added to
	 * it.
	 */
	private int n = 0;
	// 曲线启停标志，T：继续加曲线，F：结束加曲线
	private boolean mExecuteFlag = true;
	/**
	 * Filled by the negative backup codes: -100 into slot 0, -101 into 1, -102 into 2, -103 into 3
	 * and -104 into 4. The whole array is handed to recoverParameters when a run is aborted by a
	 * fault or a failed stop.
	 */
	public int[] backupParameters = { 0, 0, 0, 0, 0 };

	/**
	 * Holds one encoder-count list and one current-reference list per run (runs 1 to 3). init() is
	 * called before the first run of each trial and analysis() is called after the third.
	 */
	private Algorithmer mAlgorithmer;
	private Button btnStart, btnStop;
	private Requester mRequester;
	private Runnable mRunnable;
	/**
	 * Set only through the setButtons methods, plus cleared directly when a ratio-1 write is
	 * rejected. Most callback steps check it, so pressing Stop ends the chain at the next reply
	 * instead of sending further writes.
	 */
	private boolean running;
	SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss:SSS");
	Date d = new Date();
	// 门锁状态
	private boolean mIsDoorLocked = mElevatorStatusData.isDoorLocked(this);
	// 大修状态
	private boolean mIsRepair = mElevatorStatusData.isRepair();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intelligent);

		TextView title = (TextView) findViewById(R.id.titleText);
		Intent intent = getIntent();
		title.setText(intent.getStringExtra("title"));

		// 初始化蓝牙读取类
		mRequester = new Requester(this);
		// Both helpers take this activity; replies and the sample lists all meet in callback
		// below.
		mAlgorithmer = new Algorithmer(this);

		// 获取控件
		scrollView = (ScrollView) findViewById(R.id.scroll);
		console = (TextView) findViewById(R.id.console);
		btnStart = (Button) findViewById(R.id.btn1);
		btnStop = (Button) findViewById(R.id.btn3);
		// 设置监听
		btnStart.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		// 设置按钮初始状态
		setButtonsStop();
		// Help按钮,页面指向
		initHelpButton(getClass());

		// 判断蓝牙连接
		if (ExpertSystemMobileActivityGroup.getBluetoothService() == null || !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			// Without a link no request is sent, and Start stays enabled because setButtonsStop
			// ran above.
			console(getString(R.string.intel_bt_disconnected_cant_continue), true);
		} else {
			// 读取PG类型
			mRequester.readPgType();
		}
	}

	@Override
	public void callback(byte[] response, int command) {
		// A null response is treated as a read failure for any command code, so the sequence ends
		// before the switch.
		if (response == null) {
			console(getString(R.string.intel_data_error));
			setButtonsStop();
			showEnd();
			return;
		}

		// Fault handling differs by branch. Most branches reset ratio 1, stop with code 21, stop
		// curve reading and restore the backup. Code 11 only ends the session, and codes -1 and -2
		// stop without writing or restoring.
		switch (command) {
		case -101:
			// Each backup reply stores its value and requests the next backup. The chain ends at
			// -104, which requests nothing further.
			backupParameters[1] = DataUtil.getInt(response);
			mRequester.backupNoCompensationRatioCoefficient();
			break;

		case -100:
			backupParameters[0] = DataUtil.getInt(response);
			mRequester.backupNoCompensationRatio2();
			break;

		case -102:
			backupParameters[2] = DataUtil.getInt(response);
			mRequester.backupOpenBrakeTime();
			break;

		case -103:
			backupParameters[3] = DataUtil.getInt(response);
			mRequester.backupNoCompensationRatio1();
			break;

		case -104:
			backupParameters[4] = DataUtil.getInt(response);
			break;

		case 0:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			// The raw reply is scaled by 10 and must lie in 600..1500. For example, raw 80 gives
			// 800, so the effect time is set to 700. Raw 200 gives 2000, which is out of range, so
			// the open-brake time is written as 100 instead.
			mOpenBrakeTime = DataUtil.getInt(response) * 10;
			if ((mOpenBrakeTime > 1500) || (mOpenBrakeTime < 600)) {
				// 开抱闸等待时间超出范围时设为100
				console(getString(R.string.intelunpi_set_open_brake_1s));
				mRequester.writeOpenBrakeTime(100);
			} else {
				// 补偿无效时间设为开抱闸等待时间减100
				console(getString(R.string.intelunpi_set_no_compesation_time) + (mOpenBrakeTime - 100));
				mRequester.writeNoCompensationEffectTime(mOpenBrakeTime - 100);
			}
			break;

		case 1:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			// 设置补偿无效时间=900
			console(getString(R.string.intelunpi_set_no_compesation_time) + "900");
			mRequester.writeNoCompensationEffectTime(900);
			break;

		case 2:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			// 设置无补偿比例2=800
			console(getString(R.string.intelunpi_set_no_compesation_p2_800));
			mRequester.writeNoCompensationRatio2(800);
			break;

		case 3:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			// 设置无补偿比例系数=125
			console(getString(R.string.intelunpi_set_no_compesation_p_125));
			mRequester.writeNoCompensationRatioCoefficient(125);
			break;

		case 4:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			// 写入无补偿比例1
			tryWrite(DEFAULT_VALUE + STEP_VALUE * n);
			break;

		case 5:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断写入是否成功
			if (DataUtil.getInt(response) != 1) {
				console(getString(R.string.intelunpi_write_no_compesation_p1_failed));
				running = false;
			}

			// 判断是否在运行
			if (!running) {
				mRequester.stop(20);
				setButtonsStop();
				showEnd();
				return;
			}

			// Starts run 1 of a trial: mRunTimes restarts at 1, the sample lists are
			// reinitialised, then the slowdown run and curve streaming begin. Samples then arrive
			// as code 100.
			mRunTimes = 1;
			mAlgorithmer.init();
			console(getString(R.string.intelunpi_1st_slowdown_running));
			mRequester.start(10);
			// 发送读曲线命令
			mRequester.startReadCurve();
			break;

		case 11: {
			if (mElevatorStatusData.getIsError(this)) {
				setButtonsStop();
				showErrorEnd();
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			// 获取楼层总数
			int topFloor = DataUtil.getInt(response);
			// 当前楼层
			int floor = mElevatorStatusData.getFloorNumber(this);
			// 判断电梯所在位置
			if (floor >= topFloor || floor <= 1) {
				// 在最高层或最低层时不进行测试
				console(getString(R.string.intel_car_at_top_or_bottom_cant_test));
				setButtonsStop();
				showEnd();
			} else {
				// 获取开抱闸等待时间参数
				mRequester.readOpenBrakeTime();
			}
		}
			break;

		case 100: {
			// 电梯出现故障
			if (mElevatorStatusData.getIsError(this)) {
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 抽取相关数据
			int encCntR = DataUtil.getInt(ArrayUtils.copyOfRange(response, 0, 2));
			int iqRef = Math.abs(DataUtil.negativeTrans(DataUtil.getInt(ArrayUtils.copyOfRange(response, 2, 4))));
			int curveFlag = DataUtil.getInt(ArrayUtils.copyOfRange(response, 4, 5));

			Logger.d("曲线", mRunTimes + " " + encCntR + " " + iqRef + " " + curveFlag);
			// 按运行次数分别采集数据
			if (mRunTimes <= 3) {
				if (curveFlag == 1) {
					// 标志位=1，采集数据
					mExecuteFlag = true;
					if (mRunTimes == 1) {
						mAlgorithmer.encCntRList1.add(encCntR);
						mAlgorithmer.iqRefList1.add(iqRef);
					}
					if (mRunTimes == 2) {
						mAlgorithmer.encCntRList2.add(encCntR);
						mAlgorithmer.iqRefList2.add(iqRef);
					}
					if (mRunTimes == 3) {
						mAlgorithmer.encCntRList3.add(encCntR);
						mAlgorithmer.iqRefList3.add(iqRef);
					}
				}
				// mExecuteFlag lets only the first flag-2 frame after collection count. Without
				// it, repeated flag-2 frames would bump mRunTimes and send stop several times for
				// one run. The flag is re-armed by the next flag-1 frame or by code 12.
				if ((curveFlag == 2) && mExecuteFlag) {
					// 标志位=2，运行次数加一并停止运行
					mExecuteFlag = false;
					mRunTimes++;
					mRequester.stop(20);
				}
			}
		}
			break;

		case 23:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				tryWriteError(DEFAULT_VALUE);
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				// 恢复参数
				mRequester.recoverParameters(backupParameters);
				return;
			}

			// 判断是否在运行
			if (!running) {
				setButtonsStop();
				showEnd();
				return;
			}

			console(getString(R.string.intelunpi_run_over));
			// mRunTimes was already incremented when the run ended, so after the third run it is 4
			// and analysis starts.
			if (mRunTimes <= 3) {
				mRequester.start(10);
				console(getString(R.string.intelunpi_slowdown_running) + mRunTimes + getString(R.string.intelunpi_times));
			} else {
				// 已采集三次返回的数据，进入结果分析
				int result = mAlgorithmer.analysis();
				// Result 2 finishes with the current trial value and result 3 stops with code 30.
				// Any other result is added to n as a step for the next trial.
				if (result == 2) {
					// 调试完成，结束
					mRequester.stopReadCurve();
					console(getString(R.string.intelunpi_done_final_set) + (DEFAULT_VALUE + STEP_VALUE * n) + getString(R.string.intelunpi_save));
					setButtonsStop();
					showEnd();
				} else if (result == 3) {
					// 结束操作
					mRequester.stop(30);
					return;
				} else {
					// Resetting to 1 before the next write means the following three runs refill
					// lists 1 to 3.
					mRunTimes = 1;
					// 累加调整步数
					n = n + result;
					console("n=" + n);
					// 超出范围则结束
					if ((DEFAULT_VALUE + STEP_VALUE * n > 12000) || (DEFAULT_VALUE + STEP_VALUE * n <= 0)) {
						mRequester.stop(30);
					} else {
						// 继续尝试
						tryWrite(DEFAULT_VALUE + STEP_VALUE * n);
						console(getString(R.string.intelunpi_try) + (DEFAULT_VALUE + STEP_VALUE * n));
					}
				}
			}
			break;

		case 12:
			mExecuteFlag = true;
			break;

		case -20:
			// A failed stop ends curve reading and restores the backed-up parameters without
			// attempting another run.
			mRequester.stopReadCurve();
			// 警告
			console(getString(R.string.intelunpi_stop_slowdown_failed));
			setButtonsStop();
			showErrorEnd();
			// 恢复参数
			mRequester.recoverParameters(backupParameters);
			break;

		case 32:
			mRequester.stopReadCurve();
			// Excessive slip ends the session with ratio 1 set back to its base value, and no
			// backup is restored.
			tryWrite(DEFAULT_VALUE);
			console(getString(R.string.intelunpi_elevator_slip_too_large));
			Logger.d("UnPIActivity", "当前电梯无补偿启动溜车量较大");
			setButtonsStop();
			showEnd();
			break;

		case -1:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showEnd();
				return;
			}

			// 值不为0时不需要本功能
			int value = DataUtil.getInt(response);
			// Only 0 lets the session continue. This branch issues no further request itself.
			if (value != 0) {
				console(getString(R.string.intel_intelslip_no_need_to_set));
				setButtonsDisabled();
				showEnd();
				return;
			}
			break;

		case -2:
			if (mElevatorStatusData.getIsError(this)) {
				// 电梯故障
				mRequester.stop(21);
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showErrorEnd();
				return;
			}

			// 值不为1时不需要本功能
			if (DataUtil.getInt(response) != 1) {
				console(getString(R.string.intel_intelslip_no_need_to_set));
				setButtonsDisabled();
				showEnd();
				return;
			} else {
				mRequester.readCompensationEnabled();
			}
			break;

		}
	}

	private void tryWrite(int value) {
		// 写入无补偿比例1
		mRequester.writeNoCompensationRatio1(value);
		console(getString(R.string.intelunpi_try_to_set_no_compesation_p) + value);
	}

	private void tryWriteError(int value) {
		// 故障时写入无补偿比例1
		mRequester.writeNoCompensationRatio1(value, 6);
	}

	/**
	 * 设置按钮的状态停用
	 */
	private void setButtonsDisabled() {
		// The flag changes at once on the calling thread, while the button states are posted to
		// the UI thread, because callbacks may arrive off the UI thread.
		running = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btnStart.setEnabled(false);
				btnStop.setEnabled(false);
			}

		});
	}

	/**
	 * 设置按钮的状态停止
	 */
	private void setButtonsStop() {
		running = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
			}

		});
	}

	/**
	 * 设置按钮的状态运行
	 */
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
		// Registering here and in onResume is harmless, because java.util.Observable ignores an
		// observer that is already registered.
		mElevatorStatusData.addObserver(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1: {
			// 判断蓝牙状态
			if ((ExpertSystemMobileActivityGroup.getBluetoothService() == null) || !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				displayToast(getString(R.string.common_bluetooth_disconnect));
				return;
			}
			// 检查是否为大修状态
			if (mElevatorStatusData.getLiftStatusFlag(this) != 2) {
				// Only status flag 2 is accepted as repair mode here.
				displayToast(getString(R.string.host_not_repair));
				return;
			}
			// 检查门锁
			if (!mElevatorStatusData.isDoorLocked(this)) {
				displayToast(getString(R.string.intelbo_door_unlocked));
				return;
			} else {
				// 提示用户开始调试
				console(getString(R.string.intel_debugging));
			}

			// 备份有关参数
			mRequester.backupNoCompensationEffectTime();
			// 初始化相关变量
			n = 0;
			// 读取楼层数
			mRequester.readFloorCount();
			// 设置按钮状态
			setButtonsRunning();
			break;
		}

		// Stops the car with code 20 and clears running, so any reply still in flight ends at its
		// running check.
		case R.id.btn3:
			mRequester.stop(20);
			// 停止读曲线
			mRequester.stopReadCurve();
			setButtonsStop();
			break;

		}
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// 当门锁状态变化时
		boolean tempDoor = mElevatorStatusData.isDoorLocked(this);
		// Only a transition is acted on; the cached value is updated first. A change to unlocked
		// ends the session, while a change back to locked just refreshes the cache.
		if (tempDoor != mIsDoorLocked) {
			mIsDoorLocked = tempDoor;
			if (!tempDoor) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						displayToast(getString(R.string.intelbo_door_unlocked));
					}
				});
				// 停止读曲线
				mRequester.stopReadCurve();
				// 修正按钮状态
				setButtonsStop();
				showEnd();
				return;
			}
		}

		// 当大修状态变化时
		boolean tempRepair = mElevatorStatusData.isRepair();
		// Same pattern for repair mode: only leaving repair stops curve reading and ends the
		// session.
		if (tempRepair != mIsRepair) {
			mIsRepair = tempRepair;
			if (!tempRepair) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						displayToast(getString(R.string.intelbo_not_repair_set_retry));
					}
				});
				mRequester.stopReadCurve();
				setButtonsStop();
				showEnd();
				return;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen always stops the car and the curve stream, and detaches the observer
		// so status changes no longer reach a hidden activity.
		setButtonsStop();
		// 停止运行并停止读曲线
		mRequester.stop(20);
		mRequester.stopReadCurve();
		// 删除观察者
		mElevatorStatusData.deleteObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mElevatorStatusData.addObserver(this);
	}

	@Override
	public void onExit(Runnable runnable) {
		// The runnable is stored and only run on the UI thread after a Yes, once stopping, curve
		// shutdown and observer removal are done; choosing No just closes the dialog.
		mRunnable = runnable;

		final ESDialog exitDialog = new ESDialog(this);

		exitDialog.setTitle(getString(R.string.ibl6_prompt));
		exitDialog.setMessage(getString(R.string.ibl6_exit_or_not));

		exitDialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRequester.stop(20);
				// 页面退出，停止读曲线
				mRequester.stopReadCurve();
				// 去除观察者
				mElevatorStatusData.deleteObserver(UnPIActivity.this);
				setButtonsStop();

				runOnUiThread(mRunnable);
			}
		});

		exitDialog.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 关闭对话框
				dialog.dismiss();
			}
		});

		exitDialog.show();
	}

	@Override
	public void onBackPressed() {
		// 自定义AlertDialog
		final ESDialog exitDialog = new ESDialog(this);

		exitDialog.setTitle(getString(R.string.ibl6_prompt));
		exitDialog.setMessage(getString(R.string.ibl6_exit_or_not));

		exitDialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRequester.stop(20);
				// 页面退出，停止读曲线
				mRequester.stopReadCurve();
				// 去除观察者
				mElevatorStatusData.deleteObserver(UnPIActivity.this);

				setButtonsStop();

				// 返回上一页
				UnPIActivity.super.onBackPressed();
			}
		});

		exitDialog.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 关闭对话框
				dialog.dismiss();
			}
		});

		exitDialog.show();
	}
}
