/*
 * Start screen that gets the user into ExpertSystemMobileActivityGroup in one of three ways:
 * offline with a plain click, over WiFi with a long press, or after connecting to an elevator
 * board over Bluetooth. A search runs a 5 s BLE scan on API 18+ and then classic discovery,
 * keeping matching boards in three parallel lists that back the device ListView. Tapping a row
 * saves its address to preferences, and the connect button later reads it back and asks the bound
 * BluetoothService to connect. mReceiver turns discovery and service broadcasts into layout
 * changes and launches the group on success. Each onStart also sends three server requests and
 * submits usage stats, whose reply comes back through mHandler.
 */
package com.talnoria.expertsystem.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.autoupdate.AutoUpdateApk;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.NewFolderNameCheck;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.data.BluetoothVersionControl;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;
import com.talnoria.expertsystem.mobile.data.Pattern;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.login.LoginActivity;
import com.talnoria.expertsystem.mobile.service.AppUsageStats;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;
import com.talnoria.expertsystem.mobile.views.CheckableLayout;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页面
 */
@SuppressLint("NewApi")
public class WelcomeActivity extends BaseActivity {
    private static final String TAG = "WelcomeActivity";
    /**
     * 绑定标识
     */
    private boolean mIsBound;
    /**
     * 本地蓝牙适配器
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * 是否已经注册
     */
    private boolean mIsRegister;
    /**
     * 进度对话框
     */
    private ESDialog mProgressDialog;
    /**
     * 列表中显示的蓝牙设备地址
     */
    private final List<String> mBluetoothDeviceNameList = new ArrayList<>();
    /**
     * 搜索到的蓝牙设备列表
     */
    private final List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<>();
    /**
     * Third parallel list: index i in this list, mBluetoothDeviceList and mBluetoothDeviceNameList
     * describes the same device, so every add or remove must touch all three at the same index. It
     * holds "BLE" for LE scan hits and "BLT" for classic discovery hits, and the row click handler
     * reads it to decide whether to store the address with the BLE prefix.
     */
    private final List<String> mBluetoothDeviceTypeList = new ArrayList<>();
    /**
     * ListView适配器
     */
    private ArrayAdapter<String> mAdapterBt;
    /**
     * 标识对话框是否再显示
     */
    private boolean mIsDialogShowing = false;
    /**
     * 设备
     */
    private BluetoothDevice mDevice;
    /**
     * 进度指示器布局
     */
    private LinearLayout mLayoutProgress;
    /**
     * 设备列表容器
     */
    private ListView mLayoutDeviceList;
    /**
     * Status text under the progress animation; setLayoutMode sets it to the searching or
     * connecting string, or clears it.
     */
    private TextView mTvProgressText;
    /**
     * 电梯状态数据
     */
    private static ElevatorStatusData mElevatorStatusData;
    /**
     * Static, so one instance is shared across activity instances; onStart creates it lazily, and
     * mHandler's case 6 decides whether it rolls back or resets its counts.
     */
    private static AppUsageStats mUsageStat;
    /**
     * Compared against 18 to enable the BLE scan and against 23 to show the location-permission
     * tip when a search finds nothing.
     */
    private static final int SDK_VER = android.os.Build.VERSION.SDK_INT;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static Activity instance;
    /**
     * When this is 1, onResume finishes this activity and sets it back to 0.
     */
    public static int exitFlag = 0;

    /**
     * Selectors for showDialogs; each value picks one branch of its switch.
     */
    private static final int DIALOG_DEVICE_NOT_FOUND = 1;
    private static final int DIALOG_DEVICE_FINDING = 2;
    private static final int DIALOG_ABOUT = 3;
    private static final int DIALOG_CONNECT_FAIL = 4;
    private static final int DIALOG_DEVICE_BLUETOOTH_NOT_SUPPORTED = 5;
    private static final int DIALOG_MUNTI_DEVICE = 6;
    private static final int DIALOG_CONFIG = 7;
    private static final int DIALOG_CONFIRM_SEARCH = 8;
    private static final int DIALOG_CONFIG_SUCCESS = 9;

    /**
     * Arguments for setLayoutMode, one per UI state: idle, scanning, connecting, and scan finished
     * with the list shown.
     */
    private static final int LAYOUT_MODE_DEFAULT = 1;
    private static final int LAYOUT_MODE_SEARCHING_START = 2;
    private static final int LAYOUT_MODE_CONNECTING = 3;
    private static final int LAYOUT_MODE_SEARCHING_FINISH = 4;

    /**
     * Stored in mOperateMode; ACTION_DISCOVERY_FINISHED only inspects the list and shows results
     * when the mode is MODE_SEARCH.
     */
    private static final int MODE_SEARCH = 1;
    private static final int MODE_CONNECT = 2;
    /**
     * Boolean extra checked in onNewIntent; it is reset to false once used so the same intent
     * cannot trigger a second reconnect.
     */
    private static final String EXTRA_IF_RECONNECT = "if_reconnect";
    /**
     * Request codes for onActivityResult: REQUEST_ENABLE_BT for the system enable prompt,
     * REQUEST_RECONNECT_BT for launches of the activity group, whose result -2 starts a reconnect.
     */
    private static final int REQUEST_ENABLE_BT = 0;
    public static final int REQUEST_RECONNECT_BT = 1;
    /**
     * Request code passed with the coarse-location request in searchBt.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
    // 区分蓝牙板子电板和2.x电板设备名称的标识符
    private static final String BLUELIGHT_BLUETOOTH_DEVICE_NAME = "BOLUTEK";

    /**
     * Prefix written in front of a BLE device's address in BT_MAC_ADDRESS, as "CC41_" plus the
     * address; connectMacAddress tests for this prefix and splits on "_" to get the address back.
     */
    private static final String BLE_BLUETOOTH_DEVICE_NAME = "CC41";
    private BluetoothManager mBluetoothManager;
    /**
     * Only created by initBLE on API 18+, so it is null on older systems; every use sits behind
     * the SDK check or behind isBLEScaning.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Shared by the update notice, the permission block and the location tip; the permission paths
     * reuse an existing instance rather than creating a new one.
     */
    private ESDialog mDialogConfirm;
    private Animation mProgressAnimation;

    private Button mButtonCancelDiscovery;
    private Button mButtonConn;
    private ImageButton mButtonSearch;

    /**
     * Compared with the "phone" value cached in the "regist_code" preferences and with the server
     * reply in requestUserInfo to set isAppStorePhone.
     */
    public static final String APP_STORE_PHONE = "10012345678";
    public static boolean isAppStorePhone = false;

    /**
     * Starts as MODE_CONNECT; searchBt switches it to MODE_SEARCH and startConnectBluetooth
     * switches it back.
     */
    private int mOperateMode = MODE_CONNECT;

