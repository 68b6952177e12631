/*
 * Shows the debug toolkit menu: a list built from the debugtoolkit_group_names string array, each
 * row drawn by ArrowItemAdapter with one of three icons. Tapping a row builds an intent for the
 * matching screen and hands it to the parent activity group, so this activity must run inside an
 * ExpertSystemMobileActivityGroup.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder.DataRecorderActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc.Osc;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.terminalmonitor.TerminalMonitor;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;

public class DebugToolkit extends BaseActivity {

	private ListView listView;
	private ArrowItemAdapter mErrorAdapter;
	private String[] groups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debugtoolkit);
		listView = (ListView) findViewById(R.id.errorListView);
		groups = getResources().getStringArray(R.array.debugtoolkit_group_names);

		mErrorAdapter = new ArrowItemAdapter(this,
		        R.layout.listview_items_outside, groups);
		// The icon order must follow the string array order, because row position alone picks both
		// the icon here and the target screen in the click handler.
		mErrorAdapter.setmIcons(new int[] { R.drawable.ic_nav_ibl6_osc,
		        R.drawable.ic_nav_ibl6_data_recorder,
		        R.drawable.ic_nav_ibl6_terminal_monitor });
		listView.setAdapter(mErrorAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				Intent intent = new Intent();

				// The cast requires this activity to be hosted by the activity group, and the new
				// screen is launched through the group rather than through startActivity.
				ExpertSystemMobileActivityGroup parentActivityGroup = (ExpertSystemMobileActivityGroup) getParent();
				if (position == 0) {
					intent.setClass(DebugToolkit.this, Osc.class);
				} else if (position == 1) {
					intent.setClass(DebugToolkit.this, DataRecorderActivity.class);
				} else if (position == 2) {
					intent.setClass(DebugToolkit.this, TerminalMonitor.class);
				}
				parentActivityGroup.launchNewActivityWithoutPermission(intent);
				// After the launch, this activity's own starting intent is passed to
				// setIntentForReturn.
				setIntentForReturn(getIntent());
			}

		});
	}

}
