/*
 * Drives an elevator controller over Bluetooth for the no-compensation tuning screen: each public
 * read or write method packs a parameter address into a short byte frame and queues it on the
 * Bluetooth service, and the replies come back through the inner handlers, which pass the bytes
 * and a request code to the activity's callback. Reads send two command-code bytes plus a length
 * byte, writes send two command-code bytes plus a two-byte value, and the backup reads reuse the
 * live addresses under separate negative codes. Start and stop run as message-driven steps on
 * mStartHandler and mStopHandler, sharing two flags so each attempt reports success once. Curve
 * data arrives unrequested through a broadcast registration that startReadCurve opens and
 * stopReadCurve closes. Every send is skipped silently when the service is missing or
 * disconnected, so no callback follows in that case.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.BaseRequester;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteCommandIntelligent;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;

public class Requester extends BaseRequester {
	
	//读取：电梯层数
	private static final String	ADDRESS_TOTAL_FLOOR = "A000";
	/**
	 * Request code for the floor-count read; mHandler hands it to the activity unchanged as the
	 * callback's what value.
	 */
	public static final int READ_TOTAL_FLOOR = 11;
	
	/**
	 * Code attached to every non-null curve frame forwarded by RequestWaveCommand.callback.
	 */
	public static final int CURVE = 100; // 曲线
	/**
	 * Codes 10, 11, 12 and -10 step the start sequence on mStartHandler: START_INTENT sends the
	 * run command, START_RESULT carries its reply, and START_SUCCESS or START_FAILED are forwarded
	 * to the activity.
	 */
	public static final int START_INTENT = 10;
	public static final int START_RESULT = 11;
	public static final int START_SUCCESS = 12;
	public static final int START_FAILED = -10;
	public static final int STOP_INTENT_ERROR = 21;
	/**
	 * Stop codes are handled on mStopHandler; the normal chain (20, 22, 23) and the overflow chain
	 * (30, 31, 32) send the same command and differ only in the codes they use, and both report
	 * STOP_FAILED on a rejected reply.
	 */
	public static final int STOP_RESULT_NORMAL = 22;
	public static final int STOP_SUCCESS_NORMAL = 23;
	public static final int STOP_FAILED = -20;
	public static final int STOP_INTENT_NORMAL = 20;
	/**
	 * Milliseconds, as taken by sendEmptyMessageDelayed and Thread.sleep: DELAY precedes the start
	 * command, the start success report and each comfort-1 write; DELAY_LONG precedes each stop
	 * success report.
	 */
	public static final int DELAY = 2000;
	public static final int DELAY_LONG = 3000;
	public static final int STOP_INTENT_OVERFLOW = 30;
	public static final int STOP_RESULT_OVERFLOW = 31;
	public static final int STOP_SUCCESS_OVERFLOW = 32;
	public static final int STATUS_MOVE_ONCE_FINISHED = -100;// 电梯一次运行状态已经完成

	/**
	 * Listener created by startReadCurve and kept so stopReadCurve can unregister that same
	 * instance.
	 */
	private RequestWaveCommand mRequestWaveCommand;
	
	//读取：开闸时间
	public static final String	ADDRESS_OPEN_BRAKE_TIME = "A006";
	/**
	 * Positive codes from here on tag read and write replies routed through mHandler; the activity
	 * tells the operations apart only by these values.
	 */
	public static final int	READ_OPEN_BRAKE_TIME = 0;
	public static final int WRITE_OPEN_BRAKE_TIME = 1;
	
	//读取：停车后还允许补偿多长时间
	public static final String	ADDRESS_NO_COMPENSATION_EFFECT_TIME = "816C";
	public static final int	WRITE_NO_COMPENSATION_EFFECT_TIME = 2;
	 
	//读取：无补偿舒适度1（含备份值-104）
	public static final String	ADDRESS_NO_COMPENSATION_RATIO1= "816A";
	public static final int	WRITE_NO_COMPENSATION_RATIO1 = 5;
	public static final int	WRITE_NO_COMPENSATION_RATIO1_ERROR = 6;
	
	//读取：无补偿舒适度2（含备份值-101）
	public static final String	ADDRESS_NO_COMPENSATION_RATIO2 = "8188";
	public static final int	WRITE_NO_COMPENSATION_RATIO2 = 3;
	
	//读取：无补偿舒适度参考值义（含备份值-102）
	public static final String	ADDRESS_NO_COMPENSATION_RATIO_COEFFICIENT = "818A";
	public static final int	WRITE_NO_COMPENSATION_RATIO_COEFFICIENT = 4;
	
	//读取：电梯带补偿还是不带补偿
	public static final String	ADDRESS_COMPENSATION_ENABLED = "8158";
	/**
	 * Negative codes mark configuration reads; the BACKUP_ codes below reuse the live addresses,
	 * so the activity can tell a backup read from an ordinary one by code alone.
	 */
	public static final int	READ_COMPENSATION_ENABLED = -1;
	
	//读取：电动机类型参数
	public static final String	ADDRESS_PG_TYPE = "8186";
	public static final int	READ_PG_TYPE = -2;
	
	//读取：备份无补偿舒适度1
	public static final int	BACKUP_NO_COMPENSATION_RATIO1 = -104;
	
	//读取：备份无补偿舒适度2
	public static final int	BACKUP_NOCOMPENSATIONRATIO2 = -101;
	
	//读取：备份开闸时间
	public static final int	BACKUP_OPEN_BRAKE_TIME = -103;
	
	//读取：备份停车后可补偿时间
	public static final int	BACKUP_NOCOMPENSATIONEFFECTTIME = -100;
	
	//读取：备份无补偿舒适度参考值
	public static final int	BACKUP_NO_COMPENSATION_RATIO_COEFFICIENT = -102;
	
	//恢复参数
	public static final int PARAMETERS_RECOVER = -105;
	
	// 不带补偿调试Activity
	private UnPIActivity mActivity;
	// 蓝牙连接Service
	private BluetoothService 		mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
	
	/**
	 * Set when the first accepted start reply schedules START_SUCCESS; later accepted replies are
	 * ignored until start or stop clears it.
	 */
	private boolean mStartResultSend;// 启动结果是否已经发出
	
	/**
	 * Same guard for stop replies; besides start and stop, every mStartHandler message and the
	 * stop success and failure steps clear it.
	 */
	private boolean mStopResultSend;// 停止结果是否已经发出

	/**
	 * The handler fields are built during construction with the no-argument Handler constructor,
	 * so this must run on a thread with a Looper, normally the UI thread.
	 */
	public Requester(UnPIActivity activity) {
		mActivity = activity;
	}
	
	//写下电梯有无补偿时间
	public void writeNoCompensationEffectTime(int writeValue) {
		// Frame is [two command-code bytes, two value bytes]: the address string becomes the code
		// bytes and writeValue is converted to two bytes by converInt2Btyes; the reply reaches
		// mHandler as WRITE_NO_COMPENSATION_EFFECT_TIME.
		byte[] currenWriteData = new byte[4];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_EFFECT_TIME));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		byte[] writedata = DataUtil.converInt2Btyes(writeValue, 2);
		System.arraycopy(writedata, 0, currenWriteData, 2, 2);
		// Uses the service captured at construction; if it was null then or is disconnected now,
		// nothing is sent.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new WriteCommandIntelligent(currenWriteData,
					mHandler, WRITE_NO_COMPENSATION_EFFECT_TIME);
			mBluetoothService.sendCommand(command);
		}
	}
	
	// 写下电梯无补偿舒适度2
	public void writeNoCompensationRatio2(int writeValue) {
		// Same four-byte write frame as writeNoCompensationEffectTime, aimed at the comfort-2
		// address and reported as WRITE_NO_COMPENSATION_RATIO2.
		byte[] currenWriteData = new byte[4];
		byte[] cmdcodedatabyte = DataUtil
				.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO2));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		byte[] writedata = DataUtil.converInt2Btyes(writeValue, 2);
		System.arraycopy(writedata, 0, currenWriteData, 2, 2);
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new WriteCommandIntelligent(currenWriteData,
					mHandler, WRITE_NO_COMPENSATION_RATIO2);
			mBluetoothService.sendCommand(command);
		}
	}
	
	public void writeNoCompensationRatioCoefficient(int writeValue) {
		// Writes the comfort reference value with the same frame layout; the reply comes back as
		// WRITE_NO_COMPENSATION_RATIO_COEFFICIENT.
		byte[] currenWriteData = new byte[4];
		byte[] cmdcodedatabyte = DataUtil
				.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO_COEFFICIENT));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		byte[] writedata = DataUtil.converInt2Btyes(writeValue, 2);
		System.arraycopy(writedata, 0, currenWriteData, 2, 2);
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new WriteCommandIntelligent(currenWriteData,
					mHandler, WRITE_NO_COMPENSATION_RATIO_COEFFICIENT);
			mBluetoothService.sendCommand(command);
		}
	}
	
	public void readOpenBrakeTime() {
		// Read frame: two command-code bytes then a length byte; this read asks for 2, while the
		// compensation, motor-type and floor reads ask for 1.
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil
				.convertHEXString2bytes(DataUtil
						.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 2; // 长度
		if (mBluetoothService != null
				&& mBluetoothService.isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					READ_OPEN_BRAKE_TIME);
			mBluetoothService.sendCommand(command);
		}
	}
	
	public void writeOpenBrakeTime(int writeValue) {
		// Writes the address readOpenBrakeTime reads, so a read under code 0 and a write under
		// code 1 cover the same value.
		byte[] currenWriteData = new byte[4];
		byte[] cmdcodedatabyte = DataUtil
				.convertHEXString2bytes(DataUtil
						.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		byte[] writedata = DataUtil.converInt2Btyes(writeValue, 2);
		System.arraycopy(writedata, 0, currenWriteData, 2, 2);
		if (mBluetoothService != null
				&& mBluetoothService.isConnected()) {
			CommandCar command = new WriteCommandIntelligent(currenWriteData, mHandler,
					WRITE_OPEN_BRAKE_TIME);
			mBluetoothService.sendCommand(command);
		}
	}
	
	// 写下电梯无补偿舒适度1
	public void writeNoCompensationRatio1(int writeValue) {

		// Sleeps DELAY (2000 ms) on the calling thread before building the frame, so the call
		// returns at least two seconds later; an interrupt only prints the stack trace and the
		// write still goes out.
		try {
			Thread.sleep(DELAY);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] currenWriteData = new byte[4];
		byte[] cmdcodedatabyte = DataUtil
				.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO1));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		byte[] writedata = DataUtil.converInt2Btyes(writeValue, 2);
		System.arraycopy(writedata, 0, currenWriteData, 2, 2);
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new WriteCommandIntelligent(currenWriteData,
					mHandler, WRITE_NO_COMPENSATION_RATIO1);
			mBluetoothService.sendCommand(command);
		}
	}
	
	// 写下电梯无补偿舒适度1
	public void writeNoCompensationRatio1(int writeValue, int commandType) {

		// Same delayed write as the one-argument version, but the reply comes back under the
		// caller's commandType, so one address can report under different codes such as
		// WRITE_NO_COMPENSATION_RATIO1_ERROR.
		try {
			Thread.sleep(DELAY);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] currenWriteData = new byte[4];
		byte[] cmdcodedatabyte = DataUtil
				.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO1));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		byte[] writedata = DataUtil.converInt2Btyes(writeValue, 2);
		System.arraycopy(writedata, 0, currenWriteData, 2, 2);
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new WriteCommandIntelligent(currenWriteData,
					mHandler, commandType);
			mBluetoothService.sendCommand(command);
		}
	}

	// 读取电梯是否带补偿
	public void readCompensationEnabled() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_COMPENSATION_ENABLED));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		// Length 1 here, against 2 for the brake-time and backup reads of other addresses.
		currenWriteData[2] = 1; // 长度
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData,
					mHandler, 1,
					READ_COMPENSATION_ENABLED);
			mBluetoothService.sendCommand(command);
		}
	}
	
	// 读取电梯电动机类型
	public void readPgType() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_PG_TYPE));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 1; //长度
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData,
					mHandler, 1,
					READ_PG_TYPE);
			mBluetoothService.sendCommand(command);
		}
	}
	
	/*
	 * 读取电梯层数
	 */
	public void readFloorCount() {
		// Unlike the earlier methods, this one and the backup and recover methods fetch the
		// service from ExpertSystemMobileActivityGroup on every check, so they see a service that
		// was set after this Requester was built.
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_TOTAL_FLOOR));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 1;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					READ_TOTAL_FLOOR);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}
	
	/**
	 * Pairs the reply bytes with a request code, the same (data, what) shape mActivity.callback
	 * receives throughout.
	 */
	public interface RequesterCallback {
		void callback(byte[] data, int what);
	}
	
	/*
	 * 开始需要曲线数据
	 */
	public void startReadCurve() {
		if (mBluetoothService != null&& mBluetoothService.isConnected()) {
			// Registers a listener for frames the service delivers without a per-frame request;
			// the request bytes come from generalRequestCommand in BaseRequester.
			mRequestWaveCommand = new RequestWaveCommand(generalRequestCommand(2,2,1,0,"6000","6453","6454","0000"));
			mBluetoothService.registerBroadcastData(mRequestWaveCommand);
		}
	}
	/*
	 * 被动接收数据
	 */
	class RequestWaveCommand extends CommandCar {
		public RequestWaveCommand(byte[] cmdCodeBytes) {
			super(CommunicationDataCar.DataMeaning.READ_CURVE_PARAMETERS, cmdCodeBytes);
		}

		@Override
		public int callback(byte[] data) {
			// Null frames are dropped; each non-null frame goes to the activity as CURVE, and 0 is
			// returned for every frame.
			if (data != null) {
				mActivity.callback(data, CURVE);
			}
			return 0;
		}
	
	}
	
	/*
	 * 停止读取数据
	 */
	public void stopReadCurve() {
		if (mBluetoothService!= null && mBluetoothService.isConnected()) {
			// Unregisters only while connected; if the link has already dropped, the call does
			// nothing.
			if (mRequestWaveCommand != null) {
				mBluetoothService.unRegisterBroadcastData(mRequestWaveCommand);
			}
		}
	}
	
	/*
	 * 启动按钮
	 */
	public void start(int message) {
		// Clears both guards so the new attempt can report, then posts the message after DELAY;
		// only START_INTENT makes mStartHandler send the run command, while other codes jump
		// straight to their later steps.
		mStartResultSend = false;
		mStopResultSend = false;
		mStartHandler.sendEmptyMessageDelayed(message, DELAY);
		Logger.d("发送动作","once");

	}
	/*
	 * 启动界面上的停止按钮
	 */
	public void stop(int message) {
		mStartResultSend = false;
		mStopResultSend = false;
		// Drops every pending start step, including a delayed START_SUCCESS, so no start success
		// is reported after a stop; the stop message is posted with no delay.
		mStartHandler.removeCallbacksAndMessages(null);
		mStopHandler.sendEmptyMessage(message);
	}
	
	private Handler mStartHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every start-handler message clears the stop guard.
			mStopResultSend = false;
			if (msg.what == START_INTENT) {
				if (mBluetoothService != null
						&& mBluetoothService.isConnected()) {
					// Run command FF62 goes out as an OperatingCommand that is given this same
					// handler and START_RESULT as its reply target.
					byte[] currenWriteData = DataUtil.convertHEXString2bytes(
							makeCommandCode("FF62"));
					CommandCar command = new OperatingCommand(currenWriteData,
							mStartHandler, START_RESULT);
					mBluetoothService.sendCommand(command);
				}
			}
			if (msg.what == START_RESULT) {
				if (msg.obj != null) {
					// The reply is a hex string and characters 4 and 5 hold its third byte, where
					// "02" means accepted; the string must be at least six characters or substring
					// throws.
					String original = (String) msg.obj;
					Logger.d("运行反馈",original);
					// Example: the first reply with 02 there schedules START_SUCCESS after 2000
					// ms, a second one within the same attempt is ignored by the guard, and any
					// other value reports START_FAILED at once.
					if ("02".equals(original.substring(4, 6))) {
						if (!mStartResultSend) {
							mStartResultSend = true;
							mStartHandler.sendEmptyMessageDelayed(START_SUCCESS,
									DELAY);
						}
					} else {
						mStartHandler.sendEmptyMessage(START_FAILED);
					}
				}
			}
			if (msg.what == START_SUCCESS) {
				mStopResultSend = false;
				// Success and failure carry an empty byte array, so the code alone tells the
				// outcome.
				mActivity.callback(new byte[0], START_SUCCESS);
			}
			if (msg.what == START_FAILED) {
				mStopResultSend = false;
				mActivity.callback(new byte[0], START_FAILED);
			}
		}
		
	};
	
	
	/*
	 * 停止启动界面的按钮发给软件
	 */
	
	private Handler mStopHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Normal stop sends FF63 with this handler and STOP_RESULT_NORMAL as its reply target.
			if (msg.what == STOP_INTENT_NORMAL) {
				if (mBluetoothService != null
						&& mBluetoothService.isConnected()) {
					byte[] currenWriteData = DataUtil.convertHEXString2bytes(
							makeCommandCode("FF63"));
					CommandCar command = new OperatingCommand(currenWriteData,
							mStopHandler, STOP_RESULT_NORMAL);
					mBluetoothService.sendCommand(command);
				}
			}

			if (msg.what == STOP_RESULT_NORMAL) {
				if (msg.obj != null) {
					String original = (String) msg.obj;
					Logger.d("停止反馈",original);
					// Same third-byte check as the start reply, but success is reported only after
					// DELAY_LONG (3000 ms), and mStopResultSend keeps duplicate accepted replies
					// from scheduling a second report.
					if ("02".equals(original.substring(4, 6))) {
						if (!mStopResultSend) {
							mStopResultSend = true;
							mStopHandler.sendEmptyMessageDelayed(
									STOP_SUCCESS_NORMAL, DELAY_LONG);
						}
					} else {
						mStopHandler.sendEmptyMessage(STOP_FAILED);
					}
				}
			}
			if (msg.what == STOP_SUCCESS_NORMAL) {
				mStopResultSend = false;
				mActivity.callback(new byte[0], STOP_SUCCESS_NORMAL);
			}

			if (msg.what == STOP_FAILED) {
				mStopResultSend = false;
				mActivity.callback(new byte[0], STOP_FAILED);
			}
			
			// Overflow stop sends the same FF63 command; only the reply and success codes differ,
			// so the activity can tell which stop it asked for.
			if (msg.what == STOP_INTENT_OVERFLOW) {
				if (mBluetoothService != null
						&& mBluetoothService.isConnected()) {
					byte[] currenWriteData = DataUtil.convertHEXString2bytes(
							makeCommandCode("FF63"));
					CommandCar command = new OperatingCommand(currenWriteData,
							mStopHandler, STOP_RESULT_OVERFLOW);
					mBluetoothService.sendCommand(command);
				}
			}
			if (msg.what == STOP_RESULT_OVERFLOW) {
				if (msg.obj != null) {
					String original = (String) msg.obj;
					Logger.d("停止反馈",original);
					if ("02".equals(original.substring(4, 6))) {
						if (!mStopResultSend) {
							mStopResultSend = true;
							mStopHandler.sendEmptyMessageDelayed(
									STOP_SUCCESS_OVERFLOW, DELAY_LONG);
						}
					} else {
						mStopHandler.sendEmptyMessage(STOP_FAILED);
					}
				}
			}
			if (msg.what == STOP_SUCCESS_OVERFLOW) {
				mStopResultSend = false;
				mActivity.callback(new byte[0], STOP_SUCCESS_OVERFLOW);
			}
		}
		
	};
	/**
	 * Forwards read and write replies under their request code; a reply with a null obj produces
	 * no callback at all.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				mActivity.callback((byte[]) msg.obj, msg.what);
			}
		}

	};
	
	/**
	 * Used only by recoverParameters: a null payload reports the write as failed with null data,
	 * otherwise the payload is cast to Long and turned into bytes by DataUtil.longToByte before
	 * the callback.
	 */
	private final Handler mWriteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.obj == null) {
				// 写值失败
				mActivity.callback(null, msg.what);
			} else {
				// 写值成功
				mActivity.callback(DataUtil.longToByte((Long) msg.obj),msg.what);
			}
		}
	};
	
	/**
	 * Backup reads mirror reads of the live addresses with length 2, but report under the negative
	 * BACKUP_ codes.
	 */
	public void backupNoCompensationEffectTime() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_NO_COMPENSATION_EFFECT_TIME));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 2; //长度
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					BACKUP_NOCOMPENSATIONEFFECTTIME);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}
	public void backupNoCompensationRatio2() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO2));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 2;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					BACKUP_NOCOMPENSATIONRATIO2);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void backupNoCompensationRatioCoefficient() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO_COEFFICIENT));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 2; // 长度
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					BACKUP_NO_COMPENSATION_RATIO_COEFFICIENT);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}
	
	public void backupOpenBrakeTime() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 2; // 长度
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					BACKUP_OPEN_BRAKE_TIME);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}
	
	/**
	 * Reads the comfort-1 address under BACKUP_NO_COMPENSATION_RATIO1, the last of the five backup
	 * reads, which match the five addresses recoverParameters writes back.
	 */
	public void backupNoCompensationRatio1() {
		byte[] currenWriteData = new byte[3];
		byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
				.makeCommandCode(ADDRESS_NO_COMPENSATION_RATIO1));
		currenWriteData[0] = cmdcodedatabyte[0];
		currenWriteData[1] = cmdcodedatabyte[1];
		currenWriteData[2] = 2; // 长度
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			CommandCar command = new ReadParameterCommand(currenWriteData, mHandler,
					1,
					BACKUP_NO_COMPENSATION_RATIO1);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}
	
	// 按顺序写回各参数值：停车补偿时间、舒适度2、舒适度参考值、开闸时间、舒适度1
	public void recoverParameters(int[] values) {
		// values must follow the order in the method comment: index 0 effect time, 1 comfort 2, 2
		// reference value, 3 brake time, 4 comfort 1. Each write is queued at once without waiting
		// for the previous reply, and all report PARAMETERS_RECOVER, so their replies cannot be
		// told apart by code.
		for(int i=0;i<values.length;i++) {
			byte[] currenWriteData = new byte[4];
			String address = "";
			switch (i) {
			case 0:
				address = ADDRESS_NO_COMPENSATION_EFFECT_TIME;
				break;
				
			case 1:
				address = ADDRESS_NO_COMPENSATION_RATIO2;
				break;

			case 2:
				address = ADDRESS_NO_COMPENSATION_RATIO_COEFFICIENT;
				break;
				
			case 3:
				address = ADDRESS_OPEN_BRAKE_TIME;
				break;
				
			case 4:
				address = ADDRESS_NO_COMPENSATION_RATIO1;
				break;
			}
			byte[] cmdcodedatabyte = DataUtil.convertHEXString2bytes(DataUtil
					.makeCommandCode(address));
			currenWriteData[0] = cmdcodedatabyte[0];
			currenWriteData[1] = cmdcodedatabyte[1];
			// Each value goes out as two bytes after its two command-code bytes, the same layout
			// as the single writes, but through WriteParameterValueCommand and mWriteHandler.
			byte[] writedata = DataUtil.converInt2Btyes(values[i], 2);
			System.arraycopy(writedata, 0, currenWriteData, 2, 2);
			if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
					&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				CommandCar command = new WriteParameterValueCommand(
						currenWriteData, mWriteHandler, PARAMETERS_RECOVER);
				ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
			}
		}
	}
}
