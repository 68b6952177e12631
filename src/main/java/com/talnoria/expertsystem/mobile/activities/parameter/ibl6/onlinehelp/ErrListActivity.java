/*
 * Loads a comma-separated trouble record file named by the "path" intent extra and turns each
 * accepted line into a map of named fields. The maps are split into an elevator list and a driver
 * list, each shown in its own ListView through a SimpleAdapter. Tapping a row in either list
 * clears the "readed" marker on every row of both lists and marks the tapped row. It then
 * refreshes both adapters and opens ErrInfoActivity with that row's map and its 1-based position.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.DataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ErrListActivity extends BaseActivity {
	/**
	 * Kept as fields only so the finally block in onCreate can close them; both stay null when the
	 * file cannot be opened.
	 */
	private InputStreamReader mInputStreamReader;
	private BufferedReader mBufferedreader;
	private ListView lv_elevator_error;
	private ListView lv_driver_error;
	/**
	 * Stored under "errorType" in each map, so the map passed to ErrInfoActivity carries which
	 * kind of record it is.
	 */
	private static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
	private static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;
	private static final String SPLIT_CHAR = ",";
	private ArrayList<HashMap<String, Object>> mElevatorTroubles = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mDriverTroubles = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mElevatorTroublesAdapter;
	private SimpleAdapter mDriverTroublesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_errlist);
		lv_elevator_error = (ListView) findViewById(R.id.trouble_list_1);
		lv_driver_error = (ListView) findViewById(R.id.trouble_list_2);
		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		File file = new File(path);
		try {
			FileInputStream fIn = new FileInputStream(file);
			mInputStreamReader = new InputStreamReader(fIn);
			mBufferedreader = new BufferedReader(mInputStreamReader);
			String line = "";
			while ((line = mBufferedreader.readLine()) != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String[] result = line.split(SPLIT_CHAR);
				// For example, a 9-field line is skipped, while an 8-field line and a 12-field
				// line both pass.
				if (result.length != 8 && result.length < 10) {
					continue;
				}
				// Every space in the first field becomes a line break, so the time text wraps onto
				// separate lines in the row.
				map.put("errorTime", result[0].replace(" ", "\n"));
				map.put("errorCode", result[1]);
				// Eight fields mean an elevator record; any other count is read as a driver
				// record, which needs at least ten fields (indices 0 to 9); shorter lines are skipped above.
				if (result.length == 8) {
					map.put("floor", result[3]);
					// Only the direction is parsed to an Integer; a non-numeric value throws
					// NumberFormatException, which is not an IOException and so leaves onCreate.
					map.put("direction", Integer.valueOf(result[2]));
					map.put("speed", result[7]);
					map.put("errorType", MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD);
					// Elevator records keep the whole array returned by
					// DataUtil.convertHEXString2bytes, while driver records below keep only its
					// element 0.
					map.put("stateOne", DataUtil.convertHEXString2bytes(result[4]));
					map.put("stateTwo", DataUtil.convertHEXString2bytes(result[5]));
					map.put("stateThree", DataUtil.convertHEXString2bytes(result[6]));
					mElevatorTroubles.add(map);
				} else {
					map.put("givenSpeed", result[4]);
					map.put("feedbackSpeed", result[5]);
					map.put("busVoltage", result[2]);
					map.put("electricCurrent", result[3]);
					map.put("errorType", MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD);
					map.put("stateOne", DataUtil.convertHEXString2bytes(result[6])[0]);
					map.put("stateTwo", DataUtil.convertHEXString2bytes(result[7])[0]);
					map.put("stateThree", DataUtil.convertHEXString2bytes(result[8])[0]);
					map.put("stateFour", DataUtil.convertHEXString2bytes(result[9])[0]);
					mDriverTroubles.add(map);
				}
			}
		} catch (IOException e) {
			// A file that cannot be opened or read ends the loop here; rows parsed before the
			// failure stay in the lists and the screen still opens.
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the InputStreamReader it wraps.
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			if (mInputStreamReader != null) {
				try {
					mInputStreamReader.close();
				} catch (IOException e) {
				}
			}
		}
		// Both adapters show errorTime, readed and errorCode in the same row layout; "readed" has
		// no value in any map until a row is first tapped.
		mElevatorTroublesAdapter = new SimpleAdapter(ErrListActivity.this, mElevatorTroubles, R.layout.errorlist_items,
				new String[] { "errorTime", "readed", "errorCode" }, new int[] { R.id.listview_item_desciption_text,
						R.id.tv_readed, R.id.listview_item_currentvalue_text });
		mDriverTroublesAdapter = new SimpleAdapter(ErrListActivity.this, mDriverTroubles, R.layout.errorlist_items,
				new String[] { "errorTime", "readed", "errorCode" }, new int[] { R.id.listview_item_desciption_text,
						R.id.tv_readed, R.id.listview_item_currentvalue_text });
		lv_elevator_error.setAdapter(mElevatorTroublesAdapter);
		lv_elevator_error.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// getItem returns the same map object held in the list, so writing "readed" into
				// it below changes what that row shows.
				HashMap<String, Object> errInfo = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				// 已读
				Intent intent = new Intent(ErrListActivity.this, ErrInfoActivity.class);
				intent.putExtra("info", errInfo);
				// Position is 0-based, so the first row is sent as index 1.
				intent.putExtra("index", position + 1);
				// Clearing first leaves only the tapped row marked across both lists; both
				// adapters are refreshed because both lists changed.
				clearReaded();
				errInfo.put("readed", getString(R.string.err_readed));
				mElevatorTroublesAdapter.notifyDataSetChanged();
				mDriverTroublesAdapter.notifyDataSetChanged();
				startActivity(intent);
			}
		});
		lv_driver_error.setAdapter(mDriverTroublesAdapter);
		lv_driver_error.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				HashMap<String, Object> errInfo = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				Intent intent = new Intent(ErrListActivity.this, ErrInfoActivity.class);
				intent.putExtra("info", errInfo);
				intent.putExtra("index", position + 1);
				clearReaded();
				errInfo.put("readed", getString(R.string.err_readed));
				mDriverTroublesAdapter.notifyDataSetChanged();
				mElevatorTroublesAdapter.notifyDataSetChanged();
				startActivity(intent);
			}
		});
	}

	/**
	 * Sets "readed" to an empty string in every map of both lists, which blanks the marker view
	 * once the adapters are notified.
	 */
	private void clearReaded() {
		for (HashMap<String, Object> map : mElevatorTroubles) {
			map.put("readed", "");
		}
		for (HashMap<String, Object> map : mDriverTroubles) {
			map.put("readed", "");
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