    /**
     * Connect-button logic after Bluetooth is known to be on. It first resets
     * BluetoothVersionControl.TRY_STEP to 0. With no saved address it offers a search, unless
     * classic discovery or a BLE scan is already running. With a saved address it starts
     * connecting when isBluetoothService() is false, and otherwise opens the activity group
     * directly.
     */
    protected void debug() {
        BluetoothVersionControl.TRY_STEP = 0;
        if (!prefUtil.isExist("BT_MAC_ADDRESS")) {
            if (!mAdapter.isDiscovering()
                    && (!isBLEScaning)) {
                showDialogs(DIALOG_CONFIRM_SEARCH);
            }
        } else {
            if (!isBluetoothService()) {
                startConnectBluetooth();
            } else {
                setLayoutMode(LAYOUT_MODE_DEFAULT);
                Intent intent = new Intent(WelcomeActivity.this,
                        ExpertSystemMobileActivityGroup.class);
                startActivityForResult(intent, REQUEST_RECONNECT_BT);
            }
        }
    }

    class ButtonConfigListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
        }

    }

    /**
     * Runs on the main thread and does two jobs: it carries the delayed BLE-to-classic switch
     * posted by searchBt, and it receives the usage-stats submission result as what 6. For that
     * result, msg.obj is a JSON string whose "msg" field is read: "fail" rolls the stats back, and
     * any other value resets them. A parse error leaves the stats untouched.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6: // 提交应用使用数据的结果
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        String result = jsonObject.getString("msg");
                        if ("fail".equals(result)) {
                            if (null != mUsageStat) {
                                mUsageStat.rollbackUsageStats();
                            }
                        } else {
                            if (null != mUsageStat) {
                                mUsageStat.resetUsageStats();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private AQuery ajaxQuery;
    private AutoUpdateApk autoUpdateApk = null;
    private PrefUtil prefUtil;

    /**
     * The order matters: the views and adapter must exist before the listeners that use them, and
     * prefUtil is only assigned near the end, so nothing that runs during this method may read
     * preferences before that point. The listeners that read prefUtil only run on later user taps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
        // Keeps the screen on while this activity is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 调用JPush API
        JPushInterface.init(this);
        instance = this;
        // The working folder on external storage is created only when the SD card is usable, and
        // only if it does not already exist.
        if (FilePath.isCanUseSdCard()) {
            // 创建以电梯专家号命名的文件夹
            NewFolderNameCheck.newFolderNameCheck();
            if (!FileUtils.isFolderExist(FilePath.SDCARD + "/电梯专家/")) {
                FileUtils.makeFolders(FilePath.SDCARD + "/电梯专家/");
            }
        }
        Logger.d(TAG, "NetworkStateService is not started，"
                + " now invoke startService method. ");
        // Starts NetworkChangeService on every creation; starting a service that is already
        // running just delivers another start command to it.
        startService(new Intent(this, NetworkChangeService.class));
        setContentView(R.layout.activity_welcome);

        Button button = (Button) findViewById(R.id.btn_buy_bt_taobao);
        // The purchase button is shown only when Definition.IS_CHINESE is true; it opens a page
        // under the server base URL taken from R.string.web_url.
        button.setVisibility(Definition.IS_CHINESE ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Uri webUrl = Uri
                        .parse(getString(R.string.web_url) + "jsp/buy_bt_taobao.jsp");
                Intent intent = new Intent(Intent.ACTION_VIEW, webUrl);
                startActivity(intent);
            }
        });

        // Replaces the main thread's StrictMode policy with permitAll on API 10 and above, so
        // network or disk work on the UI thread is not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // 获取版本号并显示
        TextView welcome_version = (TextView) findViewById(R.id.welcome_version);
        welcome_version.setText("v " + getVersionName());
        // 以自身中心为轴旋转45度，无动画过程并停留在结束位置
        RotateAnimation rotate = new RotateAnimation(45, 45,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(0);
        rotate.setFillAfter(true);
        welcome_version.startAnimation(rotate);

        // A fresh instance on every creation replaces the static one returned by
        // getElevatorStatusData.
        mElevatorStatusData = new ElevatorStatusData();

        mLayoutProgress = (LinearLayout) findViewById(R.id.welcome_progress_anim);
        mLayoutDeviceList = (ListView) findViewById(R.id.welcome_device_list);
        mTvProgressText = (TextView) findViewById(R.id.welcome_progress_text);

        // 适配器
        mAdapterBt = new ArrayAdapter<>
                (this, R.layout.welcome_list_row, R.id.textView1, mBluetoothDeviceNameList);

        mLayoutDeviceList.setAdapter(mAdapterBt);
        mLayoutDeviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mLayoutDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Each row inflated from welcome_list_row is a CheckableLayout whose first child
                // is the TextView holding the device address.
                CheckableLayout l = (CheckableLayout) arg1;
                TextView tv = (TextView) l.getChildAt(0);
                // 保存用户点选的蓝牙设备MAC地址
                prefUtil.set("BT_MAC_ADDRESS", tv.getText());
                for (int i = 0; i < mBluetoothDeviceList.size(); i++) {
                    if (mBluetoothDeviceList.get(i).getAddress().equals(tv.getText())) {
                        if (mBluetoothDeviceTypeList.get(i).equals("BLE")) {
                            prefUtil.set("BT_MAC_ADDRESS", BLE_BLUETOOTH_DEVICE_NAME + "_" + tv.getText());
                        }
                    }
                }
                // 切换蓝牙连接成功提示框
                showDialogs(DIALOG_CONFIG_SUCCESS);
            }
        });
        mLayoutDeviceList.setItemChecked(-1, true);

        mButtonCancelDiscovery = (Button) findViewById(R.id.welcome_cancel_discovery);
        mButtonCancelDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancels both scan kinds; stopLeScan also removes the pending switch to classic
                // discovery, so discovery will not start again after the cancel.
                if (mAdapter.isDiscovering()) {
                    mAdapter.cancelDiscovery();
                }
                stopLeScan();
                setLayoutMode(LAYOUT_MODE_SEARCHING_FINISH);
            }
        });

        Button freeLookButton = (Button) findViewById(R.id.welcome_free_look);
        mButtonConn = (Button) findViewById(R.id.welcome_connect_bluetooth);
        mButtonSearch = (ImageButton) findViewById(R.id.welcome_config);

        // Binds once at creation. mBluetoothService stays null until
        // mConnection.onServiceConnected runs, and mIsBound tells doUnbindService that an unbind
        // is owed.
        if (mBluetoothService == null) {
            bindService(new Intent(WelcomeActivity.this, BluetoothService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }

        // 设置监听器
        freeLookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 无数据下载的快速查询
                Intent intent = new Intent(WelcomeActivity.this, ExpertSystemMobileActivityGroup.class);
                startActivityForResult(intent, REQUEST_RECONNECT_BT);
            }
        });

        mButtonConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the dialog guard so that a dialog left flagged by an earlier back press
                // or outside touch cannot block new dialogs.
                mIsDialogShowing = false;

                if (null == mAdapter) { // 如果手机不支持蓝牙
                    showDialogs(DIALOG_DEVICE_BLUETOOTH_NOT_SUPPORTED);
                } else {
                    // If Bluetooth is off, the system enable prompt is shown. Its
                    // REQUEST_ENABLE_BT result only resets the layout, so the user has to tap the
                    // button again once Bluetooth is on.
                    if (!mAdapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, REQUEST_ENABLE_BT);
                    } else {
                        debug();
                    }
                }
            }
        });

        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsDialogShowing = false;

                if (null == mAdapter) { // 如果手机不支持蓝牙
                    showDialogs(DIALOG_DEVICE_BLUETOOTH_NOT_SUPPORTED);
                } else {
                    if (!mAdapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, REQUEST_ENABLE_BT);
                    } else {
                        // Same null and enabled checks as the connect button, but this one always
                        // starts a fresh search instead of using the saved address.
                        searchBt();
                    }
                }
            }
        });

        // 长按进入WiFi模式
        mButtonConn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // WiFi mode needs a network. The no-argument connectDevice may throw
                // SocketTimeoutException, which keeps the user on this screen. Returning true in
                // every branch consumes the long press, so no ordinary click follows it.
                if (!CommonUtil.isNetworkConnected(WelcomeActivity.this)) {
                    displayToast("WiFi不可用");
                    return true;
                } else {
                    if (mBluetoothService != null) {
                        try {
                            mBluetoothService.connectDevice();
                        } catch (SocketTimeoutException e) {
                            displayToast("WiFi连接错误");
                            return true;
                        }
                    }
                    Intent intent1 = new Intent(WelcomeActivity.this, ExpertSystemMobileActivityGroup.class);
                    startActivity(intent1);
                }
                return true;
            }

        });

        // FROM == 1 opens the group straight away. Resetting the extra to 0 stops the identical
        // check in onResume from launching it a second time.
        int from = getIntent().getIntExtra("FROM", 0);
        if (from == 1) {
            Intent intent1 = new Intent(this, ExpertSystemMobileActivityGroup.class);
            intent1.putExtra("FROM", from);
            startActivityForResult(intent1, REQUEST_RECONNECT_BT);
            getIntent().putExtra("FROM", 0);
        }

        // 获取 Sharedpreferences对象
        prefUtil = PrefUtil.getInstance(WelcomeActivity.this);
        if (!prefUtil.isExist("BT_CONNECT_MODE")) {
            prefUtil.set("BT_CONNECT_MODE", "1");
        }
        if (!prefUtil.isExist("BT_CONNECT_TYPE")) {
            prefUtil.set("BT_CONNECT_TYPE", "1");
        }
        if (!Arrays.asList(Pattern.SP_PATTERN_ARRAY).contains(
                prefUtil.get("pattern"))) {
            prefUtil.set("pattern", "MU_V6");
        }
        if (!prefUtil.isExist("BLUETOOTH_CONNECT_VERSION")) {
            prefUtil.set("BLUETOOTH_CONNECT_VERSION", "1");
        }
        if (SDK_VER >= 18) {
            initBLE();
        }
        requestPermissions();
    }

    /**
     * Builds the LE scan callback. Results arrive off the UI thread and are posted with
     * runOnUiThread, because the lists back the adapter. A name counts as a board when it starts
     * with BLUELIGHT_BLUETOOTH_DEVICE_NAME or contains at least three colons.
     */
    private void initBLE() {
        // 初始化低功耗蓝牙用到的对象和参数
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (device != null) {
                            if (device.getName() != null) {
                                System.out.println("--------" + device.getName()
                                        + "--------" + device.getAddress()
                                        + "-----------" + device.getType());
                                boolean equals_newString = false;
                                // 判断设备名称字符串中是否包含至少3个冒号
                                String newString = device.getName().replaceAll(
                                        ":", "");
                                // Counts colons by length difference; for example, a name of 11
                                // characters that is 8 characters long once colons are removed has
                                // 3 colons and is accepted.
                                equals_newString = device.getName().length()
                                        - newString.length() >= 3;
                                // 设备名称以BLUELIGHT_BLUETOOTH_DEVICE_NAME开头或包含至少3个冒号，认为是电梯板蓝牙设备
                                if (device.getName().startsWith(BLUELIGHT_BLUETOOTH_DEVICE_NAME) || equals_newString) {
                                    // An LE hit replaces a classic entry with the same address.
                                    // All three lists drop the same index so they stay aligned.
                                    int mIndex = hasSameNameClassicDeviceInList(device);
                                    if (mIndex >= 0) {
                                        mBluetoothDeviceList.remove(mIndex);
                                        mBluetoothDeviceTypeList.remove(mIndex);
                                        mBluetoothDeviceNameList.remove(mIndex);
                                    }
                                    // BluetoothDevice equality compares addresses, so a device
                                    // seen again during the same scan is not added twice.
                                    if (!mBluetoothDeviceList.contains(device)) {
                                        mBluetoothDeviceList.add(device);
                                        mBluetoothDeviceTypeList.add("BLE");
                                        mBluetoothDeviceNameList.add(device
                                                .getAddress());
                                        mAdapterBt.notifyDataSetChanged();
                                    }
                                }
                            }

                        }
                    }
                });
            }
        };
    }

    /**
     * Slides the progress image back and forth forever over 3 s per pass, recomputed from the
     * current screen width; for a width of 1080 px it moves from 266 px (1080/5+50) to 824 px
     * ((1080−50)×4/5). onStart calls it each time, which restarts the animation.
     */
    private void initProgressAnimation() {
        DisplayMetrics dm = new DisplayMetrics();
        WelcomeActivity.this.getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        // 在屏幕宽度范围内水平往返移动
        mProgressAnimation = new TranslateAnimation(
                dm.widthPixels / 5f + 50, // X轴开始位置
                (dm.widthPixels - 50) * 4f / 5, // X轴结束位置
                0f,
                0f);
        // 设置动画播放时间
        mProgressAnimation.setDuration(3000);
        // 设置动画重复次数，-1代表无限循环
        mProgressAnimation.setRepeatCount(-1);
        // 还能设重复模式
        mProgressAnimation.setRepeatMode(Animation.REVERSE);
        View img = findViewById(R.id.welcome_progress_img);
        img.startAnimation(mProgressAnimation);
    }

    /**
     * True when the list already holds a device with the same address, compared
     * case-insensitively, whose own reported type is DEVICE_TYPE_LE. The test reads the stored
     * device's getType, not the "BLE" tag. The classic discovery receiver uses it to drop
     * duplicates of LE entries.
     */
    protected boolean hasSameNameBleDeviceInList(BluetoothDevice device) {
        for (int i = 0; i < mBluetoothDeviceList.size(); i++) {
            if ((mBluetoothDeviceList.get(i).getAddress()
                    .equalsIgnoreCase(device.getAddress()))
                    && (mBluetoothDeviceList.get(i).getType() == BluetoothDevice.DEVICE_TYPE_LE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first entry with the same address, compared case-insensitively,
     * whose reported type is not DEVICE_TYPE_LE, or -1 when there is none; the LE callback removes
     * that index from all three lists.
     */
    private int hasSameNameClassicDeviceInList(BluetoothDevice device) {
        for (int i = 0; i < mBluetoothDeviceList.size(); i++) {
            if ((mBluetoothDeviceList.get(i).getAddress()
                    .equalsIgnoreCase(device.getAddress()))
                    && (mBluetoothDeviceList.get(i).getType() != BluetoothDevice.DEVICE_TYPE_LE)) {
                return i;
            }
        }
        return -1;
    }
/**********************************************
* Getters and Setters
***********************************************/

    public static ElevatorStatusData getElevatorStatusData() {
        // Null until some instance has run onCreate, because the field is static and only assigned
        // there.
        return mElevatorStatusData;
    }

/**********************************************
* Override android methods
***********************************************/

    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the screen directly; it only shows the confirm
        // dialog.
        showConfirmDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result first puts the UI back into the idle layout, clearing a stale
        // searching or connecting state.
        setLayoutMode(LAYOUT_MODE_DEFAULT);
        switch (requestCode) {
            case REQUEST_ENABLE_BT: // 蓝牙启动回调
                break;
            case REQUEST_RECONNECT_BT: // 返回点击重连按钮
                // A result of -2 from the group means "reconnect": Bluetooth is re-enabled if
                // needed, otherwise debug() runs as if the connect button were tapped.
                if (resultCode == -2) {
                    if (!mAdapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, REQUEST_ENABLE_BT);
                    } else {
                        debug();
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, not only the first. The three server requests are skipped offline,
        // except that a cached "disable" permission still blocks the app. prefUtil is already set
        // by onCreate, which requestBl6Permission needs.
        super.onStart();

        requestUserInfo();

        requestAppPermission();

        requestBl6Permission();

        initProgressAnimation();

        if (null == autoUpdateApk) {
            autoUpdateApk = AutoUpdateApk.getInstance(this);
        }

        // 有网络情况下向服务器提交应用使用数据
        if (mUsageStat == null) {
            mUsageStat = AppUsageStats.getInstance(this);
        }
        // The server reply to this submission is handled in mHandler's case 6.
        mUsageStat.submitUsageStats(mHandler);

        Intent intent = getIntent();
        String autoUpdateMessage = intent.getStringExtra("auto update");
        // The update prompt is shown once per intent, because the extra is removed right after it
        // is handled.
        if ("autoupdate_have_update_dialoge_auto".equals(autoUpdateMessage)) {
            // 弹出更新确认对话框
            showUpdateNoticeDialog();
            intent.removeExtra("auto update");
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: unregister the receiver if it is still registered, disconnect and unbind
        // the service, then stop any LE scan and drop its pending switch to classic discovery.
        super.onDestroy();
        if (mIsRegister) {
            unregisterReceiver(mReceiver);
            mIsRegister = false;
        }
        // 解除服务绑定
        doUnbindService();
        stopLeScan();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 停止搜索并清除所有蓝牙命令
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
        dismissProgressDialog();
        if (isBluetoothService()) {
            mBluetoothService.clearAllCommand();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reconnects only when not already connected and the intent asks for it. The extra is
        // cleared before setIntent so a later getIntent() read cannot trigger it again.
        if (!isBluetoothService()
                && intent.getBooleanExtra(EXTRA_IF_RECONNECT, false)) {
            intent.putExtra(EXTRA_IF_RECONNECT, false);
            startConnectBluetooth();
        }
        setIntent(intent);
    }

    /**
     * Shared entry for connecting to the saved address: MODE_CONNECT makes a later
     * discovery-finished broadcast only reset the layout, and the receiver is registered before
     * connecting so the service's result broadcasts are caught.
     */
    private void startConnectBluetooth() {
        mIsDialogShowing = false;
        if (null == mAdapter) { // 如果手机不支持蓝牙
            showDialogs(DIALOG_DEVICE_BLUETOOTH_NOT_SUPPORTED);
        } else {
            if (!mAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            } else {
                mOperateMode = MODE_CONNECT;
                registerBroadCastReceiver();
                connectBluetoothDirect();
            }
        }
    }

    /**
     * 服务连接接口
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        // The binder is handed to ExpertSystemMobileActivityGroup statically, and the service is
        // kept for this screen's calls.
        public void onServiceConnected(ComponentName className, IBinder service) {
            BluetoothService.LocalBinder b = (BluetoothService.LocalBinder) service;
            ExpertSystemMobileActivityGroup.setBinder(b);
            mBluetoothService = b.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBluetoothService = null;
        }
    };
    /**
     * True from startLeScan until stopLeScan or the delayed switch clears it; debug() will not
     * offer a new search while it is set.
     */
    private boolean isBLEScaning = false;

    /**
     * 解绑服务接口
     *
     * @Title: doUnbindService
     */
    private void doUnbindService() {
        // The service is told to disconnect before the binding is released, and the unbind only
        // happens once thanks to mIsBound.
        if (mBluetoothService != null) {
            mBluetoothService.disconnect();
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Builds and shows one dialog per flag. The device-list, connect-fail, confirm-search and
     * config-success cases are guarded by mIsDialogShowing so only one of them is open at a time.
     * Their buttons clear the flag, but dismissing them by back or an outside touch leaves it set
     * until a button listener clears it again.
     */
    private void showDialogs(int flag) {
        String title;
        String msg;
        switch (flag) {
            // Confirm drops any progress dialog and retries the saved-address connection; cancel
            // only closes this dialog.
            case DIALOG_DEVICE_NOT_FOUND: // 用户取消连接并选择"重新连接"
                title = getResources().getString(R.string.es_dlg_prompt);
                msg = getResources().getString(R.string.es_dlg_device_not_found);
                ESDialog aboutDialog = new ESDialog(this);
                aboutDialog.setTitle(title);
                aboutDialog.setMessage(msg);
                aboutDialog.setPositiveButton(R.string.es_dlg_confirm,
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(
                                                          DialogInterface dialog, int which) {
                                                      dismissProgressDialog();
                                                      startConnectBluetooth();
                                                  }
                                              });
                aboutDialog.setNegativeButton(R.string.setting_btn_cancel,
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(
                                                          DialogInterface dialog, int which) {
                                                      dialog.dismiss();
                                                  }
                                              });
                aboutDialog.show();
                break;
            // A non-cancelable progress dialog with a 15 s timeout. When it fires, one found
            // device is connected as classic, more than one opens the list dialog, and none shows
            // a toast. The final dismiss is harmless when the list branch already dismissed,
            // because dismissProgressDialog nulls the field.
            case DIALOG_DEVICE_FINDING: // 进行数据传输，蓝牙连接提示
                title = getResources().getString(
                        R.string.es_dlg_bluetooth_connection);
                msg = getResources().getString(R.string.es_dlg_device_finding);
                mProgressDialog = new ESDialog(this);
                mProgressDialog.setTitle(title);
                mProgressDialog.setMessage(msg);
                mProgressDialog.setImage(R.drawable.es_dialog_loading);
                mProgressDialog.setIsAnimation(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setPositiveButton(R.string.es_dlg_cancel,
                                                  new DialogInterface.OnClickListener() {
                                                      public void onClick(
                                                              DialogInterface dialog, int which) {
                                                          // The cancel button only unregisters the receiver,
                                                          // so service broadcasts sent after this are not seen
                                                          // here.
                                                          unregisterBroadCastReceiver();
                                                      }
                                                  });
                mProgressDialog.setTimeOut(
                        15000,
                        new ESDialog.OnTimeOutListener() {

                            @Override
                            public void onTimeOut(ESDialog d) {
                                Logger.d(TAG, "found bt device："
                                        + mBluetoothDeviceList.size());
                                if (mBluetoothDeviceList.size() == 1) {
                                    mDevice = mBluetoothDeviceList.get(0);
                                    if (mBluetoothService != null
                                            && mDevice != null) {
                                        mBluetoothService.connectDevice(mDevice, false);
                                    }

                                } else if (mBluetoothDeviceList.size() > 1) {
                                    dismissProgressDialog();
                                    showDialogs(DIALOG_MUNTI_DEVICE);
                                } else {
                                    displayToast(getString(R.string.welcome_device_not_found));
                                }

                                dismissProgressDialog();
                            }

                        });
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();

                break;
            // Lists found devices by address. Picking one opens a cancelable "connecting" dialog
            // with a 10 s timeout and starts a classic connect. The CONNECTED or CONNECT_FAILED
            // broadcast dismisses that dialog, and the guard is cleared first so a later dialog is
            // not blocked.
            case DIALOG_MUNTI_DEVICE:
                final String[] items = new String[mBluetoothDeviceList.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = mBluetoothDeviceList.get(i).getAddress();
                }
                if (!mIsDialogShowing) {
                    ESDialog mutiDeviceDialog = new ESDialog(this);
                    mutiDeviceDialog.setCancelable(true);
                    mutiDeviceDialog.setCanceledOnTouchOutside(true);
                    mutiDeviceDialog.setTitle(R.string.welcome_munti_deview_found);
                    mutiDeviceDialog.setSingleChoiceItems(items,//
                                                          -1,//
                                                          new AdapterView.OnItemClickListener() {

                                                              @Override
                                                              public void onItemClick(
                                                                      AdapterView<?> parent,
                                                                      View view, int position, long id) {
                                                                  // 普通蓝牙连接
                                                                  mDevice = mBluetoothDeviceList.get(position);
                                                                  if (mBluetoothService != null && mDevice != null) {
                                                                      String connectTitle = getResources().getString(
                                                                              R.string.es_dlg_bluetooth_connection);
                                                                      String connectMsg = getResources().getString(
                                                                              R.string.es_dlg_device_connecting);
                                                                      mProgressDialog = new ESDialog(
                                                                              WelcomeActivity.this);
                                                                      mProgressDialog.setTitle(connectTitle);
                                                                      mProgressDialog.setMessage(connectMsg);
                                                                      mProgressDialog
                                                                              .setImage(R.drawable.es_dialog_loading);
                                                                      mProgressDialog.setIsAnimation(true);
                                                                      mProgressDialog.setCancelable(true);
                                                                      mProgressDialog.setTimeOut(10000, new ESDialog.OnTimeOutListener() {
                                                                          @Override
                                                                          public void onTimeOut(ESDialog dialog2) {
                                                                              displayToast(getString(R.string.common_time_out));
                                                                              dismissProgressDialog();
                                                                          }
                                                                      });

                                                                      mProgressDialog.show();

                                                                      mIsDialogShowing = false;
                                                                      mBluetoothService.connectDevice(mDevice, false);

                                                                  } else {
                                                                      // Reached when the service is not bound yet or the
                                                                      // chosen entry is null.
                                                                      dismissProgressDialog();
                                                                      showDialogs(DIALOG_DEVICE_NOT_FOUND);
                                                                  }
                                                              }
                                                          });
                    mutiDeviceDialog.show();
                    mIsDialogShowing = true;
                }
                break;
            case DIALOG_DEVICE_BLUETOOTH_NOT_SUPPORTED: // 当用户手机不支持蓝牙时
                title = getResources().getString(R.string.es_dlg_prompt);
                msg = getResources().getString(
                        R.string.es_dlg_device_bluetooth_not_supported);
                ESDialog notSupportedDialog = new ESDialog(this);
                notSupportedDialog.setTitle(title);
                notSupportedDialog.setMessage(msg);
                notSupportedDialog.setPositiveButton(R.string.es_dlg_confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                notSupportedDialog.show();
                break;
            case DIALOG_CONNECT_FAIL: // 当连接失败时
                title = getResources().getString(R.string.es_dlg_prompt);
                msg = getResources().getString(R.string.es_dlg_connect_fail);
                // Confirm clears the guard and retries the saved-address connection, while cancel
                // only dismisses this dialog.
                if (!mIsDialogShowing) {
                    ESDialog connFailDialog = new ESDialog(this);
                    connFailDialog.setTitle(title);
                    connFailDialog.setMessage(msg);
                    connFailDialog.setCancelable(true);
                    connFailDialog.setPositiveButton(R.string.es_dlg_confirm,
                                                     new DialogInterface.OnClickListener() {
                                                         @Override
                                                         public void onClick(
                                                                 DialogInterface dialog, int which) {
                                                             mIsDialogShowing = false;
                                                             startConnectBluetooth();
                                                         }
                                                     });
                    connFailDialog.setNegativeButton(R.string.setting_btn_cancel,
                                                     new DialogInterface.OnClickListener() {
                                                         public void onClick(
                                                                 DialogInterface dialog, int which) {
                                                             dialog.dismiss();
                                                         }
                                                     });
                    connFailDialog.show();
                    mIsDialogShowing = true;
                }
                break;
            // Same decision as debug's saved-address branch, without the search prompt.
            case DIALOG_CONFIG:
                if (!isBluetoothService()) {
                    startConnectBluetooth();
                } else {
                    Intent intent = new Intent(WelcomeActivity.this,
                            ExpertSystemMobileActivityGroup.class);
                    startActivityForResult(intent, REQUEST_RECONNECT_BT);
                }
                break;
            // Asks before searching; confirm clears the guard and calls searchBt, and cancel just
            // clears it.
            case DIALOG_CONFIRM_SEARCH:
                title = getString(R.string.es_dlg_prompt);
                if (!mIsDialogShowing) {
                    ESDialog confirmDialog = new ESDialog(this);
                    confirmDialog.setTitle(title);
                    confirmDialog.setMessage(R.string.common_if_search_now);
                    confirmDialog.setCancelable(true);
                    confirmDialog.setPositiveButton(R.string.es_dlg_confirm,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            mIsDialogShowing = false;
                                                            searchBt();
                                                        }
                                                    });
                    confirmDialog.setNegativeButton(R.string.setting_btn_cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            mIsDialogShowing = false;
                                                            dialog.dismiss();
                                                        }
                                                    });
                    confirmDialog.show();
                    mIsDialogShowing = true;
                }
                break;
            // Shown after a row is saved. Confirm stops classic discovery and shows the finished
            // layout, so the list stays visible for another pick.
            case DIALOG_CONFIG_SUCCESS:
                title = getString(R.string.es_dlg_prompt);
                if (!mIsDialogShowing) {
                    ESDialog confirmDialog = new ESDialog(this);
                    confirmDialog.setTitle(title);
                    confirmDialog.setMessage(R.string.common_config_success);
                    confirmDialog.setCancelable(true);
                    confirmDialog.setImage(R.drawable.es_dialog_success);
                    confirmDialog.setPositiveButton(R.string.es_dlg_confirm,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            mIsDialogShowing = false;
                                                            mAdapter.cancelDiscovery();
                                                            setLayoutMode(LAYOUT_MODE_SEARCHING_FINISH);
                                                        }
                                                    });
                    confirmDialog.show();
                    mIsDialogShowing = true;
                }

                break;
            default:
                break;
        }
    }

    /**
     * 取消进度指示器对话框
     */
    private void dismissProgressDialog() {
        // Safe to call repeatedly: the null check plus clearing the field make later calls no-ops,
        // and a dialog without a window is left alone.
        if (mProgressDialog != null && mProgressDialog.getWindow() != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void registerBroadCastReceiver() {
        // The mIsRegister guard stops repeated searches or connects from registering twice. The
        // filter covers discovery results, the service's connect broadcasts, bond changes and
        // locale changes.
        if (!mIsRegister) {
            IntentFilter filter = new IntentFilter(
                    BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECTED");
            filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED");
            filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST");
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(mReceiver, filter);
            mIsRegister = true;
        }
    }

    private void unregisterBroadCastReceiver() {
        if (mIsRegister) {
            unregisterReceiver(mReceiver);
            mIsRegister = false;
        }
    }

    private void connectBluetoothDirect() {
        // Enters the connecting layout before reading the saved address. The address is trimmed
        // and upper-cased because getRemoteDevice only accepts upper-case hex, so "
        // 00:11:22:aa:bb:cc " becomes "00:11:22:AA:BB:CC". The "CC41_" prefix is already upper
        // case and survives the change.
        setLayoutMode(LAYOUT_MODE_CONNECTING);
        mButtonConn.setEnabled(false);
        String strMacAddr = prefUtil.get("BT_MAC_ADDRESS").trim().toUpperCase();
        System.out.println("连接蓝牙MAC from sp：" + strMacAddr);
        connectMacAddress(strMacAddr);
    }

    private void searchBt() {

        // The coarse-location request is only fired here; the search below goes ahead whether or
        // not it is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }

        // All three lists are cleared together before any new results arrive, keeping their
        // indices aligned.
        mBluetoothDeviceList.clear();
        mBluetoothDeviceTypeList.clear();
        mBluetoothDeviceNameList.clear();
        mAdapterBt.notifyDataSetChanged();
        //若蓝牙已经连接，提示是否需要断开连接
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            ESDialog disconnectDialog = new ESDialog(this);
            disconnectDialog.setTitle(R.string.group_tip);
            disconnectDialog.setMessage(String.format(getString(R.string.group_sure_to_disconnect),
                    ExpertSystemMobileActivityGroup.mRemoteMacAddress));
            disconnectDialog.setPositiveButton(R.string.group_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBluetoothService.disconnect();
                    ExpertSystemMobileActivityGroup.clearPermission();
                    ExpertSystemMobileActivityGroup.PERMISSION = -1;
                }
            });
            disconnectDialog.setNegativeButton(R.string.group_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            disconnectDialog.show();
        } else {
            // Before scanning, any running classic discovery or LE scan, and any pending switch
            // between them, is stopped so two searches never overlap.
            setLayoutMode(LAYOUT_MODE_SEARCHING_START);
            mButtonSearch.setEnabled(false);
            registerBroadCastReceiver();
            mBluetoothDeviceList.clear();
            mDevice = null;
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
            stopLeScan();
            if (SDK_VER >= 18) {
                // 先进行BLE扫描，扫描时间结束后再搜索经典蓝牙设备
                mStopLeScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.stopLeScan(mLeScanCallback);
                        isBLEScaning = false;
                        if (mAdapter.isDiscovering()) {
                            mAdapter.cancelDiscovery();
                        }
                        mAdapter.startDiscovery();
                    }
                };
                mHandler.postDelayed(mStopLeScanRunnable, BLE_SCAN_PERIOD);
                isBLEScaning = true;
                mAdapter.startLeScan(mLeScanCallback);
            } else {
                // Below API 18 only classic discovery runs.
                mAdapter.startDiscovery();
            }

            // Set after discovery starts; the finished broadcast is delivered asynchronously, so
            // it still sees MODE_SEARCH.
            mOperateMode = MODE_SEARCH;
            Logger.d(TAG, "mAdapter.startDiscovery()");
        }
    }

    /**
     * Length of the BLE phase in ms before the switch to classic discovery.
     */
    private final int BLE_SCAN_PERIOD = 5000; // 扫描时间5秒

    /**
     * Kept in a field so stopLeScan can cancel the pending switch; it is replaced on each search.
     */
    private Runnable mStopLeScanRunnable;

    /** Stops a running LE scan and drops its pending hand-over to classic discovery. */
    private void stopLeScan() {
        // isBLEScaning is only ever set on API 18+, so this never calls stopLeScan without a
        // callback on older systems.
        if (isBLEScaning) {
            isBLEScaning = false;
            mAdapter.stopLeScan(mLeScanCallback);
        }
        mHandler.removeCallbacks(mStopLeScanRunnable);
    }

    /**
     * Android版本大于等于23且未搜索到设备时提示需要允许定位权限
     */
    private void showBtSearchTipAbove23Dialog() {
        mDialogConfirm = new ESDialog(this);
        mDialogConfirm.setTitle(R.string.group_tip);
        mDialogConfirm.setMessage(R.string.ver_bigger_than_23_should_allow_location);
        mDialogConfirm.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDialogConfirm.show();
    }

    private void connectMacAddress(String strMacAddr) {
        // Chooses LE or classic from the saved prefix; for "CC41_00:11:22:33:44:55", split("_")[1]
        // gives "00:11:22:33:44:55" and connects with BLE set to true. Both branches assume the
        // service is already bound.
        if (strMacAddr.startsWith(BLE_BLUETOOTH_DEVICE_NAME)) {
            directConnectWithBLEType = true;
            mDevice = mAdapter.getRemoteDevice(strMacAddr.split("_")[1]);
            mBluetoothService.connectDevice(mDevice, directConnectWithBLEType);
        } else {
            directConnectWithBLEType = false;
            mDevice = mAdapter.getRemoteDevice(strMacAddr);
            mBluetoothService.connectDevice(mDevice, directConnectWithBLEType);
        }
    }

    /**
     * 广播接收器
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger.d(TAG, "intent is null");
                return;
            } else {
                String action = intent.getAction();
                Logger.d(TAG, action);
                // 获得已经搜索到的蓝牙设备
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    try {
                        BluetoothDevice device =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Logger.d(TAG, "device" + device + device.getName());
                        // 名称以BOLUTEK开头或者包含至少3个冒号的为电梯板蓝牙设备
                        if (device != null && device.getName() != null) {
                            System.out.println("===============" + device.getName() + "=============="
                                    + device.getAddress() + "==============" + device.getType());

                            boolean equals_newString = false;
                            // 判断设备名称字符串中是否包含至少3个冒号
                            String newString = device.getName().replaceAll(":",
                                    "");
                            equals_newString = device.getName().length()
                                    - newString.length() >= 3;
                            if (device.getName().startsWith(BLUELIGHT_BLUETOOTH_DEVICE_NAME) || equals_newString) {
                                if (hasSameNameBleDeviceInList(device)) {
                                    return;
                                }
                                // 避免重复添加
                                if (!mBluetoothDeviceList.contains(device)) {
                                    System.out.println(device.getAddress() + " " + device.getType());
                                    mBluetoothDeviceList.add(device);
                                    mBluetoothDeviceTypeList.add("BLT");
                                    mBluetoothDeviceNameList.add(device.getAddress());
                                    mAdapterBt.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 当搜索蓝牙设备完毕
                    // In MODE_CONNECT the end of discovery only restores the idle layout. In
                    // MODE_SEARCH it shows the list when anything was found, and otherwise shows a
                    // toast and, on API 23+, the location tip.
                    if (mOperateMode == MODE_CONNECT) {
                        setLayoutMode(LAYOUT_MODE_DEFAULT);
                    } else if (mOperateMode == MODE_SEARCH) {
                        // 当搜索到蓝牙设备
                        if (mBluetoothDeviceList != null
                                && mBluetoothDeviceList.size() > 0) {
                            setLayoutMode(LAYOUT_MODE_SEARCHING_FINISH);
                        } else {
                            displayToast(getString(R.string.common_no_device));
                            setLayoutMode(LAYOUT_MODE_DEFAULT);
                            if (SDK_VER >= 23) {
                                showBtSearchTipAbove23Dialog();
                            }
                        }
                    }
                } else if ("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECTED".equals(action)) { // 当蓝牙连接成功
                    Logger.d(TAG, "reveive brocast_connected");
                    // On success the search icon switches to its disconnect image. The remote
                    // address and BT_CONNECT_TYPE "2" are saved only when mDevice is known, and
                    // the group is opened with FROM 5 if the service reports it is connected.
                    mButtonConn.setEnabled(true);
                    mButtonSearch.setImageResource(R.drawable.welcome_disconnect);
                    setLayoutMode(LAYOUT_MODE_DEFAULT);
                    dismissProgressDialog();
                    if (mDevice != null) {
                        ExpertSystemMobileActivityGroup.mRemoteMacAddress = mDevice.getAddress();
                        // 保存连接模式
                        prefUtil.set("BT_CONNECT_TYPE", "2");
                    }
                    if (mAdapter != null) {
                        ExpertSystemMobileActivityGroup.mLocalMacAddress = mAdapter.getAddress();
                    }
                    if (isBluetoothService()) {
                        Intent intent1 = new Intent(WelcomeActivity.this,
                                ExpertSystemMobileActivityGroup.class);
                        intent1.putExtra("FROM", 5);
                        startActivityForResult(intent1, REQUEST_RECONNECT_BT);
                    }
                } else if ("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED".equals(action)) { // 蓝牙连接失败
                    // On failure the buttons and icon are restored and the user sees a toast; no
                    // retry is started.
                    mButtonConn.setEnabled(true);
                    dismissProgressDialog();
                    mButtonSearch.setImageResource(R.drawable.welcome_config);
                    setLayoutMode(LAYOUT_MODE_DEFAULT);
                    displayToast(getString(R.string.common_connect_fail));
                } else if ("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST".equals(action)) { // 蓝牙连接断开
                    // The toast depends on which activity is on top of the current task, found
                    // through getRunningTasks(1). The toast, sound and 500 ms vibration only
                    // happen while manualExitFlag is 0.
                    mBluetoothService.disconnect();
                    mButtonSearch.setImageResource(R.drawable.welcome_config);
                    setLayoutMode(LAYOUT_MODE_DEFAULT);
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
                    // 非用户手动断开时提示
                    if (manualExitFlag == 0) {
                        // 当前页面
                        if (WelcomeActivity.class.getName().equals(cn.getClassName())) {
                            displayToast(getString(R.string.common_bluetooth_disconnect));
                        } else if (ExpertSystemMobileActivityGroup.class.getName().equals(cn.getClassName())) {
                            displayToast(getString(R.string.welcome_bluetooth_reconnect));
                        } else {
                            displayToast(getString(R.string.common_bluetooth_disconnect));
                        }
                        ring();
                        vibrate(500);
                        mButtonConn.setEnabled(true);
                    }
                } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                    // A locale change finishes this screen.
                    finish();
                }
            }
        }
    };

    /**
     * Records whether the last saved-address connect used BLE; connectMacAddress writes it.
     */
    private boolean directConnectWithBLEType = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Honours exitFlag, then repeats the FROM == 1 launch that onCreate makes; because
        // onCreate resets the extra, the two checks cannot both fire for the same intent.
        if (exitFlag == 1) {
            finish();
            exitFlag = 0;
        }
        int from = getIntent().getIntExtra("FROM", 0);
        if (from == 1) {
            Intent intent1 = new Intent(this, ExpertSystemMobileActivityGroup.class);
            intent1.putExtra("FROM", 1);
            startActivityForResult(intent1, REQUEST_RECONNECT_BT);
            getIntent().putExtra("FROM", 0);
        }
    }

    /**
     * Plays the default notification sound once on the notification stream. The player is released
     * when playback completes, when that stream's volume is 0, or when setup throws.
     */
    private void ring() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(this, notification);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                mMediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                try {
                                    mp.stop();
                                    mp.release();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } else {
                mMediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mMediaPlayer.release();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
        }
    }

    private void vibrate(long milliseconds) {
        // 获取系统震动服务
        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 震动milliseconds毫秒
        vib.vibrate(milliseconds);
    }

