/*
 * Shows a fixed list of elevator test items, lets the user pick, create or delete an elevator
 * record folder under getBasePath(), and marks each item with a pass or fail icon read from that
 * folder's ".rst" files. Picking a folder calls getTestedItems, which fills the static current
 * name and testedItemNames; the adapter and the report button both read those two fields, so
 * getTestedItems must run before notifyDataSetChanged or the report-icon update. Tapping an item
 * starts the class at the same index of ITEMS_CLASS, and the report button starts
 * TestReportActivity with the found file names. On resume a delayed Bluetooth query can disable
 * item 1 through mDoorHandler.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test.TestBaseActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test.TestReportActivity;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;

public class ElevatorTestActivity extends TestBaseActivity implements
		View.OnClickListener {
	private EditText et_input;
	/**
	 * Static, so the chosen elevator outlives this activity instance; onResume writes it back into
	 * the input field and reloads its results.
	 */
	private static String CURRENT_ELEVATOR_NAME = "";
	private DataAdapter mAdapter;

	private RelativeLayout rlLayout;
	private ListView mListView;
	private ImageButton ib_report;

	/**
	 * Names of ".rst" files in the current elevator folder, or null when the folder is missing;
	 * drives the row icons and the report button.
	 */
	private String[] testedItemNames;
	/**
	 * Starts true and is only ever set to false, by mDoorHandler after a zero reply; once false,
	 * row 1 is greyed and its click is refused.
	 */
	private boolean mHasDoor2 = true;
	public final static int MESSAGE_RECEIVE_SSDINFO = 0;

	/**
	 * Receives MESSAGE_RECEIVE_SSDINFO from DoorCommand.callback so that the flag change and list
	 * refresh run on this handler's thread rather than inside the Bluetooth callback.
	 */
	private Handler mDoorHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				mHasDoor2 = false;
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elevator_test);
		et_input = (EditText) findViewById(R.id.et_input);
		et_input.setOnClickListener(this);

		ib_report = (ImageButton) findViewById(R.id.ib_report);
		ib_report.setOnClickListener(this);

		// This local shadows the mListView field; the field is reused only for the folder list
		// inside the selection dialog.
		ListView mListView = (ListView) findViewById(R.id.lv_item);
		mListView.setAdapter(mAdapter = new DataAdapter());
		mListView.setOnItemClickListener(mAdapter);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.getCheckedItemIds();

	}

	@Override
	protected void onResume() {
		super.onResume();
		et_input.setText(CURRENT_ELEVATOR_NAME);
		// Reloads results because a test screen launched from here may have written new ".rst"
		// files.
		getTestedItems(CURRENT_ELEVATOR_NAME);
		mAdapter.notifyDataSetChanged();
		if (testedItemNames == null || testedItemNames.length == 0) {
			ib_report.setBackgroundResource(R.drawable.test_report);
		} else {
			ib_report.setBackgroundResource(R.drawable.test_have_report);
		}
		// Sends the door query 500 ms after resume, and only when the service exists and is
		// connected; the reply is handled in DoorCommand.callback.
		mDoorHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mBluetoothService != null && mBluetoothService.isConnected()) {
					mBluetoothService.sendCommand(new DoorCommand());
				}

			}
		}, 500);
	}

	private ESDialog dialogAlert;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_input:
			final EditText et = (EditText) v;
			// Must run before layout.addView(rlLayout), because it replaces rlLayout with a new,
			// parentless layout each time; re-adding the previous one, still attached to an
			// earlier dialog, would throw.
			showListDialog();
			dialogAlert = new ESDialog(this);
			dialogAlert.setTitle(R.string.test_choose);
			LinearLayout layout = new LinearLayout(this);
			final EditText etElevatorName = new EditText(this);
			etElevatorName.setTextColor(Color.BLACK);
			etElevatorName.setHint(R.string.test_input_if_new);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(etElevatorName);
			layout.addView(rlLayout);

			dialogAlert.setView(layout);
			dialogAlert.setCancelable(true);
			dialogAlert.setPositiveButton(R.string.setting_btn_ok,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							String name = etElevatorName.getText().toString();
							// An empty typed name only shows a toast, so no folder is created for
							// it.
							if (TextUtils.isEmpty(name)) {
								displayToast(getString(R.string.test_read_input_name));
								return;
							}

							et.setText(name);
							// The folder is made before getTestedItems so that the lookup reads
							// the just-named elevator.
							makeTestRecordDir(name);
							getTestedItems(name);
							mAdapter.notifyDataSetChanged();
							dialog.dismiss();

							if (testedItemNames == null || testedItemNames.length == 0) {
								ib_report
										.setBackgroundResource(R.drawable.test_report);
							} else {
								ib_report
										.setBackgroundResource(R.drawable.test_have_report);
							}
						}
					});
			dialogAlert.setNeutralButton(R.string.es_dlg_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialogAlert.show();

			break;
		case R.id.ib_report:
			// Reads the name from the field and re-lists the folder, so a folder deleted since the
			// last refresh is reported as having no report.
			String name = et_input.getText().toString();
			if (TextUtils.isEmpty(name)) {
				displayToast(getString(R.string.test_read_input_name));
				break;
			}
			getTestedItems(name);
			if (testedItemNames == null || testedItemNames.length == 0) {
				displayToast(getString(R.string.test_no_report));
				break;
			}
			Intent intent = new Intent(ElevatorTestActivity.this,
					TestReportActivity.class);
			intent.putExtra("elevatorName", name);
			intent.putExtra("testedItemNames", testedItemNames);
			parentActivity.launchNewActivityWithoutPermission(intent);
			setIntentForReturn(getIntent());
			break;
		}
	}

	/**
	 * Fills rlLayout with the names of the elevator folders under the base path; if the base path
	 * is missing or empty, rlLayout stays empty and the dialog shows only the name field. Tapping
	 * a name selects it; a long press asks to delete that folder.
	 */
	private void showListDialog() {
		File dir = new File(getBasePath());
		rlLayout = new RelativeLayout(this);
		if (!dir.exists()) {
			displayToast(getString(R.string.test_no_report));
			return;
		}

		final String[] fileNames = dir.list();
		if (fileNames.length == 0) {
			displayToast(getString(R.string.test_no_report));
			return;
		}

		mListView = new ListView(this);
		mListView.setCacheColorHint(0);

		ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(this, R.layout.dlg_list_item, fileNames);
		mListView.setAdapter(fileAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// dialogAlert is assigned in onClick after this method returns, but this listener
				// only runs on a later tap, by which time it is set.
				dialogAlert.dismiss();
				et_input.setText(fileNames[position]);
				getTestedItems(fileNames[position]);
				mAdapter.notifyDataSetChanged();

				if (testedItemNames == null || testedItemNames.length == 0) {
					ib_report.setBackgroundResource(R.drawable.test_report);
				} else {
					ib_report.setBackgroundResource(R.drawable.test_have_report);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				dialogAlert.dismiss();
				final ESDialog dialog = new ESDialog(ElevatorTestActivity.this);
				dialog.setTitle(R.string.es_dlg_prompt);
				dialog.setMessage(R.string.test_confirm_del);
				dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The base path is joined to the name with no separator, as in
						// getTestedItems, so getBasePath() must end with one.
						File testRecordDir = new File(getBasePath() + fileNames[position]);
						boolean result = delete(testRecordDir);
						if (result) {
							displayToast(getString(R.string.test_delete_report));
						}
					}
				});
				dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return false;
			}
		});

		// Limit the list height when there are many records
		if (fileNames.length > 6) {
			rlLayout.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT, 400);
		} else {
			rlLayout.addView(mListView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

	}

	/**
	 * Deletes depth-first because a directory can only be removed once it is empty. Child results
	 * are ignored, so the return value is that of the final delete of the folder itself, false if
	 * any child stayed behind; a path that does not exist returns false.
	 */
	private boolean delete(File file) {
		if (file.isFile()) {
			return file.delete();
		}
		if (file.isDirectory()) {
			File[] childFilePath = file.listFiles();
			if (childFilePath == null || childFilePath.length == 0) {
				return file.delete();
			}
			for (int i = 0; i < childFilePath.length; ++i) {
				delete(childFilePath[i]);
			}
			return file.delete();
		}
		return false;
	}

	/**
	 * If the directory is missing, testedItemNames is cleared so no previous elevator's files remain.
	 */
	private void getTestedItems(String elevatorName) {
		// Set before the existence check, so a missing folder still becomes the current elevator
		// and later rows show no icons.
		CURRENT_ELEVATOR_NAME = elevatorName;
		File dir = new File(getBasePath() + elevatorName + "/");
		if (!dir.exists()) {
			testedItemNames = null;
			displayToast(getString(R.string.test_no_report));
			return;
		}
		// Keeps only names ending in ".rst"; a folder holding "a.rst" and "a.txt" yields
		// {"a.rst"}.
		testedItemNames = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".rst")) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * One row per ITEMS entry; the adapter is also the list's click listener, so rows and clicks
	 * share the same positions.
	 */
	private class DataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		LayoutInflater inflater = LayoutInflater.from(ElevatorTestActivity.this);
		@Override
		public int getCount() {
			return ITEMS.length;
		}

		@Override
		public String getItem(int position) {
			return ITEMS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing convertView, so an icon from
			// another row is never left on a recycled view.
			convertView = inflater.inflate(R.layout.test_list_item, null);
			TextView textView = (TextView) convertView
					.findViewById(R.id.tv_text);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.iv_status);
			String string = getItem(position);
			textView.setText(string);

			if (position == 1 && !mHasDoor2) {
				textView.setTextColor(Color.GRAY);
			}

			if (testedItemNames == null) {
				return convertView;
			}

			// The first file whose name contains the item text decides the icon, so if one item's
			// text is part of another's, the earlier-listed file wins.
			for (int i = 0; i < testedItemNames.length; i++) {
				if (testedItemNames[i].contains(string)) {
					File recordFile = new File(getBasePath()
							+ CURRENT_ELEVATOR_NAME + "/" + testedItemNames[i]);

					try {
						if (recordFile.isFile() && recordFile.exists()) {
							InputStreamReader read = new InputStreamReader(
									new FileInputStream(recordFile));
							BufferedReader bufferedReader = new BufferedReader(read);
							String lineTxt = null;
							StringBuilder sb = new StringBuilder();

							while ((lineTxt = bufferedReader.readLine()) != null) {
								sb.append(lineTxt);
							}
							// Lines are joined with no separators, so only the start of the file
							// matters: text starting with "pass_" gives the pass icon, anything
							// else, including an empty file, gives the fail icon.
							if (sb.toString().startsWith("pass_")) {
								imageView
										.setBackgroundResource(R.drawable.test_pass);
							} else {
								imageView
										.setBackgroundResource(R.drawable.test_unpass);
							}
							read.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returns after the first matching file even when it could not be read,
					// leaving that row without an icon.
					return convertView;
				}
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Uses the text field, not the static name, so a launch needs a name visible on
			// screen.
			String elevatorName = et_input.getText().toString();
			if (TextUtils.isEmpty(elevatorName)) {
				displayToast(getString(R.string.test_read_input_name));
				return;
			}

			if (position == 1 && !mHasDoor2) {
				displayToast(getString(R.string.test_bfa_d2ta_no_door2));
				return;
			}

			Intent intent = new Intent();
			// ITEMS_CLASS is indexed in parallel with ITEMS, so both arrays must keep the same
			// order.
			intent.setClass(ElevatorTestActivity.this, ITEMS_CLASS[position]);
			intent.putExtra("elevatorName", elevatorName);
			intent.putExtra("testItemName", ITEMS[position]);
			parentActivity.launchNewActivityWithoutPermission(intent);
			setIntentForReturn(getIntent());
		}
	}

	/**
	 * Reads one parameter using a fixed three-byte request; its reply decides whether row 1 stays
	 * enabled.
	 */
	private class DoorCommand extends CommandCar {

		public DoorCommand() {
			super(CommunicationDataCar.DataMeaning.READ_PARAMETERS,
					DataUtil.convertHEXString2bytes("6BA001"));
		}

		@Override
		public int callback(byte[] data) {
			if (data != null) {
				// Only a non-null reply whose integer value is 0 triggers the message; null or any
				// other value leaves mHasDoor2 untouched. The callback returns 0 in every case.
				if (DataUtil.getInt(data) == 0) {
					mDoorHandler.sendEmptyMessage(MESSAGE_RECEIVE_SSDINFO);
				}
			}
			return 0;
		}

	}
}
