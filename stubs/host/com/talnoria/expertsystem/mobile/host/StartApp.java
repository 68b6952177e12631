package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The README's start command: runs the app's launcher activity under Robolectric (the Android
 * host) with the stand-ins, and writes a PNG of its screen to the path it prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebServer.start();
		Host.startBluetoothService();
		Activity launcher = Host.launch().get();
		ShadowLooper.idleMainLooper();
		File png = Host.screenshot(launcher, new File("target/screen-welcome.png").getAbsoluteFile());
		System.out.println("Screenshot of " + launcher.getClass().getSimpleName() + ": " + png);
	}
}
