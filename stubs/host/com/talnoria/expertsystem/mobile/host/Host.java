package com.talnoria.expertsystem.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talnoria.expertsystem.mobile.BuildConfig;
import com.talnoria.expertsystem.mobile.R;
import com.androidquery.callback.AbstractAjaxCallback;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.crash.CrashApplication;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the Android host (Robolectric), not app code: what a phone's system does for the app,
 * namely a powered Bluetooth adapter, binding to the app's own BluetoothService, starting the
 * launcher activity named by the manifest with a running task and sounds that play, and taking a
 * screenshot.
 */
public final class Host {

	/** The services of earlier tests, whose links must not outlive them. */
	private static final List<BluetoothService> STARTED = new ArrayList<>();

	private Host() {
	}

	/**
	 * Powers the adapter and lets bindService reach a real BluetoothService (and the
	 * NetworkChangeService that the launcher starts and the help screen binds). As in a newly
	 * started process, links left open by earlier tests are closed and the app's static link,
	 * board, password, screen path and AQuery state is cleared, so nothing of an earlier test reaches this one.
	 */
	public static BluetoothService startBluetoothService() {
		stopBluetoothService();
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBinder", null);
		Definition.keyVersion = Definition.passwordVersion = Definition.customerNumber = -1;
		ExpertSystemMobileActivityGroup.clearPermission();
		BaseActivity.clearPath();
		CrashApplication.CUR_PASSWORD = "";
		AbstractAjaxCallback.cancel();
		AbstractAjaxCallback.setReuseHttpClient(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bindable(NetworkChangeService.class);
		BluetoothService service = bindable(BluetoothService.class);
		STARTED.add(service);
		return service;
	}

	/**
	 * Ends the started BluetoothServices' links as the end of the app's process does; call it
	 * before closing the board, or a link's late loss is reported into the next test.
	 */
	public static void stopBluetoothService() {
		for (BluetoothService earlier : STARTED) {
			earlier.disconnect();
		}
		STARTED.clear();
	}

	/** Lets bindService(new Intent(context, type)) reach a real service of that type. */
	public static <T extends Service> T bindable(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.setupService(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
				new ComponentName(app, type), service.onBind(new Intent()));
		return service;
	}

	/** Starts the manifest's MAIN/LAUNCHER activity as the phone's launcher would. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent();
		task.baseActivity = intent.getComponent();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/**
	 * Launches the app, saves the board's address as an earlier connect would, presses Connect and
	 * opens the tab group it starts (failing if it is not started within timeoutMs).
	 */
	public static ActivityController<ExpertSystemMobileActivityGroup> connect(long timeoutMs) throws Exception {
		Activity welcome = launch().get();
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		welcome.findViewById(R.id.welcome_connect_bluetooth).performClick();
		Intent intent = waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, timeoutMs);
		return Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class, intent).setup();
	}

	/** Idles the main looper until the activity starts the given one; fails after timeoutMs. */
	public static Intent waitForStartedActivity(Activity activity, Class<?> started, long timeoutMs)
			throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(started.getName())) {
				return next;
			}
			if (next == null) {
				Thread.sleep(10);
			}
		}
		throw new AssertionError(started.getSimpleName() + " not started within " + timeoutMs + " ms");
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = 720, height = 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
