package com.talnoria.expertsystem.mobile.host;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Part of the Android host (Robolectric), not app code: on a phone closing a BluetoothSocket makes
 * a read blocked on it fail at once with an IOException; Robolectric's own socket leaves the read
 * waiting, so a reader thread of a closed link would report its loss much later, into the next
 * link. This one ends such a read when the socket is closed.
 * <p>
 * On a phone the screen's frames pass in real time while the board answers. Robolectric moves its
 * clock 15 ms for each frame drawn, as fast as the test idles, so an animated dialog could run the
 * app's 500 ms reply timeout out before the board's reply is read. From a request written until its
 * reply has been read (at most {@link #MAX_WAIT_MS} of real time) frames do not move the clock.
 */
@Implements(BluetoothSocket.class)
public class ShadowClosingBluetoothSocket extends ShadowBluetoothSocket {

	/** A request the board leaves unanswered holds the frames' clock no longer than this. */
	private static final long MAX_WAIT_MS = 200;

	private volatile boolean closed;
	private InputStream stream;
	private OutputStream out;
	/** When the request that waits for its reply was written (0: none waits); whether a reply came. */
	private volatile long requested;
	private volatile boolean answered;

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
						// the reader is back for more: the reply it read has been handled
						if (requested != 0 && (answered || System.currentTimeMillis() - requested > MAX_WAIT_MS)) {
							waiting(false);
						}
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
					if (closed) {
						throw new IOException("socket closed");
					}
					int n = pipe.read(buffer, offset, length);
					answered = requested != 0;
					return n;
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
	protected synchronized OutputStream getOutputStream() {
		if (out == null) {
			final OutputStream pipe = super.getOutputStream();
			out = new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] buffer, int offset, int length) throws IOException {
					waiting(true);
					pipe.write(buffer, offset, length);
				}

				@Override
				public void flush() throws IOException {
					pipe.flush();
				}
			};
		}
		return out;
	}

	private void waiting(boolean request) {
		answered = false;
		requested = request ? System.currentTimeMillis() : 0;
		if (request) {
			ShadowChoreographer.setPaused(true);
			return;
		}
		// on the main thread: frames move the clock again, and a frame asked for meanwhile is due
		Handler.createAsync(Looper.getMainLooper()).post(() -> { // ahead of a drawing barrier
			if (requested == 0 && ShadowChoreographer.isPaused()) {
				ShadowChoreographer.setPaused(false);
				long due = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos();
				if (due > 0) {
					ShadowSystemClock.advanceBy(Duration.ofNanos(due));
				}
			}
		});
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		closed = true;
		if (requested != 0) {
			waiting(false);
		}
		super.close();
	}
}
