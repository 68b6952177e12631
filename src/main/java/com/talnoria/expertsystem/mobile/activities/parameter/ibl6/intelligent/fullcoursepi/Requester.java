package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.BaseRequester;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteCommandIntelligent;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;

public class Requester extends BaseRequester {

	private PIActivity mActivity;
	/**
	 * Delay in milliseconds between ticks of each polling loop, since sendEmptyMessageDelayed
	 * takes milliseconds.
	 */
	private static final int HEART_BEAT_INTERVAL = 1000;

	/**
	 * Each request passes one of these constants as its tag, which returns as msg.what or as the
	 * flag of mActivity.callback; read replies, write replies and loop events all share that one
	 * callback, so the values must stay distinct.
	 */
	public static final int READ_NOMINAL_SPEED = 0;
	public static final int READ_NOMINAL_RATE = 1;
	public static final int CALCULATE_RUNNING_RANGE = 2;
	public static final int READ_PARAMETER_I = 3;
	public static final int WRITE_PARAMETER_I = 4;
	public static final int WRITE_PARAMETER_P = 5;
	public static final int CURVE = 6;
	public static final int RUN_FINISHED = 7;
	public static final int READ_F110 = 8;
	public static final int WRITE_CURVE_B1 = 11;
	public static final int WRITE_CURVE_B2 = 12;
	public static final int WRITE_CURVE_P1 = 13;
	public static final int WRITE_CURVE_P2 = 14;
	public static final int WRITE_CURVE_P3 = 15;
	public static final int WRITE_CURVE_P4 = 16;
	public static final int ERROR_EXIST_STOP = 17;
	public static final int CHECK_RANGE_ABLED_LOWER = 18;
	public static final int CHECK_RANGE_ABLED_UPPER = 19;
	public static final int OBSERVE_IS_REPAIR = 20;
	public static final int HALFWAY_CUT_RUN_AGAIN = 21;
	public static final int RUN_TO_START = 22;
	public static final int BACKUP_P = 23;
	public static final int BACKUP_I = 24;
	public static final int BACKUP_B1 = 25;
	public static final int BACKUP_B2 = 26;
	public static final int BACKUP_P1 = 27;
	public static final int BACKUP_P2 = 28;
	public static final int BACKUP_P3 = 29;
	public static final int BACKUP_P4 = 30;
	public static final int PARAMETERS_RECOVER = 31;
	public static final int WRITE_PARAMETER_P_FINISH = 51;
	/**
	 * Captures the object held in PIActivity.mElevatorStatusData when this Requester is built, so
	 * that field must be set before construction.
	 */
	private ElevatorStatusData mElevatorStatusData = PIActivity.mElevatorStatusData;
	/**
	 * Holds the latest registered curve request; stopReadCurve can unregister only this one, so
	 * stop before starting again.
	 */
	RequestWaveCommand mRequestWaveCommand;
	/**
	 * Each of the three loops runs only while its flag is false; the start and stop methods are
	 * the only writers.
	 */
	private boolean mIsObserveInitHeartBeatStoped = true;
	private boolean mIsRunningObserveHeartBeatStoped = true;
	private boolean mIsObserveRepairHeartBeatStoped = true;
	/**
	 * Set once the run has turned at the upper floor, and needed before arrival at the lower floor
	 * counts as RUN_FINISHED.
	 */
	private boolean mIsRunned = false;
	/**
	 * Arm-then-fire flags: set while the car stands at a floor with the door showing the unlock
	 * text, acted on at the first later tick where the door text differs. The init and running
	 * loops share them, and only stopRunningObserveHeartBeat resets both.
	 */
	private boolean mHasLowLevel = false;
	private boolean mHasTopLevel = false;

	public Requester(PIActivity activity) {
		mActivity = activity;
	}

	/**
	 * Loop used while bringing the car to the range lower floor; once the car leaves the unlock
	 * door state there, it writes P and stops itself.
	 */
	private Handler mObserveInitHeartBeatHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Rescheduled before any early return, so a stopped flag or a dropped link does not
			// end the chain; only removeCallbacksAndMessages in the stop method cancels the
			// pending message.
			sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
			if (mIsObserveInitHeartBeatStoped) {
				return;
			}

