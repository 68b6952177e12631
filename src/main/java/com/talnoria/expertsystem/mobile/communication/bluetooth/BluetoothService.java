/*
 * Keeps one link to a board open at a time, as a classic RFCOMM socket, a BLE GATT connection or a
 * TCP socket, and carries command bytes out and reply bytes back, exposed to in-process clients
 * through a local binder. Callers queue CommandCar objects with sendCommand, and sendNextCommand
 * writes one at a time and arms a timeout message on mTimeoutHandler. Either doCallback, once
 * makeInfoCar has cut a valid reply frame, or the timeout handler then hands the result to that
 * command and sends the next one. Incoming bytes arrive on ConnectedThread or in the GATT callback
 * and are routed by mWriteState either to the frame parser or to the handler given to
 * writeWcrCommand. setState is the only writer of mState: it broadcasts each change as an Intent,
 * tracks connected time in the usage_stats preferences and tears down threads on failure or loss.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar.DataMeaning;
import com.talnoria.expertsystem.mobile.crash.CrashApplication;
import com.talnoria.expertsystem.mobile.data.BluetoothVersionControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;


/**
 * Most shared state (mState, the in-flight command, the thread references) is guarded by this
 * service's monitor, which the synchronized methods, the timeout handler and the connect threads
 * all take. The handler runs on the thread that constructed the service.
 */
public class BluetoothService extends Service {
	private final static String TAG = "BluetoothService";

	/**
	 * Reply timeout in ms for stopCommand; sendNextCommand uses the same 500 ms as a literal.
	 */
	private static final int TIME_OUT = 500;

	private static final int MOTHERBOARD_BROADCAST_DISCONTINUE_TIME = 2000;

	/**
	 * Consecutive MESSAGE_TIME_OUT events that trigger a permission reset and a step in
	 * BluetoothVersionControl.TRY_STEP; any received bytes reset the count to 0.
	 */
	private static final int TIME_OUT_LIMIT_CLEAR_PERMISSION = 3;
	
	/**
	 * When the disconnect counter reaches this value, the timeout handler drops the link and
	 * reports it as lost.
	 */
	private static final int TIME_OUT_LIMIT_DISCONNECT=10;

	/**
	 * Message codes for mTimeoutHandler: MESSAGE_TIME_OUT for ordinary commands,
	 * MESSAGE_READ_TIME_OUT for READ_PARAMETERS commands.
	 */
	private static final int MESSAGE_TIME_OUT = 1;
	
	private static final int MESSAGE_READ_TIME_OUT = 2;

	/**
	 * Read once; it gates the GATT path (API 18 and up) and the insecure RFCOMM socket (API 10 and
	 * up).
	 */
	private static final int SDK_VER = android.os.Build.VERSION.SDK_INT;


	/**
	 * Service record UUID passed to the RFCOMM socket factory in ConnectThread.
	 */
	private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * One broadcast action per state; setState sends the matching one on every real state change.
	 */
	public static final String ACTION_BLUETOOTH_DEVICE_STATE_CONNECT_FAILED = "com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED";

	public static final String ACTION_BLUETOOTH_DEVICE_STATE_CONNECT_LOST = "com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST";

	public static final String ACTION_BLUETOOTH_DEVICE_STATE_CONNECTED = "com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECTED";

	public static final String ACTION_BLUETOOTH_DEVICE_STATE_CONNECTING = "com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECTING";

	public static final String ACTION_BLUETOOTH_DEVICE_STATE_NONE = "com.talnoria.expertsystem.mobile.communication.bluetooth.action.NONE";

	/**
	 * Connection states held in mState; only setState assigns them.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECT_FAILED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECT_LOST = 4;

	/**
	 * Cache shared across instances, filled lazily by write and writeWcr and reset on
	 * STATE_CONNECT_LOST, so that a new GATT link looks the service up again.
	 */
	private static BluetoothGattService gattService;
	private static BluetoothGattCharacteristic gattCharacteristic;

	/**
	 * Routing of incoming bytes: NONE goes to makeInfoCar, while PREPARING, WRITING and SCREEN go
	 * to mWriterHandler as message what 1, 2 and 3; SCREEN also selects checkHead9600 for the
	 * first-packet check.
	 */
	public static final int WRITE_STATE_NONE = 0;
	public static final int WRITE_STATE_PREPARING = 1;
	public static final int WRITE_STATE_WRITING = 2;
	public static final int WRITE_STATE_SCREEN = 3;

	private int mWriteState;
	/**
	 * Set by writeWcrCommand. The receive paths post to it without a null check, so it must be set
	 * before the write state leaves WRITE_STATE_NONE.
	 */
	private Handler mWriterHandler;

	public int getWriteState() {
		return mWriteState;
	}

	public void setWriteState(int state) {
		this.mWriteState = state;
	}

	private final BluetoothAdapter mAdapter;
	private CommandSenderThread mCommandSender;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;
	/**
	 * Non-null while a BLE link is in use; both write paths prefer GATT over the socket whenever
	 * it is set.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCallback mGattCallback;
	/**
	 * Incomplete frame tail kept by makeInfoCar between reads; cleared on each new connection so
	 * old bytes are not joined to a new stream.
	 */
	private byte[] mbuffer;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Hands bound clients this very instance, so they call its public methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothService getService() {

			return BluetoothService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The callback must exist before connect can pass it to connectGatt.
		initGattCallback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop() cancels all threads and broadcasts the lost state before the adapter may be
		// switched off.
		stop();
		if (BaseActivity.isCloseBT) {
			if (mAdapter.isEnabled()) {
				mAdapter.disable();
			}
		}
	}

