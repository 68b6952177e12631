/*
 * Turns the zero-speed steps of ZeroSpeedActivity into Bluetooth commands and hands each reply
 * back through callback with a what code that the activity switches on. Reads and writes build
 * their payload from the parameter address and byte length given to the constructor. Each try-run
 * handler sends an operating command, gets the reply back as a result message on the same handler,
 * and posts a delayed success message. The start and stop flags, cleared by start() and stop(),
 * let only the first accepted reply schedule success. A separate handler checks the shared
 * elevator status for a fault once a second while observation is on.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.zerospeed;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.BaseRequester;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;

/**
 * Reads, writes and restores the zero-speed parameter, starts and stops the slow-down try run
 * and watches for faults, relaying every reply to the activity as callback(data, what).
 */
public class Requester extends BaseRequester {

	/** 备份零速 */
	public static final int BACKUP_ZERO_SPEED = -100;
	/** 写入零速 1 */
	public static final int WRITE_ZERO_SPEED_1 = 1;
	/** 写入零速 3 */
	public static final int WRITE_ZERO_SPEED_3 = 3;
	/** 恢复参数 */
	public static final int PARAMETERS_RECOVER = -105;

	/**
	 * These are the what codes for the start and stop handlers, and they also reach the activity,
	 * so every code in this class stays distinct from the others in the activity's single switch.
	 */
	public static final int START_INTENT = 10;
	public static final int START_RESULT = 11;
	public static final int START_SUCCESS = 12;
	public static final int START_FAILED = -10;
	public static final int STOP_INTENT_NORMAL = 20;
	public static final int STOP_RESULT_NORMAL = 22;
	public static final int STOP_SUCCESS_NORMAL = 23;
	public static final int STOP_FAILED = -20;
	/** 运行中出现故障 */
	public static final int ERROR_EXIST_STOP = 17;

	/**
	 * Delays are in milliseconds; start() sends its command after DELAY and posts success DELAY
	 * after the first accepted reply, so START_SUCCESS comes at least 4000 ms after start(), while
	 * a stop reports success 3000 ms after its first accepted reply.
	 */
	public static final int DELAY = 2000;
	public static final int DELAY_LONG = 3000;
	private static final int HEART_BEAT_INTERVAL = 1000;

	/**
	 * Every callback goes here; the no-argument Handler constructor ties the handlers below to the
	 * looper of the thread that creates this Requester.
	 */
	private ZeroSpeedActivity mActivity;
	/** Address and byte length of the zero-speed parameter, from the parameter table */
	private String mAddress;
	private int mLength;

	/**
	 * The first accepted start or stop reply sets its flag, so repeats of that reply schedule no
	 * second success.
	 */
	private boolean mStartResultSend;
	private boolean mStopResultSend;
	/**
	 * This starts as true, so the fault heartbeat reports nothing until startObserveErrorHeartBeat
	 * clears it.
	 */
	private boolean mIsObserveErrorHeartBeatStoped = true;

	public Requester(ZeroSpeedActivity activity, String address, int length) {
		mActivity = activity;
		mAddress = address;
		mLength = length;
	}

	public interface RequesterCallback {
		void callback(byte[] data, int what);
	}

