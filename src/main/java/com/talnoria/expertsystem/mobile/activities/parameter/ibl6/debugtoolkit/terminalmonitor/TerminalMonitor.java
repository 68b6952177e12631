package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.terminalmonitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;

import java.text.DecimalFormat;

/**
 * 端子监控: shows the 32 board inputs (X), car inputs (C) or outputs (Y) on or off, read once a
 * second. Each refresh reads, in this order, the input type flags, the input data, the car input
 * type flags, the car input data and the output data, 4 bytes each, which TMRecordMaker joins into
 * one 20-byte record. An input is valid when its signal differs from its type flag (a flag of 1
 * marks a normally closed input, valid while off).
 */
public class TerminalMonitor extends BaseActivity implements View.OnClickListener {

	private static final int REFRESH_INTERVAL = 1000;
	private static final int TERMINAL_COUNT = 32;

	private static final int BOARD_INPUT = 0;
	private static final int CAR_INPUT = 1;
	private static final int BOARD_OUTPUT = 2;

	/** Read order; the record offsets below follow it. */
	private static final int[] ADDRESSES = { TMCommand.INPUT_TYPE_ADDRESS, TMCommand.INPUT_DATA_ADDRESS,
			TMCommand.CAR_INPUT_TYPE_ADDRESS, TMCommand.CAR_INPUT_DATA_ADDRESS, TMCommand.OUTPUT_DATA_ADDRESS };
	private static final int OFFSET_INPUT_TYPE = 0;
	private static final int OFFSET_INPUT_DATA = 4;
	private static final int OFFSET_CAR_INPUT_TYPE = 8;
	private static final int OFFSET_CAR_INPUT_DATA = 12;
	private static final int OFFSET_OUTPUT_DATA = 16;

	private int mGroup = BOARD_INPUT;
	/** Names from the UTD list: X inputs from 0, Y outputs from 32, C car inputs from 64 */
	private String[] mTerminalNames;
	/** The last complete record, copied, or null before the first one */
	private byte[] mRecord;

	private Button btnBoardInput, btnCarInput, btnOutput;
	private TextView tvGroup;
	private TerminalAdapter mAdapter;

	private final Handler mRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The record wraps the maker's buffer, so it is copied before the next feed.
			mRecord = ((TMRecord) msg.obj).getData().clone();
			mAdapter.notifyDataSetChanged();
		}
	};

	private final Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
			BluetoothService service = ExpertSystemMobileActivityGroup.getBluetoothService();
			if (service != null && service.isConnected()) {
				// A new maker per round, so a lost reply cannot shift the next record.
				TMRecordMaker maker = new TMRecordMaker(mRecordHandler);
				for (int address : ADDRESSES) {
					service.sendCommand(new TMCommand(address, maker));
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal_montor);

		String pattern = PrefUtil.getInstance(this).get("pattern");
		mTerminalNames = FileUtils.getJsonToArray(pattern, "UTD");

		tvGroup = (TextView) findViewById(R.id.tv_tm_group);
		btnBoardInput = (Button) findViewById(R.id.btn_tm_board_input);
		btnCarInput = (Button) findViewById(R.id.btn_tm_car_input);
		btnOutput = (Button) findViewById(R.id.btn_tm_board_output);
		btnBoardInput.setOnClickListener(this);
		btnCarInput.setOnClickListener(this);
		btnOutput.setOnClickListener(this);

		mAdapter = new TerminalAdapter();
		((ListView) findViewById(R.id.lv_terminal)).setAdapter(mAdapter);
		showGroup(BOARD_INPUT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mRefreshHandler.removeCallbacksAndMessages(null);
		mRefreshHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRefreshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_tm_board_input:
			showGroup(BOARD_INPUT);
			break;
		case R.id.btn_tm_car_input:
			showGroup(CAR_INPUT);
			break;
		case R.id.btn_tm_board_output:
			showGroup(BOARD_OUTPUT);
			break;
		default:
			break;
		}
	}

	private void showGroup(int group) {
		mGroup = group;
		// The button of the group on show is disabled.
		btnBoardInput.setEnabled(group != BOARD_INPUT);
		btnCarInput.setEnabled(group != CAR_INPUT);
		btnOutput.setEnabled(group != BOARD_OUTPUT);
		if (group == BOARD_INPUT) {
			tvGroup.setText(R.string.terminalmonitor_board_input);
		} else if (group == CAR_INPUT) {
			tvGroup.setText(R.string.terminalmonitor_car_input);
		} else {
			tvGroup.setText(R.string.terminalmonitor_board_output);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Bit i of the 4 bytes at offset in the last record.
	 */
	private boolean getBit(int offset, int i) {
		// Bits are numbered from byte 0 bit 0, so bit 9 of the 4 bytes at 4 is byte 5 bit 1.
		return DataUtil.getBooleanFrom(mRecord, offset * 8 + i);
	}

	private class TerminalAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return TERMINAL_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(TerminalMonitor.this).inflate(R.layout.terminal_monitor_listview_item,
						parent, false);
			}
			TextView tvNumber = (TextView) view.findViewById(R.id.tv_number);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			TextView tvValue = (TextView) view.findViewById(R.id.tv_value);
			TextView tvValid = (TextView) view.findViewById(R.id.tv_text);

			String prefix;
			int nameOffset;
			int typeOffset = -1;
			int dataOffset;
			if (mGroup == BOARD_INPUT) {
				prefix = "X";
				nameOffset = 0;
				typeOffset = OFFSET_INPUT_TYPE;
				dataOffset = OFFSET_INPUT_DATA;
			} else if (mGroup == CAR_INPUT) {
				prefix = "C";
				nameOffset = 64;
				typeOffset = OFFSET_CAR_INPUT_TYPE;
				dataOffset = OFFSET_CAR_INPUT_DATA;
			} else {
				prefix = "Y";
				nameOffset = 32;
				dataOffset = OFFSET_OUTPUT_DATA;
			}
			tvNumber.setText(prefix + new DecimalFormat("00").format(position));
			tvName.setText(mTerminalNames[nameOffset + position]);

			if (mRecord == null) {
				tvValue.setText("");
				tvValid.setText("");
				return view;
			}
			boolean on = getBit(dataOffset, position);
			tvValue.setText(on ? R.string.terminalmonitor_on : R.string.terminalmonitor_off);
			if (typeOffset < 0) {
				// Outputs have no type flags.
				tvValid.setText("");
			} else {
				boolean valid = on != getBit(typeOffset, position);
				tvValid.setText(valid ? R.string.terminalmonitor_valid : R.string.terminalmonitor_invalid);
			}
			return view;
		}
	}
}
