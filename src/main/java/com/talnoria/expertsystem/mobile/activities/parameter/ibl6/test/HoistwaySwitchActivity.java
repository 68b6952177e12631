/*
 * Runs a hoistway switch position check on a Bluetooth-connected controller and reports pass or
 * fail for each switch. A button press starts a chain of reads that one Handler drives: the total
 * floor count, then the switch positions, the floor heights and the rated speed, then the F4-06-24
 * flag and the two forced-deceleration floors. Only after the last reply does check() compare the
 * collected values. Results are appended to the on-screen log and also built up in mTestedResult,
 * which is returned when the user leaves with the back key.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 井道开关位置检查界面<br>
 */
public class HoistwaySwitchActivity extends TestBaseActivity implements View.OnClickListener {
	
	/**
	 * Message codes for the handler. The first floor-count read uses code 1, and each stage sends
	 * the next code so its reply is routed to the following stage.
	 */
	private static final int READ_FLOOR_INFO = 2;
	private static final int READ_F40624 = 21;
	private static final int READ_SCDZ = 22;
	private static final int READ_XCDZ = 23;
	
	/**
	 * Raw command codes for the upper and lower forced-deceleration floor reads, whose replies
	 * come back as READ_SCDZ and READ_XCDZ.
	 */
	private static final String CMD_SCDZ = "A4B3";
	private static final String CMD_XCDZ = "A4B2";
	
	/**
	 * 顶部安全开关
	 */
	private static final int INDEX_SXW = 1;
	/**
	 * 底部安全开关
	 */
	private static final int INDEX_XXW = 0;
	/**
	 * 1减速开关
	 */
	private static final int INDEX_XDZ_1 = 2;
	/**
	 * 2减速开关
	 */
	private static final int INDEX_XDZ_2 = 3;
	/**
	 * 1上距开关
	 */
	private static final int INDEX_SDZ_1 = 4;
	/**
	 * 2上距开关
	 */
	private static final int INDEX_SDZ_2 = 5;
	/**
	 * 第一层高度下限
	 */
	private static final int INDEX_FLOOR_1 = 6;
	
	/**
	 * 电梯总层站
	 */
	private int mTotalFloor;

	/**
	 * 电梯额定速度
	 */
	private float mSpeed;
	
	/**
	 * F40624 三段速曲线选择
	 */
	private boolean mF40624;
	
	/**
	 * 上强迫减速点楼层
	 */
	private int mSCDZNum = 0;

	/**
	 * 下强迫减速点楼层
	 */
	private int mXCDZNum = 0;

	/**
	 * Values in reply order: 0-5 are the switch positions named by the INDEX_ constants, 6 up to
	 * mTotalFloor+5 are floor heights (floor k at 5+k), and the last entry is the rated speed. For
	 * 5 floors that is 12 entries, with the speed at 11.
	 */
	private ArrayList<Float> valuesList = new ArrayList<Float>();
	private Button mBtnStart;

