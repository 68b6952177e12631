package com.talnoria.expertsystem.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launcherShowsConnectFreeLookAndSearch() throws Exception {
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		Button connect = welcome.findViewById(R.id.welcome_connect_bluetooth);
		assertEquals(View.VISIBLE, connect.getVisibility());
		assertTrue(connect.isEnabled());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_free_look).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_config).getVisibility());
	}
}
