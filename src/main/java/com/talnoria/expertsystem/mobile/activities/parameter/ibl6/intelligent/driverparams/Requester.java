/*
 * Sends drive-parameter reads and writes over the shared Bluetooth service and passes each reply
 * or detected event to SlipActivity's callback as a byte array plus an integer code. Each read or
 * write builds a short byte command from a register address, attaches the read or write reply
 * handler and a code, and sends it only when the service exists and is connected. Three Handler
 * loops re-post themselves every second to watch floor, speed, door, mode and error status. Each
 * loop acts only while its own stop flag is false. The init and running loops share the door-seen
 * flags, and all three read the floor bounds and the S value from static SlipActivity fields.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams;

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
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;

public class Requester extends BaseRequester {
    /**
     * Request codes handed to each command with its reply handler. The activity callback receives
     * a code as its result argument, so these must stay distinct from the event codes below.
     */
    public static final int READ_MOTOR_TYPE = 100;//读取--电机类型
    public static final int READ_NOMINAL_CURRENT = 101;//读取--电机的额定电流
    public static final int READ_IDLE_CURRENT = 102;//读取--电机的空载电流
    public static final int WRITE_IDLE_CURRENT = 103;//写入--电机的空载电流
    public static final int READ_FREQUENCY = 104;//读取--转差频率
    public static final int READ_MOTOR_NOMINAL_RATE = 105;//读取--电机额定转速
    public static final int READ_POLE_NUMBER = 106;//读取--极数
    public static final int WRITE_PARAMETER_S = 107;//写入--参数S
    public static final int CALCULATE_RUNNING_RANGE = 108;//计算--运行范围
    /**
     * Delay in milliseconds between heartbeat ticks, so each loop checks the status once per
     * second.
     */
    private static final int HEART_BEAT_INTERVAL = 1000;
    /**
     * Event codes delivered to the activity as the result argument; several are raised by the
     * heartbeat loops in this class rather than by a device reply.
     */
    public static final int CHECK_RANGE_ABLED_LOWER = 18;
    public static final int CHECK_RANGE_ABLED_UPPER = 19;
    public static final int RUN_TO_START = 22;
    public static final int OBSERVE_IS_REPAIR = 20;
    public static final int HALFWAY_CUT_RUN_AGAIN = 21;
    public static final int ERROR_EXIST_STOP = 17;


    /**
     * CURVE is sent by RequestWaveCommand for each non-null curve payload; RUN_FINISHED is sent by
     * the running loop.
     */
    public static final int CURVE = 6;//监听曲线
    public static final int RUN_FINISHED = 7;
    public static final int BACKUP_IDLE_CURRENT = 23;//备份当前运行中 电机空载电流
    public static final int BACKUP_PARAMETER_S = 24;//备份当前运行中 参数S
    public static final int PARAMETERS_RECOVER = 31;//数据恢复
    public static final int WRITE_PARAMETER_S_FINISH = 51;
    /**
     * Register addresses as hex strings. Each is passed through DataUtil.makeCommandCode, and its
     * first two decoded bytes lead every read or write command.
     */
    public static final String ADDRESS_PARAMETER_S = "819C";
    public static final String ADDRESS_MOTOR_TYPE = "8009";
    public static final String ADDRESS_IDLE_CURRENT = "8024";
    public static final String ADDRESS_FREQUENCY = "800C";
    public static final String ADDRESS_MOTOR_NOMINAL_RATE = "8014";
    public static final String ADDRESS_POLE_NUMBER = "800A";
    public static final String ADDRESS_TOTAL_FLOOR = "A000";//下位机总层数
    public static final String ADDRESS_NOMINAL_CURRENT = "8020";//电机额定电流
    /**
     * The curve command registered by the latest startReadCurve; stopReadCurve unregisters
     * whatever this holds.
     */
    RequestWaveCommand mRequestWaveCommand;
    private SlipActivity mActivity;
    /**
     * Captured once when the Requester is built, so a later reassignment of the static
     * SlipActivity field is not seen here.
     */
    private ElevatorStatusData mElevatorStatusData = SlipActivity.mElevatorStatusData;
    /**
     * Each loop re-posts itself before it checks its flag, so the flag alone does not end the
     * loop; the stop methods also remove the pending messages.
     */
    private boolean mIsObserveInitHeartBeatStoped = true;
    private boolean mIsRunningObserveHeartBeatStoped = true;
    private boolean mIsObserveRepairHeartBeatStoped = true;
    /**
     * Set when a run leaves the upper bound in the running loop. RUN_FINISHED fires only while it
     * is true, and it is cleared on finish, on a halfway stop, or by stopRunningObserveHeartBeat.
     */
    private boolean mIsRunned = false;
    /**
     * Door-open-seen flags: set when the door is open at a target floor while stopped, and used up
     * when the door is later seen closed there, so an action fires once per open-then-close cycle
     * and not on every stopped tick. mHasLowLevel is shared by the lower-bound and first-floor
     * checks of the init loop.
     */
    private boolean mHasLowLevel = false;
    private boolean mHasTopLevel = false;
    /**
     * Init loop: brings the car to the lower bound and writes parameter S once it has stopped
     * there and the door has opened and closed.
     */
    private Handler mObserveInitHeartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-posting first keeps the tick going even while disconnected. Because the next
            // message is already queued, a stop made from inside this method relies on
            // removeCallbacksAndMessages to cancel it.
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            //获取下位机数据是否连接
            boolean isStoped = mIsObserveInitHeartBeatStoped;
            if (!isStoped && ExpertSystemMobileActivityGroup.getBluetoothService() !=
                    null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                // A stop is detected only by an exact match with the text "0.00m/s", so any change
                // in the format of the speed text would keep every check below from firing.
                String ms = mElevatorStatusData.getLiftSpeed(mActivity);
                int floorNumber = mElevatorStatusData.getFloorNumber(mActivity);
                // Example with lower bound 1: this block and the floor-1 block both match. When
                // the door closes, this block writes S and clears mHasLowLevel first, so the
                // floor-1 block then finds it false and sends no call.
                if (floorNumber == SlipActivity.mRunningRangeLower && "0.00m/s".equals(ms)) {
                    //到达最初运行楼层并不再运行的时候，写入参数S
                    if (mActivity.getResources().getString(R.string.debugtool_door_unlock).equals
                            (mElevatorStatusData
                                    .getDoorStatus(mActivity))) {//开门状态
                        mHasLowLevel = true;
                    } else {
                        if (mHasLowLevel) {//已到达目标楼层，并且门已关闭
                            writeParameterS(SlipActivity.s);
                            stopObserveInitHeartBeat();
                            mHasLowLevel = false;
                        }
                    }

                }
                // At the top floor (mTotalFloor), after the door opens and closes, a floor call
                // built from mRunningRangeLower - 1 is sent to bring the car back down. No S write
                // happens here.
                if (floorNumber == SlipActivity.mTotalFloor && "0.00m/s".equals(ms)) {
                    if (mActivity.getResources().getString(R.string.debugtool_door_unlock).equals
                            (mElevatorStatusData
                                    .getDoorStatus(mActivity))) {//开门状态
                        mHasTopLevel = true;
                    } else {
                        if (mHasTopLevel) {//已到达目标楼层，并且门已关闭
                            WriteInnerCommand command = new WriteInnerCommand(SlipActivity.mRunningRangeLower -
                                    1, null);
                            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
                            mHasTopLevel = false;
                        }
                    }

                }
                // Same open-then-close pattern on floor 1, sending the same call as at the top
                // floor and sharing mHasLowLevel with the lower-bound block.
                if (floorNumber == 1 && "0.00m/s".equals(ms)) {
                    if (mActivity.getResources().getString(R.string.debugtool_door_unlock).equals
                            (mElevatorStatusData
                                    .getDoorStatus(mActivity))) {//开门状态
                        mHasLowLevel = true;
                    } else {
                        if (mHasLowLevel) {//已到达目标楼层，并且门已关闭
                            WriteInnerCommand command = new WriteInnerCommand(SlipActivity.mRunningRangeLower -
                                    1, null);
                            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
                            mHasLowLevel = false;
                        }
                    }

                }
            }
        }
    };
    /**
     * Running loop: watches a run between the lower and upper bounds and reports its start, its
     * finish or an interruption.
     */
    private Handler mRunningObserveHeartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            //获取下位机数据是否连接
            boolean isStoped = mIsRunningObserveHeartBeatStoped;
            if (!isStoped && ExpertSystemMobileActivityGroup.getBluetoothService() !=
                    null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                String ms = mElevatorStatusData.getLiftSpeed(mActivity);
                int floorNumber = mElevatorStatusData.getFloorNumber(mActivity);
                // At the upper bound, once the door has opened and closed: mark the run as
                // started, call the car back with mRunningRangeLower - 1, and report RUN_TO_START.
                if (floorNumber == SlipActivity.mRunningRangeUpper && "0.00m/s".equals(ms)) {
                    //到达最顶层站，速度为0.00m/s 并且门打开的的时候，进行下井操作
                    if (mActivity.getResources().getString(R.string.debugtool_door_unlock).equals
                            (mElevatorStatusData
                                    .getDoorStatus(mActivity))) {//开门状态
                        mHasTopLevel = true;
                    } else {
                        if (mHasTopLevel) {//已到达目标楼层，并且门已关闭
                            mIsRunned = true;
                            WriteInnerCommand command = new WriteInnerCommand(SlipActivity.mRunningRangeLower -
                                    1, null);
                            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
                            mHasTopLevel = false;
                            mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_TO_START);
                        }
                    }

                }

                // Finish is reported only after a run started in the block above, and the door
                // state does not matter here. Clearing mIsRunned limits RUN_FINISHED to one
                // callback per run.
                if (mIsRunned && floorNumber == SlipActivity.mRunningRangeLower && "0.00m/s".equals
                        (ms)) {
                    mIsRunned = false;
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_FINISHED);

                }
                // A stop with the door open at any floor other than the two bounds counts as an
                // interrupted run, and it fires on every tick while that state lasts. Example with
                // bounds 3 and 10: stopping at floor 6 with the door open sends
                // HALFWAY_CUT_RUN_AGAIN each second and clears mIsRunned, so arriving at 3 later
                // gives no RUN_FINISHED.
                if ("0.00m/s".equals(ms) && floorNumber != SlipActivity.mRunningRangeUpper &&
                        floorNumber != SlipActivity.mRunningRangeLower && mActivity.getResources()
                        .getString
                        (R.string.debugtool_door_unlock).equals
                        (mElevatorStatusData
                                .getDoorStatus(mActivity))) {//开门状态
                    mIsRunned = false;
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), HALFWAY_CUT_RUN_AGAIN);
                    System.out.println(floorNumber);
                    System.out.println(String.valueOf(SlipActivity.mRunningRangeLower));
                    System.out.println(String.valueOf(SlipActivity.mRunningRangeUpper));
                }

            }
        }
    };
    /**
     * Repair loop: reports on every tick, not only when something changes, so the activity gets
     * repeated callbacks for as long as a condition holds.
     */
    private Handler mRunningObserveRepairHeartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            //获取下位机数据是否连接
            boolean isStoped = mIsObserveRepairHeartBeatStoped;
            if (!isStoped && ExpertSystemMobileActivityGroup.getBluetoothService() !=
                    null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                int mode = mElevatorStatusData.getLiftStatusFlag(mActivity);
                // Any status flag other than 1, 5 or 6 triggers OBSERVE_IS_REPAIR.
                if (mode != 1 && mode != 5 && mode != 6) {
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), OBSERVE_IS_REPAIR);
                }
                //下井期间的错误监视并终止下井
                if (mElevatorStatusData.getIsError(mActivity)) {
                    // The two checks are independent, so one tick can send both callbacks.
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), ERROR_EXIST_STOP);
                }

            }
        }
    };
    /**
     * Read replies: forwards the raw payload, or null when the message carries none, under the
     * message's what code.
     */
    private final Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                mActivity.callback(null, msg.what);
            } else {
                mActivity.callback((byte[]) msg.obj, msg.what);
            }
        }
    };
    /**
     * Turns a Boolean reply into a one-byte array holding 1 for true or 0 for false; a null obj is
     * forwarded as null.
     */
    public final Handler mReadGetEnableHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                mActivity.callback(null, msg.what);
            } else if ((Boolean) msg.obj) {
                mActivity.callback(DataUtil.converInt2Btyes(1, 1), msg.what);
            } else {
                mActivity.callback(DataUtil.converInt2Btyes(0, 1), msg.what);
            }
        }
    };
    /**
     * Write replies: a non-null obj must be a Long, which DataUtil.longToByte converts before it
     * is forwarded; any other type throws ClassCastException.
     */
    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                mActivity.callback(null, msg.what);
            } else {
                mActivity.callback(DataUtil.longToByte((Long) msg.obj), msg.what);
            }
        }
    };
    /**
     * 读取后通知mActivity
     *
     * @param activity
     */
    public Requester(SlipActivity activity) {
        // The activity receives every callback from the handlers and loops, and this is the only
        // place it is assigned.
        mActivity = activity;
    }

    /**
     * Builds a three-byte read: two address bytes and a third byte of 1 (other reads use 2 or 4
     * there). If the service is absent or disconnected, the request is dropped without notice and
     * no callback follows.
     */
    public void readMotorType() {
        String command_add = DataUtil.makeCommandCode(ADDRESS_MOTOR_TYPE);
        byte[] bytesCommand = new byte[3];
        // Only the first two decoded bytes are taken, so the code from makeCommandCode must decode
        // to at least two bytes.
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 1;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    READ_MOTOR_TYPE);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Reads the same register as readIdleCurrent, with the same third byte of 4, but tags the
     * request BACKUP_IDLE_CURRENT so the reply is distinct from a normal read.
     */
    public void backupIdleCurrent() {//备份当前运行中 电机空载电流
        String command_add = DataUtil.makeCommandCode(ADDRESS_IDLE_CURRENT);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    BACKUP_IDLE_CURRENT);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Reads the parameter S register with a third byte of 4, tagged BACKUP_PARAMETER_S and not
     * with a read code.
     */
    public void backupParameterS() {//备份当前运行中 参数S
        String command_add = DataUtil.makeCommandCode(ADDRESS_PARAMETER_S);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    BACKUP_PARAMETER_S);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Writes array[0] to the idle-current register and then array[1] to parameter S, so the array
     * needs at least two entries. Both writes carry PARAMETERS_RECOVER, so the two replies cannot
     * be told apart by code. The connection is checked for each write, so a drop between them
     * sends only the first.
     */
    public void recoverParameters(int[] array) {
        for (int i = 0; i < 2; i++) {
            String add = "";
            switch (i) {
                case 0:
                    add = ADDRESS_IDLE_CURRENT;//电机空载电流
                    break;
                case 1:
                    add = ADDRESS_PARAMETER_S;//参数S
                    break;
                default:
                    break;
            }
            // Six bytes: the two address bytes, followed by the value as four bytes from
            // converInt2Btyes.
            byte[] bytesCommand = new byte[2 + 4];
            String s = DataUtil.makeCommandCode(add);
            bytesCommand[0] = DataUtil.convertHEXString2bytes(s)[0];
            bytesCommand[1] = DataUtil.convertHEXString2bytes(s)[1];
            byte[] bytesValue = DataUtil.converInt2Btyes(array[i], 4);
            System.arraycopy(bytesValue, 0, bytesCommand, 2, 4);
            if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                WriteParameterValueCommand command = new WriteParameterValueCommand(bytesCommand,
                        mWriteHandler, PARAMETERS_RECOVER);
                ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
            }
        }
    }

    /**
     * Reads the total-floor register with a third byte of 1. The reply goes to the activity under
     * CALCULATE_RUNNING_RANGE; nothing in this method computes a range.
     */
    public void CalculateRunningRange() {//下井 进行时，计算运行范围
        String command_add = DataUtil.makeCommandCode(ADDRESS_TOTAL_FLOOR);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 1;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    CALCULATE_RUNNING_RANGE);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Four-byte read of the nominal-current register, tagged READ_NOMINAL_CURRENT.
     */
    public void readNominalCurrent() {//读取--电机额定电流
        String command_add = DataUtil.makeCommandCode(ADDRESS_NOMINAL_CURRENT);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    READ_NOMINAL_CURRENT);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    public void readIdleCurrent() {//读取电机空载电流
        String command_add = DataUtil.makeCommandCode(ADDRESS_IDLE_CURRENT);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    READ_IDLE_CURRENT);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * The argument is written as four bytes to the idle-current register, and the reply comes back
     * through mWriteHandler as WRITE_IDLE_CURRENT.
     */
    public void writeIdleCurrent(int nominalCurrent) {//写入--电机空载电流
        int value = nominalCurrent;
        byte[] bytesCommand = new byte[2 + 4];
        String s = DataUtil.makeCommandCode(ADDRESS_IDLE_CURRENT);
        bytesCommand[0] = DataUtil.convertHEXString2bytes(s)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(s)[1];
        byte[] bytesValue = DataUtil.converInt2Btyes(value, 4);
        System.arraycopy(bytesValue, 0, bytesCommand, 2, 4);
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            WriteParameterValueCommand command = new WriteParameterValueCommand(bytesCommand,
                    mWriteHandler, WRITE_IDLE_CURRENT);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Read of the slip-frequency register with a third byte of 4.
     */
    public void readFrequency() {//转差频率
        String command_add = DataUtil.makeCommandCode(ADDRESS_FREQUENCY);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    READ_FREQUENCY);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * The only read here that uses 2 as the third byte.
     */
    public void readMotorNominalRate() {//电机额定转速
        String command_add = DataUtil.makeCommandCode(ADDRESS_MOTOR_NOMINAL_RATE);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    READ_MOTOR_NOMINAL_RATE);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Pole-number read with a third byte of 1, like readMotorType.
     */
    public void readPoleNumber() {//极数
        String command_add = DataUtil.makeCommandCode(ADDRESS_POLE_NUMBER);
        byte[] bytesCommand = new byte[3];
        bytesCommand[0] = DataUtil.convertHEXString2bytes(command_add)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(command_add)[1];
        bytesCommand[2] = (byte) 1;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            ReadParameterCommand command = new ReadParameterCommand(bytesCommand, mReadHandler, 1,
                    READ_POLE_NUMBER);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * If the car already reports SlipActivity.mRunningRangeLower, S is written at once. Otherwise
     * the init loop starts, a call for runningRangeLower is sent, and RUN_TO_START is reported at
     * once. The comparison uses the static bound but the call uses the argument, which here is not
     * reduced by 1 as it is in the loops.
     */
    public void initElevatorToRangeLower(int runningRangeLower) {
        //先确定是否当前楼层，
        //如果是驱动参数S位置楼层，就写入参数S
        // 否则，就发送选同样层到驱动参数S初始化位置，到达后写入驱动参数S
        int floorNumber = mElevatorStatusData.getFloorNumber(mActivity);
        if (floorNumber == SlipActivity.mRunningRangeLower) {
            writeParameterS(SlipActivity.s);
        } else {
            // The loop starts before the call goes out, so the car's arrival is watched from the
            // first tick.
            startObserveInitHeartBeat();
            WriteInnerCommand command;
            command = new WriteInnerCommand(runningRangeLower, null);
            // Only null is checked here, not isConnected, and RUN_TO_START is reported whether or
            // not the call was sent.
            if (ExpertSystemMobileActivityGroup.getBluetoothService() != null) {
                ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
            }
            mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_TO_START);
        }
    }

    /**
     * Clearing queued messages before posting one keeps a repeated start from running two
     * overlapping one-second chains; the other start methods do the same.
     */
    public void startObserveInitHeartBeat() {//驱动参数S设置监听
        mIsObserveInitHeartBeatStoped = false;
        mObserveInitHeartBeatHandler.removeCallbacksAndMessages(null);
        mObserveInitHeartBeatHandler.sendEmptyMessage(0);
    }

    /**
     * Removing the messages is what ends the chain, since the handler re-posts before it checks
     * the flag.
     */
    public void stopObserveInitHeartBeat() {//驱动参数S设置监听 停止
        mIsObserveInitHeartBeatStoped = true;
        mObserveInitHeartBeatHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Writes the argument as four bytes to the parameter S register; the reply is tagged
     * WRITE_PARAMETER_S.
     */
    public void writeParameterS(int nominalCurrent) {//写入--设置驱动参数S
        byte[] bytesCommand = new byte[2 + 4];
        String s = DataUtil.makeCommandCode(ADDRESS_PARAMETER_S);
        bytesCommand[0] = DataUtil.convertHEXString2bytes(s)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(s)[1];
        byte[] bytesValue = DataUtil.converInt2Btyes(nominalCurrent, 4);
        System.arraycopy(bytesValue, 0, bytesCommand, 2, 4);
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            WriteParameterValueCommand command = new WriteParameterValueCommand(bytesCommand,
                    mWriteHandler, WRITE_PARAMETER_S);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Unlike the stop method, this resets neither the door flags nor mIsRunned, so they keep
     * whatever the init loop or an earlier run left.
     */
    public void startRunningObserveHeartBeat() {//开始下井
        mIsRunningObserveHeartBeatStoped = false;
        mRunningObserveHeartBeatHandler.removeCallbacksAndMessages(null);
        mRunningObserveHeartBeatHandler.sendEmptyMessage(0);
    }

    /**
     * Also resets mIsRunned and both door flags. The init loop shares the door flags, so stopping
     * this loop discards any half-seen open-then-close there too.
     */
    public void stopRunningObserveHeartBeat() {
        mIsRunningObserveHeartBeatStoped = true;
        mRunningObserveHeartBeatHandler.removeCallbacksAndMessages(null);
        mIsRunned = false;
        mHasLowLevel = false;
        mHasTopLevel = false;
    }

    /**
     * Starts the repair and error watch, using the same clear-then-post start as the other loops.
     */
    public void startObserveRepairHeartBeat() {//进入维修功能提示
        mIsObserveRepairHeartBeatStoped = false;
        mRunningObserveRepairHeartBeatHandler.removeCallbacksAndMessages(null);
        mRunningObserveRepairHeartBeatHandler.sendEmptyMessage(0);
    }

    /**
     * Ends the repair loop by setting its flag and removing the queued tick.
     */
    public void stopObserveRepairHeartBeat() {
        mIsObserveRepairHeartBeatStoped = true;
        mRunningObserveRepairHeartBeatHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Registers for pushed curve data instead of sending a one-off command. Each payload arrives
     * through RequestWaveCommand.callback as CURVE until stopReadCurve unregisters it. The request
     * bytes come from the inherited generalRequestCommand.
     */
    public void startReadCurve() {//开始读取曲线
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            mRequestWaveCommand = new RequestWaveCommand(generalRequestCommand(2, 2, 0, 0, "6453",
                    "6450", "0000", "0000"));
            ExpertSystemMobileActivityGroup.getBluetoothService().registerBroadcastData(mRequestWaveCommand);
        }
    }

    /**
     * Does nothing when disconnected or when no curve command was ever created.
     */
    public void stopReadCurve() {//停止读取曲线
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected() &&
                mRequestWaveCommand != null) {
            ExpertSystemMobileActivityGroup.getBluetoothService().unRegisterBroadcastData(mRequestWaveCommand);
        }

    }

    /**
     * Same six-byte write to the parameter S register as writeParameterS, but it carries
     * WRITE_PARAMETER_S_FINISH, so the activity can tell this write of parameterSBackup from the
     * first S write.
     */
    public void writeParemeterSFinish(int parameterSBackup) {
        byte[] bytesCommand = new byte[2 + 4];
        String s = DataUtil.makeCommandCode(ADDRESS_PARAMETER_S);
        bytesCommand[0] = DataUtil.convertHEXString2bytes(s)[0];
        bytesCommand[1] = DataUtil.convertHEXString2bytes(s)[1];
        byte[] bytesValue = DataUtil.converInt2Btyes(parameterSBackup, 4);
        System.arraycopy(bytesValue, 0, bytesCommand, 2, 4);
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            WriteParameterValueCommand command = new WriteParameterValueCommand(bytesCommand,
                    mWriteHandler, WRITE_PARAMETER_S_FINISH);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    public void waitMoment(long time) {
    }

    /**
     * Shape of the activity callback: bytes may be null when a reply carried no payload, and
     * result is a request or event code from this class.
     */
    public interface RequesterCallback {
        void callback(byte[] bytes, int result);
    }

    /**
     * Inner class, so its callback can reach mActivity; it is built with the READ_CURVE_PARAMETERS
     * data meaning.
     */
    class RequestWaveCommand extends CommandCar {
        public RequestWaveCommand(byte[] dataToSend) {
            super(CommunicationDataCar.DataMeaning.READ_CURVE_PARAMETERS, dataToSend);
        }

        @Override
        public int callback(byte[] bytes) {
            // Null payloads are dropped instead of being forwarded as CURVE.
            if (bytes != null) {
                mActivity.callback(bytes, CURVE);
            }
            return 0;
        }
    }
}
