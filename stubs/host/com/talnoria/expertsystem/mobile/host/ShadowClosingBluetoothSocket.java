package com.talnoria.expertsystem.mobile.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * Part of the Android host (Robolectric), not app code: on a phone closing a BluetoothSocket makes
 * a read blocked on it fail at once with an IOException; Robolectric's own socket leaves the read
 * waiting, so a reader thread of a closed link would report its loss much later, into the next
 * link. This one ends such a read when the socket is closed.
 */
@Implements(BluetoothSocket.class)
public class ShadowClosingBluetoothSocket extends ShadowBluetoothSocket {

	private volatile boolean closed;
	private InputStream stream;

	@Implementation
	@Override
	protected synchronized InputStream getInputStream() {
		if (stream == null) {
			final InputStream pipe = super.getInputStream();
			stream = new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
				}

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					while (!closed && pipe.available() == 0) {
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
					if (closed) {
						throw new IOException("socket closed");
					}
					return pipe.read(buffer, offset, length);
				}

				@Override
				public int available() throws IOException {
					return pipe.available();
				}
			};
		}
		return stream;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		closed = true;
		super.close();
	}
}
