/*
 * Shows the help menu as a list of titled rows with icons and runs one action per tapped row: an
 * update check, the user guide, the activation or elevator-monitor screens, version or
 * download-code dialogs, and account cancellation. The row set depends on the "hasPermission"
 * preference. Without it the activation row is left out, and tapped positions are shifted so one
 * switch serves both lists. A NetworkChangeService is bound in onCreate and unbound in onDestroy,
 * and its reference is filled in by the connection callback for the update action. Cancellation
 * posts the device ID, and CancelAccountCallback handles the reply.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
    private static final String TAG = "HelpActivity";

    private ListView mHelpListView;
    private ArrowItemAdapter mHelpAdapter;
    private String[] mGroups;
    private int[] mIcons;
    private Context mContext = null;
    private ESDialog esdialog;// 自定义dialog
    private ESDialog dialogConfirm;// 自定义dialog
    private NetworkChangeService networkChangeService;
    /**
     * True when the activation row is absent; the click handler uses it to remap positions onto
     * the full seven-row case numbers.
     */
    private boolean hideFunctions = false;
    private PrefUtil prefUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        if (networkChangeService == null) {
            // The binding is made on the application context held in mContext, and onDestroy
            // unbinds on that same context.
            mContext.bindService(new Intent(HelpActivity.this, NetworkChangeService.class),
                    mNetConnection, Context.BIND_AUTO_CREATE);
        }
        setContentView(R.layout.activity_help);
        mHelpListView = findViewById(R.id.helpListView);
        prefUtil = PrefUtil.getInstance(HelpActivity.this);
        // Only the exact string "1" gives the seven-row menu; any other value, including a missing
        // one, gives the six-row menu.
        if ("1".equals(prefUtil.get("hasPermission"))) {
            mGroups = new String[]{
                    getString(R.string.help_update),
                    getString(R.string.help_user_guide),
                    getString(R.string.help_ibl6_active),
                    getString(R.string.help_version_number),
                    getString(R.string.help_download_address),
                    getString(R.string.help_elevator_monitor),
                    getString(R.string.help_cancel_account)
            };
            // Must stay index-aligned with mGroups: row i shows mGroups[i] with mIcons[i], in both
            // branches.
            mIcons = new int[]{
                    R.drawable.ic_nav_update,
                    R.drawable.ic_nav_guide,
                    R.drawable.ic_nav_ibl6_active,
                    R.drawable.ic_nav_version,
                    R.drawable.ic_nav_download_address,
                    R.drawable.ic_nav_ibl6_terminal_monitor,
                    R.drawable.ic_nav_logout
            };
            hideFunctions = false;
        } else {
            mGroups = new String[]{
                    getString(R.string.help_update),
                    getString(R.string.help_user_guide),
                    getString(R.string.help_version_number),
                    getString(R.string.help_download_address),
                    getString(R.string.help_elevator_monitor),
                    getString(R.string.help_cancel_account)
            };
            mIcons = new int[]{
                    R.drawable.ic_nav_update,
                    R.drawable.ic_nav_guide,
                    R.drawable.ic_nav_version,
                    R.drawable.ic_nav_download_address,
                    R.drawable.ic_nav_ibl6_terminal_monitor,
                    R.drawable.ic_nav_logout
            };
            hideFunctions = true;
        }
        mHelpAdapter = new ArrowItemAdapter(this, R.layout.listview_items_outside, mGroups);
        mHelpAdapter.setmIcons(mIcons);
        mHelpListView.setAdapter(mHelpAdapter);
        mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Relies on the row layout keeping the title TextView as its second child; the
                // text read here becomes the dialog title in cases 3 and 4.
                RelativeLayout layout = (RelativeLayout) view;
                TextView titleText = (TextView) layout.getChildAt(1);
                String title = titleText.getText().toString();
                // Cast without a check, so this activity must be hosted inside
                // ExpertSystemMobileActivityGroup; cases 2 and 5 launch their screens through it.
                ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) HelpActivity.this.getParent();
                Intent intent = new Intent();
                // The same extra goes to whichever screen case 1, 2 or 5 starts.
                intent.putExtra("POSITION", 4);
                // Built on every tap but shown only by cases 3 and 4.
                esdialog = new ESDialog(HelpActivity.this);
                esdialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Maps a tapped row onto the seven-row case numbers. With the activation row
                // hidden, positions 0 and 1 pass through and every later one moves up by one. For
                // example, the version row at position 2 becomes case 3 and the cancel row at
                // position 5 becomes case 6. Case 2 is therefore reachable only when hideFunctions
                // is false.
                switch (hideFunctions ? position > 1 ? ++position : position : position) {
                    case 0: {
                        // With no connection, no dialog appears and CommonUtil.setNetworkMethod is
                        // called instead.
                        if (CommonUtil.isConnectAvailable(HelpActivity.this)) {
                            String message = getString(R.string.update_apk_confirm);
                            dialogConfirm = new ESDialog(HelpActivity.this);
                            dialogConfirm.setTitle(R.string.es_dlg_prompt);
                            dialogConfirm.setMessage(message);
                            dialogConfirm.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The service is null until onServiceConnected has run, or
                                    // after a disconnect; OK then only closes the confirm dialog
                                    // and starts no check.
                                    if (networkChangeService != null) {
                                        final ESDialog mProgressDialog = new ESDialog(HelpActivity.this);
                                        mProgressDialog.setTitle(getString(R.string.update_apk_confirm_title));
                                        mProgressDialog.setMessage(getString(R.string.update_apk_download));
                                        mProgressDialog.setImage(R.drawable.es_dialog_loading);
                                        mProgressDialog.setIsAnimation(true);
                                        mProgressDialog.setCancelable(false);
                                        // After 180 * 1000 = 180000 ms (three minutes), the
                                        // listener shows a timeout toast and dismisses the
                                        // progress dialog.
                                        mProgressDialog.setTimeOut(180 * 1000L, new ESDialog.OnTimeOutListener() {

                                            @Override
                                            public void onTimeOut(ESDialog dlg) {
                                                displayToast(getString(R.string.common_time_out));
                                                mProgressDialog.dismiss();
                                            }
                                        });
                                        mProgressDialog.show();
                                        // The progress dialog is handed to the service along with
                                        // this activity.
                                        networkChangeService.checkUpdatesManually(HelpActivity.this, mProgressDialog);
                                    }
                                    dialogConfirm.dismiss();
                                }
                            });
                            dialogConfirm.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogConfirm.dismiss();
                                }
                            });
                            dialogConfirm.show();
                        } else {
                            CommonUtil.setNetworkMethod(HelpActivity.this);
                        }
                    }
                    break;
                    case 1: {
                        // API levels above O_MR1 (27), so 28 and up, open the guide in
                        // PdfJsActivity, and 27 and below use PdfViewerActivity. Unlike cases 2
                        // and 5, this starts the activity directly rather than through the parent
                        // group.
                        intent.setClass(HelpActivity.this, Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ? PdfJsActivity.class : PdfViewerActivity.class);
                        setIntentForReturn(getIntent());
                        startActivity(intent);
                    }
                    break;
                    case 2: {
                        intent.setClass(HelpActivity.this, ActiveActivity.class);
                        parentActivity.launchNewActivityWithoutPermission(intent);
                        setIntentForReturn(getIntent());
                    }
                    break;
                    case 3: {
                        // 版本信息
                        PackageInfo info;
                        // If the package lookup throws, this stays empty and the dialog still
                        // opens, with no message.
                        String versionInfo = "";
                        try {
                            info = getPackageManager().getPackageInfo(getPackageName(), 0);

                            // The string resource is formatted with the installed version name and
                            // the device's ANDROID_ID, in that order.
                            versionInfo = getString(R.string.help_version_number_content,
                                    info.versionName,
                                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        esdialog.setTitle(title);
                        esdialog.setMessage(versionInfo);
                        esdialog.show();
                    }
                    break;
                    case 4: {
                        esdialog.setTitle(title);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated with a null parent and passed to the dialog as its whole
                        // content.
                        View image2d = inflater.inflate(R.layout.dlg_download_2dcode_layout, null);
                        esdialog.setView(image2d);
                        esdialog.show();
                    }
                    break;
                    case 5:
                        intent.setClass(HelpActivity.this, ElevatorMonitor.class);
                        parentActivity.launchNewActivityWithoutPermission(intent);
                        setIntentForReturn(getIntent());
                        break;
                    case 6:
                        // Only asks for confirmation here; the request is sent from that dialog's
                        // OK button.
                        cancelAccount();
                        break;
                }
            }
        });

    }

    /**
     * On OK with a network connection, sends the device's ANDROID_ID as regInfo.deviceId to the
     * cancel endpoint, and CancelAccountCallback handles the reply. Without a network, only a
     * toast appears and nothing is sent.
     */
    private void cancelAccount() {
        dialogConfirm = new ESDialog(HelpActivity.this);
        dialogConfirm.setTitle(R.string.es_dlg_prompt);
        dialogConfirm.setMessage(R.string.help_cancel_account_mark);
        dialogConfirm.setPositiveButton(R.string.setting_btn_ok, (dialog, which) -> {
            if (CommonUtil.isNetworkConnected(HelpActivity.this)) {
                AQuery mAQuery = new AQuery(HelpActivity.this);
                Map<String, Object> params = new HashMap<>();
                // The endpoint path is appended to the base URL from the web_url string resource.
                String url = getString(R.string.web_url) + "regist!cancel.action";
                params.put("regInfo.deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                mAQuery.ajax(url, params, JSONObject.class, new CancelAccountCallback(HelpActivity.this));
            } else {
                Toast.makeText(HelpActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            }
        });
        dialogConfirm.setNegativeButton(R.string.setting_btn_cancel, (dialog, which) -> dialogConfirm.dismiss());
        dialogConfirm.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces every visible row to redraw when the screen returns to the foreground.
        mHelpListView.invalidateViews();
    }

    @Override
    protected void close() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy()");
        if (mNetConnection != null) {
            // Must use mContext, the application context the service was bound on in onCreate, for
            // the unbind to match that binding.
            mContext.unbindService(mNetConnection);
        }
    }

    /**
     * Being a field initializer, it already exists when onCreate passes it to bindService.
     */
    private final ServiceConnection mNetConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {

            NetworkChangeService.LocalBinder binder = (NetworkChangeService.LocalBinder) serviceBinder;
            // The cast expects the service to return its NetworkChangeService.LocalBinder from
            // onBind.
            networkChangeService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With the reference cleared, later update taps skip the check until the service
            // reconnects.
            networkChangeService = null;
        }
    };
}