	public boolean isConnected() {
		return (mState == STATE_CONNECTED);
	}

	public BluetoothService() {
		super();
		// getDefaultAdapter returns null on hardware without Bluetooth; onDestroy and
		// ConnectThread use the adapter without checking.
		mAdapter = BluetoothAdapter.getDefaultAdapter();

	}

	/**
	 * With secure true on API 18 or later the device is reached over GATT; otherwise an RFCOMM
	 * ConnectThread is started, and that thread picks the insecure socket on API 10 and later
	 * whatever this flag says.
	 */
	public void connectDevice(BluetoothDevice device, boolean secure) {
		connect(device, secure);
	}

	/**
	 * Connects over TCP instead of Bluetooth, to the "host:port" of the board_wifi_address setting.
	 * A connect that is refused or takes longer than 2000 ms is thrown to the caller as SocketTimeoutException.
	 */
	public void connectDevice() throws SocketTimeoutException {
		// The setting is split at its first ':' into host and port by the ConnectedThread(String)
		// constructor.
		String address = getString(R.string.board_wifi_address);
		connected(address);
	}
	
	
	
	/**
	 * The TCP connect runs on the calling thread inside the ConnectedThread constructor while this
	 * lock is held, so the call can block for up to 2000 ms. If it throws, the old thread is
	 * already cancelled and STATE_CONNECTED is not set.
	 */
	private synchronized void connected(String address) throws SocketTimeoutException {
		Log.d(TAG, "connected, Socket Type:" + " Secure");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mbuffer = null;

		mConnectedThread = new ConnectedThread(address);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	/**
	 * Both timeout kinds are handled under the service monitor, so the counters and the in-flight
	 * command cannot change midway through with doCallback or sendNextCommand, which take the same
	 * lock.
	 */
	private final Handler mTimeoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (BluetoothService.this) {
			Log.e(TAG, "call back time out!" + mTimeOutCountDisconnect + " / " + TIME_OUT_LIMIT_DISCONNECT);
			// Checked on every message before the switch. The counter only grows on
			// MESSAGE_TIME_OUT and drops to 0 whenever bytes arrive, so ten command timeouts in a
			// row with no data in between drop the link.
			if (mTimeOutCountDisconnect >= TIME_OUT_LIMIT_DISCONNECT) {
				ExpertSystemMobileActivityGroup.clearPermission();
				CrashApplication appState = (CrashApplication) getApplication();
				CrashApplication.CUR_PASSWORD = "lg";
				mTimeOutCount = 0;
				mTimeOutCountDisconnect = 0;
				Log.w(TAG, "Time out too many(" + TIME_OUT_LIMIT_DISCONNECT + ") times!*****disconnect");
				disconnect();
				connectionLost();

				// Cleared so that a read timeout still queued after the disconnect finds no
				// command to report.
				mCurrentCarRead = null;
			}

			// MESSAGE_TIME_OUT reports a null reply to the pending command and frees the slot. It
			// then sends the next queued command.
			switch (msg.what) {
			case MESSAGE_TIME_OUT:
				// A callback that throws is ignored, so the slot is still freed and the queue
				// keeps moving.
				if (mCurrentCar != null) {
					mTimeOutCount++;
					mTimeOutCountDisconnect++;
					try {
						mCurrentCar.callback(null);
					} catch (Exception e) {
						mCurrentCar = null;
					}
					mCurrentCar = null;
					sendNextCommand();
				}
				// TRY_STEP cycles on every third timeout: 0 enables notifications on the GATT
				// descriptor and moves to 1, and 1 forgets the saved BLE version and returns to 0.
				// Once it is 2, it stays 2. For example, three timeouts at step 0 write the
				// descriptor, and three more clear the preference.
				if (mTimeOutCount >= TIME_OUT_LIMIT_CLEAR_PERMISSION) {
					if (BluetoothVersionControl.TRY_STEP == 0) {
						// only a BLE link has a descriptor to enable again
						if (mBluetoothGatt != null) {
							initBluetoothGattDescriptor();
						}
						BluetoothVersionControl.TRY_STEP = 1;
					} else if (BluetoothVersionControl.TRY_STEP == 1) {
						BluetoothVersionControl.TRY_STEP = 0;
						PrefUtil prefUtil = PrefUtil
								.getInstance(BluetoothService.this);
						prefUtil.set("BLE_VERSION_"
								+ prefUtil.get("BT_MAC_ADDRESS"), null);
					} else
						BluetoothVersionControl.TRY_STEP = 2;

					ExpertSystemMobileActivityGroup.clearPermission();
					CrashApplication appState = (CrashApplication) getApplication();
					CrashApplication.CUR_PASSWORD = "lg";
					Log.w(TAG, "Time out 3 times!*****clear permission");
					mTimeOutCount = 0;
				}
				break;
			case MESSAGE_READ_TIME_OUT:
				if(mCurrentCarRead!=null)
				{
					// sendNextCommand can post two read timeouts (500 and 2000 ms); the first to
					// fire removes the other, so one read is reported once.
					removeMessages(MESSAGE_READ_TIME_OUT);
					// The usual path: the read is reported as unanswered (a null reply), the queue
					// advances, and the disconnect counter starts again from 0.
					if(mTimeOutCountDisconnect<=TIME_OUT_LIMIT_DISCONNECT)
					{
						mCurrentCarRead.callback(null);
						sendNextCommand();
						mTimeOutCountDisconnect=0;
					}
					else
					{
						mTimeOutCountDisconnect++;
						try {
							mCurrentCarRead.callback(null);
						} catch (Exception e) {
							mCurrentCarRead = null;
						}
						mCurrentCarRead = null;
						TIME_OUT_READ = 0;
						sendNextCommand();
					}
				}
			
			default:
				break;
			}
			}

		}
	};

	/**
	 * The queue is concurrent, so adding needs no lock. The command is written at once only when
	 * no other command holds the in-flight slot; otherwise it waits until a reply or timeout calls
	 * sendNextCommand. For example, three quick calls write the first and hold two.
	 */
	public void sendCommand(CommandCar car) {
		System.out.println("发送指令："+DataUtil.convertBytes2HEXString(car.getCommandBytes()));
		mCommandQueue.add(car);
		synchronized (this) {
			if (mCurrentCar == null) {
				sendNextCommand();
			}
		}
	}

	/**
	 * Skips the queue: it replaces the in-flight command, which doCallback matches replies
	 * against, writes at once and arms a 500 ms timeout.
	 */
	public void stopCommand(CommandCar car) {
		mCurrentCar = car;
		write(car);
		mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT, TIME_OUT);

	}

	/**
	 * Accepts only READ_CURVE_PARAMETERS and keeps a single registered command by clearing before
	 * adding. It starts a sender thread, unless a live uncancelled one exists, which rewrites that
	 * command every 2000 ms while connected.
	 */
	public void registerBroadcastData(CommandCar car) throws IllegalArgumentException {
		DataMeaning dataMeaning = CommandCar.convert2DataMeaning(car.mDataMeaning);
		switch (dataMeaning) {
		case READ_CURVE_PARAMETERS:
			this.readCurveParameters.clear();
			this.readCurveParameters.add(car);
			if (mCommandSender == null || (!mCommandSender.isAlive()) || mCommandSender.mCancel) {
				mCommandSender = new CommandSenderThread();
				mCommandSender.start();
			}
			break;
		default:
			throw new IllegalArgumentException("DataMeaning is not READ_CURVE_PARAMETERS!");
		}
	}

	/**
	 * The sender is cancelled even when removal fails; it notices the flag after its current 2000
	 * ms sleep.
	 */
	public void unRegisterBroadcastData(CommandCar car) throws IllegalArgumentException {
		DataMeaning dataMeaning = CommandCar.convert2DataMeaning(car.mDataMeaning);
		switch (dataMeaning) {
		case READ_CURVE_PARAMETERS:
			if (!this.readCurveParameters.isEmpty()) {
				boolean success = this.readCurveParameters.remove(car);
				Logger.d(TAG, "readCurveParameters remove success:" + success);
			}
			if (mCommandSender != null) {
				mCommandSender.cancel();
			}
			break;
		default:
			throw new IllegalArgumentException("DataMeaning is not READ_CURVE_PARAMETERS!");
		}
	}

	/**
	 * Sends outside the queue with no timeout armed; the replies reach writerHandler once the
	 * write state is switched away from NONE.
	 */
	public void writeWcrCommand(CommandCar car, Handler writerHandler) {
		mWriterHandler = writerHandler;
		writeWcr(car);
	}

	/**
	 * Same transport choice as write(CommandCar), but it sends getPureCommandBytes. Without GATT
	 * the bytes go to the socket, which drops them unless STATE_CONNECTED; the command is marked
	 * as sent either way.
	 */
	private void writeWcr(CommandCar car) {
		if (car != null) {
			byte[] cmdBytes = car.getPureCommandBytes();
			if (mBluetoothGatt != null && SDK_VER >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (gattService == null) {
					gattService = mBluetoothGatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
				}
				if (gattService != null) {
					gattCharacteristic = gattService
							.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
					if (gattCharacteristic != null) {
						System.out.println(DataUtil.convertBytes2HEXString(cmdBytes));
						gattCharacteristic.setValue(cmdBytes);
						gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						mBluetoothGatt.writeCharacteristic(gattCharacteristic);
					}
				}
			} else {
				write(cmdBytes);
			}
			car.setSend(true);
			car.setmFinish(false);
		}
	}

	/**
	 * The GATT service is looked up once and cached, while the characteristic is fetched each time
	 * and written without a response. The socket path returns quietly when not connected, and the
	 * command is marked as sent and unfinished in every case.
	 */
	private void write(CommandCar car) {
		if (car != null) {
			byte[] cmdBytes = car.getCommandBytes();
			if (mBluetoothGatt != null && SDK_VER >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (gattService == null) {
					gattService = mBluetoothGatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
				}
				Log.e("ble", "getService");
				if (gattService != null) {
					gattCharacteristic = gattService
							.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
					if (gattCharacteristic != null) {
						Log.e("ble", "setWriteType:" + Arrays.toString(cmdBytes));
						gattCharacteristic.setValue(cmdBytes);
						gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						mBluetoothGatt.writeCharacteristic(gattCharacteristic);
					}
				}
			} else {
				write(cmdBytes);
			}
			car.setSend(true);
			car.setmFinish(false);
		}
	}

	/**
	 * Holds at most one command, since registerBroadcastData clears it before adding.
	 */
	private final ConcurrentLinkedQueue<CommandCar> readCurveParameters = new ConcurrentLinkedQueue<CommandCar>();

	/**
	 * Run by CommandSenderThread; it peeks instead of polling, so the same registered command is
	 * rewritten on every cycle. It returns false when nothing is registered.
	 */
	private boolean sendCommand() {
		CommandCar car = readCurveParameters.peek();
		if (car != null) {
			write(car);
			car.setSend(true);
			car.setmFinish(false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * FIFO of commands waiting for the in-flight slot held by mCurrentCar.
	 */
	private final ConcurrentLinkedQueue<CommandCar> mCommandQueue = new ConcurrentLinkedQueue<CommandCar>();

	private CommandCar mCurrentCar = null;
	/**
	 * The last command taken by sendNextCommand; the read-timeout branch reports null to it, and
	 * doCallback or a disconnect clears it.
	 */
	private CommandCar mCurrentCarRead = null;
	private int mTimeOutCount = 0;
	private int mTimeOutCountDisconnect = 0;
	
	private static int TIME_OUT_READ=0;
	
	
	
	
	/**
	 * The early return on an unchanged state prevents duplicate broadcasts and stops recursion:
	 * stop() called from here calls setState(STATE_CONNECT_LOST) again. From CONNECT_FAILED that
	 * inner call broadcasts LOST first, and FAILED follows.
	 */
	private synchronized void setState(int state) {
		if (mState == state)
			return;

		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		Intent intent = null;
		switch (state) {
		case STATE_NONE:
			intent = new Intent(ACTION_BLUETOOTH_DEVICE_STATE_NONE);
		
			break;
		case STATE_CONNECTING:
			intent = new Intent(ACTION_BLUETOOTH_DEVICE_STATE_CONNECTING);
			break;
		case STATE_CONNECT_FAILED:
			intent = new Intent(ACTION_BLUETOOTH_DEVICE_STATE_CONNECT_FAILED);
			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				stop();
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				stop();
			}
			break;
		case STATE_CONNECTED:
			intent = new Intent(ACTION_BLUETOOTH_DEVICE_STATE_CONNECTED);
			Log.d(TAG, "蓝牙已经连接");
			// The connect time is kept so the loss branch can add the session length to the stored
			// total.
			startBL = System.currentTimeMillis();

			SharedPreferences usageStatsSharedPreferences = getSharedPreferences("usage_stats", MODE_PRIVATE);
			usageStatsSharedPreferences.edit().putBoolean("start_count", true).commit();
			usageStatsSharedPreferences.edit().putLong("start_bluetooth_time", startBL).commit();
			break;
		case STATE_CONNECT_LOST:
			intent = new Intent(ACTION_BLUETOOTH_DEVICE_STATE_CONNECT_LOST);
			Log.d(TAG, "蓝牙已经断开");

			// The cached GATT objects belong to the closed link; clearing them forces a fresh
			// lookup on the next connection.
			gattService = null;
			gattCharacteristic = null;

			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}


			// The session is added to bluetooth_time only after a real connect (startBL above 0).
			// For example, connecting at 1,000,000 ms and losing the link at 1,060,000 ms adds
			// 60,000 ms. Resetting startBL means a second loss without a reconnect adds nothing.
			elapsedBL = System.currentTimeMillis() - startBL;

			SharedPreferences usageStatsPref = getSharedPreferences("usage_stats", MODE_PRIVATE);
			SharedPreferences.Editor editor = usageStatsPref.edit();
			if (startBL > 0 && elapsedBL > 0 && elapsedBL != startBL) {
				elapsedBL = usageStatsPref.getLong("bluetooth_time", 0) + elapsedBL;
				editor.putLong("bluetooth_time", elapsedBL).commit();
				editor.putBoolean("start_count", false).commit();
			}
			startBL = 0;

			Log.d(TAG, "蓝牙连接时间 elapsedBL = " + elapsedBL);

			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				stop();
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				stop();
			}
			// Commands still queued are told through onCleared that they will never be sent.
			clearAllCommand();
			break;
		}
		sendBroadcast(intent);
	}

	public synchronized int getState() {
		return mState;
	}
	
	
	

	/**
	 * A pending RFCOMM connect is cancelled only while CONNECTING, and any live connection is
	 * always dropped first. On the GATT path the outcome arrives later in onConnectionStateChange.
	 */
	private synchronized void connect(BluetoothDevice device, boolean secure) {
		Log.d(TAG, "connect to: " + device);
		if (mState == STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (secure && SDK_VER >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		} else {
			mConnectThread = new ConnectThread(device);
			mConnectThread.start();
		}
		setState(STATE_CONNECTING);
	}
	
	/**
	 * Owns either a Bluetooth socket or a TCP socket and reads from it in a loop until an error
	 * ends the link.
	 */
	private class ConnectedThread extends Thread {

		private BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		private Socket mSocketClient;

		/**
		 * Accumulates bytes in WRITE_STATE_SCREEN until 36-byte frames can be cut from it.
		 */
		byte[] mBuf = new byte[0];

		/**
		 * If the streams cannot be obtained they stay null. The queue is cleared, with onCleared,
		 * so commands meant for the old link are not sent on this one.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			Log.d(TAG, "create ConnectedThread: " + "Secure");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			clearAllCommand(true);
		}

		/**
		 * The address is split at the first ':'; with no colon, substring throws. A connect
		 * timeout is rethrown with no state change, while any other IOException first reports
		 * STATE_CONNECT_FAILED.
		 */
		public ConnectedThread(String address) throws SocketTimeoutException {
			int lastIndex=address.indexOf(":");
			String ipAddress=address.substring(0,lastIndex);
			int port=Integer.parseInt(address.substring(lastIndex+1));
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			InetSocketAddress mSocketAddress=null;
			try {
				mSocketAddress = new InetSocketAddress(ipAddress, port);
				mSocketClient = new Socket();
				mSocketClient.connect(mSocketAddress, 2000);
				tmpIn = mSocketClient.getInputStream();
				tmpOut = mSocketClient.getOutputStream();
			} catch (java.net.SocketTimeoutException e1) {
				throw new SocketTimeoutException();
			} catch (IOException e) {
				connectionFailed();
				Log.e(TAG, "temp sockets not created", e);
				throw new SocketTimeoutException();
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			
		}
		
		@Override
		public void run() {
			// The blocking read returns chunks of up to 1024 bytes. Any chunk resets both timeout
			// counters, and end of stream or an IOException reports loss and ends the thread.
			Logger.d(TAG, "BEGIN mConnectedThread");
			byte[] buffer = new byte[1024];
			int bytes;
			boolean isChecked = true;

			while (true) {
				try {
					bytes = mmInStream.read(buffer);
					if (bytes < 0) throw new IOException("end of stream");
					System.out.println("从ConnectedThread中获取数据");
					mTimeOutCount = 0;
					mTimeOutCountDisconnect = 0;
					byte b[] = new byte[bytes];
					System.arraycopy(buffer, 0, b, 0, bytes);
				
					// only the first packet has to start with a valid header
					if (mWriteState == WRITE_STATE_SCREEN ? (isChecked && !checkHead9600(b, 0)) : (isChecked && !checkHead(b, 0))) {
						// A rejected first chunk is dropped whole; every later chunk is accepted
						// with no header check.
						isChecked = false;
						buffer = new byte[1024];
						continue;
					}

					isChecked = false;
					switch (mWriteState) {
					case WRITE_STATE_NONE:
						makeInfoCar(b);
						break;
					case WRITE_STATE_PREPARING:
						mWriterHandler.obtainMessage(1, b).sendToTarget();
						break;
					case WRITE_STATE_WRITING:
						mWriterHandler.obtainMessage(2, b).sendToTarget();
						break;
					case WRITE_STATE_SCREEN:
						// At most two 36-byte frames are cut per chunk, and only the last one cut
						// is posted. For example, 72 buffered bytes starting with 0xAA yield two
						// frames, and the second is sent as what 3.
						mBuf = mergerBytes(mBuf, b);
						byte[] info = getInfoFromBuf();
						if (info != null && mBuf.length >= 36) {
							info = getInfoFromBuf();
						}
						if (info != null) {
							mWriterHandler.obtainMessage(3, info).sendToTarget();
						}
						break;
					}

				} catch (IOException e) {
					e.printStackTrace();
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Finds the first 0xAA byte (-86) with 36 bytes available from it, returns those 36 bytes
		 * and keeps only what follows. For example, with 40 bytes and 0xAA at index 2, bytes 2 to
		 * 37 are returned and 2 bytes remain. It returns null with mBuf unchanged when no complete
		 * frame exists.
		 */
		private byte[] getInfoFromBuf() {
			int checkCount = 0;
			while (checkCount < mBuf.length) {
				if (mBuf[checkCount] == -86) {
					int sIndex = checkCount;
					int eIndex = sIndex + 36;
					if (eIndex <= mBuf.length) {
						byte[] info = new byte[36];
						System.arraycopy(mBuf, sIndex, info, 0, 36);
						byte[] temp = new byte[mBuf.length - eIndex];
						System.arraycopy(mBuf, eIndex, temp, 0, mBuf.length - eIndex);
						mBuf = temp;
						return info;
					}
				}
				checkCount++;
			}
			return null;
		}

		/**
		 * Accepts 0xAA 0x5A (-86, 90), or a lone 0xAA for a one-byte chunk; null or empty input
		 * fails.
		 */
		private boolean checkHead(byte[] b, int index) {
			if (b != null) {
				if (b.length > 1) {
					return (b[index] == -86 && b[index + 1] == 90);
				} else if (b.length == 1) {
					return b[index] == -86;
				}
			}
			return false;
		}

		/**
		 * A multi-byte chunk needs only a leading 0xAA, while a one-byte chunk must be 0xCC or
		 * 0xDD (-52, -35).
		 */
		private boolean checkHead9600(byte[] b, int index) {
			if (b != null) {
				if (b.length > 1) {
					return b[index] == -86;
				} else if (b.length == 1) {
					return (b[index] == -52 || b[index] == -35);
				}
			}
			return false;
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);

			} catch (IOException e) {
				connectionLost();
				Log.e(TAG, "Exception during write", e);
			}
		}

		/**
		 * Closing the socket makes the blocked read in run throw, so the thread ends through
		 * connectionLost. setState ignores that call if the state is already lost.
		 */
		public void cancel() {
			try {
				if (mSocketClient != null) {
					mSocketClient.close();
				}
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Rewrites the registered command every 2000 ms and exits once cancelled or once the state
	 * leaves STATE_CONNECTED.
	 */
	private class CommandSenderThread extends Thread {

		private boolean mCancel;

		@Override
		public void run() {
			setName("CommandSenderThread ");
			while (!mCancel && mState == STATE_CONNECTED) {
				sendCommand();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void cancel() {
			mCancel = true;
		}
	}
	
	/**
	 * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to each descriptor so
	 * that the board pushes data to onCharacteristicChanged. It expects service discovery to have
	 * found the service and characteristic.
	 */
	private void initBluetoothGattDescriptor() {
		BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"))
				.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));
		if (mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
			for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
				if (dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					mBluetoothGatt.writeDescriptor(dp);
					Log.d(TAG, "描述 UUID :" + dp.getUuid().toString());
				}
			}
			Log.d(TAG, "startRead: 监听接收数据开始");
		}
	}

	private void initGattCallback() {
		// The callback is built once per service, so firstRead and mBuf carry over across GATT
		// connections; firstRead is only ever set to false.
		mGattCallback = (new BluetoothGattCallback() {
			boolean firstRead = true;
			byte[] mBuf = new byte[0];

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				System.out.println("蓝牙连接状态变化");
				Log.d(TAG + " gatt", gatt.toString());
				Log.d(TAG + " status", status + "");
				Log.d(TAG + " newState", newState + "");
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					setState(STATE_CONNECTED);
					Log.i(TAG, "Connected to GATT server.");
					// Discovery is started right away, because the service lookup in the write
					// paths only succeeds after discovery.
					Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					setState(STATE_CONNECT_LOST);
					Log.i(TAG, "Disconnected from GATT server.");
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				Log.e("ble", "onDescriptorWrite:设置成功");
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					PrefUtil prefUtil = PrefUtil.getInstance(BluetoothService.this);
					Log.i(TAG, "Services Discovered:" + status + "    " + prefUtil.get("BLE_VERSION_" + prefUtil.get("BT_MAC_ADDRESS")));
					// A device already recorded as BLE5 gets notifications enabled at once. Others
					// wait until repeated timeouts reach the TRY_STEP 0 branch in mTimeoutHandler.
					if (mBluetoothGatt != null && "BLE5".equals(prefUtil.get("BLE_VERSION_" + prefUtil.get("BT_MAC_ADDRESS")))) {
						BluetoothService.this.initBluetoothGattDescriptor();
						BluetoothVersionControl.TRY_STEP = 1;
					}
				} else {
					Log.w(TAG, "onServicesDiscovered received: " + status);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				Log.i(TAG, "onCharacteristicRead callback.BluetoothGatt:" + BluetoothGatt.GATT_SUCCESS);
				// A read response is routed the same way as a notification.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] b = new byte[1024];
					mTimeOutCount = 0;
					mTimeOutCountDisconnect = 0;
					byte[] buffer = characteristic.getValue();
					System.arraycopy(buffer, 0, b, 0, buffer.length);
					if (getWriteState() == WRITE_STATE_SCREEN ? (firstRead && !checkHead9600(buffer, 0)) : (firstRead && !checkHead(
							buffer, 0))) {
						firstRead = false;
						return;
					}
					firstRead = false;
					switch (mWriteState) {
					case WRITE_STATE_NONE:
						makeInfoCar(buffer);
						break;
					case WRITE_STATE_PREPARING:
						mWriterHandler.obtainMessage(1, buffer).sendToTarget();
						break;
					case WRITE_STATE_WRITING:
						mWriterHandler.obtainMessage(2, buffer).sendToTarget();
						break;
					case WRITE_STATE_SCREEN:
						mBuf = mergerBytes(mBuf, buffer);
						byte[] info = getInfoFromBuf();
						if (info != null && mBuf.length >= 36) {
							info = getInfoFromBuf();
						}
						if (info != null) {
							mWriterHandler.obtainMessage(3, info).sendToTarget();
						}
						break;
					}
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				byte[] b = new byte[1024];
				mTimeOutCount = 0;
				mTimeOutCountDisconnect = 0;
				byte[] buffer = characteristic.getValue();
				System.out.println("onCharacteristicChanged:" + DataUtil.convertBytes2HEXString(buffer));
				// the first notification received decides which BLE version is remembered for this device
				if (BluetoothVersionControl.TRY_STEP < 2) {
					PrefUtil prefUtil = PrefUtil.getInstance(BluetoothService.this);
					// Step 1 means notifications were enabled through the descriptor, so data
					// arriving confirms BLE5; step 0 means data came without it, so the saved
					// version is cleared.
					if (BluetoothVersionControl.TRY_STEP == 1) {
						prefUtil.set("BLE_VERSION_" + prefUtil.get("BT_MAC_ADDRESS"), "BLE5");
					} else if (BluetoothVersionControl.TRY_STEP == 0) {
						prefUtil.set("BLE_VERSION_" + prefUtil.get("BT_MAC_ADDRESS"), null);
					}
					BluetoothVersionControl.TRY_STEP = 2;
				}
				System.arraycopy(buffer, 0, b, 0, buffer.length);
				if (getWriteState() == WRITE_STATE_SCREEN ? (firstRead && !checkHead9600(buffer, 0)) : (firstRead && !checkHead(
						buffer, 0))) {
					firstRead = false;
					return;
				}
				firstRead = false;
				switch (mWriteState) {
				case WRITE_STATE_NONE:
					makeInfoCar(buffer);
					break;
				case WRITE_STATE_PREPARING:
					mWriterHandler.obtainMessage(1, buffer).sendToTarget();
					break;
				case WRITE_STATE_WRITING:
					mWriterHandler.obtainMessage(2, buffer).sendToTarget();
					break;
				case WRITE_STATE_SCREEN:
					mBuf = mergerBytes(mBuf, buffer);
					byte[] info = getInfoFromBuf();
					if (info != null && mBuf.length >= 36) {
						info = getInfoFromBuf();
					}
					if (info != null) {
						mWriterHandler.obtainMessage(3, info).sendToTarget();
					}
					break;
				}
			}

			private boolean checkHead(byte[] b, int index) {
				if (b != null) {
					if (b.length > 1) {
						return (b[index] == -86 && b[index + 1] == 90);
					} else if (b.length == 1) {
						return b[index] == -86;
					}
				}
				return false;
			}

			private boolean checkHead9600(byte[] b, int index) {
				if (b != null) {
					if (b.length > 1) {
						return b[index] == -86;
					} else if (b.length == 1) {
						return (b[index] == -52 || b[index] == -35);
					}
				}
				return false;
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);
				System.out.println("onCharacteristicWrite callback.BluetoothGatt:" + status);
			}

			private byte[] getInfoFromBuf() {
				int checkCount = 0;
				while (checkCount < mBuf.length) {
					if (mBuf[checkCount] == -86) {
						int sIndex = checkCount;
						int eIndex = sIndex + 36;
						if (eIndex <= mBuf.length) {
							byte[] info = new byte[36];
							System.arraycopy(mBuf, sIndex, info, 0, 36);
							byte[] temp = new byte[mBuf.length - eIndex];
							System.arraycopy(mBuf, eIndex, temp, 0, mBuf.length - eIndex);
							mBuf = temp;
							return info;
						}
					}
					checkCount++;
				}
				return null;
			}
		});
	}

	/**
	 * Called by ConnectThread after its connect succeeds. That thread has already nulled
	 * mConnectThread, so the cancel here cannot close the socket that was just connected.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		Log.d(TAG, "connected, Socket Type:" + " Secure");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mbuffer = null;

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		setState(STATE_CONNECTED);
	}


	/**
	 * Performs the blocking RFCOMM connect off the caller's thread and hands the socket to
	 * connected() on success.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				if (SDK_VER >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_SECURE);
				} else {
					tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
				}
			} catch (IOException e) {
				Log.e(TAG, "Socket Type: " + "Secure" + " create() failed", e);
			}
			mmSocket = tmp;
		}

		@Override
		public void run() {
			Logger.d(TAG, "BEGIN mConnectThread SocketType: Secure");
			setName("ConnectThread " + "Secure");

			// An active discovery scan competes with the connect for the radio, so it is stopped
			// first.
			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}

			// A socket that could not be created fails the connect as a refused one does.
			if (mmSocket == null) {
				synchronized (BluetoothService.this) {
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			try {
				// On failure, connectionFailed sets STATE_CONNECT_FAILED, which cancels this
				// thread through mConnectThread and calls stop().
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "unable to close() " + "Insecure" + " socket during connection failure", e);
				connectionFailed();
				return;
			}

			// Cleared under the lock before connected() runs, so that method does not cancel this
			// thread's socket.
			synchronized (BluetoothService.this) {
				mConnectThread = null;
			}

			connected(mmSocket, mmDevice);
		}

		/**
		 * Closing the socket aborts a blocking connect(), which then throws and leads to
		 * connectionFailed.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect " + "Secure" + " socket failed", e);
			}
		}
	}

	private long startBL = 0;
	private long elapsedBL = 0;

	/**
	 * Cancels the sender, connect and connected threads, then sets STATE_CONNECT_LOST, which also
	 * closes GATT and clears the queue. When called from inside setState with the state already
	 * lost, the inner setState returns at once.
	 */
	private synchronized void stop() {
		Log.d(TAG, "stop");
		if (mCommandSender != null) {
			mCommandSender.cancel();
			mCommandSender = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		setState(STATE_CONNECT_LOST);
	}

	/**
	 * The thread reference is taken under the lock and written outside it, so a slow stream does
	 * not hold the monitor. Bytes are dropped unless the state is STATE_CONNECTED.
	 */
	private void write(byte[] out) {
		ConnectedThread r;
		Logger.d(TAG, "----write:" + DataUtil.convertBytes2HEXString(out));
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void connectionFailed() {
		Logger.d(TAG, "connectionFailed");
		setState(STATE_CONNECT_FAILED);
	}

	private void connectionLost() {
		Logger.d(TAG, "connectionLost");
		setState(STATE_CONNECT_LOST);

	}

	/**
	 * Returns a new array with send1 followed by send2; neither input is changed.
	 */
	private byte[] mergerBytes(byte[] send1, byte[] send2) {
		byte[] temp = new byte[send1.length + send2.length];
		System.arraycopy(send1, 0, temp, 0, send1.length);
		System.arraycopy(send2, 0, temp, send1.length, send2.length);
		return temp;
	}

	// splits the received bytes into AA 5A framed packets; an incomplete tail is kept for the next call
	private void makeInfoCar(byte[] buffer) {
		if (mbuffer != null) {
			buffer = mergerBytes(mbuffer, buffer);
			mbuffer = null;
		}

		int count = 0;
		// A frame is 0xAA 0x5A, one byte, a data-length byte of 0 to 11, and then that many bytes
		// plus one more, so its size is length + 5. For example, AA 5A xx 02 d0 d1 yy is 7 bytes.
		// A header whose length byte has not arrived yet ends the loop.
		while ((count + 1) < buffer.length && buffer[count] == -86 && buffer[count + 1] == 90) {
			int length = count + 3;
			if (length >= buffer.length)
				break;
			// A length outside 0 to 11 marks the data as corrupt, so the whole buffer, tail
			// included, is dropped.
			if (buffer[length] < 0 || buffer[length] > 11) {
				Logger.d(TAG, "data length Valid !");
				mbuffer = null;
				return;
			}
			length = count + buffer[length] + 5;
			if (length > buffer.length)
				break;
			byte[] dataBuffer = new byte[length - count];
			System.arraycopy(buffer, count, dataBuffer, 0, dataBuffer.length);
			Logger.d(TAG, "----read:" + DataUtil.convertBytes2HEXString(dataBuffer));
			InfoCar newInfo = new InfoCar(dataBuffer);
			// An invalid frame is skipped, and parsing continues with the next one.
			if (newInfo.isValid()) {
				doCallback(newInfo);
			} else {
				Logger.d(TAG, "data is not Valid !");
			}
			count = length;
		}
		if ((buffer.length - count) > 0) {
			// The tail is kept only when the whole buffer began with AA 5A or is shorter than 2
			// bytes; otherwise the leftover bytes are dropped.
			if (buffer.length < 2 || ((buffer[0] == -86) && (buffer[1] == 90))) {
				mbuffer = new byte[buffer.length - count];
				System.arraycopy(buffer, count, mbuffer, 0, mbuffer.length);
			}
		}
	}

	/**
	 * Frees the in-flight slot without sending anything; the next sendCommand call writes
	 * immediately.
	 */
	public void clearCurrentCommand() {
		if (mCurrentCar != null) {
			mCurrentCar = null;
		}
	}

	/**
	 * The in-flight command keeps its slot unless it is finished, so its timeout can still release
	 * it. With callback true every queued command gets onCleared; the final clear also drops
	 * commands added meanwhile, or all of them when callback is false.
	 */
	public void clearAllCommand(boolean callback) {
		Logger.d(TAG, "clear All Command!");

		if (mCurrentCar != null) {
			if (mCurrentCar.isFinish()) {
				mCurrentCar = null;
			}
		}

		CommandCar car;
		if (callback) {
			while (!mCommandQueue.isEmpty()) {
				car = mCommandQueue.remove();
				if (car == null) {
					break;
				} else {
					car.onCleared();
				}
			}
		}
		mCommandQueue.clear();

	}

	public void clearAllCommand() {
		clearAllCommand(true);
	}

	public boolean isCommandQueueEmpty() {
		return mCommandQueue.isEmpty();
	}

	/**
	 * Runs under the lock. An empty queue frees the slot. Otherwise the head is written and a
	 * timeout is armed even if the write was dropped, so a queue on a dead link still drains.
	 * READ_PARAMETERS commands get read timeouts (2000 ms for callingTest 1, otherwise 500 and
	 * 2000 ms), and all others get 2000 or 500 ms.
	 */
	private void sendNextCommand() {
		synchronized (this) {
			if (mCommandQueue.isEmpty()) {
				mCurrentCar = null;
			} else {
				mCurrentCar = mCommandQueue.remove();
				if(mCurrentCar!=null)
				{
					mCurrentCarRead=mCurrentCar;
					TIME_OUT_READ++;
				}
				write(mCurrentCar);
				if (mCurrentCar != null) {
					if (mCurrentCar != null
							&& mCurrentCar.getDataMeaning() == DataMeaning.READ_PARAMETERS) {
						if (1 == mCurrentCar.callingTest) {
							mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_READ_TIME_OUT,
									2000);
						} else {
							mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_READ_TIME_OUT, 500);
							 mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_READ_TIME_OUT,
							 2000);
						}
					} else {
						if (1 == mCurrentCar.callingTest) {
							mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT,
									2000);
						} else {
							mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT, 500);
						}
					}

				}
			}
		}
	}

	private void sendNextfeateCommand(CommandCar car) {
		synchronized (this) {
			Log.e("zyl", (mCurrentCar.getDataMeaning() + "LLL"));
			if(car!=null&&car.getDataMeaning() == DataMeaning.READ_PARAMETERS)
			{
				mCurrentCarRead=car;
				TIME_OUT_READ++;
			}
				write(car);
			if (car != null) {
				if (car != null
						&& car.getDataMeaning() == DataMeaning.READ_PARAMETERS) {
					if (1 == car.callingTest) {
						mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_READ_TIME_OUT,
								2000);
					} else {
						 mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_READ_TIME_OUT,
								 10000);
					}
				} else {
					if (1 == car.callingTest) {
						mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT,
								2000);
					} else {
						mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIME_OUT, 500);
					}
				}

			}
		}
	}

	/**
	 * A frame whose DataMeaning differs from the in-flight command is ignored. Curve frames go to
	 * the registered command without touching the queue. A matching reply to a sent command
	 * cancels both timeouts. A zero return from callback finishes it and sends the next; a nonzero
	 * return keeps the slot until a later reply returns 0 or clearCurrentCommand frees it.
	 */
	private synchronized void doCallback(InfoCar newInfo) {
		Logger.d(TAG, "doCallback");
		DataMeaning dataMeaning = newInfo.getDataMeaning();
		if (mCurrentCar != null && dataMeaning != mCurrentCar.getDataMeaning()) {
			Logger.d(TAG, "doCallback not currentCar return!");
			return;
		}
		switch (dataMeaning) {
		case READ_CURVE_PARAMETERS:

			if (!readCurveParameters.isEmpty()) {
				CommandCar car = readCurveParameters.peek();
				car.callback(newInfo.getData());
			}
			Logger.d(TAG, "READ_CURVE_PARAMETERS return!");
			return;
		default:
			break;
		}
		if (mCurrentCar != null && mCurrentCar.isSend()) {
			TIME_OUT_READ=0;
			mCurrentCarRead=null;
			int waitRxToWriteTime = mCurrentCar.callback(newInfo.getData());
			mTimeoutHandler.removeMessages(MESSAGE_TIME_OUT);
			 mTimeoutHandler.removeMessages(MESSAGE_READ_TIME_OUT);
			
			if (waitRxToWriteTime == 0) {
				if (mCurrentCar != null) {
					mCurrentCar.setmFinish(true);
				}
				sendNextCommand();
			}
		}

	}

	/**
	 * Works only while STATE_CONNECTED. A GATT link is disconnected and closed before stop()
	 * broadcasts the loss; stop() also nulls mConnectedThread, so the socket branch runs only on a
	 * socket link.
	 */
	public void disconnect() {
		if (isConnected()) {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				stop();
			}
			if (mConnectedThread != null) {
				stop();
			}
		}
	}
}
