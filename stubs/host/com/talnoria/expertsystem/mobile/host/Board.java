package com.talnoria.expertsystem.mobile.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A plain stand-in for the elevator controller board (a device), written for this app's tests and
 * start command. It holds a little-endian byte-addressed register memory and answers the app's
 * request frames {@code AA 55 | meaning | length | data | sum} with reply frames
 * {@code AA 5A | meaning | length | data | sum} (sum = low byte of all earlier bytes) from that
 * memory: 00 read, 01 write, 02 set clock, 03 car call, 04 curve sampling, 05 operation code,
 * 07 self-diagnosis, 08 live status; and, in screen mode, the keys of its own display (see
 * {@link #screenKey}). Its car runs on inspection-run and car-call commands, and curve sampling
 * streams the requested registers while requested (see {@link #tick}). It is reached over the shadow Bluetooth socket (see
 * {@link ShadowBoardDevice}) and over TCP on loopback for the Wi-Fi connect.
 */
public class Board {

	/** The board that the next Bluetooth connect reaches; none means the connect is refused. */
	public static volatile Board current;

	public static final int TOTAL_FLOOR = 0xA000;
	public static final int TWO_DOOR_MODE = 0xA06B;
	public static final int FACTORY_PASSWORD = 0xA084;
	public static final int USER_PASSWORD = 0xA144;
	public static final int KEY_VERSION = 0xA148;
	public static final int CUSTOMER_NUMBER = 0xA14C;
	public static final int RANDOM_KEY = 0xA150;
	public static final int PERMISSION = 0xA154;
	public static final int ACTIVATION_PASSWORD = 0xA580;
	public static final int DRIVER_ACTIVATION_CODE = 0x83E0;
	public static final int CLOCK = 0xC042;
	public static final int CAR_CALLS = 0xC048;
	/** The car's position in the hoistway, centimetres (2 bytes); floor n's level (4 bytes) is at FLOOR_LEVELS + 4 (n - 1). */
	public static final int POSITION = 0xC07A;
	public static final int FLOOR_LEVELS = 0xC118;

	public final byte[] memory = new byte[0x10000];
	/** The nine bytes of the live status reply: speed lo/hi, floor, three state bytes, fault, two display digits. */
	public final byte[] status = new byte[9];
	/** Self-diagnosis replies (11 bytes each, several in a row for a test's steps) by the diagnosis code the app asks for. */
	public final Map<Integer, byte[]> diagnosis = new HashMap<>();
	/** Status/detail pairs an operation code answers with, one reply frame each; unset codes see operate(). */
	public final Map<Integer, int[][]> operations = new HashMap<>();
	/** The curve sampling reply data; when null, the sampled registers are answered from memory. */
	public byte[] curve;
	/** The car: runs to called floors and on try-run operations, one step per live-status read. */
	public final Car car = new Car();
	/** Every operation code received, in order. */
	public final List<Integer> operationLog = new ArrayList<>();

	/** The value on the screen-mode display, its cursor digit and whether it is being edited. */
	private final char[] screenValue = "0000".toCharArray();
	private int screenCursor;
	private boolean screenEditing;
	/** Self-tests a rising trigger bit starts: {trigger address, bit, result address, testing value, outcome}. */
	private final List<long[]> selfTests = new ArrayList<>();
	/** Running self-tests by result address: {outcome, reads left that still see the testing value}. */
	private final Map<Integer, long[]> runningTests = new HashMap<>();

	/** The car's run: the level it runs to (centimetres, -1 standing); the sampling request and until when it streams. */
	private int target = -1;
	private byte[] sampling;
	private long samplingUntil;
	private long nextTick;

	private final Random random = new Random();
	private final List<Thread> threads = new ArrayList<>();
	private ServerSocket server;
	private volatile boolean closed;

	public Board() {
		// 30 empty fault records of 24 bytes each, elevator and drive, as an erased board holds them
		Arrays.fill(memory, 0xF000, 0xF000 + 720, (byte) 0xFF);
		Arrays.fill(memory, 0x9000, 0x9000 + 720, (byte) 0xFF);
		set(TOTAL_FLOOR, 10, 1);
		set(FACTORY_PASSWORD, 88888888, 4);
		set(USER_PASSWORD, 12345678, 4);
		set(KEY_VERSION, 1, 4);
		set(CUSTOMER_NUMBER, 1, 4);
	}

	/** Makes this board the one that Bluetooth connects reach. */
	public Board install() {
		current = this;
		return this;
	}

	public synchronized long get(int address, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (memory[(address + i) & 0xFFFF] & 0xFF);
		}
		return value;
	}

	public synchronized void set(int address, long value, int length) {
		for (int i = 0; i < length; i++) {
			memory[(address + i) & 0xFFFF] = (byte) (value >> (8 * i));
		}
	}

	/** Listens for the Wi-Fi connect on loopback. */
	public Board listen(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		server.setReuseAddress(true);
		start(() -> {
			while (!closed) {
				try {
					Socket socket = server.accept();
					serve(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException e) {
					return;
				}
			}
		});
		return this;
	}

	/** Answers the frames read from in on out, on one long-lived thread. */
	public void serve(InputStream in, OutputStream out) {
		start(() -> {
			byte[] pending = new byte[0];
			try {
				while (!closed) {
					if (in.available() <= 0) {
						Thread.sleep(2);
						tick(out);
						continue;
					}
					byte[] chunk = new byte[in.available()];
					int n = in.read(chunk);
					pending = concat(pending, Arrays.copyOf(chunk, n));
					int used = 1;
					while (used > 0) {
						while (pending.length > 1 && (pending[0] & 0xFF) == 0x5A) {
							Thread.sleep(40); // a display frame takes about 40 ms at 9600 baud
							out.write(screenKey(pending[1] & 0xFF));
							out.flush();
							pending = Arrays.copyOfRange(pending, 2, pending.length);
						}
						while (pending.length > 1 && (pending[0] & 0xFF) != 0x5A
								&& ((pending[0] & 0xFF) != 0xAA || pending[1] != 0x55)) {
							pending = Arrays.copyOfRange(pending, 1, pending.length);
						}
						if ((used = frameLength(pending)) > 0) {
							byte[] frame = Arrays.copyOf(pending, used);
							pending = Arrays.copyOfRange(pending, used, pending.length);
							for (byte[] reply : answer(frame)) {
								out.write(reply);
								out.flush();
								Thread.sleep(5);
							}
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// link closed
			}
		});
	}

	public void close() throws IOException {
		closed = true;
		if (server != null) {
			server.close();
		}
		for (Thread thread : threads) {
			thread.interrupt();
		}
		if (current == this) {
			current = null;
		}
	}

	private void start(Runnable body) {
		Thread thread = new Thread(body, "board stand-in");
		thread.setDaemon(true);
		threads.add(thread);
		thread.start();
	}

	/** The length of the complete request frame at the start of buffer; 0 if none yet. */
	private static int frameLength(byte[] buffer) {
		if (buffer.length < 5) {
			return 0;
		}
		int length = (buffer[3] & 0xFF) + 5;
		return buffer.length >= length ? length : 0;
	}

	/** The reply frames for one request frame; a frame with a wrong sum gets none. */
	public synchronized List<byte[]> answer(byte[] frame) {
		List<byte[]> replies = new ArrayList<>();
		int meaning = frame[2] & 0xFF;
		byte[] data = Arrays.copyOfRange(frame, 4, frame.length - 1);
		if (sum(frame, frame.length - 1) != frame[frame.length - 1]) {
			return replies;
		}
		switch (meaning) {
		case 0x00: {
			int address = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
			int length = data[2] & 0xFF;
			if (address == RANDOM_KEY) {
				set(RANDOM_KEY, random.nextInt() & 0x7FFFFFFFL, 4);
			}
			advanceSelfTest(address);
			replies.add(frame(meaning, Arrays.copyOfRange(memory, address, address + length)));
			break;
		}
		case 0x01: {
			int address = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
			int length = data.length - 2;
			long value = 0;
			for (int i = length - 1; i >= 0; i--) {
				value = (value << 8) | (data[2 + i] & 0xFF);
			}
			int result = 1;
			if (address == PERMISSION) {
				result = permission(value);
			} else if (address == ACTIVATION_PASSWORD || address == DRIVER_ACTIVATION_CODE) {
				result = 0; // activation is a licence check: this stand-in refuses every code
			} else {
				long before = get(address, length);
				set(address, value, length);
				startSelfTests(address, before, value);
			}
			replies.add(frame(meaning, new byte[] {(byte) result}));
			break;
		}
		case 0x02:
			System.arraycopy(data, 0, memory, CLOCK, Math.min(6, data.length));
			replies.add(frame(meaning, new byte[] {1}));
			break;
		case 0x03:
			for (int i = 0; i < data.length && i < 8; i++) {
				memory[CAR_CALLS + i] |= data[i];
				if (data[i] != 0 && target < 0 && hoistway()) {
					target = level(i * 8 + Integer.numberOfTrailingZeros(data[i] & 0xFF) + 1);
				}
			}
			if (!hoistway()) {
				car.call(data);
			}
			replies.add(frame(meaning, new byte[] {1}));
			break;
		case 0x04:
			sampling = data;
			if (hoistway()) {
				samplingUntil = System.currentTimeMillis() + 3000;
				replies.add(frame(meaning, sample()));
			} else {
				car.curve(replies);
			}
			break;
		case 0x05: {
			int code = (data[0] & 0xFF) | (data.length > 1 ? (data[1] & 0xFF) << 8 : 0);
			operationLog.add(code);
			if (!hoistway()) {
				car.operation(code);
			} else if (code == 0xFF61 || code == 0xFF62) { // inspection run up / down, kept up by repeating it
				target = level(code == 0xFF61 ? (int) get(TOTAL_FLOOR, 1) : 1);
			} else if (code == 0xFF63) {
				target = (int) get(POSITION, 2); // stops where it is
			}
			int[][] answers = operations.containsKey(code) ? operations.get(code) : operate(code);
			for (int[] answer : answers) {
				replies.add(frame(meaning, new byte[] {data[0], data.length > 1 ? data[1] : 0,
						(byte) answer[0], (byte) answer[1]}));
			}
			break;
		}
		case 0x07: {
			byte[] results = diagnosis.getOrDefault(data.length > 0 ? data[0] & 0xFF : 0, new byte[11]);
			for (int i = 0; i < results.length; i += 11) { // a test's results in turn, one reply each
				replies.add(frame(meaning, Arrays.copyOfRange(results, i, i + 11)));
			}
			break;
		}
		case 0x08:
			if (!hoistway()) {
				car.step();
			}
			replies.add(frame(meaning, status));
			break;
		default:
			break;
		}
		return replies;
	}

	/**
	 * Screen mode: the board's own 2x16 display and five keys, reached with the two-byte commands
	 * 5A 9A (show the display) and 5A 01..05 (ESC, UP, DOWN, SHIFT, ENTER). The display holds a
	 * four-digit value on its second row: ENTER starts editing it with the cursor on its first
	 * digit (ENTER again keeps it, ESC ends editing), UP and DOWN turn the digit under the cursor,
	 * SHIFT moves the cursor right. Every command is answered with the 36-byte display frame: AA,
	 * 16 characters of each row, two cursor flags, cursor column + 0x40.
	 */
	public synchronized byte[] screenKey(int key) {
		if (key == 0x05) {
			screenEditing = !screenEditing;
			screenCursor = 0;
		} else if (key == 0x01) {
			screenEditing = false;
		} else if (screenEditing && (key == 0x02 || key == 0x03)) {
			screenValue[screenCursor] = (char) ('0' + ((screenValue[screenCursor] - '0' + (key == 0x02 ? 1 : 9)) % 10));
		} else if (screenEditing && key == 0x04) {
			screenCursor = (screenCursor + 1) % screenValue.length;
		}
		String rows = String.format("%-16s%16s", "F00-00", new String(screenValue));
		byte[] frame = new byte[36];
		frame[0] = (byte) 0xAA;
		System.arraycopy(rows.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, frame, 1, 32);
		frame[33] = (byte) (screenEditing ? 1 : 0);
		frame[35] = (byte) (0x40 + 16 - screenValue.length + screenCursor);
		return frame;
	}

	/**
	 * Makes the board run a self-test when bit of the register at triggerAddress goes from 0 to 1:
	 * its result register (two bytes) then reads testing for two reads and outcome after them.
	 */
	public synchronized void selfTest(int triggerAddress, int bit, int resultAddress, int testing, int outcome) {
		selfTests.add(new long[] {triggerAddress, bit, resultAddress, testing, outcome});
	}

	private void startSelfTests(int address, long before, long after) {
		for (long[] test : selfTests) {
			long mask = 1L << test[1];
			if (test[0] == address && (before & mask) == 0 && (after & mask) != 0) {
				set((int) test[2], test[3], 2);
				runningTests.put((int) test[2], new long[] {test[4], 2});
			}
		}
	}

	private void advanceSelfTest(int address) {
		long[] running = runningTests.get(address);
		if (running != null && running[1]-- == 0) {
			set(address, running[0], 2);
			runningTests.remove(address);
		}
	}

	/**
	 * What the board does by itself for an operation code nobody configured: a call test (0xFFnn,
	 * nn one of the 64 floors of the call bitmap) registers a car call at floor nn when the building
	 * has it and is invalid otherwise; any other code succeeds.
	 */
	private int[][] operate(int code) {
		if ((code >> 8) == 0xFF && (code & 0xFF) <= 64) {
			int floor = code & 0xFF;
			if (floor < 1 || floor > get(TOTAL_FLOOR, 1)) {
				return new int[][] {{0, 0}};
			}
			memory[CAR_CALLS + (floor - 1) / 8] |= (byte) (1 << ((floor - 1) % 8));
		}
		return new int[][] {{2, 0}};
	}

	/**
	 * Every 50 ms: the car moves 3 cm towards its target (live status: running bit 6 of byte 4,
	 * the nearest floor in byte 2; a called floor's call is cleared on arrival), and while
	 * sampling is requested (each 04 request keeps it on for 3 s) one sample is sent.
	 */
	private void tick(OutputStream out) throws IOException {
		byte[] frame = null;
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (now < nextTick) {
				return;
			}
			nextTick = now + 50;
			if (target >= 0) {
				int position = (int) get(POSITION, 2);
				position += Math.max(-3, Math.min(3, target - position));
				set(POSITION, position, 2);
				int floor = 1;
				for (int n = 2; n <= get(TOTAL_FLOOR, 1); n++) {
					if (Math.abs(level(n) - position) < Math.abs(level(floor) - position)) {
						floor = n;
					}
				}
				status[2] = (byte) floor;
				status[4] = (byte) (position == target ? status[4] & ~0x40 : status[4] | 0x40);
				if (position == target) {
					memory[CAR_CALLS + (floor - 1) / 8] &= ~(1 << (floor - 1) % 8);
					target = -1;
				}
			}
			if (now < samplingUntil) {
				frame = frame(0x04, sample());
			}
		}
		if (frame != null) {
			out.write(frame);
			out.flush();
		}
	}

	/** The sampled registers: the request names four lengths (a nibble each) and four addresses. */
	private byte[] sample() {
		if (curve != null) {
			return curve;
		}
		if (sampling.length < 10) {
			return new byte[11]; // not a list of registers
		}
		byte[] values = new byte[0];
		for (int i = 0; i < 4; i++) {
			int length = (sampling[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			int address = (sampling[2 + 2 * i] & 0xFF) | (sampling[3 + 2 * i] & 0xFF) << 8;
			values = concat(values, Arrays.copyOfRange(memory, address, address + length));
		}
		return values;
	}

	/**
	 * Whether a test gave the board a hoistway (floor levels at FLOOR_LEVELS): then the car moves by
	 * position on its own clock and samples the requested registers; otherwise {@link Car} runs it
	 * floor by floor on live-status reads.
	 */
	private boolean hoistway() {
		return level(2) != 0;
	}

	private int level(int floor) {
		return (int) get(FLOOR_LEVELS + 4 * (floor - 1), 4);
	}

	/**
	 * The password gate: the written check code is compared with the one made from the last random
	 * key and each stored password by the app's rule (BL6Util); bit 1 is the factory level, bit 0
	 * the user level.
	 */
	private int permission(long code) {
		long key = get(RANDOM_KEY, 4);
		long keyVersion = get(KEY_VERSION, 4);
		int level = 0;
		if (code == (((key ^ get(FACTORY_PASSWORD, 4)) + keyVersion) & 0xFFFFFFFFL)) {
			level |= 2;
		}
		if (code == (((key ^ get(USER_PASSWORD, 4)) + keyVersion) & 0xFFFFFFFFL)) {
			level |= 1;
		}
		return level;
	}

	/**
	 * The car the board drives, as a real board moves it by itself: a car call (meaning 03) sends it
	 * to the lowest floor of that call's bitmap (the call register keeps its bits), one floor per live-status read, door locked and running at
	 * {@link #speed}; there it stops with the door open for two reads, then closes it. A try-run
	 * (operation FF62) runs the car on the spot until FF63 stops it. While the car runs, each curve
	 * request (meaning 04) is answered with the run's {@link #samples} not yet sent, one frame each,
	 * then with the last of them again; a standing car answers {@link Board#curve}.
	 */
	public class Car {
		public static final int TRY_RUN = 0xFF62;
		public static final int STOP_TRY_RUN = 0xFF63;
		/** The curve samples one run streams. */
		public final List<byte[]> samples = new ArrayList<>();
		/** Running speed in hundredths of m/s. */
		public int speed = 100;
		private boolean tryRun;
		private int target;
		private int doorOpenReads;
		private int sent;

		private void call(byte[] floors) {
			for (int f = 64; f >= 1; f--) {
				if (f <= floors.length * 8 && (floors[(f - 1) / 8] >> ((f - 1) % 8) & 1) != 0) {
					target = f;
				}
			}
			sent = 0;
		}

		private void operation(int code) {
			if (code == TRY_RUN) {
				tryRun = true;
				sent = 0;
				move(true, false);
			} else if (code == STOP_TRY_RUN) {
				tryRun = false;
				move(false, false);
			}
		}

		private void step() {
			int floor = status[2];
			if (doorOpenReads > 0) {
				if (--doorOpenReads == 0) {
					status[3] |= 0x40;
				}
			} else if (target != 0 && target != floor) {
				status[3] |= 0x40;
				status[2] = (byte) (floor + (target > floor ? 1 : -1));
				move(true, target < floor);
			} else if (target != 0) {
				target = 0;
				move(tryRun, false);
				status[3] &= ~0x40;
				doorOpenReads = 2;
			}
		}

		private void move(boolean running, boolean down) {
			int v = running ? speed : 0;
			status[0] = (byte) v;
			status[1] = (byte) (v >> 8);
			status[4] = (byte) ((status[4] & ~0x60) | (running ? 0x40 : 0) | (down ? 0x20 : 0));
		}

		private void curve(List<byte[]> replies) {
			if ((status[4] & 0x40) == 0 || samples.isEmpty()) {
				replies.add(frame(0x04, sample()));
				return;
			}
			do {
				replies.add(frame(0x04, samples.get(Math.min(sent, samples.size() - 1))));
			} while (++sent < samples.size());
		}
	}

	public static byte[] frame(int meaning, byte[] data) {
		byte[] frame = new byte[data.length + 5];
		frame[0] = (byte) 0xAA;
		frame[1] = 0x5A;
		frame[2] = (byte) meaning;
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		frame[frame.length - 1] = sum(frame, frame.length - 1);
		return frame;
	}

	private static byte sum(byte[] bytes, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += bytes[i];
		}
		return (byte) sum;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