/**********************************************
* Abstract methods
***********************************************/

    /**
     * 关闭Activity
     *
     * @Title: close
     */
    @Override
    protected void close() {
        // Implements BaseActivity's close hook by finishing this activity.
        finish();
    }

    /**
     * 显示升级提醒对话框
     */
    private void showUpdateNoticeDialog() {
        // Relies on autoUpdateApk, which onStart creates before calling this. The neutral button
        // dismisses the dialog, clears the shared field and puts FLAG_FULLSCREEN back on the
        // window.
        mDialogConfirm = new ESDialog(this);
        mDialogConfirm.setTitle(getString(R.string.update_apk_confirm_title));
        mDialogConfirm.setMessage(autoUpdateApk.getUpdateRemark());
        mDialogConfirm.setPositiveButton(R.string.update_apk_remark_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoUpdateApk.downloadApk(WelcomeActivity.this);
            }
        });
        mDialogConfirm.setNeutralButton(R.string.update_apk_remark_dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialogConfirm.dismiss();
                mDialogConfirm = null;
                final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
            }
        });
        mDialogConfirm.show();
    }

    private void requestUserInfo() {
        // isAppStorePhone is set from the cached phone first, so it is right offline. When online,
        // the device's ANDROID_ID is posted and the reply's "phone" is cached and re-compared. A
        // null reply keeps the cached result, and a reply without "phone" shows an error toast.
        final SharedPreferences sp = getSharedPreferences("regist_code", Context.MODE_PRIVATE);
        isAppStorePhone = TextUtils.equals(APP_STORE_PHONE, sp.getString("phone", ""));

        if (CommonUtil.isNetworkConnected(this)) {
            ajaxQuery = new AQuery(this);
            Map<String, Object> params = new HashMap<>();
            String url = getString(R.string.web_url) + "registCheck!checkTest.action";
            final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.w(TAG, "requestUserInfo: " + deviceId);
            params.put("regInfo.deviceId", deviceId);
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Log.w(TAG, "requestUserInfo: " + json);
                    if (json == null) {
                        return;
                    }

                    try {
                        String phoneStr = json.getString("phone");
                        isAppStorePhone = TextUtils.equals(APP_STORE_PHONE, phoneStr);
                        sp.edit().putString("phone", json.getString("phone")).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        displayToast(getString(R.string.get_psw_exception));
                        return;
                    }
                }
            };
            ajaxQuery.ajax(url, params, JSONObject.class, cb);
        }
    }

    /**
     * Online, the server's "msg" decides access: "fail" caches "disable" and shows a blocking
     * dialog that exits the process; "no exist" opens LoginActivity, wipes "regist_code" and
     * finishes; "success" caches "enable"; any other value changes nothing. Offline, a cached
     * "disable" shows the same blocking dialog.
     */
    private void requestAppPermission() {
        final SharedPreferences sp = getSharedPreferences("user_permission", Context.MODE_PRIVATE);

        if (CommonUtil.isNetworkConnected(this)) {
            int currentVersion = 0;
            try {
                // versionCode stays 0 if the package lookup fails, and 0 is what gets sent.
                currentVersion = getPackageManager().getPackageInfo(
                        getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            ajaxQuery = new AQuery(this);
            Map<String, Object> params = new HashMap<>();
            String url = getString(R.string.web_url) + "enableQuery.action";
            params.put("regInfo.deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("regInfo.currentVersion", currentVersion);
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    if (json == null) {
                        return;
                    }
                    try {
                        String result = json.getString("msg");
                        if ("fail".equals(result)) {
                            sp.edit().putString("permission", "disable").commit();
                            if (mDialogConfirm == null) {
                                mDialogConfirm = new ESDialog(WelcomeActivity.this);
                            }
                            mDialogConfirm.setTitle(getString(R.string.es_dlg_prompt));
                            mDialogConfirm.setMessage(R.string.common_user_permission_unused);
                            mDialogConfirm.setImage(R.drawable.es_dialog_alert);
                            mDialogConfirm.setPositiveButton(R.string.setting_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            finish();
                                            System.exit(0);
                                        }
                                    });
                            mDialogConfirm.show();
                        } else if ("no exist".equals(result)) {
                            WelcomeActivity.this.startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                            WelcomeActivity.this.getSharedPreferences("regist_code", Context.MODE_PRIVATE).edit().clear().commit();
                            finish();
                        } else if ("success".equals(result)) {
                            sp.edit().putString("permission", "enable").commit();
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        displayToast(getString(R.string.get_psw_exception));
                        return;
                    }
                }

            };
            ajaxQuery.ajax(url, params, JSONObject.class, cb);
        } else {
            if ("disable".equals(sp.getString("permission", ""))) {
                if (mDialogConfirm == null) {
                    mDialogConfirm = new ESDialog(WelcomeActivity.this);
                }
                mDialogConfirm.setTitle(getString(R.string.es_dlg_prompt));
                mDialogConfirm.setMessage(R.string.common_user_permission_unused);
                mDialogConfirm.setImage(R.drawable.es_dialog_alert);
                mDialogConfirm.setPositiveButton(R.string.setting_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                System.exit(0);
                            }
                        });
                mDialogConfirm.show();
            }
        }
    }

    /**
     * 判断用户是否具有BL6权限
     */
    private void requestBl6Permission() {
        // The flag defaults to "0" and keeps its last value while offline. A reply of
        // "haspermission" stores "1", any other reply or a null reply stores "0", and a parse
        // error keeps the old value and shows a toast.
        if (!prefUtil.isExist("hasPermission")) {
            prefUtil.set("hasPermission", "0");
        }

        if (!CommonUtil.isNetworkConnected(this)) {
            return;
        }
        ajaxQuery = new AQuery(this);
        String url = getString(R.string.web_url) + "activeIntegrated.action";
        Map<String, Object> params = new HashMap<>();
        params.put("regInfo.deviceId", Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("type", "-1");
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    try {
                        if (json.getString("msg").equals("haspermission")) {
                            prefUtil.set("hasPermission", "1");
                        } else {
                            prefUtil.set("hasPermission", "0");
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        displayToast(getString(R.string.get_psw_exception));
                    }
                } else {
                    // 请求无结果时视为无权限
                    prefUtil.set("hasPermission", "0");
                }
            }
        };
        ajaxQuery.ajax(url, params, JSONObject.class, cb);

    }

    /**
     * 切换UI显示模式
     *
     * @Title: setLayoutMode
     */
    private void setLayoutMode(int mode) {
        switch (mode) {
            case LAYOUT_MODE_DEFAULT:
                mLayoutProgress.setVisibility(View.GONE);
                mLayoutDeviceList.setVisibility(View.INVISIBLE);
                mTvProgressText.setText("");
                mButtonSearch.setEnabled(true);
                mButtonCancelDiscovery.setVisibility(View.GONE);
                break;
            case LAYOUT_MODE_SEARCHING_START:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mLayoutDeviceList.setVisibility(View.VISIBLE);
                mTvProgressText.setText(R.string.common_searching);
                mButtonSearch.setEnabled(false);
                mButtonCancelDiscovery.setVisibility(View.VISIBLE);
                break;
            case LAYOUT_MODE_SEARCHING_FINISH:
                mLayoutProgress.setVisibility(View.GONE);
                mLayoutDeviceList.setVisibility(View.VISIBLE);
                mTvProgressText.setText("");
                mButtonSearch.setEnabled(true);
                mButtonConn.setEnabled(true);
                mButtonCancelDiscovery.setVisibility(View.GONE);
                break;
            case LAYOUT_MODE_CONNECTING:
                mLayoutProgress.setVisibility(View.VISIBLE);
                mLayoutDeviceList.setVisibility(View.INVISIBLE);
                mTvProgressText.setText(R.string.common_connecting);
                mButtonConn.setEnabled(false);
                mButtonCancelDiscovery.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Returns the manifest versionName, or "UNKNOWN" when the package lookup fails; onCreate shows
     * it after "v ".
     */
    private String getVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo packinfo;
        try {
            packinfo = pm.getPackageInfo(getPackageName(), 0);
            return packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "UNKNOWN";
        }
    }

    /**
     * Collects every entry of PERMISSIONS not yet granted and asks for all of them in one request
     * with code 102; when all are granted, nothing is requested.
     */
    public void requestPermissions() {
        List<String> mPermissionList = new ArrayList<String>();

        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            String[] permissions = new String[mPermissionList.size()];
            for (int i = 0; i < mPermissionList.size(); i++) {
                permissions[i] = mPermissionList.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions, 102);
        }
    }

    /**
     * Permissions checked by requestPermissions at the end of onCreate.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
    };
}
