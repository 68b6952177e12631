package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: a board in repair mode with the door locked, reached through the group's IBL6 grid. */
final class Stand {

	private Stand() {
	}

	/** Connects to board the way a technician does and builds the group it opens. */
	static ExpertSystemMobileActivityGroup openGroup(Board board) throws Exception {
		// The group keeps the service of an earlier test in a static field; a new process would not.
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		board.set(0xC038, 1011237150L, 4); // logic software version: MU_V6 pattern, IBL6 grid enabled
		board.set(0x6030, 1021237150L, 4); // drive software version
		board.status[3] = 0x40; // repair mode, door locked
		board.status[4] = 0x01;
		Host.startBluetoothService();
		ExpertSystemMobileActivityGroup group = Host.connect(5000).get();
		idle(2000);
		return group;
	}

	/** Disconnects the app from the board before the board goes, as a technician leaving does. */
	static void close(Board board) throws Exception {
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null) {
			ExpertSystemMobileActivityGroup.getBluetoothService().disconnect();
			idle(200);
		}
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		board.close();
	}

	/** Clicks the IBL6 grid cell and returns the screen it opened. */
	static Activity openCell(ExpertSystemMobileActivityGroup group, int position) throws Exception {
		Activity parameters = group.getLocalActivityManager().getCurrentActivity();
		GridView grid = parameters.findViewById(R.id.gridview);
		grid.performItemClick(null, position, position);
		idle(300);
		Dialog password = ShadowDialog.getLatestDialog();
		if (password instanceof ESDialog && password.isShowing()) {
			((EditText) ((ESDialog) password).getView()).setText("88888888");
			clickPositive(password);
			idle(1000);
		}
		return group.getLocalActivityManager().getCurrentActivity();
	}

	static void clickPositive(Dialog dialog) {
		dialog.findViewById(R.id.es_dialog_positiveButton).performClick();
	}

	/** Advances the main looper by ms in steps, letting the board thread answer between them. */
	static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/** Idles until the condition holds, at most ms of looper time. */
	static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 20) {
			idle(20);
		}
		return condition.getAsBoolean();
	}
}
