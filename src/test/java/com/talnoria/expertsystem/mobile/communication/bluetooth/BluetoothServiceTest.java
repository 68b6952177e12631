/*
 * Tests the frame handling of BluetoothService against a simulated Board. Overriding the board's
 * answer method injects faulty or missing replies; a disabled adapter or an absent board fails the
 * connect; a listening board that hangs up ends a Wi-Fi link. Replies reach the test through a
 * main-looper Handler that copies each message into replies. tearDown stops the service and closes
 * any board.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.GetParameterValueCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterCommand;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The frame rules the board link rests on, through the app's own BluetoothService. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

	private final List<Message> replies = new ArrayList<>();
	/**
	 * Message.obtain(m) keeps a copy, since the looper recycles the original message after
	 * dispatch.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m)));
	/**
	 * Null in tests that use no board, hence the null check in tearDown.
	 */
	private Board board;

	@After
	public void tearDown() throws Exception {
		Host.stopBluetoothService();
		if (board != null) {
			board.close();
		}
	}

	@Test
	public void onlyAValidReplyOfTheSameMeaningReachesTheCommand() throws Exception {
		// Each real answer is preceded by a copy with a broken final byte and a status frame of
		// type 0x08, so the real reply comes third.
		board = new Board() {
			@Override
			public synchronized List<byte[]> answer(byte[] frame) {
				List<byte[]> answers = super.answer(frame);
				byte[] badSum = answers.get(0).clone();
				// Changing the final byte damages the frame, so the service must drop it.
				badSum[badSum.length - 1]++;
				answers.add(0, frame(0x08, status)); // a reply of another meaning
				answers.add(0, badSum);
				return answers;
			}
		}.install();
		// Stored little-endian, the four-byte register reads back as 0x01020304.
		board.set(0xC038, 0x01020304L, 4); // little-endian register
		BluetoothService service = connect();
		// The address 0xC038 is given low byte first, followed by the length of 4.
		service.sendCommand(new GetParameterValueCommand(new byte[] {0x38, (byte) 0xC0, 4}, handler, 20, -1));
		waitForReplies(1);
		// Waits a little after the first reply so that a second, wrongly accepted reply would also
		// show up.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		assertEquals(1, replies.size());
		assertEquals(0x01020304L, replies.get(0).obj);
	}

	@Test
	public void anUnansweredCommandTimesOutWithNoReply() throws Exception {
		board = new Board() {
			@Override
			public synchronized List<byte[]> answer(byte[] frame) {
				return new ArrayList<>();
			}
		}.install();
		BluetoothService service = connect();
		// The 7 comes back as the what of the timeout message.
		service.sendCommand(new WriteParameterCommand(new byte[] {0x00, (byte) 0xA0, 12}, handler, 7));
		// There is no reply through 499 ms of looper time; the timeout fires at 500 ms with what 7
		// and a null obj.
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertTrue(replies.isEmpty());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(1, replies.size());
		assertEquals(7, replies.get(0).what);
		assertNull(replies.get(0).obj);
	}

	@Test
	public void aSocketThatCannotBeCreatedFailsTheConnect() throws Exception {
		BluetoothService service = Host.startBluetoothService();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter disabled, creating the socket fails.
		shadowOf(adapter).setEnabled(false); // Bluetooth switched off under the app
		service.connectDevice(adapter.getRemoteDevice("00:11:22:33:44:55"), false);
		// Waits up to about 1 s for the attempt to leave the connecting state.
		for (int i = 0; i < 100 && service.getState() == BluetoothService.STATE_CONNECTING; i++) {
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		// The failure must be sent out as a CONNECT_FAILED broadcast.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> BluetoothService.ACTION_BLUETOOTH_DEVICE_STATE_CONNECT_FAILED.equals(i.getAction())));
	}

	@Test
	public void aRefusedConnectAddsNoConnectedTime() throws Exception {
		BluetoothService service = Host.startBluetoothService(); // no board in range
		service.connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), false);
		for (int i = 0; i < 100 && service.getState() == BluetoothService.STATE_CONNECTING; i++) {
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		// A connection that never came up must add nothing to the bluetooth_time counter.
		assertEquals(0, service.getSharedPreferences("usage_stats", 0).getLong("bluetooth_time", 0));
	}

	@Test
	public void aWifiLinkClosedByTheBoardIsLost() throws Exception {
		BluetoothService service = Host.startBluetoothService();
		// The address is host:port, and only the port after the colon is used for the listening
		// board.
		String address = service.getString(R.string.board_wifi_address);
		board = new Board() {
			@Override
			public void serve(InputStream in, OutputStream out) {
				try {
					// Closing the output ends the stream the app reads from.
					out.close(); // the board hangs up at once
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}.listen(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
		service.connectDevice();
		// Gives the service up to about 2 s to notice that the link is closed.
		for (int i = 0; i < 200 && service.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertFalse(service.isConnected());
	}

	private static BluetoothService connect() throws InterruptedException {
		BluetoothService service = Host.startBluetoothService();
		service.connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), false);
		// Up to about 2 s for the link to come up before the assert fails.
		for (int i = 0; i < 200 && !service.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertTrue(service.isConnected());
		return service;
	}

	private void waitForReplies(int count) throws InterruptedException {
		// Polls for up to about 3 s; it does not fail on its own, the callers' assertions on
		// replies do.
		for (int i = 0; i < 300 && replies.size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}
}
