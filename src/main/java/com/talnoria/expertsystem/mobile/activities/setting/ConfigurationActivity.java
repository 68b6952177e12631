/*
 * Shows seven configuration entries with icons and opens the matching screen when one is tapped.
 * Each intent carries POSITION 3, and the password screens also get a password_type of 0, 1 or 2.
 * The active-password entry first needs a known key version; without one it requests it and stops.
 * The display-board entry always opens without a permission check. For the others, a lift status
 * flag of 0 launches directly, and any other value routes through the group's permission-checked
 * launch.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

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
import com.talnoria.expertsystem.mobile.common.Definition;

public class ConfigurationActivity extends BaseActivity {
    private ListView mConfigurationListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        mConfigurationListView = (ListView) findViewById(R.id.configurationListView);
        String[] configurationGroups = getResources().getStringArray(R.array.configration_groups);
        ArrowItemAdapter adapter = new ArrowItemAdapter(this, R.layout.listview_items_outside, configurationGroups);
        // Seven icons for positions 0..6; their order must match the configration_groups string
        // array.
        adapter.setmIcons(new int[] {R.drawable.ic_nav_clock, R.drawable.ic_nav_userpasword, R.drawable.ic_nav_factorypasword, R.drawable.ic_nav_activepasword, R.drawable.ic_nav_activemotorparameter, R.drawable.ic_nav_blboard, R.drawable.ic_nav_pattern});
        mConfigurationListView.setAdapter(adapter);
        mConfigurationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read again on every tap; a value of 0 lets any entry open without the permission
                // check below.
                int isRuning = mElevatorStatusData.getLiftStatusFlag(ConfigurationActivity.this);
                ExpertSystemMobileActivityGroup mLocalActivityManager = (ExpertSystemMobileActivityGroup) getParent();
                Intent intent = new Intent();
                // Every target gets POSITION 3, whichever row was tapped.
                intent.putExtra("POSITION", 3);
                if (position==0){ //"是否进入修改时间的界面"
                    intent.setClass(ConfigurationActivity.this, DateTimeActivity.class);
                } else if (1 == position) { // 用户密码
                    // password_type 0 and 1 both open PasswordActivity, while 2 goes to
                    // ActivePasswordActivity.
                    intent.putExtra("password_type", 0);
                    intent.setClass(ConfigurationActivity.this, PasswordActivity.class);
                } else if (2 == position) { //"是否进入查看-----厂商"
                    intent.putExtra("password_type", 1);
                    intent.setClass(ConfigurationActivity.this, PasswordActivity.class);
                } else if (3 == position) {
                    //"是否进入激活密码"
                    if (Definition.keyVersion < 0) {
                        // A negative key version blocks the launch: the version is requested with
                        // 1000 as the second argument and a toast is shown, so the user has to tap
                        // again later.
                        Log.w("getPermissionCode", "未获取到密码版本---重新获取");
                        mLocalActivityManager.sendParameterCommand(Definition.COMMAND_GET_PASSWORD_VERSION, 1000);
                        String disPlayText = getResources().getString(R.string.common_no_password_version);
                        displayToast(disPlayText);
                        return;
                    }
                    intent.putExtra("password_type", 2);
                    intent.setClass(ConfigurationActivity.this, ActivePasswordActivity.class);
                }else if (4 == position) { //"是否进入查看主板地址的界面"
                    intent.setClass(ConfigurationActivity.this, HostSettingActivity.class);
                }else if(5 == position){ // 是否进入显示屏
                    // The board screen skips the lift-status branch entirely and always opens
                    // through the unchecked launch.
                    intent.setClass(ConfigurationActivity.this, BoardActivity.class);
                    mLocalActivityManager.launchNewActivityWithoutPermission(intent);
                    ConfigurationActivity.this.setIntentForReturn(getIntent());
                    return;
                }else if(6 == position){
                    intent.setClass(ConfigurationActivity.this, PatternActivity.class);
                }
                // When the status is 0, the screen launches directly. Otherwise entry 3 still
                // skips the check, and the rest use launchNewActivity, which records the return
                // intent only when it returns true.
                if (isRuning == 0) {
                    mLocalActivityManager.launchNewActivityWithoutPermission(intent);
                    ConfigurationActivity.this.setIntentForReturn(getIntent());
                } else {
                    if (3 == position) {
                        mLocalActivityManager.launchNewActivityWithoutPermission(intent);
                        setIntentForReturn(getIntent());
                    } else if (mLocalActivityManager.launchNewActivity(intent)) {
                        ConfigurationActivity.this.setIntentForReturn(getIntent());
                    }
                }
            }
        });
    }

    @Override
    protected void close() {
        // Closing simply finishes this activity.
        finish();
    }
}
