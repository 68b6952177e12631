package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;

import com.talnoria.expertsystem.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The README's start command: runs the app's launcher activity under Robolectric (the Android
 * host) with the stand-ins, and writes a PNG of its screen to the path it prints. The board
 * stand-in is in range over Bluetooth and listens at the Wi-Fi board address setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebServer.start();
		String address = Host.startBluetoothService().getString(R.string.board_wifi_address);
		Board board = new Board().install().listen(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
		Activity launcher = Host.launch().get();
		ShadowLooper.idleMainLooper();
		File png = Host.screenshot(launcher, new File("target/screen-welcome.png").getAbsoluteFile());
		System.out.println("Screenshot of " + launcher.getClass().getSimpleName() + ": " + png);
		board.close();
	}
}