	/**
	 * Count of READ_FLOOR_INFO replies received so far, reset on each start.
	 */
	private int mParamIndex = 0;
	/**
	 * Number of floor-info reads sent, which is mTotalFloor+7. When mParamIndex reaches it, that
	 * stage ends.
	 */
	private int mParamFloorNum = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hoistway_switch);

		tv_info = (TextView) findViewById(R.id.tv_info);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		// Shows any result text already held in mTestedResult.
		tv_info.setText(mTestedResult);

		mBtnStart = (Button) findViewById(R.id.btn_start);

		// Start is enabled only if a connection exists when the screen is built, and onClick
		// checks the connection again before sending.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			mBtnStart.setEnabled(true);
		}
		mBtnStart.setOnClickListener(this);

		((TextView)findViewById(R.id.tv_title)).setText(R.string.test_hsa);
		((ImageButton)findViewById(R.id.ib_help)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(getString(R.string.test_fun_intr), getString(R.string.test_hsa_intr));
			}
		});
	}


	@Override
	public void onClick(View v) {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			// Reset the collection state so a rerun starts at index 0 with an empty list.
			mParamIndex = 0;
			valuesList.clear();
			tv_info.setText("");
			String[] param = ParamsDataUtil.getParDataByCode("F0-00", mAllParamsList);
			// 1: 读取总层站数
			ReadParameterCommand command = new ReadParameterCommand(makeCommand(param), 1, mHandler);
			mBluetoothService.sendCommand(command);
			showReadDataDialog(getString(R.string.ea_please_wait), getString(R.string.parmeter_setting_isreading_waiting), false);
		}
	}


	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// A reply without a payload is treated as a timeout at every stage and ends the chain
			// before the switch.
			if (msg.obj == null) {
				displayToast(getString(R.string.test_timeout));
				dismissReadDataDialog();
				return;
			}

			switch (msg.what) {
			case -1:
				displayToast(getString(R.string.test_timeout));
				dismissReadDataDialog();
				break;
			case 1:

				String[] speedParam = ParamsDataUtil.getParDataByCode("F1-00", mAllParamsList);

				List<String[]> plist = ParamsDataUtil.getParametersList(15, 0, mAllParamsList);

				mTotalFloor = DataUtil.getInt((byte[]) msg.obj);

				// Keeps the six switch entries plus one height per floor, then appends the speed
				// parameter so it lands at the final index.
				plist = plist.subList(0, mTotalFloor + 6);
				plist.add(speedParam);
				mParamFloorNum = plist.size();
				// All reads are queued at once. valuesList fills in reply order, so the index
				// layout relies on replies arriving in the order they were sent.
				for (String[] param : plist) {
					ReadParameterCommand cmd = new ReadParameterCommand(makeCommand(param), READ_FLOOR_INFO, mHandler);
					mBluetoothService.sendCommand(cmd);
				}

				break;
			case READ_FLOOR_INFO:

				long iccardID = DataUtil.getLong((byte[]) msg.obj);
				// The raw reading is formatted with two decimals by accuracyData and parsed back
				// to a float, which check() reports in metres.
				String value = DataUtil.accuracyData(iccardID, 2);
				valuesList.add(Float.valueOf(value));

				mParamIndex++;
				
				// The next stage starts only after the last floor-info reply.
				if (mParamIndex == mParamFloorNum) {
					readEnabledByName("F4-06-24", mHandler, READ_F40624);
				}
				break;
			case READ_F40624:
				mF40624 = (Boolean) msg.obj;
				
				ReadParameterCommand cscdz = new ReadParameterCommand(makeCommand(CMD_SCDZ, 1), READ_SCDZ, mHandler);
				mBluetoothService.sendCommand(cscdz);
				break;
				
			case READ_SCDZ:
				// Stored plus one so it matches the 1-based floor numbering used to index heights
				// in check().
				mSCDZNum = DataUtil.getInt((byte[]) msg.obj) + 1;
				
				ReadParameterCommand cxcdz = new ReadParameterCommand(makeCommand(CMD_XCDZ, 1), READ_XCDZ, mHandler);
				mBluetoothService.sendCommand(cxcdz);
				break;
				
			case READ_XCDZ:
				mXCDZNum = DataUtil.getInt((byte[]) msg.obj) + 1;
				dismissReadDataDialog();
				// display
				check();
				break;
				
			default:
				dismissReadDataDialog();
				break;
			}
		}
	};
	
	/**
	 * 检查井道开关位置
	 */
	private void check() {
		// 判断是否有上下强迫减速开关
		boolean hasCDZ = false;
		// Forced-deceleration switches are expected at a rated speed of 2 or more, or when
		// F4-06-24 is enabled. A two-floor lift never checks them.
		mSpeed = valuesList.get(mParamFloorNum - 1); // F1-00
		
		if (mSpeed >= 2 || mF40624) {
			hasCDZ = true;
		}
		
		// 判断是否是层站数是两层的电梯
		boolean only2Floor = false;
		if (mTotalFloor == 2) {
			only2Floor = true;
			hasCDZ = false;
		}
		
		boolean rs = true;
		append(getString(R.string.test_hsa_total_floor) + mTotalFloor + "\n");
		// Plain assignment here starts a fresh result text, and the later lines add to it.
		mTestedResult = getString(R.string.test_hsa_total_floor) + mTotalFloor + "\n";

		append(getString(R.string.test_hsa_speed) + mSpeed + " m/s\n");
		mTestedResult += getString(R.string.test_hsa_speed) + mSpeed + " m/s\n";

		if (hasCDZ) {
			append(getString(R.string.test_hsa_has_cdz) + "\n");
			mTestedResult += getString(R.string.test_hsa_has_cdz) + "\n";
		} else {
			append(getString(R.string.test_hsa_no_cdz) + "\n");
			mTestedResult += getString(R.string.test_hsa_no_cdz) + "\n";
		}


		// Each of the four basic checks below clears rs on failure and prints the measured
		// position either way. The switches checked are the top safety switch above floor N, the
		// bottom switch below floor 1, the first upper switch above floor N-1, and floor 2 above
		// the first deceleration switch.
		float sxw = valuesList.get(INDEX_SXW); // 顶部安全开关下限值
		// For N floors, mParamFloorNum-2 is floor N's height and mParamFloorNum-3 is floor N-1's
		// height. Index 7 is floor 2's height.
		float sfloor = valuesList.get(mParamFloorNum - 2); // 顶楼层高度
		float sdz2 = valuesList.get(INDEX_SDZ_1); // 1上距开关值
		float srbcc2 = valuesList.get(mParamFloorNum - 3); // N日本差层2上限值
		float sxdz2 = valuesList.get(7); // 第2层高度值
		float sxdz1 = valuesList.get(INDEX_XDZ_1); // 1减速开关值
		float sfloor2 = valuesList.get(INDEX_FLOOR_1); // 底层高度下限值
		float sxxw = valuesList.get(INDEX_XXW); // 底部安全开关下限值

		// 顶部安全开关位置
		if (sxw - sfloor > 0) {
			append(getString(R.string.test_hsa_ssw_pass) + "\n");
			mTestedResult += getString(R.string.test_hsa_ssw_pass) + "\n";
		} else {
			rs = false;
			append(getString(R.string.test_hsa_ssw_fail_2) + "\n");
			mTestedResult += getString(R.string.test_hsa_ssw_fail_2) + "\n";
		}
		append(getString(R.string.test_hsa_ssw_pos) + sxw + "m" + "\n");
		mTestedResult += getString(R.string.test_hsa_ssw_pos) + sxw + "m" + "\n";

		// 底部安全开关位置
		if (sfloor2 - sxxw > 0) {
			append(getString(R.string.test_hsa_xxw_pass) + "\n");
			mTestedResult += getString(R.string.test_hsa_xxw_pass) + "\n";
		} else {
			rs = false;
			append(getString(R.string.test_hsa_xxw_fail_2) + "\n");
			mTestedResult += getString(R.string.test_hsa_xxw_fail_2) + "\n";
		}
		append(getString(R.string.test_hsa_xxw_pos) + sxxw + "m" + "\n");
		mTestedResult += getString(R.string.test_hsa_xxw_pos) + sxxw + "m" + "\n";

		// 上限位开关位置
		if (sdz2 > srbcc2) {
			append(getString(R.string.test_hsa_sdz_pass) + "\n");
			mTestedResult += getString(R.string.test_hsa_sdz_pass) + "\n";
		} else {
			rs = false;
			append(getString(R.string.test_hsa_sdz_fail) + "\n");
			mTestedResult += getString(R.string.test_hsa_sdz_fail) + "\n";
		}
		append(getString(R.string.test_hsa_sdz_pos) + sdz2 + "m" + "\n");
		mTestedResult += getString(R.string.test_hsa_sdz_pos) + sdz2 + "m" + "\n";

		// 下限位开关位置
		if (sxdz2 > sxdz1) {
			append(getString(R.string.test_hsa_xdz_pass) + "\n");
			mTestedResult += getString(R.string.test_hsa_xdz_pass) + "\n";
		} else {
			rs = false;
			append(getString(R.string.test_hsa_xdz_fail) + "\n");
			mTestedResult += getString(R.string.test_hsa_xdz_fail) + "\n";
		}
		append(getString(R.string.test_hsa_xdz_pos) + sxdz1 + "m" + "\n");
		mTestedResult += getString(R.string.test_hsa_xdz_pos) + sxdz1 + "m" + "\n";
		
		if (hasCDZ && !only2Floor) {
		
			// Neighbour floors of each forced-deceleration floor, clamped to 1..mTotalFloor. For
			// example, upper floor 3 in a 5-floor lift gives sc=4 and sx=2.
			int sc = mSCDZNum + 1 > mTotalFloor ? mTotalFloor : mSCDZNum + 1;
			int sx = mSCDZNum - 1 < 1 ? 1 : mSCDZNum - 1;
			int xc = mXCDZNum + 1 > mTotalFloor ? mTotalFloor : mXCDZNum + 1;
			int xx = mXCDZNum - 1 < 1 ? 1 : mXCDZNum - 1;
			
			// 上强迫开关位置
			float sdzWZ = valuesList.get(INDEX_SDZ_2); 
			float sdzScWZ = valuesList.get(INDEX_FLOOR_1 + sc - 1); 
			float sdzXcWZ = valuesList.get(INDEX_FLOOR_1 + sx - 1); 
			
			// Midpoints between the switch and its neighbour heights. Since sdzWZ >= (a+sdzWZ)/2
			// holds exactly when sdzWZ >= a, the test below passes when the switch lies at or
			// above floor sx's height and below floor sc's (floors 2 to 4 in the example).
			float sdzMinWZ = (sdzScWZ + sdzWZ) / 2;
			float sdzMaxWZ = (sdzXcWZ + sdzWZ) / 2;

			// 下强迫开关位置
			float xdzWZ = valuesList.get(INDEX_XDZ_2); // 2减速开关值
			float xdzScWZ = valuesList.get(INDEX_FLOOR_1 + xc - 1);
			float xdzXcWZ = valuesList.get(INDEX_FLOOR_1 + xx - 1);
			
			float xdzMinWZ = (xdzScWZ + xdzWZ) / 2;
			float xdzMaxWZ = (xdzXcWZ + xdzWZ) / 2;
			
			// A second upper switch at or above the first upper switch is reported as a separate
			// error, and the window test is skipped.
			if (sdzWZ >= sdz2) {
				append(getString(R.string.test_hsa_scdz_err) + "\n");
				mTestedResult += getString(R.string.test_hsa_scdz_err) + "\n";
				rs = false;
			} else {
				if (sdzWZ >= sdzMaxWZ && sdzWZ < sdzMinWZ) {
					append(getString(R.string.test_hsa_scdz_pass) + "\n");
					mTestedResult += getString(R.string.test_hsa_scdz_pass) + "\n";
				} else {
					rs = false;
					append(getString(R.string.test_hsa_scdz_fail) + "\n");
					mTestedResult += getString(R.string.test_hsa_scdz_fail) + "\n";
				}
			}


			append(getString(R.string.test_hsa_scdz_pos) + sdzWZ + "m" + "\n");
			mTestedResult += getString(R.string.test_hsa_scdz_pos) + sdzWZ + "m" + "\n";


			// Likewise, the second lower switch must lie above the first deceleration switch
			// before its window is tested.
			if (xdzWZ <= sxdz1) {
				append(getString(R.string.test_hsa_xcdz_err) + "\n");
				mTestedResult += getString(R.string.test_hsa_xcdz_err) + "\n";
				rs = false;
			} else {
				if (xdzWZ >= xdzMaxWZ && xdzWZ < xdzMinWZ) {
					append(getString(R.string.test_hsa_xcdz_pass) + "\n");
					mTestedResult += getString(R.string.test_hsa_xcdz_pass) + "\n";
				} else {
					rs = false;
					append(getString(R.string.test_hsa_xcdz_fail) + "\n");
					mTestedResult += getString(R.string.test_hsa_xcdz_fail) + "\n";
				}
			}
			append(getString(R.string.test_hsa_xcdz_pos) + xdzWZ + "m" + "\n");
			mTestedResult += getString(R.string.test_hsa_xcdz_pos) + xdzWZ + "m" + "\n";
		}

		// Reports the overall verdict to the base class. rs is false if any check failed.
		setPass(rs);
		setCheckFinish(true);

	}
	

	@Override
	public void onBackPressed() {
		// Leaving hands the accumulated report text back through the base class.
		exitWithResult(mTestedResult);
	}

}
