/*
 * Hosts the app's main screens as child activities inside one frame and keeps them tied to an
 * elevator controller reached over a Bluetooth service. A bottom bar of five icons swaps the child
 * screen. Before a protected screen opens, a password check runs that either matches stored
 * passwords or asks the controller for a random key and a permission reply. A one-second heartbeat
 * reads the controller's broadcast data, fills the info bar, and flags new faults on the error
 * icon. Controller replies come back to one handler, keyed by message code. The connection state,
 * binder and permission level are static, so setBinder must be called before onCreate or onStart
 * can reach the service.
 */
package com.talnoria.expertsystem.mobile;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.talnoria.expertsystem.mobile.activities.error.ErrorActivity;
import com.talnoria.expertsystem.mobile.activities.more.HelpActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ParameterActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.SelectorActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.OnlineSendV2Activity;
import com.talnoria.expertsystem.mobile.activities.selfstudy.SelfstudyActivity;
import com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems.SelfStudy;
import com.talnoria.expertsystem.mobile.activities.setting.ConfigurationActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.ClickListenerUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.ExampleUtil;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.BL6Util;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.ReadBroadcastCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.GetParameterValueCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterCommand;
import com.talnoria.expertsystem.mobile.crash.CrashApplication;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.login.LoginActivity;
import com.talnoria.expertsystem.mobile.views.GuideScrollView;
import com.talnoria.expertsystem.mobile.views.InfoBar;
import com.talnoria.expertsystem.mobile.views.TitleBar;
import com.talnoria.expertsystem.mobile.webSocket.SuccessfulCallback;
import com.talnoria.expertsystem.mobile.webSocket.WebSocketService;

import com.alibaba.fastjson.JSONObject;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives heartbeat replies through onReceive(byte[]), and page changes and dot clicks for a
 * guide scroller through OnViewChange and onClick.
 */
