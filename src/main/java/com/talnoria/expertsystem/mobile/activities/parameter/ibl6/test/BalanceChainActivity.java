/*
 * Runs a two-pass balance chain test on an elevator over Bluetooth: the car is driven down from
 * the top floor, then up from floor 1, and the position and load samples streamed from the
 * controller are recorded for each pass. Control flows through mHandler, which links each
 * parameter read (top floor, the U1-00-09 and U1-00-10 enables, F6-03) to its reply by message
 * code. mTimerHandler resends the slow-run command every 2.5 seconds while no fault shows and
 * repair mode holds. After the second pass CulThread writes per-position averages to a CSV, and
 * getReport turns the recorded rows into a percentage with a pass or fail verdict. Flags such as
 * mIsFirstRun, mCheckFinish and mHasError are shared by both handlers, and stopCheck returns them
 * to the first-pass state.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BalanceChainActivity extends TestBaseActivity implements
		View.OnClickListener {
	private Button mBtnStart;
	private Button mBtnStop;
	/**
	 * Message codes for replies to parameter reads, kept apart from the codes 1, 4, 31, 33, 34 and
	 * -1 that mHandler also handles.
	 */
	private static final int READ_U10009 = 20;
	private static final int READ_U10010 = 21;
	private static final int CUL_FINISH = 2;
	private static final int READ_F603 = 22;
	/**
	 * Built once in startCheck and reused for every pass; its samples arrive on mHandler as
	 * message 4, and stopCheck does nothing while it is still null.
	 */
	private ReadCurveCommand mReadCurveCommand;
	private boolean mU10009 = false;
	private boolean mU10010 = false;
	private ArrayList<String> mDataList = new ArrayList<String>();
	/**
	 * True during the downward pass that starts at the top floor; message 31 clears it, and
	 * resetStatus sets it back.
	 */
	private boolean mIsFirstRun = true;
	private boolean mIsCarRunning = false;
	private boolean isStop = false;
	/**
	 * Zero means no earlier sample in this pass, so the jump check in message 4 is skipped for the
	 * first sample.
	 */
	private float mPreviousPosition = 0f;
	private boolean mHasError = false;
	private int mTotalFloor = 0;
	/**
	 * Set when the car stops at the end of a pass, so the next enable read leads to saving the
	 * data (message 34) instead of starting another run.
	 */
	private boolean mCheckFinish = false;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Code 33 restarts the whole sequence through checkForBegin; the end of a pass is
			// handled as code 31 below.
			if (msg.what == 33) {
				checkForBegin();
				return;
			} else if (msg.what == CUL_FINISH) {
				readData(mHandler, "F6-03", READ_F603);
				dismissReadDataDialog();
				return;
			} else if (msg.what == 31) {
				if (mIsFirstRun) {
					append(getString(R.string.test_down_over));
					mIsFirstRun = false;
					mCheckFinish = false;
				} else {
					stopCheck();
					append(getString(R.string.test_up_over));
					showReadDataDialog(getString(R.string.ea_please_wait),
							getString(R.string.test_zzjc), false);
					new CulThread().start();
					mBtnStart.setEnabled(true);
				}
				mDataList.clear();
				return;
			}

			// Messages 33, CUL_FINISH and 31 return before this check. 34 and -1 are sent empty on
			// purpose, so they are exempt. Any other message without a payload is turned into a -1
			// timeout.
			if (msg.obj == null && 34 != msg.what && -1 != msg.what) {
				sendEmptyMessage(-1);
				return;
			}
			switch (msg.what) {
			case -1:
				displayToast(getString(R.string.test_timeout));
				break;
			// If U1-00-09 is off, U1-00-10 is read as a second chance; either enable being on lets
			// the test start, or, once a pass has ended, schedules the save 3 seconds later.
			case READ_U10009:
				mU10009 = (Boolean) msg.obj;
				if (!mU10009) {
					readEnabledByName("U1-00-10", this, READ_U10010);
				} else {
					if (mCheckFinish) {
						this.sendEmptyMessageDelayed(34, 3000);
					} else {
						startCheck();
					}
				}
				break;
			case READ_U10010:
				mU10010 = (Boolean) msg.obj;
				if (!mU10010) {
					// An enable turned off after a pass counts as a failure; before the start it
					// only means the car is out of position.
					if (mCheckFinish) {
						append(getString(R.string.test_exception_stop));
						stopCheck();
					} else {
						displayToast(getString(R.string.test_not_in_pos));
					}
				} else {
					if (mCheckFinish) {
						this.sendEmptyMessageDelayed(34, 3000);
					} else {
						startCheck();
					}
				}
				break;
			// Curve sample: bytes 0-1 hold the position and bytes 2-3 the load. Samples that
			// arrive before the car starts moving are dropped; once mIsCarRunning is set, every
			// sample is kept, including the one that reports the stop.
			case 4:
				if (!BaseActivity.mElevatorStatusData.isRunning()
						&& !mIsCarRunning) {
					break;
				}

				mIsCarRunning = true;
				byte[] bHigh = ArrayUtils.copyOfRange((byte[]) msg.obj, 0, 2);
				float position = (Float.parseFloat(DataUtil.accuracyData(
						(long) DataUtil.getInt(bHigh), 2)));
				position = MathExtend.round(position, 2, 4);
				// 相邻两次位置跳变过大视为数据异常
				if (mPreviousPosition != 0f
						&& Math.abs(position - mPreviousPosition) > 0.51f) {
					mHasError = true;
					append(getString(R.string.test_recheck_1));
					stopCheck();
					break;
				}

				mPreviousPosition = position;
				byte[] bLow = ArrayUtils.copyOfRange((byte[]) msg.obj, 2, 4);
				long weight = DataUtil.getInt(bLow);
				String cfhzLength = "";

				// 16位有符号数
				if (weight >= 32768) {
					cfhzLength = "-";
					// For example, raw 65535 becomes magnitude 1 with a leading minus, and raw
					// 32768 becomes magnitude 32768 with a minus.
					weight = 65536 - weight;
				}

				cfhzLength += DataUtil.accuracyData(weight, 2);

				// 记录数据
				mDataList.add(position + "_" + cfhzLength + "_"
						+ DataUtil.convertBytes2HEXString((byte[]) msg.obj));

				// The car stopping ends the pass; the downward first pass must end on floor 1 and
				// the upward second pass on the floor read into mTotalFloor, or the test is
				// aborted.
				if (!BaseActivity.mElevatorStatusData.isRunning()) {
					mIsCarRunning = false;
					mCheckFinish = true;
					int floorNum = BaseActivity.mElevatorStatusData
							.getFloorNumber(mContext);
					if (mIsFirstRun) {
						if (1 != floorNum) {
							append(getString(R.string.test_exception_stop));
							stopCheck();
							break;
						}
						readEnabledByName("U1-00-09", this, READ_U10009);
					} else {
						if (mTotalFloor != floorNum) {
							append(getString(R.string.test_exception_stop));
							stopCheck();
							break;
						}
						readEnabledByName("U1-00-09", this, READ_U10009);
					}
				}
				break;
			// Reply to readTopFloor: the first pass may only begin when the car is at that top
			// floor.
			case 1:
				mTotalFloor = DataUtil.getInt((byte[]) msg.obj);
				int floorNum = BaseActivity.mElevatorStatusData
						.getFloorNumber(mContext);
				if (mTotalFloor != floorNum) {
					displayToast(getString(R.string.test_not_top));
					break;
				}

				readEnabledByName("U1-00-09", this, READ_U10009);

				break;
			// Delayed save for the finished pass; it is skipped when mHasError was set by a
			// position jump or a fault.
			case 34:
				if (!mHasError) {
					writeDataToFile(mDataList, mIsFirstRun, this);
				}
				break;
			case READ_F603:
				// F6-03 chooses which tolerance band getReport applies.
				int f603 = DataUtil.getInt((byte[]) msg.obj);
				getReport(f603);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Keep-alive loop: while repair mode holds and no error string is reported, each tick posts
	 * the next tick 2.5 seconds ahead and resends the slow-run command.
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 33) {
				String error = BaseActivity.mElevatorStatusData
						.getErrorStatus(mContext);
				if ("".equals(error) && isRepair()) {
					this.sendEmptyMessageDelayed(33, 2500);
					sendSlowRunCmd();
				} else {
					mHasError = true;
					if (!isRepair()) {
						append(getString(R.string.test_ele_error));
					} else {
						append(getString(R.string.test_ele_error_begin) + error
								+ getString(R.string.test_ele_error_end));
					}
					stopCheck();
				}
				// The tick posted above is removed again once a stop has been requested, which
				// ends the loop.
				if (isStop) {
					mTimerHandler.removeMessages(33);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_chain);
		tv_info = (TextView) findViewById(R.id.tv_info);
		tv_info.setText(mTestedResult);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnStart.setOnClickListener(this);
		mBtnStop = (Button) findViewById(R.id.btn_stop);
		mBtnStop.setOnClickListener(this);
		// Start only becomes usable with a live connection; onClick checks the connection again.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			mBtnStart.setEnabled(true);
		}

		registerBroadCastReceiver(mReceiver);
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.test_bca);
		((ImageButton) findViewById(R.id.ib_help))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showDialog(getString(R.string.test_fun_intr),
								getString(R.string.test_bca_intr));
					}
				});
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			// Offers the choice between redoing the test and viewing the saved record before
			// anything runs.
			if (isRecordFileExist()) {
				showDlg();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			if (mBluetoothService != null && mBluetoothService.isConnected()) {
				if (isRecordFileExist()) {
					showDlg();
				} else {
					checkForBegin();
				}
			}
			break;
		case R.id.btn_stop:
			append(getString(R.string.test_stop));
			stopCheck();
			break;
		}
	}
	
	private void showDlg() {
		// Clears flags first, so either dialog choice begins from the first, downward pass.
		resetStatus();
		ESDialog dialog = new ESDialog(this);
		dialog.setTitle(R.string.setupwizard_dialog_prompt);
		dialog.setMessage(R.string.test_data_exist);
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.test_recheck,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mBluetoothService != null
								&& mBluetoothService.isConnected()) {
							tv_info.setText("");
							checkForBegin();
							dialog.dismiss();
						}
					}
				});
		dialog.setNegativeButton(R.string.test_view_result,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showReadDataDialog(getString(R.string.ea_please_wait),
								getString(R.string.test_zzjc), false);
						// Recomputes the report from the existing record without driving the car.
						new CulThread().start();
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	private void resetStatus() {
		mCheckFinish = false;
		mIsFirstRun = true;
		mPreviousPosition = 0f;
		mHasError = false;
		mIsCarRunning = false;
		isStop = false;
		mDataList.clear();
	}

	/**
	 * The first five and last five recorded rows are averaged, using column 1 minus column 3. With
	 * fewer than ten rows the two groups overlap; with fewer than five there is no result. For
	 * example, top average 1.0 and bottom average 1.25 give dif 0.3 after rounding to one decimal.
	 */
	private void getReport(int setValue) {
		ArrayList<String> recoredData = getRecordData();
		int total = recoredData.size();
		if (total < 5) {
			append(getString(R.string.test_exception_stop));
			return;
		}
		float topAverage = 0;
		float bottomAverage = 0;
		for (int i = 0; i < 5; i++) {
			String[] currentLine = recoredData.get(i).split(",");
			topAverage += (Float.parseFloat(currentLine[1]) - Float
					.parseFloat(currentLine[3]));
		}

		for (int i = total - 1; i > total - 6; i--) {
			String[] currentLine = recoredData.get(i).split(",");
			bottomAverage += (Float.parseFloat(currentLine[1]) - Float
					.parseFloat(currentLine[3]));
		}

		topAverage = topAverage / 5;
		bottomAverage = bottomAverage / 5;

		float dif = MathExtend.round(bottomAverage - topAverage,
				1);
		
		append(getString(R.string.test_bca_result) + String.valueOf(dif)
				+ "%。\n");

		// Kept so onBackPressed can hand the verdict back through exitWithResult.
		mTestedResult = getString(R.string.test_bca_result) + String.valueOf(dif)
				+ "%。\n";
		// With F6-03 at 0 the band is -0.3 to 3 and the messages swap sides: 3.5 fails with intr_2
		// and -0.4 with intr_3. Any other value uses -0.3 to 0.3, so 0.4 fails with intr_3; bounds
		// themselves pass in both cases.
		if (setValue == 0) {
			if (dif > 3) {
				append(getString(R.string.test_bca_intr_2) + "\n");
				mTestedResult += getString(R.string.test_bca_intr_2);
				setPass(false);
			} else if (dif < -0.3) {
				append(getString(R.string.test_bca_intr_3) + "\n");
				mTestedResult += getString(R.string.test_bca_intr_3);
				setPass(false);
			} else {
				append(getString(R.string.test_bca_pass) + "\n");
				mTestedResult += getString(R.string.test_bca_pass);
				setPass(true);
			}
		} else {
			double a = -0.3;
			double b = 0.3;
			if (dif < a) {
				append(getString(R.string.test_bca_intr_2) + "\n");
				mTestedResult += getString(R.string.test_bca_intr_2);
				setPass(false);
			} else if (dif > b) {
				append(getString(R.string.test_bca_intr_3) + "\n");
				mTestedResult += getString(R.string.test_bca_intr_3);
				setPass(false);
			} else {
				append(getString(R.string.test_bca_pass) + "\n");
				mTestedResult += getString(R.string.test_bca_pass);
				setPass(true);
			}
		}
		setCheckFinish(true);
	}

	/**
	 * Repair mode is required; the first pass must start at the top floor and the second at floor
	 * 1, and each path ends by reading U1-00-09.
	 */
	private void checkForBegin() {
		tv_info.setText("");
		if (!isRepair()) {
			displayToast(getString(R.string.test_keep_repair));
		} else {
			// 首次运行需在顶层开始，之后需在底层开始
			if (mIsFirstRun) {
				readTopFloor(mHandler);
			} else {
				readFromBottom();
			}
		}
	}

	private void stopCheck() {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			if (mReadCurveCommand != null) {
				mBluetoothService.unRegisterBroadcastData(mReadCurveCommand);
				// Pending timer ticks and a scheduled save are dropped, and resetStatus puts the
				// test back to the first pass, so a stopped test always restarts from the top.
				mTimerHandler.removeMessages(33);
				mHandler.removeMessages(34);
				resetStatus();
				isStop = true;
				mBtnStart.setEnabled(true);
				mBtnStop.setEnabled(false);

				// The stop command is sent with code -10, which neither case in mHandler handles.
				byte[] cmd = DataUtil.convertHEXString2bytes(DataUtil
						.makeCommandCode("FF63"));
				OperatingCommand stopCmd = new OperatingCommand(cmd, mHandler,
						-10);
				mBluetoothService.sendCommand(stopCmd);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only the sample stream is stopped here; no stop command is sent and flags are not reset
		// before the result is returned.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			if (mReadCurveCommand != null) {
				isStop = true;
				mBluetoothService.unRegisterBroadcastData(mReadCurveCommand);
			}
		}
		exitWithResult(mTestedResult);
		unregisterBroadCastReceiver(mReceiver);
	};

	private void startCheck() {
		// The car must have its door locked before sampling starts; otherwise nothing is
		// registered.
		if (!mElevatorStatusData.isDoorLocked(mContext)) {
			displayToast(getString(R.string.test_close_door));
			return;
		}

		if (mReadCurveCommand == null) {
			byte[] cmd = DataUtil
					.convertHEXString2bytes("22007AC0536400000000");
			mReadCurveCommand = new ReadCurveCommand(cmd, mHandler,
					4);
		}
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			mBtnStart.setEnabled(false);
			mBtnStop.setEnabled(true);
			mBluetoothService.registerBroadcastData(mReadCurveCommand);
			isStop = false;
			// Removing pending ticks first keeps a single keep-alive loop running even if
			// startCheck runs twice.
			mTimerHandler.removeMessages(33);
			mTimerHandler.sendEmptyMessage(33);
		}
	}

	private void sendSlowRunCmd() {
		String command;
		// FF62 is sent during the first (downward) pass and FF61 during the second; replies go to
		// mTimerHandler, which ignores every code other than 33.
		if (!mIsFirstRun) {
			command = DataUtil.makeCommandCode("FF61");
			append(getString(R.string.test_read_data_1));
		} else {
			command = DataUtil.makeCommandCode("FF62");
			append(getString(R.string.test_read_data_2));
		}
		byte[] cmd = DataUtil.convertHEXString2bytes(command);

		OperatingCommand readCmd = new OperatingCommand(cmd, mTimerHandler, -10);
		mBluetoothService.sendCommand(readCmd);
	}

	private void readFromBottom() {
		if (mElevatorStatusData.getFloorNumber(this) != 1) {
			displayToast(getString(R.string.test_not_bottom_pos));
			return;
		}

		readEnabledByName("U1-00-09", mHandler, READ_U10009);
	}

	/**
	 * Loads the down and up samples grouped by position and writes one CSV row per position
	 * present in both maps, in the up map's insertion order.
	 */
	class CulThread extends Thread {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			super.run();
			Object[] maps = getRecordMap();
			LinkedHashMap<Float, ArrayList<Float>> downMap = (LinkedHashMap<Float, ArrayList<Float>>) (maps[0]);
			LinkedHashMap<Float, ArrayList<Float>> upMap = (LinkedHashMap<Float, ArrayList<Float>>) (maps[1]);
			try {
				// Any earlier calculated.csv is deleted and recreated, so the file only ever holds
				// the latest calculation.
				File bakResultFile = new File(getTestRecordDir()
						+ "calculated.csv");
				if (bakResultFile.exists()) {
					bakResultFile.delete();
				}
				bakResultFile.createNewFile();
				FileWriter writer = new FileWriter(bakResultFile);
				Iterator<Map.Entry<Float, ArrayList<Float>>> iterator = upMap
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Float, ArrayList<Float>> entry = iterator.next();
					float key = entry.getKey();
					ArrayList<Float> upDataList = entry.getValue();
					ArrayList<Float> downDataList = downMap.get(key);
					// Positions seen only on the way up are left out of the file.
					if (null == downDataList) {
						continue;
					}
					float upTotal = 0, downTotal = 0;
					Iterator<Float> iterator1 = upDataList.iterator();
					while (iterator1.hasNext()) {
						float current = iterator1.next();
						upTotal += current;
					}
					upTotal = upTotal / upDataList.size();
					iterator1 = downDataList.iterator();
					while (iterator1.hasNext()) {
						float current = iterator1.next();
						downTotal += current;
					}
					downTotal = downTotal / downDataList.size();
					writer.write(MathExtend.round(key, 2) + ","
							+ MathExtend.round(downTotal, 2) + ","
							+ MathExtend.round(upTotal, 2)
							+ ","
							+ MathExtend.round(downTotal - upTotal
									/ 2, 3) + "\n");
				}
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				// CUL_FINISH is sent on failure as well, so the wait dialog is dismissed and the
				// report step still runs.
				mHandler.sendEmptyMessage(CUL_FINISH);
				return;
			}
			mHandler.sendEmptyMessage(CUL_FINISH);
		}
	}

	/**
	 * When another screen announces itself with "new_activity_launched", the running test is
	 * stopped and this receiver unregisters itself.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("new_activity_launched".equals(action)) {
				stopCheck();
				BalanceChainActivity.this.unregisterReceiver(mReceiver);
			}
		}
	};
}
