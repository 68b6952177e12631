package com.talnoria.expertsystem.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the Android host (Robolectric), not app code: the RFCOMM socket the app opens reaches
 * the board stand-in ({@link Board#current}); with no board in range the connect is refused. As
 * on a phone, no socket can be created while Bluetooth is off.
 */
@Implements(BluetoothDevice.class)
public class ShadowBoardDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			throw new IOException("Bluetooth is off");
		}
		BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
		Board board = Board.current;
		if (board == null) {
			socket.close(); // its connect() then fails as an unanswered page does
		} else {
			board.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		}
		return socket;
	}
}