			if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
					|| !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				return;
			}

			String speedString = mElevatorStatusData.getLiftSpeed(mActivity);
			int floor = mElevatorStatusData.getFloorNumber(mActivity);
			// The speed is matched as the exact text "0.00m/s", so any other formatting of a
			// standing car will not match.
			if (floor == PIActivity.mRunningRangeLower && "0.00m/s".equals(speedString)) {
				String doorStatus = mActivity.getResources().getString(R.string.debugtool_door_unlock);
				if (doorStatus.equals(mElevatorStatusData.getDoorStatus(mActivity))) {
					mHasLowLevel = true;
				} else {
					if (mHasLowLevel) {
						// P is m times 1000, sent through writeParameterP, which copies only two
						// bytes of the value, so the product must fit that width. Example: m = 2
						// gives 2000.
						PIActivity.p = PIActivity.m * 1000;
						writeParameterP(PIActivity.p);
						stopObserveInitHeartBeat();
						mHasLowLevel = false;
					}
				}
			}
			// At the top floor, the same arm-then-fire pattern re-sends the WriteInnerCommand with
			// mRunningRangeLower - 1 instead of writing P.
			if (floor == PIActivity.mTotalFloor && "0.00m/s".equals(speedString)) {
				String doorStatus = mActivity.getResources().getString(R.string.debugtool_door_unlock);
				if (doorStatus.equals(mElevatorStatusData.getDoorStatus(mActivity))) {
					mHasTopLevel = true;
				} else {
					if (mHasTopLevel) {
						WriteInnerCommand command = new WriteInnerCommand((PIActivity.mRunningRangeLower - 1), null);
						ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
						mHasTopLevel = false;
					}
				}
			}

			// This block shares mHasLowLevel with the lower-floor block. If mRunningRangeLower is
			// 1, both blocks run on the same tick: the first writes P and clears the flag, so this
			// block then sees false and sends nothing. Moving the first block below this one would
			// change that.
			if (floor == 1 && "0.00m/s".equals(speedString)) {
				String doorStatus = mActivity.getResources().getString(R.string.debugtool_door_unlock);
				if (doorStatus.equals(mElevatorStatusData.getDoorStatus(mActivity))) {
					mHasLowLevel = true;
				} else {
					if (mHasLowLevel) {
						WriteInnerCommand command = new WriteInnerCommand((PIActivity.mRunningRangeLower - 1), null);
						ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
						mHasLowLevel = false;
					}
				}
			}
		}
	};

	/**
	 * Loop for the run itself: detects turning at the upper floor, arrival at the lower floor and
	 * stops at any floor in between.
	 */
	private Handler mRunningObserveHeartBeatHandler = new Handler() {
		public void handleMessage(Message msg) {
			sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
			if (mIsRunningObserveHeartBeatStoped) {
				return;
			}
			if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
					|| !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				return;
			}
			boolean isError = mElevatorStatusData.getIsError(mActivity);
			// An error is checked on every tick, so P is written again with
			// WRITE_PARAMETER_P_FINISH on each tick while the error persists.
			if (isError) {
				writeParemeterPFinish(PIActivity.m * 1000);
			}

			String speedString = mElevatorStatusData.getLiftSpeed(mActivity);
			int floor = mElevatorStatusData.getFloorNumber(mActivity);

			// After a stop at the upper floor with the door unlocked and then leaving that state,
			// the run turns back toward the start and RUN_TO_START is reported once, because
			// mHasTopLevel is cleared.
			if (floor == PIActivity.mRunningRangeUpper && "0.00m/s".equals(speedString)) {
				String doorStatus = mActivity.getResources().getString(R.string.debugtool_door_unlock);
				if (doorStatus.equals(mElevatorStatusData.getDoorStatus(mActivity))) {
					mHasTopLevel = true;
				} else {
					if (mHasTopLevel) {
						mIsRunned = true;
						WriteInnerCommand command = new WriteInnerCommand((PIActivity.mRunningRangeLower - 1), null);
						ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
						mHasTopLevel = false;
						mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_TO_START);
					}
				}
			}
			// Unlike the other checks, this one ignores the door and fires on the first standing
			// tick at the lower floor after the turn, reporting RUN_FINISHED once because
			// mIsRunned is cleared.
			if (mIsRunned && floor == PIActivity.mRunningRangeLower && "0.00m/s".equals(speedString)) {
				mIsRunned = false;
				mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_FINISHED);
			}
			// A standing car at any floor other than the two range ends, with the door unlocked,
			// is reported as HALFWAY_CUT_RUN_AGAIN on every tick while that holds, and mIsRunned
			// is cleared so a later arrival at the lower floor does not count as finished.
			if ("0.00m/s".equals(speedString) && floor != PIActivity.mRunningRangeUpper
					&& floor != PIActivity.mRunningRangeLower) {
				String doorStatus = mActivity.getResources().getString(R.string.debugtool_door_unlock);
				if (doorStatus.equals(mElevatorStatusData.getDoorStatus(mActivity))) {
					mIsRunned = false;
					mActivity.callback(DataUtil.converInt2Btyes(1, 1), HALFWAY_CUT_RUN_AGAIN);
				}
			}
		}
	};

	/**
	 * Loop that reports OBSERVE_IS_REPAIR whenever the lift status flag is outside 1, 5 and 6, and
	 * ERROR_EXIST_STOP whenever an error is present. Both can fire on the same tick, and each
	 * repeats every second while its condition lasts.
	 */
	private Handler mRunningObserveRepairHeartBeatHandler = new Handler() {
		public void handleMessage(Message msg) {
			sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
			if (mIsObserveRepairHeartBeatStoped) {
				return;
			}
			if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
					|| !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				return;
			}

			int liftStatusFlag = mElevatorStatusData.getLiftStatusFlag(mActivity);
			if (liftStatusFlag != 1 && liftStatusFlag != 5 && liftStatusFlag != 6) {
				mActivity.callback(DataUtil.converInt2Btyes(1, 1), OBSERVE_IS_REPAIR);
			}

			boolean isError = mElevatorStatusData.getIsError(mActivity);
			if (isError) {
				mActivity.callback(DataUtil.converInt2Btyes(1, 1), ERROR_EXIST_STOP);
			}
		}
	};

	/**
	 * Passes read replies through unchanged, with msg.what as the request tag; a null obj becomes
	 * a null data array in the callback.
	 */
	public final Handler mReadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				mActivity.callback(null, msg.what);
			} else {
				mActivity.callback((byte[]) msg.obj, msg.what);
			}
		}
	};

	/**
	 * Turns a Boolean reply into one byte, 1 for true and 0 for false, so the activity receives
	 * byte data like every other path. A null obj passes through as null.
	 */
	public final Handler mReadGetEnableHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				mActivity.callback(null, msg.what);

			} else {
				boolean isEanbled = (Boolean) msg.obj;
				if (isEanbled) {
					mActivity.callback(DataUtil.converInt2Btyes(1, 1), msg.what);
				} else {
					mActivity.callback(DataUtil.converInt2Btyes(0, 1), msg.what);
				}

			}
		}
	};

	/**
	 * Write replies carry a Long, which is converted to bytes with DataUtil.longToByte before
	 * being passed on.
	 */
	private final Handler mWriteHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				mActivity.callback(null, msg.what);
			} else {
				mActivity.callback(DataUtil.longToByte((Long) msg.obj), msg.what);
			}
		}
	};

	public void backupParameterP() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_PARAMETER_P);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 2;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_P);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_PARAMETER_I = "807A";

	public void backupParameterI() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_PARAMETER_I);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 2;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_I);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_CURVE_B1 = "A044";

	public void backupB1() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_CURVE_B1);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_B1);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_CURVE_B2 = "A048";

	public void backupB2() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_CURVE_B2);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_B2);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_CURVE_P1 = "A04C";

	public void backupP1() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_CURVE_P1);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_P1);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_CURVE_P2 = "A050";

	public void backupP2() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_CURVE_P2);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_P2);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_CURVE_P3 = "A054";

	public void backupP3() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_CURVE_P3);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_P3);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_CURVE_P4 = "A058";

	public void backupP4() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_CURVE_P4);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, BACKUP_P4);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/**
	 * Expects at least eight values in the order P, I, B1, B2, P1, P2, P3, P4; a shorter array
	 * throws ArrayIndexOutOfBoundsException partway through, after earlier writes were sent. All
	 * eight writes carry PARAMETERS_RECOVER, so their replies cannot be told apart by tag.
	 */
	public void recoverParameters(int[] backupParameterValue) {
		for (int i = 0; i < 8; i++) {
			String tempAddress = "";
			switch (i) {
			case 0:
				tempAddress = ADDRESS_PARAMETER_P;
				break;
			case 1:
				tempAddress = ADDRESS_PARAMETER_I;
				break;
			case 2:
				tempAddress = ADDRESS_CURVE_B1;
				break;
			case 3:
				tempAddress = ADDRESS_CURVE_B2;
				break;
			case 4:
				tempAddress = ADDRESS_CURVE_P1;
				break;
			case 5:
				tempAddress = ADDRESS_CURVE_P2;
				break;
			case 6:
				tempAddress = ADDRESS_CURVE_P3;
				break;
			case 7:
				tempAddress = ADDRESS_CURVE_P4;
				break;
			default:
				break;
			}
			if (i == 0 || i == 1) {
				byte[] value = new byte[4];
				String tempAddrss = DataUtil.makeCommandCode(tempAddress);
				value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
				value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
				System.arraycopy(DataUtil.converInt2Btyes(backupParameterValue[i], 2), 0, value, 2, 2);
				// The connection is checked again for each write, so a link lost mid-loop just
				// skips the remaining writes without any report.
				if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
						&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
					WriteParameterValueCommand command = new WriteParameterValueCommand(value, mWriteHandler,
							PARAMETERS_RECOVER);
					ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
				}
			} else {
				byte[] value = new byte[6];
				String tempAddrss = DataUtil.makeCommandCode(tempAddress);
				value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
				value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
				System.arraycopy(DataUtil.converInt2Btyes(backupParameterValue[i], 4), 0, value, 2, 4);
				// Curve values are restored with WriteParameterValueCommand, while the
				// writeCurveParameters methods send the same addresses with
				// WriteCommandIntelligent.
				if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
						&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
					WriteParameterValueCommand command = new WriteParameterValueCommand(value, mWriteHandler,
							PARAMETERS_RECOVER);
					ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
				}
			}
		}
	}

	public final static String ADDRESS_NOMINAL_SPEED = "A028";

	public void readNominalSpeed() {

		String tempAddress = DataUtil.makeCommandCode(ADDRESS_NOMINAL_SPEED);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, READ_NOMINAL_SPEED);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_NOMINAL_RATE = "A02C";

	public void readNominalRate() {

		String tempAddress = DataUtil.makeCommandCode(ADDRESS_NOMINAL_RATE);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, READ_NOMINAL_RATE);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_TOTAL_FLOOR = "A000";

	/**
	 * Sends a one-byte read of the total-floor address tagged CALCULATE_RUNNING_RANGE; no range is
	 * computed here, only the read is issued.
	 */
	public void CalculateRunningRange() {

		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_TOTAL_FLOOR);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		address[2] = 1;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, CALCULATE_RUNNING_RANGE);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void readParameterI() {
		String tempAddress = DataUtil.makeCommandCode(ADDRESS_PARAMETER_I);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddress)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddress)[1];
		address[2] = 2;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, READ_PARAMETER_I);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public final static String ADDRESS_PARAMETER_P = "8078";

	/**
	 * Builds the address bytes followed by two bytes of data, matching the width that
	 * readParameterI requests.
	 */
	public void writeParameterI(int data) {
		byte[] value = new byte[4];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_PARAMETER_I);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 2), 0, value, 2, 2);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteParameterValueCommand command = new WriteParameterValueCommand(value, mWriteHandler, WRITE_PARAMETER_I);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/**
	 * If the car already stands at the range lower floor, P is written at once and no loop starts.
	 * Otherwise the init loop starts before the move command is sent, so arrival is watched, and
	 * RUN_TO_START is reported even when the link is down and no command went out.
	 */
	public void initElevatorToRangeLower(int startFloor) {
		if (mElevatorStatusData.getFloorNumber(mActivity) == PIActivity.mRunningRangeLower) {
			PIActivity.p = PIActivity.m * 1000;
			writeParameterP(PIActivity.p);
		} else {
			startObserveInitHeartBeat();
			if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
					&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
				WriteInnerCommand command = new WriteInnerCommand(startFloor, null);
				ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
			}
			mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_TO_START);
		}

	}

	/**
	 * Clears any queued tick before posting a fresh one, so calling start twice still leaves a
	 * single chain of one tick per second.
	 */
	public void startObserveInitHeartBeat() {
		mIsObserveInitHeartBeatStoped = false;
		mObserveInitHeartBeatHandler.removeCallbacksAndMessages(null);
		mObserveInitHeartBeatHandler.sendEmptyMessage(0);
	}

	/**
	 * Leaves mHasLowLevel and mHasTopLevel as they are, so a flag armed here carries into the
	 * running loop.
	 */
	public void stopObserveInitHeartBeat() {
		mIsObserveInitHeartBeatStoped = true;
		mObserveInitHeartBeatHandler.removeCallbacksAndMessages(null);
	}

	public void writeParameterP(int data) {
		byte[] value = new byte[4];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_PARAMETER_P);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 2), 0, value, 2, 2);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteParameterValueCommand command = new WriteParameterValueCommand(value, mWriteHandler, WRITE_PARAMETER_P);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/**
	 * Same payload as writeParameterP but tagged WRITE_PARAMETER_P_FINISH, so the reply can be
	 * told apart from the start-of-run write.
	 */
	public void writeParemeterPFinish(int data) {
		byte[] value = new byte[4];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_PARAMETER_P);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 2), 0, value, 2, 2);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteParameterValueCommand command = new WriteParameterValueCommand(value, mWriteHandler,
					WRITE_PARAMETER_P_FINISH);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void startRunningObserveHeartBeat() {
		mIsRunningObserveHeartBeatStoped = false;
		mRunningObserveHeartBeatHandler.removeCallbacksAndMessages(null);
		mRunningObserveHeartBeatHandler.sendEmptyMessage(0);
	}

	/**
	 * Besides stopping the loop, clears the run and floor flags so the next run starts unarmed.
	 */
	public void stopRunningObserveHeartBeat() {
		mIsRunningObserveHeartBeatStoped = true;
		mRunningObserveHeartBeatHandler.removeCallbacksAndMessages(null);
		mIsRunned = false;
		mHasLowLevel = false;
		mHasTopLevel = false;
	}

	/**
	 * Starting a loop resets no state flags; only stopRunningObserveHeartBeat does that.
	 */
	public void startObserveRepairHeartBeat() {
		mIsObserveRepairHeartBeatStoped = false;
		mRunningObserveRepairHeartBeatHandler.removeCallbacksAndMessages(null);
		mRunningObserveRepairHeartBeatHandler.sendEmptyMessage(0);
	}

	public void stopObserveRepairHeartBeat() {
		mIsObserveRepairHeartBeatStoped = true;
		mRunningObserveRepairHeartBeatHandler.removeCallbacksAndMessages(null);
	}

	public void waitMoment(long thread) {
	}

	/**
	 * Registers a broadcast request built by generalRequestCommand from BaseRequester; its data
	 * then keeps arriving through RequestWaveCommand.callback until stopReadCurve unregisters it.
	 */
	public void startReadCurve() {
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			mRequestWaveCommand = new RequestWaveCommand(generalRequestCommand(4, 4, 2, 0, "6443", "6444", "6453",
					"0000"));
			ExpertSystemMobileActivityGroup.getBluetoothService().registerBroadcastData(mRequestWaveCommand);
		}
	}

	/**
	 * Does nothing if the link is already down, in which case the request stays registered with
	 * the service.
	 */
	public void stopReadCurve() {
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			if (mRequestWaveCommand != null) {
				ExpertSystemMobileActivityGroup.getBluetoothService().unRegisterBroadcastData(mRequestWaveCommand);
			}
		}
	}

	/**
	 * Holds the same address text as ADDRESS_CURVE_B1, so readF110 and backupB1 send the same
	 * four-byte read and differ only in tag.
	 */
	public final static String ADDRESS_F110 = "A044";

	public void readF110() {
		String tempAddre = DataUtil.makeCommandCode(ADDRESS_F110);
		byte[] address = new byte[3];
		address[0] = DataUtil.convertHEXString2bytes(tempAddre)[0];
		address[1] = DataUtil.convertHEXString2bytes(tempAddre)[1];
		address[2] = 4;
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			ReadParameterCommand command = new ReadParameterCommand(address, mReadHandler,
					1, READ_F110);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/**
	 * Writes four bytes of data after the address, using WriteCommandIntelligent rather than the
	 * parameter-value command used for P and I.
	 */
	public void writeCurveParametersB1(int data) {
		byte[] value = new byte[6];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_CURVE_B1);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 4), 0, value, 2, 4);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteCommandIntelligent command = new WriteCommandIntelligent(value, mWriteHandler, WRITE_CURVE_B1);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void writeCurveParametersB2(int data) {
		byte[] value = new byte[6];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_CURVE_B2);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 4), 0, value, 2, 4);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteCommandIntelligent command = new WriteCommandIntelligent(value, mWriteHandler, WRITE_CURVE_B2);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void writeCurveParametersP1(int data) {
		byte[] value = new byte[6];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_CURVE_P1);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 4), 0, value, 2, 4);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteCommandIntelligent command = new WriteCommandIntelligent(value, mWriteHandler, WRITE_CURVE_P1);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void writeCurveParametersP2(int data) {
		byte[] value = new byte[6];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_CURVE_P2);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 4), 0, value, 2, 4);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteCommandIntelligent command = new WriteCommandIntelligent(value, mWriteHandler, WRITE_CURVE_P2);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void writeCurveParametersP3(int data) {
		byte[] value = new byte[6];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_CURVE_P3);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 4), 0, value, 2, 4);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteCommandIntelligent command = new WriteCommandIntelligent(value, mWriteHandler, WRITE_CURVE_P3);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	public void writeCurveParametersP4(int data) {
		byte[] value = new byte[6];
		String tempAddrss = DataUtil.makeCommandCode(ADDRESS_CURVE_P4);
		value[0] = DataUtil.convertHEXString2bytes(tempAddrss)[0];
		value[1] = DataUtil.convertHEXString2bytes(tempAddrss)[1];
		System.arraycopy(DataUtil.converInt2Btyes(data, 4), 0, value, 2, 4);
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			WriteCommandIntelligent command = new WriteCommandIntelligent(value, mWriteHandler, WRITE_CURVE_P4);
			ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
		}
	}

	/**
	 * Curve data request whose replies go to the activity tagged CURVE; null data is dropped, and
	 * the return value is always 0.
	 */
	class RequestWaveCommand extends CommandCar {

		public RequestWaveCommand(byte[] address) {
			super(CommunicationDataCar.DataMeaning.READ_CURVE_PARAMETERS, address);
		}

		@Override
		public int callback(byte[] data) {
			if (data != null) {
				mActivity.callback(data, CURVE);
			}
			return 0;
		}

	}

	/**
	 * Signature matching the callback(byte[], int) this class calls on mActivity. data may be
	 * null, and flag is one of the constants above.
	 */
	public interface RequesterCallback {
		public void callback(byte[] data, int flag);
	}
}
