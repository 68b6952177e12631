/*
 * Shows the permission help menu as a three-row list of labels with matching icons, drawn by
 * ArrowItemAdapter. Tapping a row logs its position, onResume redraws the rows, and close just
 * finishes the activity.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;

/**
 * 帮助中心-申请权限
 * 
 */
public class HelpLiftPermissionV2Activity extends BaseActivity {
	
	private static final String TAG = "HelpLiftPermissionV2Activity";
	
	private ListView mLiftPermissionListView;
	private ArrowItemAdapter mListPermissionAdapter;
	private String[] mGroups;
	private int[] mIcons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_lift_permission_v2);
		
		mLiftPermissionListView = (ListView) findViewById(R.id.listPermissionListView);
		
		// Labels and icons are paired by index, so both arrays must keep the same length and
		// order.
		mGroups = new String[]{"申请权限","申请记录","我的权限"};
		mIcons = new int[]{R.drawable.ic_nav_userinfo,R.drawable.ic_nav_account_pwd,R.drawable.ic_nav_phone};
		
		mListPermissionAdapter = new ArrowItemAdapter(this, R.layout.listview_items_outside, mGroups);
		mListPermissionAdapter.setmIcons(mIcons);
		mLiftPermissionListView.setAdapter(mListPermissionAdapter);
		mLiftPermissionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Casting getParent() assumes the activity runs inside
				// ExpertSystemMobileActivityGroup. A parent of any other type throws
				// ClassCastException.
				ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) getParent();
				Intent intent = new Intent();
				intent.putExtra("POSITION", 4);
				
				Log.i(TAG, "选择了"+position);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forces the visible rows to be rebuilt each time the screen comes back to the front.
		mLiftPermissionListView.invalidateViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}

	@Override
	protected void close() {
		// Overrides BaseActivity's close so that it simply finishes this activity.
		finish();
	}
	
}
