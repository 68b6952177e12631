/*
 * Shows a list of six intelligent-parameter pages, each with a title and icon, and opens the page
 * for a tapped row. The launch goes through the parent activity group, and the row title is passed
 * along as the "title" extra. After each launch, this screen's own intent is handed to
 * setIntentForReturn.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.brakeopentime.BrakeOpenTimeActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams.SlipActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi.PIActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.runningcurve.RunningCurveActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi.UnPIActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.zerospeed.ZeroSpeedActivity;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;

public class IntelligentActivity extends IntelligentBaseActivity {
	ArrowItemAdapter mErrorAdapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);

		listView = (ListView) findViewById(R.id.errorListView);
		// Titles, the icon array below and the position branches in the click listener must stay
		// in the same order, since all three are matched only by index.
		final String[] itemTitles = new String[] {
				getString(R.string.intel_open_close_brake),
				getString(R.string.intel_synchronous_motor_run_pi),
				getString(R.string.intel_zero_speed_threshold),
				getString(R.string.intel_run_curve),
				getString(R.string.intel_whole_course_pi),
				getString(R.string.intel_asynchronous_motor_param) };
		mErrorAdapter = new ArrowItemAdapter(this,
				R.layout.listview_items_outside, itemTitles);
		mErrorAdapter.setmIcons(new int[] { R.drawable.ic_nav_clock,
				R.drawable.ic_nav_ibl6_pi,
				R.drawable.ic_nav_ibl6_0,
				R.drawable.ic_nav_ibl6_osc,
				R.drawable.ic_nav_ibl6_pi2,
				R.drawable.ic_nav_motorerror});

		listView.setAdapter(mErrorAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast expects this activity to be hosted inside
				// ExpertSystemMobileActivityGroup; any other parent makes the click throw
				// ClassCastException.
				ExpertSystemMobileActivityGroup parentActivities = ((ExpertSystemMobileActivityGroup) getParent());
				Intent intent = new Intent();
				// Positions 0 to 5 map one-to-one onto the six titles, e.g. tapping the fourth row
				// (position 3) opens RunningCurveActivity with the run-curve title.
				if (position == 0) {
					intent.setClass(IntelligentActivity.this,
							BrakeOpenTimeActivity.class);
				} else if (position == 1) {
					intent.setClass(IntelligentActivity.this, UnPIActivity.class);
				} else if (position == 2) {
					intent.setClass(IntelligentActivity.this, ZeroSpeedActivity.class);
				} else if (position == 3){
					intent.setClass(IntelligentActivity.this, RunningCurveActivity.class);
				} else if (position == 4){
					intent.setClass(IntelligentActivity.this, PIActivity.class);
				} else if (position == 5){
					intent.setClass(IntelligentActivity.this, SlipActivity.class);
				}

				// The title is read from the same array that fed the adapter, so the opened page
				// shows the exact text of the tapped row.
				intent.putExtra("title", itemTitles[position]);
				parentActivities.launchNewActivityWithoutPermission(intent);
				setIntentForReturn(getIntent());
			}
		});
	}
}
