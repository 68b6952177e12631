/*
 * Lists four self-study functions with icons. A tap opens SelfstudyRunningActivity inside the
 * parent ExpertSystemMobileActivityGroup, passing the tapped position as the "type" extra.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;

public class SelfstudyActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfstudy);

        ListView listView = (ListView) findViewById(R.id.selfstudyListView);
        // The order matters: position 0 to 3 becomes the "type" that SelfstudyRunningActivity
        // branches on, and the icons below must follow the same order.
        String[] functionNames = {
                getString(R.string.menu_selfstudy_hoistway_txt),
                getString(R.string.menu_selfstudy_degree_txt),
                getString(R.string.menu_selfstudy_weigh_txt),
                getString(R.string.menu_selfstudy_parameter_txt)
        };
        ArrowItemAdapter ctiAdapter = new ArrowItemAdapter(this, R.layout.listview_items_outside, functionNames);
        int[] mFlagMessage = {R.drawable.ic_nav_hostwaystudy,
                R.drawable.ic_nav_degreestudy,
                R.drawable.ic_nav_weighstudy,
                R.drawable.ic_nav_activemotorparameter};
        ctiAdapter.setmIcons(mFlagMessage);
        listView.setAdapter(ctiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The lift status is read before launching. A value of 0 selects the extra launch
              // path that skips the permission check.
              int status = mElevatorStatusData.getLiftStatusFlag(SelfstudyActivity.this);
                Intent intent = new Intent();
                intent.putExtra("POSITION", 1);
                intent.setClass(SelfstudyActivity.this, SelfstudyRunningActivity.class);
                intent.putExtra("type", position);
                ExpertSystemMobileActivityGroup parent1 = (ExpertSystemMobileActivityGroup) SelfstudyActivity.this.getParent();
                
                // launchNewActivity reports whether it started the activity, and only then is the
                // current intent kept for returning.
                if(parent1.launchNewActivity(intent)){
					setIntentForReturn(getIntent());
				}
                // When status is 0, launchNewActivityWithoutPermission is also called with the
                // same intent and the return intent is set, whatever launchNewActivity returned.
                if (status == 0){
                    parent1.launchNewActivityWithoutPermission(intent);
                    setIntentForReturn(getIntent());
                }
            }
        });
    }

    @Override
    protected void close() {
        finish();
    }
}