	/**
	 * Reads the current zero speed; the reply comes back as BACKUP_ZERO_SPEED.
	 */
	public void backupZeroSpeed() {
		// The read request is the two command-code bytes for the address, then the length as one
		// byte; for example, a 2-byte parameter gives {code0, code1, 0x02}.
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(mAddress));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = (byte) mLength;
		// Without a connected service nothing is sent, and this call leads to no callback.
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler, 1, BACKUP_ZERO_SPEED);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/**
	 * Writes value as the zero speed: two command-code bytes, then the value in the parameter's
	 * length. The result comes back under what as the Long reply turned into bytes.
	 */
	public void writeZeroSpeed(int value, int what) {
		// The write request is the two command-code bytes, then the value spread over mLength
		// bytes, so writing 1 to a 2-byte parameter fills four bytes.
		byte[] currenWriteData = new byte[mLength + 2];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(mAddress));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		System.arraycopy(DataUtil.converInt2Btyes(value, mLength), 0, currenWriteData, 2, mLength);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new WriteParameterValueCommand(currenWriteData, mWriteHandler, what);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/** 恢复零速 */
	public void recoverZeroSpeed(int value) {
		// The answer comes under PARAMETERS_RECOVER, which the activity only checks for a failed
		// write instead of moving the tuning on.
		writeZeroSpeed(value, PARAMETERS_RECOVER);
	}

	/*
	 * 试运行：启动
	 */
	public void start(int message) {
		mStartResultSend = false;
		mStopResultSend = false;
		// Only START_INTENT makes the handler send the command, and the message waits DELAY before
		// it is handled.
		mStartHandler.sendEmptyMessageDelayed(message, DELAY);
	}

	/*
	 * 试运行：减速停车
	 */
	public void stop(int message) {
		mStartResultSend = false;
		mStopResultSend = false;
		// A pending start must not fire after the stop.
		mStartHandler.removeCallbacksAndMessages(null);
		mStopHandler.sendEmptyMessage(message);
	}

	private Handler mStartHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == START_INTENT) {
				if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
						&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
					byte[] currenWriteData = DataUtil.convertHEXString2bytes(makeCommandCode("FF62"));
					// The reply comes back to this same handler as START_RESULT, with the hex
					// reply string in obj.
					CommandCar command = new OperatingCommand(currenWriteData, mStartHandler, START_RESULT);
					ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
				}
			}
			if (msg.what == START_RESULT) {
				// A null reply means no answer: the run did not start.
				if (msg.obj == null) {
					mActivity.callback(new byte[0], START_FAILED);
					return;
				}
				String original = (String) msg.obj;
				Logger.d("运行反馈", original);
				// "01" (running) replies are intermediate; "02" accepts, anything else fails.
				String status = original.substring(4, 6);
				if (OperatingCommand.RUNNING_SUCCESS.equals(status)) {
					if (!mStartResultSend) {
						mStartResultSend = true;
						mStartHandler.sendEmptyMessageDelayed(START_SUCCESS, DELAY);
					}
				} else if (!OperatingCommand.RUNNING.equals(status)) {
					mActivity.callback(new byte[0], START_FAILED);
				}
			}
			if (msg.what == START_SUCCESS) {
				mActivity.callback(new byte[0], START_SUCCESS);
			}
		}
	};

	private Handler mStopHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == STOP_INTENT_NORMAL) {
				if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
						&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
					byte[] currenWriteData = DataUtil.convertHEXString2bytes(makeCommandCode("FF63"));
					CommandCar command = new OperatingCommand(currenWriteData, mStopHandler, STOP_RESULT_NORMAL);
					ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
				}
			}
			if (msg.what == STOP_RESULT_NORMAL) {
				if (msg.obj == null) {
					mActivity.callback(new byte[0], STOP_FAILED);
					return;
				}
				String original = (String) msg.obj;
				Logger.d("停止反馈", original);
				String status = original.substring(4, 6);
				if (OperatingCommand.RUNNING_SUCCESS.equals(status)) {
					if (!mStopResultSend) {
						mStopResultSend = true;
						// The car gets DELAY_LONG to come to a standstill at zero speed.
						mStopHandler.sendEmptyMessageDelayed(STOP_SUCCESS_NORMAL, DELAY_LONG);
					}
				} else if (!OperatingCommand.RUNNING.equals(status)) {
					mActivity.callback(new byte[0], STOP_FAILED);
				}
			}
			if (msg.what == STOP_SUCCESS_NORMAL) {
				// Clearing the flag here lets a later accepted reply schedule another success
				// without a new stop() call.
				mStopResultSend = false;
				mActivity.callback(new byte[0], STOP_SUCCESS_NORMAL);
			}
		}
	};

	/**
	 * Replies to reads; a null obj is forwarded as null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null obj means the read got no answer; the activity treats a null array as a data
			// error and writes the backup back.
			if (msg.obj == null) {
				mActivity.callback(null, msg.what);
			} else {
				mActivity.callback((byte[]) msg.obj, msg.what);
			}
		}
	};

	/**
	 * Replies to writes: the Long result turned into bytes, or null when the write got no answer.
	 */
	private final Handler mWriteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				mActivity.callback(null, msg.what);
			} else {
				// The activity reads these bytes back with getLong and takes 1 as a successful
				// write.
				mActivity.callback(DataUtil.longToByte((Long) msg.obj), msg.what);
			}
		}
	};

	/** 故障观察心跳开始 */
	public void startObserveErrorHeartBeat() {
		mIsObserveErrorHeartBeatStoped = false;
		// Clearing first leaves a single tick chain even when observation is started twice.
		mObserveErrorHeartBeatHandler.removeCallbacksAndMessages(null);
		mObserveErrorHeartBeatHandler.sendEmptyMessage(0);
	}

	/** 故障观察心跳结束 */
	public void stopObserveErrorHeartBeat() {
		mIsObserveErrorHeartBeatStoped = true;
		mObserveErrorHeartBeatHandler.removeCallbacksAndMessages(null);
	}

	private Handler mObserveErrorHeartBeatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The next tick is scheduled before the check, so ticks keep coming until
			// stopObserveErrorHeartBeat removes them.
			sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
			if (!mIsObserveErrorHeartBeatStoped) {
				if (ZeroSpeedActivity.mElevatorStatusData.getIsError(mActivity)) {
					// This is reported on every tick while the fault lasts, with a one-byte
					// payload of 1; slowDownFailed and setButtonsStop in the activity stop the
					// heartbeat.
					mActivity.callback(DataUtil.converInt2Btyes(1, 1), ERROR_EXIST_STOP);
				}
			}
		}
	};
}
