/*
 * Drives an automatic tuning run over a Bluetooth link, with a Requester issuing reads and writes
 * and reporting each reply to callback tagged by an integer type. Start backs up eight parameters
 * in a chain, searches for an enabled floor range, writes parameter I, moves the car to the lower
 * floor, then writes P and runs to the upper floor while curve samples go into the Algorithmer.
 * After each run isGoOn either finishes, raises P by 400 and repeats, or lowers the curve value
 * and writes it into B1, B2 and P1 to P4. The running flag gates most replies, and setButtonsStop
 * ends every loop, heartbeat and pending delayed write.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi;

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
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

public class PIActivity extends IntelligentBaseActivity implements View.OnClickListener,
		Requester.RequesterCallback {
	private Button btnStart, btnStop;
	private boolean running;
	private Requester mRequester;
	private int curveParameter = 0;
	private Algorithmer mAlgorithmer;
	/**
	 * Read when each delayed write actually runs, not when it is posted, so the Runnables always
	 * send the latest value.
	 */
	public static int p;
	private float mNominalSpeed = 0;
	private float mNominalRate = 0;
	/**
	 * Floor numbers here count from 1; every place that addresses a floor by parameter name or
	 * command subtracts 1.
	 */
	public static int mTotalFloor;
	public static int mRunningRangeLower;
	public static int mRunningRangeUpper;
	private Runnable mRunnable;
	private final Handler mHandler = new Handler();
	public static int m = 1; // 1 : DRIVE; 2 : DIRECTDRIVE
	/**
	 * Filled slot by slot by the backup chain: each reply stores its value and calls the next
	 * backup request, so the order of requests fixes which slot holds which parameter.
	 * recoverParameters later gets the whole array.
	 */
	public int[] backupParameters = { 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_intelligent);
		
		this.mRequester = new Requester(PIActivity.this);
		this.mAlgorithmer = new Algorithmer(PIActivity.this);
		
		TextView tv = (TextView) findViewById(R.id.titleText);
		tv.setText(getIntent().getStringExtra("title"));

		this.scrollView = (ScrollView) findViewById(R.id.scroll);
		this.console = (TextView) findViewById(R.id.console);

		this.btnStart = (Button) findViewById(R.id.btn1);
		this.btnStop = (Button) findViewById(R.id.btn3);
		this.btnStart.setOnClickListener(this);
		this.btnStop.setOnClickListener(this);

		this.setButtonsStop();

		initHelpButton(PIActivity.this.getClass());

		// Only a connected link starts the nominal speed read, which leads to the drive type
		// question in cases 0 and 1.
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			this.isLargeInertiaDriveElevator();
			this.console(getString(R.string.intel_driver_or_private_close_door_manully),
					true);
			this.console(getString(R.string.intel_avoid_half_way_cut));
		} else {
			this.console(getString(R.string.intel_bt_disconnected_cant_continue),
					true);
		}
	}

	@Override
	public void callback(byte[] data, int type) {
		// A null reply ends the run whatever its type.
		if (data == null) {
			this.console(getString(R.string.intel_data_error));
			setButtonsStop();
			return;
		}

		switch (type) {
		case 2:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				mTotalFloor = DataUtil.getInt(data);

				// Examples: 12 floors give range 2 to 10, 8 floors give 2 to 7, and 4 floors give
				// 1 to 4.
				if (mTotalFloor > 10) {
					mRunningRangeUpper = 10;
					mRunningRangeLower = 2;
				} else if (mTotalFloor > 5) {
					mRunningRangeUpper = mTotalFloor - 1;
					mRunningRangeLower = 2;
				} else {
					mRunningRangeUpper = mTotalFloor;
					mRunningRangeLower = 1;
				}

				// The enabled state of the lower floor comes back tagged 18.
				this.checkRunRangeLower();
			}
			break;

		case 18:
			// 1 means the lower floor is enabled, so the upper one is checked next. Otherwise
			// lower moves up by one and is checked again, failing once it passes the floor count:
			// with 12 floors, a disabled floor 2 leads to a check of floor 3.
			if (DataUtil.getInt(data) == 1) {
				this.checkRunRangeUpper();
			} else {
				mRunningRangeLower++;
				if (mRunningRangeLower > mTotalFloor) {
					console(getString(R.string.intel_run_range_unavailable));
					setButtonsStop();
					return;
				}
				this.checkRunRangeLower();
			}
			break;
		case 19:
			if (DataUtil.getInt(data) == 1) {
				// An enabled upper floor is accepted only if it is above lower. Otherwise upper
				// steps down and is rechecked, and the search ends only once it drops below 0.
				if (mRunningRangeLower >= mRunningRangeUpper) {
					console(getString(R.string.intel_run_range_unavailable));
					setButtonsStop();
					return;
				} else
					this.mRequester.readParameterI();

			} else {
				mRunningRangeUpper--;
				if (mRunningRangeUpper < 0) {
					console(getString(R.string.intel_run_range_unavailable));
					setButtonsStop();
					return;
				}
				this.checkRunRangeUpper();
			}
			break;
		case 0:
			// The reply is in hundredths; 175 gives 1.75.
			mNominalSpeed = (float) DataUtil.getInt(data) / 100;
			this.mRequester.readNominalRate();
			break;
		case 1:
			mNominalRate = (float) DataUtil.getInt(data);
			m = 1;
			// Example: speed 1.75 at rate 60 gives 1.75 / 1 = 1.75 > 1, so the user is asked;
			// otherwise m stays 1. m later fixes the restart and final P at m*1000.
			if (mNominalSpeed / (mNominalRate / 60) > 1) {
				this.dialogAlert = new ESDialog(this);
				this.dialogAlert.setTitle(getString(R.string.ibl6_prompt));
				this.dialogAlert
						.setMessage(getString(R.string.intelpi_direct_drive_or_not));
				this.dialogAlert.setImage(R.drawable.es_dialog_alert);
				this.dialogAlert.setPositiveButton(getString(R.string.ibl6_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m = 2;
								dismissDialog();
							}
						});

				this.dialogAlert.setNegativeButton(getString(R.string.ibl6_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m = 1;
								dismissDialog();
							}
						});

				this.dialogAlert.show();
			}
			break;
		case 3:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				int curveValue = DataUtil.getInt(data);
				// Any value outside 500 to 700 is replaced by 600; 450 becomes 600, while 650 is
				// kept.
				if (curveValue < 500 || curveValue > 700)
					curveValue = 600;
				this.console(getString(R.string.intelpi_param_i_is_set) + curveValue);
				this.mRequester.writeParameterI(curveValue);
			}
			break;
		case 4:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				Long writeCode = DataUtil.getLong(data);
				if (writeCode == 1) {
					this.mRequester.initElevatorToRangeLower(mRunningRangeLower - 1);
				} else {
					this.console(getString(R.string.intelpi_write_param_i_failed));
					setButtonsStop();
					return;
				}
			}
			break;
		case 5:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				Long writeCode = DataUtil.getLong(data);
				if (writeCode == 1) {
					this.console(getString(R.string.intelpi_param_p_is_set)
							+ p);
					// Samples are cleared so each run is judged on its own data only; then the car
					// is sent to the upper floor, and the heartbeat and curve sampling start.
					this.mAlgorithmer.init();
					WriteInnerCommand cmd = new WriteInnerCommand(
							mRunningRangeUpper - 1, null);
					if (ExpertSystemMobileActivityGroup.getBluetoothService() != null) {
						ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(cmd);
					}
					this.console(getString(R.string.intel_car_is_running_to)
							+ mRunningRangeUpper + getString(R.string.intel_floor));
					this.mRequester.startRunningObserveHeartBeat();
					this.mRequester.startReadCurve();
				} else {
					this.console(getString(R.string.intelpi_write_param_p_failed));
					setButtonsStop();
					return;
				}
			}
			break;
		case 16:
			// A confirmed curve write needs no further step here; a failed one ends the run.
			Long writeCode = DataUtil.getLong(data);
			if (writeCode == 1)
				break;
			else {
				this.console(getString(R.string.intelpi_write_curve_param_failed));
				setButtonsStop();
				return;
			}
		case 7:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				// Sampling and the running heartbeat stop before readF110 is called, so the lists
				// stop growing once the run is over.
				this.mRequester.stopRunningObserveHeartBeat();
				this.mRequester.stopReadCurve();
				this.mRequester.readF110();
			}
			break;
		case 8:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				curveParameter = DataUtil.getInt(data);
				// Result 0 finishes, 1 retries with a higher P, 2 finishes after writing the curve
				// values, and 3 writes them and restarts tuning from P = m*1000.
				int checkedValue = this.mAlgorithmer.isGoOn(p, curveParameter);
				if (checkedValue == 0) {
					this.console(getString(R.string.intelpi_done_parem_p_set)
							+ p);
					setButtonsStop();
				} else if (checkedValue == 1) {
					// Example: P 3000 becomes 3400; once the delayed write is confirmed, case 5
					// runs the car again.
					p = p + 400;
					// The new P is written after 2 seconds; setButtonsStop drops a pending write.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							mRequester.writeParameterP(p);
						}
					}, 2000);
				} else if (checkedValue == 2) {
					// Example: 600 becomes 595, which is written as B1 and shown as 5.95.
					curveParameter = curveParameter - 5;
					this.mRequester.writeCurveParametersB1(curveParameter);
					// Writes the final P (1000 or 2000 by drive type) and stops; the dialog only
					// informs.
					this.mRequester.writeParemeterPFinish(m*1000);
					setButtonsStop();
					this.dialogAlert = new ESDialog(this);
					this.dialogAlert.setTitle(getString(R.string.ibl6_prompt));
					this.dialogAlert
							.setMessage(getString(R.string.intelpi_torque_fluctuation));
					this.dialogAlert.setImage(R.drawable.es_dialog_alert);
					this.dialogAlert.setPositiveButton(R.string.setting_btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissDialog();
								}
							});
					this.dialogAlert.show();
				} else if (checkedValue == 3) {
					curveParameter = curveParameter - 5;
					this.mRequester.writeCurveParametersB1(curveParameter);
					this.console(getString(R.string.intelpi_b1_is_set)
							+ (float) curveParameter / 100);
					// A new tuning pass starts from the base P with the lowered curve value; its
					// B2 to P4 writes follow through cases 11 to 15.
					p = m*1000;
					mHandler.postDelayed(new Runnable() {
						public void run() {
							mRequester.writeParameterP(p);
						}
					}, 2000);
				}
			}
			break;
		case 11:
			// Cases 11 to 15 form a chain: each confirmed write triggers the next, all carrying
			// the same curveParameter.
			writeCode = DataUtil.getLong(data);
			if (writeCode == 1) {
				this.mRequester.writeCurveParametersB2(curveParameter);
				this.console(getString(R.string.intelpi_b2_is_set)
						+ (float) curveParameter / 100);
			} else {
				this.console(getString(R.string.intelpi_write_curve_param_failed));
				setButtonsStop();
				return;
			}
			break;
		case 12:
			writeCode = DataUtil.getLong(data);
			if (writeCode == 1) {
				this.mRequester.writeCurveParametersP1(curveParameter);
				this.console(getString(R.string.intelpi_p1_is_set)
						+ (float) curveParameter / 100);
			} else {
				this.console(getString(R.string.intelpi_write_curve_param_failed));
				setButtonsStop();
				return;
			}
			break;
		case 13:
			writeCode = DataUtil.getLong(data);
			if (writeCode == 1) {
				this.mRequester.writeCurveParametersP2(curveParameter);
				this.console(getString(R.string.intelpi_p2_is_set)
						+ (float) curveParameter / 100);
			} else {
				this.console(getString(R.string.intelpi_write_curve_param_failed));
				setButtonsStop();
				return;
			}
			break;
		case 14:
			writeCode = DataUtil.getLong(data);
			if (writeCode == 1) {
				this.mRequester.writeCurveParametersP3(curveParameter);
				this.console(getString(R.string.intelpi_p3_is_set)
						+ (float) curveParameter / 100);
			} else {
				this.console(getString(R.string.intelpi_write_curve_param_failed));
				setButtonsStop();
				return;
			}
			break;
		case 15:
			writeCode = DataUtil.getLong(data);
			if (writeCode == 1) {
				this.mRequester.writeCurveParametersP4(curveParameter);
				this.console(getString(R.string.intelpi_p4_is_set)
						+ (float) curveParameter / 100);
			} else {
				this.console(getString(R.string.intelpi_write_curve_param_failed));
				setButtonsStop();
				return;
			}
			break;
		case 17:
			this.console(getString(R.string.intel_error_exists));
			setButtonsStop();
			// After a reported error, the eight values backed up at start are written back.
			this.mRequester.recoverParameters(this.backupParameters);
			return;

		case 51:
			if (!this.running) {
				setButtonsStop();
				return;
			} else {
				Long status = DataUtil.getLong(data);
				// Status 1 ends sampling and the heartbeat and closes the run; any other status is
				// reported as a failed P write.
				if (status == 1) {
					this.mRequester.stopReadCurve();
					this.mRequester.stopRunningObserveHeartBeat();
					this.setButtonsStop();
				} else {
					this.console(getString(R.string.intelpi_write_param_p_failed));
					setButtonsStop();
					return;
				}
			}
			break;
		case 6:
			// Sample layout: bytes 0 to 3 hold spdRef, bytes 4 to 7 spdFb and bytes 8 to 9 iqRef.
			// The first two are sign-converted as 32-bit values, the last as 16-bit. This case has
			// no running check, so samples are appended whenever they arrive.
			int spdRef = DataUtil.getInt(ArrayUtils.copyOfRange(data, 0, 4));
			int spdFb = DataUtil.getInt(ArrayUtils.copyOfRange(data, 4, 8));
			int iqRef = DataUtil.getInt(ArrayUtils.copyOfRange(data, 8, 10));

			this.mAlgorithmer.spdRefList.add(this.mAlgorithmer
					.transData4Byte(spdRef));
			this.mAlgorithmer.spdFbList.add(this.mAlgorithmer
					.transData4Byte(spdFb));
			this.mAlgorithmer.iqRefList.add(this.mAlgorithmer.transData(iqRef));
			break;
		case 20:
			String status = this.mElevatorStatusData.getLiftStatus(this);
			this.console(getString(R.string.intel_elevator_is_set) + status
					+ getString(R.string.intel_stop_debug));
			setButtonsStop();
			return;
			
		case 21:
			this.console(getString(R.string.intel_half_way_cut_detected));
			setButtonsStop();
			// Stopping first clears pending delayed writes and all loops; running again restarts
			// the repair heartbeat, and the pass restarts from reading I.
			setButtonsRunning();
			this.mRequester.readParameterI();
			break;
		case 22:
			this.console(getString(R.string.intel_car_is_running_to)
					+ mRunningRangeLower + getString(R.string.intel_floor));
			break;
		case 23:
			// Cases 23 to 30 fill backupParameters in order, each calling the next backup request.
			this.backupParameters[0] = DataUtil.getInt(data);
			this.mRequester.backupParameterI();
			break;
		case 24:
			this.backupParameters[1] = DataUtil.getInt(data);
			this.mRequester.backupB1();
			break;
		case 25:
			this.backupParameters[2] = DataUtil.getInt(data);
			this.mRequester.backupB2();
			break;
		case 26:
			this.backupParameters[3] = DataUtil.getInt(data);
			this.mRequester.backupP1();
			break;
		case 27:
			this.backupParameters[4] = DataUtil.getInt(data);
			this.mRequester.backupP2();
			break;
		case 28:
			this.backupParameters[5] = DataUtil.getInt(data);
			this.mRequester.backupP3();
			break;
		case 29:
			this.backupParameters[6] = DataUtil.getInt(data);
			this.mRequester.backupP4();
			break;
		case 30:
			this.backupParameters[7] = DataUtil.getInt(data);
			// Only after all eight values are saved does the range calculation start, whose reply
			// is handled as case 2.
			this.mRequester.CalculateRunningRange();
			break;
		default:
			break;
		}
	}

	private void setButtonsStop() {
		this.running = false;
		// Called on every failure and end path, even when nothing is running, so each stop call
		// must tolerate an idle Requester.
		this.mHandler.removeCallbacksAndMessages(null);
		this.showEnd();
		this.btnStart.setEnabled(true);
		this.btnStop.setEnabled(false);

		this.mRequester.stopReadCurve();
		this.mRequester.stopObserveInitHeartBeat();
		this.mRequester.stopRunningObserveHeartBeat();
		this.mRequester.stopObserveRepairHeartBeat();
	}

	private void setButtonsRunning() {
		this.running = true;
		this.btnStart.setEnabled(false);
		this.btnStop.setEnabled(true);
		
		// The repair heartbeat starts only here, while the other loops start from callback.
		this.mRequester.startObserveRepairHeartBeat();
	}

	private void isLargeInertiaDriveElevator() {
		this.mRequester.readNominalSpeed();
	}

	public void checkRunRangeLower() {
		// Example: lower floor 3 gives the name F4-00-2, and its enabled state is delivered to
		// callback as type 18.
		String runRangeLower = "F4-00-" + String.valueOf(mRunningRangeLower - 1);
		getEnabledByName(runRangeLower, this.mRequester.mReadGetEnableHandler, 18);
	}

	public void checkRunRangeUpper() {
		String runRangeUpper = "F4-00-" + String.valueOf(mRunningRangeUpper - 1);
		getEnabledByName(runRangeUpper, this.mRequester.mReadGetEnableHandler, 19);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stopping here keeps sampling, heartbeats and delayed writes from continuing while the
		// activity is not visible.
		this.setButtonsStop();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
					|| !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				this.displayToast(getString(R.string.common_bluetooth_disconnect));
				return;
			}
			// Start proceeds only for lift status flags 1, 5 and 6.
			int mode = mElevatorStatusData.getLiftStatusFlag(this);
			if (mode != 1 && mode != 5 && mode != 6) {
				this.displayToast(getString(R.string.intel_set_normal_driver_private));
				return;
			} else {
				this.setButtonsRunning();
				// The backup chain (cases 23 to 30) begins with P and leads on to the range search
				// and the tuning steps.
				this.mRequester.backupParameterP();
				this.console(getString(R.string.intel_debugging));
			}
			break;
		case R.id.btn3:
			this.setButtonsStop();
			break;
		}
	}

	@Override
	public void onExit(Runnable run) {
		mRunnable = run;

		ESDialog dialog = new ESDialog(this);
		dialog.setTitle(getString(R.string.ibl6_prompt));
		dialog.setMessage(getString(R.string.ibl6_exit_or_not));
		dialog.setPositiveButton(getString(R.string.ibl6_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PIActivity.this.setButtonsStop();
						PIActivity.this.runOnUiThread(mRunnable);
					}
				});
		dialog.setNegativeButton(getString(R.string.ibl6_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		ESDialog dialog = new ESDialog(this);
		dialog.setTitle(getString(R.string.ibl6_prompt));
		dialog.setMessage(getString(R.string.ibl6_exit_or_not));
		dialog.setPositiveButton(getString(R.string.ibl6_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops all loops before the activity is left.
						PIActivity.this.setButtonsStop();
						PIActivity.super.onBackPressed();
					}
				});
		dialog.setNegativeButton(getString(R.string.ibl6_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