public class ExpertSystemMobileActivityGroup extends ActivityGroup implements
		ReadBroadcastCommand.OnBroadcastReceivedListener, GuideScrollView.OnViewChangeListener,
		View.OnClickListener {
	private static final String TAG = "ExpertSystemMobile";
	/**
	 * Default for both passwords, restored when the controller's permission reply grants nothing.
	 */
	public static final String INITIAL_PASSWORD = "lg";

	private FrameLayout container = null;
	/**
	 * Static access level shared with other screens: -1 before any password is accepted, 0 after a
	 * factory grant, 2 after a user grant; reset to -1 by a Bluetooth disconnect or
	 * clearPermission.
	 */
	public static int PERMISSION = -1;

	public static String mLocalMacAddress = "";
	/**
	 * Shown in the disconnect confirmation dialog.
	 */
	public static String mRemoteMacAddress = "";

	/**
	 * On older controllers these are filled from replies 0 and 2; on newer ones the granted
	 * password goes into one of them and the other is emptied.
	 */
	public String mFactoryPassword = INITIAL_PASSWORD;
	public String mUserPassword = INITIAL_PASSWORD;
	/**
	 * Static so the binder handed over by setBinder before this group exists can still be read in
	 * onCreate and onStart.
	 */
	private static BluetoothService.LocalBinder mBinder;
	private static BluetoothService mBluetoothService;

	/**
	 * Starts true, so the heartbeat handler does not reschedule itself until startHeartBeat clears
	 * it.
	 */
	private boolean mIsHeartBeatStoped = true;

	/**
	 * Keeps mReceiver from being registered twice and lets onDestroy unregister it only once.
	 */
	private boolean mIsRegister = false;

	private TitleBar mTitleBar = null;
	private InfoBar mInfoBar = null;

	/**
	 * When true, each heartbeat message sends a single broadcast read and does not queue the next
	 * one.
	 */
	public static boolean IS_SCREEN_MODE = false;

	private ImageView mBtnHideSelector;
	private static final int HEART_BEAT_INTERVAL = 1000;
	/**
	 * Register codes and byte lengths for the two software-version reads in onStart; the
	 * SOFTWARENUMBER values are the message codes their replies arrive under.
	 */
	private static final String U5_00_CMDCODE = "C038"; // 软件版本号（逻辑侧）
	private static final String U5_01_CMDCODE = "6030"; // 软件版本号（驱动侧）
	private static final int U5_00_LENGTH = 4;
	private static final int U5_01_LENGTH = 4;
	private static final int SOFTWARENUMBER_LOGIC = 20; // 软件版本号（逻辑侧）
	private static final int SOFTWARENUMBER_DRIVER = 21; // 软件版本号（驱动侧）

	/**
	 * Raw version numbers from the controller; the logic-side value picks the stored "pattern" in
	 * setVersionPatternNew.
	 */
	public static long SOFTWARE_VERSION_NUMBER_LOGIC;
	public static long SOFTWARE_VERSION_NUMBER_DRIVER;
	/**
	 * Holds a password check in progress between the dialog and replies 1021 and 1023, which
	 * finish it with goIntent.
	 */
	private String inputPassword;
	private Intent goIntent;
	private int goPosition;
	/**
	 * Refreshed from every heartbeat reply in onReceive.
	 */
	public static int liftStatusFlag;
	public static boolean mIsLiftERing;
	public static boolean mIsLiftRuning;

	private ElevatorStatusData mElevatorStatusData;

	private GuideScrollView mScrollLayout;
	private Button buttonEnter;
	private ImageView mBtnShowSelector;

	/**
	 * Parallel arrays indexed by menu slot 0 to 4: icon view, label, selected and unselected
	 * drawables, and the activity class launched.
	 */
	private ImageView[] mImageViews;
	private ImageView[] mGuideImageViews;
	private TextView[] mTextViews;
	private int[] mIconsSelected;
	private int[] mIconsUnselected;
	private int mViewCount;
	private int mCurSel;
	private Class<?>[] mClasses;

	/**
	 * Set true by the exit action; launchNewActivityWithoutPermission returns it, so it reads true
	 * only if the current screen ran the action before onExit returned.
	 */
	private boolean allowChangeMenu;

	private Toast mToast;

	/**
	 * Fault mode 0, 1 or 2 from setErrorWarningMode, passed to each screen as the ERROR_TYPE
	 * extra.
	 */
	private int mErrorType = 0;

	/**
	 * Menu slot re-highlighted whenever the error icon's drawables change.
	 */
	private int mCurrentActivityIndex = 0;

	/**
	 * Last fault text seen; null until the first broadcast, so the first one is always handled.
	 */
	private String mErrorStatus = null;
	/** jpush config start */
	public static final String KEY_TITLE = "title";
	/**
	 * Extra keys read from a MESSAGE_RECEIVED_ACTION broadcast.
	 */
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String MESSAGE_RECEIVED_ACTION = "com.talnoria.expertsystem.mobile.MESSAGE_RECEIVED_ACTION";
	public static final String MESSAGE_REGISTRATION_ID = "MESSAGE_REGISTRATION_ID";

	private MessageReceiver mMessageReceiver;

	/** jpush config end */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		// onReceive writes each broadcast into this shared object, so it has to be set before
		// heartbeats begin.
		mElevatorStatusData = WelcomeActivity.getElevatorStatusData();

		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.init();

		mInfoBar = (InfoBar) findViewById(R.id.info_bar);
		mInfoBar.init();

		// Applies the static mode to the newly created info bar.
		setScreenMode(IS_SCREEN_MODE);

		this.container = (FrameLayout) this.findViewById(R.id.containerBody);
		initSelector();

		// Starts the parameter screen as the first child, using the short class name as its id in
		// the local activity manager.
		Intent intent = new Intent(this, ParameterActivity.class);
		View view = getLocalActivityManager()
				.startActivity(
						intent.getComponent().getShortClassName(),
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
				.getDecorView();
		container.addView(view);

		// Index order here matches mTextViews, both icon arrays and mClasses.
		mImageViews = new ImageView[5];
		mImageViews[0] = (ImageView) findViewById(R.id.iv_parameter);
		mImageViews[1] = (ImageView) findViewById(R.id.iv_selfstudy);
		mImageViews[2] = (ImageView) findViewById(R.id.iv_error);
		mImageViews[3] = (ImageView) findViewById(R.id.iv_setting);
		mImageViews[4] = (ImageView) findViewById(R.id.iv_help);

		mTextViews = new TextView[5];

		mTextViews[0] = (TextView) findViewById(R.id.tv_parameter_text);
		mTextViews[1] = (TextView) findViewById(R.id.tv_selfstudy_text);
		mTextViews[2] = (TextView) findViewById(R.id.tv_error_text);
		mTextViews[3] = (TextView) findViewById(R.id.tv_setting_text);
		mTextViews[4] = (TextView) findViewById(R.id.tv_help_text);

		mIconsSelected = new int[5];
		mIconsSelected[0] = R.drawable.ic_parameter_selected;
		mIconsSelected[1] = R.drawable.ic_selfstudy_selected;
		mIconsSelected[2] = R.drawable.ic_error_selected;
		mIconsSelected[3] = R.drawable.ic_config_selected;
		mIconsSelected[4] = R.drawable.ic_help_selected;

		mIconsUnselected = new int[5];
		mIconsUnselected[0] = R.drawable.ic_parameter;
		mIconsUnselected[1] = R.drawable.ic_selfstudy;
		mIconsUnselected[2] = R.drawable.ic_error;
		mIconsUnselected[3] = R.drawable.ic_config;
		mIconsUnselected[4] = R.drawable.ic_help;

		mClasses = new Class<?>[5];
		mClasses[0] = ParameterActivity.class;
		mClasses[1] = SelfstudyActivity.class;
		mClasses[2] = ErrorActivity.class;
		mClasses[3] = ConfigurationActivity.class;
		mClasses[4] = HelpActivity.class;

		// Highlights the parameter slot to match the screen started above.
		activeMenu(0);

		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds the tapped slot by comparing view references.
					int position = getArrayPosition((ImageView) v);
					if (position == 0) {
						ParameterActivity.mGroupPosition = 0;
					}
					Intent intent = new Intent(ExpertSystemMobileActivityGroup.this,
							mClasses[position]);
					intent.putExtra("ERROR_TYPE", mErrorType);
					intent.putExtra("POSITION", position);
					// The slot becomes current and is highlighted only if the switch happened at
					// once; a deferred exit highlights it later inside the exit action.
					if (launchActivityWithoutPermission(intent)) {
						mCurrentActivityIndex = position;
						BaseActivity.clearPath();
						activeMenu(position);
					}

				}

			});
		}

		// Covers the case where setBinder ran before this group was created.
		if (mBluetoothService == null && mBinder != null) {
			mBluetoothService = mBinder.getService();
		}
		mTitleBar.setOnBluetoothClickListener(mBluetoothClickListener);
		mTitleBar.setOnShowSelectorClickListener(mShowSelectorClickListener);

		registerBroadCastReceiver();
		registerMessageReceiver();
		// the chat server's "something new" signals reach the screens through this service
		startService(new Intent(this, WebSocketService.class));
		// Starting the service as well as binding keeps it running after unbindService in
		// onDestroy.
		bindService(new Intent(this, WebSocketService.class), mWebSocketConnection, Context.BIND_AUTO_CREATE);
		// opened from an online-help notification
		if (getIntent().getIntExtra("FROM", 0) == 1) {
			launchOnlineCommFromMenu(new Intent(this, OnlineSendV2Activity.class));
		}
	}

	/**
	 * Hands the websocket callback to the service once bound; nothing is done on disconnect.
	 */
	private final ServiceConnection mWebSocketConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof WebSocketService.MyBinder) {
				((WebSocketService.MyBinder) service).setSuccessfulCallback(mWebSocketCallback);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private final SuccessfulCallback mWebSocketCallback = new SuccessfulCallback() {
		@Override
		public void updateStatus(String status) {
			Log.d(TAG, "websocket " + status);
		}

		@Override
		public void onError(Exception e) {
			Log.w(TAG, "websocket", e);
		}

		@Override
		public void success(JSONObject json) {
			Log.d(TAG, "websocket status " + json);
			// (re)connected: fetch what came while the link was down
			if (json.getJSONObject("data").getIntValue("code") == 3) {
				// Posts the plain string "dealTalkMsg" on the default EventBus for subscribers to
				// react to.
				EventBus.getDefault().post("dealTalkMsg");
			}
		}
	};

	/**
	 * High priority lets this receiver get ordered broadcasts early; onDestroy unregisters it. The
	 * push alias is set after registration.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction("go_to_online_help");
		registerReceiver(mMessageReceiver, filter);
		setAlias();
	}

	// 设置别名
	private void setAlias() {
		String alias = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(alias)) {
			return;
		}
		if (!ExampleUtil.isValidTagAndAlias(alias)) {
			return;
		}
		JPushInterface.init(this); // 设置开启
		JPushInterface.setAlias(getApplicationContext(),
				(int) System.currentTimeMillis(), alias);
		System.out.println(JPushInterface.getRegistrationID(this
				.getApplicationContext()));
	}

	public static void setBinder(BluetoothService.LocalBinder binder) {
		mBinder = binder;
	}

	/**
	 * Returns 0 when the view is not in the array, which opens the parameter screen.
	 */
	private int getArrayPosition(ImageView image) {
		for (int i = 0; i < mImageViews.length; i++) {
			if (mImageViews[i] == image) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Clears every slot first so only one stays highlighted; a negative position leaves them all
	 * plain.
	 */
	private void activeMenu(int position) {
		resetMenu();

		if (position >= 0) {
			mImageViews[position].setImageResource(mIconsSelected[position]);
			mImageViews[position]
					.setBackgroundResource(R.drawable.bottom_bg_pressed);
		}

	}

	/**
	 * 判断系统语言是否是简体中文或繁体中文
	 */
	private boolean isZh() {
		// Decides only from the resource configuration's language code ending in "zh"; the other
		// locales are printed and not compared.
		Locale locale = getResources().getConfiguration().locale;
		Locale cn = Locale.getDefault();

		Locale tw = Locale.TAIWAN;
		Locale tc = Locale.TRADITIONAL_CHINESE;

		String language = locale.getLanguage();
		System.out.println(language);
		System.out.println(tw);
		System.out.println(tc);

		if (language.endsWith("zh")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Puts every slot back to its unselected drawable, plain background and white label.
	 */
	private void resetMenu() {
		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[i].setBackgroundResource(R.drawable.bottom_bg);
			mImageViews[i].setImageResource(mIconsUnselected[i]);
			mTextViews[i].setTextColor(Color.WHITE);
		}
	}

	/**
	 * Passes the intent to the check so that, if a password dialog appears, goIntent can launch it
	 * later; until then this returns false.
	 */
	public boolean launchNewActivity(Intent intent) {
		if (getPermissionCode(intent, -1) > -1) {
			sendBroadcast(new Intent("new_activity_launched"));
			executeIntent(intent);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Replaces the shown child with the new screen, sliding it in from the left.
	 */
	private void executeIntent(Intent intent) {
		container.removeAllViews();
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);

		View view = getLocalActivityManager()
				.startActivity(
						intent.getComponent().getShortClassName(),
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		view.startAnimation(animation);
		// The tag lets setErrorWarningMode see that the error screen is showing and forward mode
		// changes to it.
		if (intent.getComponent().getShortClassName()
				.equals(".activities.error.ErrorActivity")) {
			view.setTag("ErrorActivity");
		}
		container.addView(view);
	}

	/**
	 * Positions 12 and 16 need more than user access: the check's return value is ignored and the
	 * static PERMISSION decides, so 2 (user) or -1 (unchecked or dialog pending) refuses, and 0
	 * opens the screen.
	 */
	public boolean launchNewActivityForParameterSetting(Intent intent,
			int position) {
		if (16 == position || 12 == position) {
			getPermissionCode(intent, position);
			if (PERMISSION == -1 || PERMISSION == 2) {
				return false;
			} else {
				executeIntent(intent);
				return true;
			}
		}
		if (getPermissionCode(intent, -1) > -1) {
			executeIntent(intent);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs and delegates; no password check is made.
	 */
	public boolean launchActivityWithoutPermission(Intent intent) {

		Log.w(TAG, "退出Activity");

		return launchNewActivityWithoutPermission(intent);
	}

	/**
	 * Screen switch that lets the current child finish first; the action broadcasts the launch,
	 * swaps the view and highlights the slot from the POSITION extra.
	 */
	public boolean launchNewActivityWithoutPermission(final Intent intent) {
		Runnable action = new Runnable() {

			@Override
			public void run() {
				sendBroadcast(new Intent("new_activity_launched"));
				executeIntent(intent);
				allowChangeMenu = true;

				int position = intent.getIntExtra("POSITION", 0);

				activeMenu(position);

			}
		};

		// Back navigation skips onExit and queues the action on the UI thread.
		if (intent.getBooleanExtra("back", false)) {
			runOnUiThread(action);
			return true;
		}

		allowChangeMenu = false;
		// If the current child is not a BaseActivity, onExit is never called, nothing launches,
		// and false is returned.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).onExit(action);
		}

		return allowChangeMenu;
	}

	/**
	 * Opens the screen with no password check or exit step and highlights slot 4.
	 */
	public void launchOnlineCommFromMenu(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		executeIntent(intent);
		activeMenu(4);
	}

	/**
	 * Swaps the two byte pairs of a four-digit hex code, e.g. "A084" becomes "84A0"; codes of
	 * other lengths are logged and returned as given.
	 */
	public String makeCommandCode(String code) {

		if (code.length() == 4) {
			String head = code.substring(0, 2);
			code = code.substring(2) + head;
		} else {
			Logger.d(TAG, "Command Code Bit is wrong.");
		}
		return code;
	}

	public int getPermissionCode() {
		return getPermissionCode(null, -1);
	}

	/**
	 * Result of the latest check, static so goIntent and the reply handler read the same value.
	 */
	private static int tempPERMISSION = -1;

	public int getPermissionCode(final Intent intent, final int position) {
		// Both keyVersion and customerNumber must have been read; otherwise the 1000 then 1001
		// reply chain is restarted and the caller gets -1.
		if (!(Definition.keyVersion >= 0L && Definition.customerNumber >= 0L)) {
			Log.w("getPermissionCode", "未获取到密码版本---重新获取");
			sendParameterCommand(Definition.COMMAND_GET_PASSWORD_VERSION,
					1000);
			displayToast(getResources().getString(
					R.string.common_no_password_version));
			return -1;
		}
		Log.w("getPermissionCode", "position--" + position);
		tempPERMISSION = -1;
		// A stored password that matches either known password keeps the current level; anything
		// else forces the level to -1.
		if (CrashApplication.CUR_PASSWORD.trim().equals(mFactoryPassword)) {
			tempPERMISSION = PERMISSION;
		} else {
			if (CrashApplication.CUR_PASSWORD.trim().equals(mUserPassword)) {
				tempPERMISSION = PERMISSION;
			} else {
				tempPERMISSION = -1;
			}
		}
		// When disconnected no dialog is shown and the value from the comparison above is returned
		// as it is.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {

			Log.w("tempPERMISSION:", tempPERMISSION + "");
			// A known level is written back into PERMISSION; any other value means a password must
			// be entered.
			switch (tempPERMISSION) {
			case 0:
				PERMISSION = 0;
				break;
			case 1:
				PERMISSION = 1;
				break;
			case 2:
				PERMISSION = 2;
				break;
			default:

				// Older controllers: read three password registers with reply codes 0, 1 and 2,
				// each as two address bytes plus a length of 4; replies 0 and 2 fill the factory
				// and user passwords.
				if (Definition.isOldVersion()) {
					Log.w("version", "旧版本");
					String[] passwordnames = { "A084", "A088", "A144" };
					for (int i = 0; i < 3; i++) {
						String commandCode = makeCommandCode(passwordnames[i]);
						byte[] commandByte2 = new byte[3];
						commandByte2[0] = DataUtil
								.convertHEXString2bytes(commandCode)[0];
						commandByte2[1] = DataUtil
								.convertHEXString2bytes(commandCode)[1];
						commandByte2[2] = (byte) (4);
						Log.w("bh", i + "密码地址:" + Arrays.toString(commandByte2));
						System.out.print(i + "密码地址:" + commandByte2.toString());
						sendCommand(commandByte2, i, -1);
					}

				}
				// Digit-only, masked password entry.
				ESDialog dialog = new ESDialog(this);
				dialog.setTitle(R.string.parameter_setting_password_dialog_inputword);
				final EditText passwordET = new EditText(this);
				passwordET.setTextColor(Color.BLACK);
				passwordET.setInputType(InputType.TYPE_CLASS_NUMBER);
				passwordET.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				passwordET
						.setHint(R.string.parameter_setting_password_dialog_inputword);

				passwordET.setFocusable(true);
				passwordET.setFocusableInTouchMode(true);
				passwordET.requestFocus();
				// Shows the soft keyboard 300 ms after the dialog is built, then cancels its own
				// timer.
				final Timer timer = new Timer(); // 设置定时器
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) passwordET
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(passwordET, 0);
						timer.cancel();
					}
				}, 300); // 设置300毫秒的时长

				dialog.setView(passwordET);
				dialog.setPositiveButton(R.string.setting_btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String password = passwordET.getText()
										.toString();
								// An empty entry only shows a hint toast; no check runs.
								if (password == null
										|| "".equals(password)) {
									String wrongWord = getResources().getString(
											R.string.parameter_setting_password_dialog_inputword);
									displayToast(wrongWord);
									return;
								}

								// Pads four-digit entries to eight digits, e.g. "1234" becomes
								// "00001234", the same width as the passwords read from the
								// controller.
								if (password.length() == 4) {
									password = "0000" + password;
								}
								if (Definition.isOldVersion()) {
									Log.w(TAG, "旧版本旧的验证方式");
										// On a wrong password tempPERMISSION stays at -1 from the
										// default case, so the goIntent call below does nothing.
										if (password
												.equals(mFactoryPassword)) {
											PERMISSION = 0;
											tempPERMISSION = 0;
											((CrashApplication) getApplication()).CUR_PASSWORD = password;
										} else if (password
												.equals(mUserPassword)) {
											PERMISSION = 2;
											tempPERMISSION = 2;
											((CrashApplication) getApplication()).CUR_PASSWORD = password;
										} else {
											String wrongWord = getResources()
													.getString(
															R.string.parameter_setting_password_dialog_wrongword);
											displayToast(wrongWord);
										}
									goIntent(intent, position);
								} else {

									Log.w(TAG, "新验证方式");
									
										// Stores the entry and target, then asks for a random key;
										// the 1021 and 1023 replies finish the check.
										inputPassword = password;
										goIntent = intent;
										goPosition = position;
										sendParameterCommand(
												Definition.COMMAND_GET_RANDOM_KEY,
												1021);
									
								}

							}
						});
				dialog.setNegativeButton(R.string.setting_btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog.show();

				break;
			}
		}
		// Returns -1 when the dialog was shown, so callers refuse now and any launch comes from
		// goIntent after a granted password.
		return tempPERMISSION;

	}

	/**
	 * A null intent (from the no-argument check) or no granted level does nothing. Otherwise the
	 * navigation path is reset to the parameter screen and the original launch method runs again,
	 * which now passes because the stored password matches.
	 */
	private void goIntent(Intent intent, int position) {
		if (intent != null && tempPERMISSION > -1) {
			Log.w("获取密码权限", "确认密码后跳转");
			if (16 == position || 12 == position) {
				BaseActivity.clearPath();
				BaseActivity.activityList.add(new Intent(
						getApplicationContext(), ParameterActivity.class));
				launchNewActivityForParameterSetting(intent, position);
			} else {
				BaseActivity.clearPath();
				BaseActivity.activityList.add(new Intent(
						getApplicationContext(), ParameterActivity.class));
				launchNewActivity(intent);
			}

		}
	}

	/**
	 * Reuses one Toast so a new message replaces the shown text instead of queuing another.
	 */
	protected void displayToast(String toastString) {
		if (mToast == null) {
			mToast = Toast.makeText(ExpertSystemMobileActivityGroup.this.getApplicationContext(),
					toastString, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(toastString);
		}
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	/**
	 * Silently drops the command when there is no connected service; the reply reaches
	 * mReadDataHandler under what, with state passed along unchanged.
	 */
	protected void sendCommand(byte[] commandByte, int what, int state) {
		if (mBluetoothService == null) {
			mBluetoothService = getBluetoothService();
		}

		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			GetParameterValueCommand paramCommand = new GetParameterValueCommand(
					commandByte, mReadDataHandler, what, state);
			mBluetoothService.sendCommand(paramCommand);
		}
	}

	protected void sendWriteCommand(byte[] commandByte, int what) {
		if (mBluetoothService == null) {
			mBluetoothService = getBluetoothService();
		}

		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			WriteParameterCommand paramCommand = new WriteParameterCommand(
					commandByte, mReadDataHandler, what);
			mBluetoothService.sendCommand(paramCommand);
		}
	}

	public static BluetoothService getBluetoothService() {
		return mBluetoothService;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Without a binder nothing happens. When connected it starts the key-version chain and the
	 * heartbeat and sets title-bar state 3.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mBinder == null) {
			return;
		}
		Log.w(TAG, "onstart");
		mBluetoothService = mBinder.getService();
		if (mBluetoothService != null && mBluetoothService.isConnected()) {

			sendParameterCommand(Definition.COMMAND_GET_PASSWORD_VERSION,
					1000);
			startHeartBeat();
			if (mTitleBar != null) {
				mTitleBar
						.setBluetoothButtonState(3);
			}

		}
		// The version reads are queued 1.5 s later even when disconnected, in which case
		// sendCommand drops them.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String commandCodeLogic = DataUtil
						.makeCommandCode(U5_00_CMDCODE);
				if (commandCodeLogic != null) {
				byte[] commandByte2 = new byte[3];
				commandByte2[0] = DataUtil
						.convertHEXString2bytes(commandCodeLogic)[0];
				commandByte2[1] = DataUtil
						.convertHEXString2bytes(commandCodeLogic)[1];
				commandByte2[2] = (byte) U5_00_LENGTH;
				sendCommand(commandByte2, SOFTWARENUMBER_LOGIC, -1);
				}

				String commandCodemDriver = DataUtil
						.makeCommandCode(U5_01_CMDCODE);

				if (commandCodemDriver != null) {
				byte[] commandByte3 = new byte[3];
				commandByte3[0] = DataUtil
						.convertHEXString2bytes(commandCodemDriver)[0];
				commandByte3[1] = DataUtil
						.convertHEXString2bytes(commandCodemDriver)[1];
				commandByte3[2] = (byte) U5_01_LENGTH;
				sendCommand(commandByte3, SOFTWARENUMBER_DRIVER, -2);
				}

			}
		}, 1500);
	}

	public void sendParameterCommand(byte[] commandbyte, int what) {
		sendCommand(commandbyte, what, -1);
	}

	/**
	 * Listens for Bluetooth connect failure and loss, registration-id requests and locale changes;
	 * unregistered in onDestroy.
	 */
	private void registerBroadCastReceiver() {
		if (!mIsRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED");
			filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST");
			filter.addAction(ExpertSystemMobileActivityGroup.MESSAGE_REGISTRATION_ID);
			filter.addAction(Intent.ACTION_LOCALE_CHANGED);

			registerReceiver(mReceiver, filter);
			mIsRegister = true;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Logger.d(TAG, "intent is null");
				return;
			}
			String action = intent.getAction();
			Logger.d(TAG, action);

			// Losing the link sets title-bar state 3's counterpart 4, info-bar slot 6, and clears
			// the fault mark.
			if ("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED".equals(action)
					|| "com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST".equals(action)) {
				mTitleBar
						.setBluetoothButtonState(4);

				if (mInfoBar != null) {
					mInfoBar.changeInfoBar(6,
							null);
				}
				setErrorWarningMode(0);
			}
			if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
				// A locale change closes this group and reopens the login screen.
				finish();
				Intent intent1 =new Intent(ExpertSystemMobileActivityGroup.this,LoginActivity.class);
				ExpertSystemMobileActivityGroup.this.startActivity(intent1);
				
			}

			if (MESSAGE_REGISTRATION_ID.equals(intent.getAction())) {
				JPushInterface.getRegistrationID(ExpertSystemMobileActivityGroup.this);
			}
		}
	};

	/**
	 * Each message sends one broadcast read, whose reply comes back to onReceive. It repeats every
	 * HEART_BEAT_INTERVAL ms unless screen mode is on or the heartbeat was stopped; once
	 * disconnected the chain ends until startHeartBeat runs.
	 */
	private final Handler mHeartBeatHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (mBluetoothService != null && mBluetoothService.isConnected()) {
				ReadBroadcastCommand mReadBroadcastCommand = new ReadBroadcastCommand(
						ExpertSystemMobileActivityGroup.this,
						ReadBroadcastCommand.READ_BROADCAST_COMMAND_REPLY_ONCE);
				mBluetoothService.sendCommand(mReadBroadcastCommand);

				// 区分屏幕和手机需要发心跳信号的情况
				if (!IS_SCREEN_MODE && !mIsHeartBeatStoped) {
					sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
				}
			}
		};
	};

	/**
	 * Routes controller replies by what; every reply is logged through DecimalFormat, so obj must
	 * be numeric.
	 */
	private final Handler mReadDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {

				DecimalFormat format = new DecimalFormat("00000000");
				Log.e("receive", "what:" + msg.what + ",data:"
						+ format.format(msg.obj));
				switch (msg.what) {
				case 0:
					// Zero-padded to eight digits, e.g. 1234 becomes "00001234", to match padded
					// dialog input.
					mFactoryPassword = format.format(msg.obj);
					break;
				case 2:
					mUserPassword = format.format(msg.obj);
					break;

				case 1021:
					Log.w("获取randomKey", ":" + msg.obj);
					// Derives the check code from the random key, the typed password and
					// keyVersion, then writes its four bytes after COMMAND_GET_PERMISSION; the
					// reply comes back as 1023.
					long randomKey = (long) msg.obj;
					String keyStr = BL6Util.getResult(randomKey,
							Long.parseLong(inputPassword),
							Definition.keyVersion);
					Log.w("ckeckCode:", keyStr);
					long check = Long.parseLong(keyStr);
					byte[] commandByteCheck = DataUtil.longToByte4(check);
					sendWriteCommand(DataUtil.concatArray(
							Definition.COMMAND_GET_PERMISSION,
							commandByteCheck),
							1023);
					break;
				case 1023:
					Log.w("获取密码权限", ":" + msg.obj);
					long permission = (long) msg.obj;
					// Controller values 3 and 2 both give factory access (level 0), 1 gives user
					// access (level 2); any other value resets both passwords and clears the
					// stored one.
					if (permission == 3) {
						Log.w("获取密码权限", ":" + "厂家权限 +用户权限");
						mFactoryPassword = inputPassword;
						mUserPassword = "";
						((CrashApplication) getApplication()).CUR_PASSWORD = mFactoryPassword;
						PERMISSION = 0;
						tempPERMISSION = 0;
					} else if (permission == 2) {
						Log.w("获取密码权限", ":" + "厂家权限");
						mFactoryPassword = inputPassword;
						mUserPassword = "";
						((CrashApplication) getApplication()).CUR_PASSWORD = mFactoryPassword;
						PERMISSION = 0;
						tempPERMISSION = 0;
					} else if (permission == 1) {
						Log.w("获取密码权限", "用户权限");
						mFactoryPassword = "";
						mUserPassword = inputPassword;
						((CrashApplication) getApplication()).CUR_PASSWORD = mUserPassword;
						PERMISSION = 2;
						tempPERMISSION = 2;
					} else {
						Log.w("获取密码权限", "无权限");
						mFactoryPassword = INITIAL_PASSWORD;
						mUserPassword = INITIAL_PASSWORD;
						((CrashApplication) getApplication()).CUR_PASSWORD = "";
						
						String wrongWord = getResources()
								.getString(
										R.string.parameter_setting_password_dialog_wrongword);
						displayToast(wrongWord);
					}
					// Finishes the pending launch, which runs only if a level was granted.
					goIntent(goIntent, goPosition);
					break;
				case 1000:
					Log.w("keyVersion", ":" + msg.obj);
					Definition.keyVersion = (long) msg.obj;
					// Password version is the low four bits of keyVersion, e.g. 0x25 gives 5.
					Definition.passwordVersion = Definition.keyVersion & 0x0fL;
					Log.w("passwordVersion", ":"
							+ Definition.passwordVersion);
					sendParameterCommand(
							Definition.COMMAND_GET_CUSTOMER_NUMBER,
							1001);
					break;
				case 1001:
					Log.w("ACTION_GET_CUSTOMER_NUMBER", ":" + msg.obj);
					// Keeps the millions and hundred-thousands digits, e.g. 123456789 % 10000000 =
					// 3456789, / 100000 = 34.
					Definition.customerNumber = (((long) msg.obj) % 10000000L) / 100000L;
					Log.w("ACTION_GET_CUSTOMER_NUMBER", ":"
							+ Definition.customerNumber);
					break;

				// The logic-side version picks the pattern; the driver-side version is only
				// stored.
				case SOFTWARENUMBER_LOGIC:
					SOFTWARE_VERSION_NUMBER_LOGIC = (long) msg.obj;
					System.out.println("软件版本号（逻辑侧）:"
							+ SOFTWARE_VERSION_NUMBER_LOGIC);
					setVersionPatternNew();
					break;
				case SOFTWARENUMBER_DRIVER:
					SOFTWARE_VERSION_NUMBER_DRIVER = (long) msg.obj;
					System.out.println("软件版本号（驱动侧）:"
							+ SOFTWARE_VERSION_NUMBER_DRIVER);
					break;
				default:
					break;
				}

			}

		}
	};

	/**
	 * Removes queued messages so no heartbeat is sent after stopping.
	 */
	public void stopHeartBeat() {
		mIsHeartBeatStoped = true;
		mHeartBeatHandler.removeCallbacksAndMessages(null);
	}

	public void startHeartBeat() {
		mIsHeartBeatStoped = false;
		// Removing queued messages first keeps a restart from running two chains at once.
		mHeartBeatHandler.removeCallbacksAndMessages(null);
		mHeartBeatHandler.sendEmptyMessage(0);
	}

	/**
	 * When connected, asks before disconnecting and drops the access level; when not, clears the
	 * navigation path and finishes with result -2.
	 */
	private final TitleBar.OnBluetoothClickListener mBluetoothClickListener = new TitleBar.OnBluetoothClickListener() {
		@Override
		public void onClick(View v) {
			if (mBluetoothService != null && mBluetoothService.isConnected()) {
				ESDialog dialog = new ESDialog(ExpertSystemMobileActivityGroup.this);
				dialog.setTitle(R.string.group_tip);
				dialog.setMessage(String.format(
						getString(R.string.group_sure_to_disconnect),
						mRemoteMacAddress));
				dialog.setPositiveButton(R.string.group_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mBluetoothService.disconnect();
								PERMISSION = -1;
							}
						});
				dialog.setNegativeButton(R.string.group_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				dialog.show();

			} else {
				BaseActivity.clearPath();
				setResult(-2);
				finish();
				
			}
		}
	};

	/**
	 * Handles each heartbeat reply: the data is bound into the shared status object, published to
	 * BaseActivity and SelfStudy, shown in info-bar slots 8, 1, 3, 2, 4 and 5, and read for flags
	 * in bytes 3 and 4, so at least five bytes are expected.
	 */
	@Override
	public void onReceive(byte[] data) {
		if (data == null) {
			return;
		}
		mElevatorStatusData.bindBroadcastData(data);
		BaseActivity.mElevatorStatusData = mElevatorStatusData;

		SelfStudy.mBroadcastData = data;

		if (mInfoBar != null) {
			mInfoBar.changeInfoBar(8,
					mElevatorStatusData.getTwinsOrGroup(ExpertSystemMobileActivityGroup.this));
			mInfoBar.changeInfoBar(1,
					mElevatorStatusData.getLiftStatus(ExpertSystemMobileActivityGroup.this));
			mInfoBar.changeInfoBar(3,
					mElevatorStatusData.getLiftSpeed(ExpertSystemMobileActivityGroup.this));
			mInfoBar.changeInfoBar(2, String
					.valueOf(mElevatorStatusData.getFloorNumber(ExpertSystemMobileActivityGroup.this)));
			mInfoBar.changeInfoBar(4,
					mElevatorStatusData.getDoorStatus(ExpertSystemMobileActivityGroup.this));
			mInfoBar.changeInfoBar(5,
					mElevatorStatusData.getWeightStatus(ExpertSystemMobileActivityGroup.this));
		}

		liftStatusFlag = mElevatorStatusData
				.getLiftStatusFlag(ExpertSystemMobileActivityGroup.this);

		mIsLiftERing = DataUtil.getBooleanFrom(data[3], 1);
		mIsLiftRuning = DataUtil.getBooleanFrom(data[4], 6);

		// The fault text goes through a handler, so the toast and icon update run later on that
		// handler's thread.
		sendTroubleMessage(mElevatorStatusData.getErrorStatus(ExpertSystemMobileActivityGroup.this));
	}

	public void showTextOnTitle() {
		mInfoBar.showText();
	}

	public void hiddenTextOnTitle() {
		mInfoBar.hiddenText();
	}

	private void sendTroubleMessage(String message) {
		Message msg = new Message();
		msg.obj = message;
		mTroubleHandler.sendMessage(msg);
	}

	private final Handler mTroubleHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg != null) {
				String errorInfo = (String) msg.obj;
				// Runs only when the fault text changes, e.g. the same text on two heartbeats
				// gives one toast.
				if (mErrorStatus == null || !errorInfo.equals(mErrorStatus)) {
					// 比较当前故障和上次故障，如果故障改变则刷新状态栏

					mErrorStatus = errorInfo;

					if ("".equals(mErrorStatus)) {
						setErrorWarningMode(0);
					} else {
						// Text starting with this prefix is treated as a warning (mode 1), other
						// text as a fault (mode 2), and empty text clears the mark (mode 0).
						String str = getString(R.string.debugtool_lift_error_prefix);
						if (mErrorStatus.startsWith(str, 0)) {
							// 以该前缀开头的故障作为预警值处理
							setErrorWarningMode(1);
						} else {
							// 其他故障作为故障值处理
							setErrorWarningMode(2);
						}
						String toastStr = ExpertSystemMobileActivityGroup.this.getText(
								R.string.error_info).toString()
								+ mErrorStatus;
						displayToast(toastStr);
					}

					// Redraws the current slot so the new error icon shows.
					activeMenu(mCurrentActivityIndex);
				}
			}

		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This receiver is always registered in onCreate, so it is unregistered without a guard.
		unregisterReceiver(mMessageReceiver);
		unbindService(mWebSocketConnection);
		stopHeartBeat();
		if (mIsRegister) {
			unregisterReceiver(mReceiver);
			mIsRegister = false;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * With no child showing, this returns before mErrorType or the icon change.
	 */
	private void setErrorWarningMode(int mode) {
		View child = container.getChildAt(0);
		if (child == null) {
			return;
		}
		Context context = child.getContext();
		if (child.getTag() != null
				&& child.getTag().equals("ErrorActivity")) {
			Intent intent = new Intent();
			intent.setAction("sylg.expertsystem.errorActivty.warningMode");
			intent.putExtra("mode", mode);
			sendBroadcast(intent);
		}
		// Any nonzero mode puts the marked error icon in slot 2.
		setErrorWarningEnabled(mode != 0 ? true
				: false);
		mErrorType = mode;
	}

	/**
	 * Swaps slot 2's drawables and reapplies the highlight so the change is visible at once.
	 */
	private void setErrorWarningEnabled(boolean enabled) {
		if (enabled) {
			mIconsSelected[2] = R.drawable.ic_error_selected_mark;
			mIconsUnselected[2] = R.drawable.ic_error_mark;
		} else {
			mIconsSelected[2] = R.drawable.ic_error_selected;
			mIconsUnselected[2] = R.drawable.ic_error;
		}

		activeMenu(mCurrentActivityIndex);
	}

	/**
	 * Ignores indexes out of range or already current; the current dot is the disabled one.
	 */
	private void setCurPoint(int index) {
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}

		mGuideImageViews[mCurSel].setEnabled(true);
		mGuideImageViews[index].setEnabled(false);

		mCurSel = index;
	}

	@Override
	public void OnViewChange(int view) {
		setCurPoint(view);
		// The enter button appears only on the last guide page.
		if (view == mGuideImageViews.length - 1) {
			buttonEnter.setVisibility(View.VISIBLE);
		} else {
			buttonEnter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each dot's tag holds its page index as an Integer.
		int pos = (Integer) v.getTag();
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos, -1);

	}


	/**
	 * The show button opens the selector screen as a separate activity, outside the frame.
	 */
	private void initSelector() {
		mBtnShowSelector = (ImageView) findViewById(R.id.btn_show_selector);
		mBtnHideSelector = (ImageView) findViewById(R.id.btn_hide_seletor);

		mBtnShowSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpertSystemMobileActivityGroup.this, SelectorActivity.class);
				startActivity(intent);
			}
		});
	}

	private final TitleBar.OnShowSelectorClickListener mShowSelectorClickListener = new TitleBar.OnShowSelectorClickListener() {
		@Override
		public void onClick(View v) {
			// Fast repeated taps are ignored.
			if (ClickListenerUtil.isFastDoubleClick()) {
				return;
			}
			Intent intent = new Intent(ExpertSystemMobileActivityGroup.this, SelectorActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Stores the static mode and sets info-bar slot 7 for screen mode or slot 6 otherwise.
	 */
	public void setScreenMode(boolean isScreenMode) {
		IS_SCREEN_MODE = isScreenMode;
		if (mInfoBar != null) {
			if (isScreenMode) {
				mInfoBar.changeInfoBar(
						7, null);
			} else {
				mInfoBar.changeInfoBar(6,
						null);
			}
		}
	}

	/*
	 * 设置版本pattern
	 */
	private void setVersionPattern() {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			long version = SOFTWARE_VERSION_NUMBER_LOGIC;

			PrefUtil pref = PrefUtil.getInstance(this);

			String pattern;

			/* =========== 判断单梯 ============== */
			if (version >= 15204100L) {
				int singleDouble = version < 15204199L ? -1 : version == 15204199L ? 0 : 1;
			}

			/* =========== 判断pattern ============== */
			if (version >= 15306033L && version <= 15306099L) {
				pattern = "KLB_YY";
			} else if (version >= 15204200L && version <= 15204299L) {
				pattern = "KLB_JY";
			} else {
				// Last four digits decide, e.g. 12347215 gives 7215 and "HL"; unmatched values get
				// "MU_V6".
				long tmp = version % 10000L;
				if (tmp > 6000L && tmp <= 6099L) {
					pattern = "MU_V5";
				} else if (tmp > 7000L && tmp <= 7199L) {
					pattern = "MU_V6";
				} else if (tmp >= 7200L && tmp <= 7299L) {
					pattern = "HL";
				} else if (tmp >= 5100L && tmp <= 5199L) {
					pattern = "BMU_V5";
				} else if (tmp >= 5500L && tmp <= 5699L) {
					pattern = "BMU_V6";
				} else {
					pattern = "MU_V6";
				}
			}

			pref.set("pattern", pattern);
		}
	}

	/**
	 * Ten-digit versions (above 999999999) use their leading digits; shorter ones use the same
	 * ranges as setVersionPattern plus NS01 and NS05.
	 */
	private void setVersionPatternNew() {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			long version = SOFTWARE_VERSION_NUMBER_LOGIC;
			String pattern;

			PrefUtil pref = PrefUtil.getInstance(this);

			if (version > 999999999) {
				// The cast applies before the division, e.g. 1031234567 gives 103 and "NS01".
				int ls = (int) version / 10000000;

				switch (ls) {
				case 101:
					pattern = "MU_V6";
					break;
				case 103:
					pattern = "NS01";
					break;
				case 102:
					pattern = "BMU_V6";
					break;
				case 104:
					pattern = "NS05";
					break;
				case 105:
					pattern = "HL";
					break;
				default:
					pattern = "MU_V6";
				}

			} else {
				/* =========== 判断单梯 ============== */
				if (version >= 15204100L) {
					int singleDouble = version < 15204199L ? -1 : version == 15204199L ? 0 : 1;
				}

				/* =========== 判断pattern ============== */
				if (version >= 15306033L && version <= 15306099L) {
					pattern = "KLB_YY";
				} else if (version >= 15204200L && version <= 15204299L) {
					pattern = "KLB_JY";
				} else {
					long tmp = version % 10000L;
					// Bounds are exclusive at 6000 and 7000, so a tail of exactly 6000 falls
					// through to "MU_V6".
					if (tmp > 6000L && tmp <= 6099L) {
						pattern = "MU_V5";
					} else if (tmp > 7000L && tmp <= 7199L) {
						pattern = "MU_V6";
					}
					else if (tmp >= 7200L && tmp <= 7299L) {
						pattern = "HL";
					} else if (tmp >= 7300L && tmp <= 7399L) {
						pattern = "NS01";
					} else if (tmp >= 7400L && tmp <= 7499L) {
						pattern = "NS05";
					} else if (tmp >= 5100L && tmp <= 5199L) {
						pattern = "BMU_V5";
					} else if (tmp >= 5500L && tmp <= 5699L) {
						pattern = "BMU_V6";
					} else {
						pattern = "MU_V6";
					}
				}
			}

			pref.set("pattern", pattern);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Resets both levels so the next check asks for a password again.
	 */
	public static void clearPermission() {
		Log.d(TAG, "clear permission!");
		PERMISSION = -1;
		tempPERMISSION = -1;
	}

	/**
	 * For MESSAGE_RECEIVED_ACTION a text is built from the message and extras; "go_to_online_help"
	 * opens the online help screen.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
			} else if ("go_to_online_help".equals(intent.getAction())) {
				launchOnlineCommFromMenu(new Intent(ExpertSystemMobileActivityGroup.this, OnlineSendV2Activity.class));
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to PermissionUtil.
		PermissionUtil.onRequestResult(requestCode, permissions, grantResults);
	}

}
