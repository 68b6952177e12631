/*
 * Drives a running-curve test on the elevator over Bluetooth and reports every result to
 * RunningCurveActivity through its callback(bytes, operateCode). The read methods build a 3-byte
 * command word (two address bytes plus one more) and route replies through mReadHandler, while the
 * write methods build a 6-byte word (two address bytes plus a 4-byte value) and route replies
 * through mWriteHandler. The incoming message's what field carries the operate code back
 * unchanged, so the activity tells replies apart only by that code. Two self-rescheduling
 * one-second heartbeats poll the shared ElevatorStatusData: one tracks the top-then-bottom run,
 * the other watches for faults.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.runningcurve;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;

public class Requester
{
    /**
     * The activity that receives every callback; all handlers and heartbeats deliver their results
     * here.
     */
    private RunningCurveActivity mActivity;
    /**
     * Copied from the activity's static field when the Requester is constructed, so a later
     * reassignment of that static field is not seen here.
     */
    private ElevatorStatusData mElevatorStatusData = RunningCurveActivity.mElevatorStatusData;
    
    /** 处理运行中的错误停梯 */
    public static final int ERROR_EXIST_STOP = 17;
    public static final int CHECK_RANGE_ABLED_LOWER = 18;// 下方上一层的范围确定证实可行
    public static final int CHECK_RANGE_ABLED_UPPER = 19;// 上方上一层的范围确定证实可行
    public static final int OBSERVE_IS_REPAIR = 20;
    public static final int RUN_TO_START = 22;
    public static final int RUN_FINISHED = 7;
    /**
     * The write and run operate codes from 1 to 7 and all the other codes in this block have
     * distinct values, so a callback's operateCode names exactly one request.
     */
    public static final int WRITE_ACCEL_B1 = 1;
    public static final int WRITE_DECEL_B2 = 2;
    public static final int WRITE_CURVE_P1 = 3;
    public static final int WRITE_CURVE_P2 = 4;
    public static final int WRITE_CURVE_P3 = 5;
    public static final int WRITE_CURVE_P4 = 6;
    /**
     * Operate codes for reading the six curve parameters before they are changed;
     * recoverParameters writes values back to the same six addresses.
     */
    public static final int BACKUP_B1 = 25;
    public static final int BACKUP_B2 = 26;
    public static final int BACKUP_P1 = 27;
    public static final int BACKUP_P2 = 28;
    public static final int BACKUP_P3 = 29;
    public static final int BACKUP_P4 = 30;
    public static final int PARAMETERS_RECOVER = 31;
    public static final int READ_NOMINAL_SPEED = 0;
    public static final int CALCULATE_RUNNING_RANGE = 32;
    
    /**
     * Parameter addresses passed to DataUtil.makeCommandCode; the six curve addresses are used in
     * the order B1, B2, P1 to P4 by both the backup methods and recoverParameters.
     */
    public static final String ADDRESS_ACCEL_B1 = "A044";
    public static final String ADDRESS_DECEL_B2 = "A048";
    public static final String ADDRESS_CURVE_P1 = "A04C";
    public static final String ADDRESS_CURVE_P2 = "A050";
    public static final String ADDRESS_CURVE_P3 = "A054";
    public static final String ADDRESS_CURVE_P4 = "A058";
    public static final String ADDRESS_TOTAL_FLOOR = "A000";
    public static final String ADDRESS_NOMINAL_SPEED = "A028";
    
    /** 运行模式的心跳间隔 */
    private static final int HEART_BEAT_INTERVAL = 1000;
    /** 设置运行模式的心跳状态 */
    private boolean mIsRunningObserveHeartBeatStoped = true;
    /**
     * True while the fault heartbeat is off; read by mRunningObserveRepairHeartBeatHandler each
     * tick.
     */
    private boolean mIsObserveRepairHeartBeatStoped = true;
    /** 运行标志->true 代表梯已经到达过顶层 */
    private boolean mIsRunned = false;
    /** 运行标志->下方是否到过最底层 */
    private boolean mHasLowLevel = false;
    /** 运行标志->上方是否到过最顶层 */
    private boolean mHasTopLevel = false;
    
    /**
     * Construct on a thread that has a Looper, because the no-argument Handler fields below bind
     * to the constructing thread's Looper during field initialisation.
     */
    public Requester(RunningCurveActivity activity)
    {
        mActivity = activity;
    }
    /** 运行观察心跳：到达顶层后向下运行，到达底层后结束 */
    private Handler mRunningObserveHeartBeatHandler = new Handler()
    {
        
        // The run is tracked in two phases. Example with upper range 10 and lower range 3: at
        // floor 10 with "0.00m/s" and the door-unlock text, mHasTopLevel becomes true. On a later
        // tick at floor 10 with the door closed, a run command for floor value 2 (lower range
        // minus one) is sent and RUN_TO_START is reported. Once floor 3 is reached at "0.00m/s",
        // RUN_FINISHED is reported.
        public void handleMessage(Message msg)
        {
            // The next tick is queued before the stop flag is checked, so the loop keeps going
            // while stopped; only removeCallbacksAndMessages in the stop method actually ends it.
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            if (!mIsRunningObserveHeartBeatStoped && ExpertSystemMobileActivityGroup.getBluetoothService() != null
                    && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
            {
                // Speed is compared as the exact string "0.00m/s", so a stop reported in any other
                // format never counts as stopped.
                String liftSpeed = mElevatorStatusData.getLiftSpeed(mActivity);
                int floorNumber = mElevatorStatusData.getFloorNumber(mActivity);
                /**
                 * 上方确定 确定上方层的推算可行，值为确定后的开门关门层。 向上运行的判断：当电梯到达原顶层时候，会出现速度为0。层显不动，门开的状态
                 * */
                if (floorNumber == RunningCurveActivity.mRunningRangeUpper && "0.00m/s".equals(liftSpeed))
                {
                    // 电梯到达上方上一层，速度为0，层显不动
                    if (mActivity.getResources().getString(R.string.debugtool_door_unlock).equals(
                            mElevatorStatusData.getDoorStatus(mActivity)))
                    {
                        // 此时说明电梯到达了顶层位置，门状态为开
                        mHasTopLevel = true;
                    }
                    else
                    {
                        // 门状态为关，检测电梯状态为停车，且已经有顶层的运行轨迹，则后续指令为向下运行
                        if (mHasTopLevel)
                        {
                            // Marks the downward phase, which enables the finish check below; it
                            // stays set until the lower floor is reached or the heartbeat is
                            // stopped.
                            mIsRunned = true;
                            // 这时向下一层写入一个运行指令
                            WriteInnerCommand command = new WriteInnerCommand(RunningCurveActivity.mRunningRangeLower - 1,
                                    null);
                            // Sent only once per visit to the top, because mHasTopLevel is cleared
                            // next; a new door-open at the top is needed before another command is
                            // sent.
                            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
                            mHasTopLevel = false;
                            // A 1-byte payload of 1 is used only as a signal here, and the operate
                            // code carries the meaning.
                            mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_TO_START);
                        }
                    }
                }
                // 已向下运行，且到达下方层并停车，则可以显示完全运行结果
                if (mIsRunned && floorNumber == RunningCurveActivity.mRunningRangeLower && "0.00m/s".equals(liftSpeed))
                {
                    // Cleared before the callback so the next tick, which still sees the same
                    // floor and speed, does not report RUN_FINISHED again.
                    mIsRunned = false;
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), RUN_FINISHED);
                }
            }
        }
    };
    /** 进行运行时的故障检测 */
    private Handler mRunningObserveRepairHeartBeatHandler = new Handler()
    {
        
        // Both checks run on every tick, so one tick can raise both callbacks, and either one
        // repeats every second for as long as its condition holds.
        public void handleMessage(Message msg)
        {
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            if (!mIsObserveRepairHeartBeatStoped && ExpertSystemMobileActivityGroup.getBluetoothService() != null
                    && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
            {
                // Any status flag other than 1, 5 or 6 is reported as OBSERVE_IS_REPAIR.
                int flag = mElevatorStatusData.getLiftStatusFlag(mActivity);
                if (flag != 1 && flag != 5 && flag != 6)
                {
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), OBSERVE_IS_REPAIR);
                }
                if (mElevatorStatusData.getIsError(mActivity))
                {
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), ERROR_EXIST_STOP);
                }
            }
        }
    };
    /**
     * Turns a Boolean reply into a 1-byte array of 1 for true or 0 for false, and passes null
     * through unchanged so the activity can detect a failed read.
     */
    public final Handler mReadGetEnableHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.obj == null)
            {
                mActivity.callback(null, msg.what);
            }
            else
            {
                if ((Boolean) msg.obj)
                {
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), msg.what);
                }
                else
                {
                    mActivity.callback(DataUtil.converInt2Btyes(0, 1), msg.what);
                }
            }
        }
    };
    
    /**
     * Reply handler for every read in this class; a null obj reaches the activity as a null array,
     * otherwise the raw reply bytes are passed on with the request's operate code.
     */
    private final Handler mReadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.obj == null)
            {
                mActivity.callback(null, msg.what);
            }
            else
            {
                mActivity.callback((byte[]) msg.obj, msg.what);
            }
        }
    };
    /**
     * Reads the current accelerometer value B1 so it can be restored later; the reply arrives at
     * callback with BACKUP_B1. If Bluetooth is missing or disconnected, nothing is sent and no
     * callback ever comes.
     */
    public void backupB1()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_ACCEL_B1);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        // The third byte is 4 for every backup read and for the nominal-speed read, and 0x01 for
        // the total-floor read.
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1, BACKUP_B1);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    /**
     * Same as backupB1, but for the B2 address with operate code BACKUP_B2.
     */
    public void backupB2()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_DECEL_B2);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1, BACKUP_B2);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    public void backupP1()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_CURVE_P1);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1, BACKUP_P1);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    public void backupP2()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_CURVE_P2);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1, BACKUP_P2);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    public void backupP3()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_CURVE_P3);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1, BACKUP_P3);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    public void backupP4()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_CURVE_P4);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1, BACKUP_P4);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    /**
     * Reads the total floor parameter at A000 with a third byte of 0x01; the reply comes back as
     * CALCULATE_RUNNING_RANGE.
     */
    public void CalculateRunningRange()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_TOTAL_FLOOR);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 0x01;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1,
                    CALCULATE_RUNNING_RANGE);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    /**
     * Reads the nominal speed parameter; the reply arrives with READ_NOMINAL_SPEED, which is 0.
     */
    public void readNominalSpeed()
    {
        String commandCode = DataUtil.makeCommandCode(ADDRESS_NOMINAL_SPEED);
        byte[] commandWord = new byte[3];
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        commandWord[2] = 4;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand mCommand = new ReadParameterCommand(commandWord, mReadHandler, 1,
                    READ_NOMINAL_SPEED);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    
    /**
     * Reply handler for all writes; a Long result is turned into bytes by DataUtil.longToByte
     * before it is passed on, and a null result is passed as null.
     */
    private final Handler mWriteHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.obj == null)
            {
                mActivity.callback(null, msg.what);
            }
            else
            {
                mActivity.callback(DataUtil.longToByte((Long) msg.obj), msg.what);
            }
        }
    };
    /**
     * Writes one 4-byte value to the given address and reports the result under the caller's
     * operateCode, so callers pass one of the WRITE_ codes to tell the writes apart.
     */
    public void writeCurveParameters(int paramValue, String address, int operateCode)
    {
        byte[] commandWord = new byte[6];
        String commandCode = DataUtil.makeCommandCode(address);
        commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
        commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
        byte[] value = DataUtil.converInt2Btyes(paramValue, 4);
        // The value goes into bytes 2 to 5, after the two address bytes at indices 0 and 1.
        System.arraycopy(value, 0, commandWord, 2, 4);
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            WriteParameterValueCommand mCommand = new WriteParameterValueCommand(commandWord, mWriteHandler, operateCode);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
        }
    }
    /**
     * Sends six writes in the order B1, B2, P1, P2, P3, P4, so paramValues needs at least six
     * entries or an ArrayIndexOutOfBoundsException is thrown. Every write reports as
     * PARAMETERS_RECOVER, so the activity can receive up to six callbacks with the same code.
     */
    public void recoverParameters(int[] paramValues)
    {
        for (int i = 0; i < 6; i++)
        {
            String address = "";
            switch (i)
            {
            case 0:
                address = ADDRESS_ACCEL_B1;
                break;
            case 1:
                address = ADDRESS_DECEL_B2;
                break;
            case 2:
                address = ADDRESS_CURVE_P1;
                break;
            case 3:
                address = ADDRESS_CURVE_P2;
                break;
            case 4:
                address = ADDRESS_CURVE_P3;
                break;
            case 5:
                address = ADDRESS_CURVE_P4;
                break;
            }
            byte[] commandWord = new byte[6];
            String commandCode = DataUtil.makeCommandCode(address);
            commandWord[0] = DataUtil.convertHEXString2bytes(commandCode)[0];
            commandWord[1] = DataUtil.convertHEXString2bytes(commandCode)[1];
            byte[] value = DataUtil.converInt2Btyes(paramValues[i], 4);
            System.arraycopy(value, 0, commandWord, 2, 4);
            // The connection is checked for each write, so if the link drops partway, the writes
            // after that point are skipped without any error.
            if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                    && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
            {
                WriteParameterValueCommand mCommand = new WriteParameterValueCommand(commandWord, mWriteHandler,
                        PARAMETERS_RECOVER);
                ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(mCommand);
            }
        }
    }
    /** 设置运行模式的心跳开始 */
    public void startRunningObserveHeartBeat()
    {
        // The flag is cleared before the first message is posted, so the first tick already does
        // its work.
        mIsRunningObserveHeartBeatStoped = false;
        // Removing pending messages first keeps a repeated start from running two tick loops at
        // once.
        mRunningObserveHeartBeatHandler.removeCallbacksAndMessages(null);
        mRunningObserveHeartBeatHandler.sendEmptyMessage(0);
    }
    /** 设置运行模式的心跳结束 */
    public void stopRunningObserveHeartBeat()
    {
        // Without removing queued messages, the handler would keep rescheduling itself every
        // second.
        mIsRunningObserveHeartBeatStoped = true;
        mRunningObserveHeartBeatHandler.removeCallbacksAndMessages(null);
        // Resets the run-tracking flags so the next start begins again from the top-floor check.
        mIsRunned = false;
        mHasLowLevel = false;
        mHasTopLevel = false;
    }
    /** 故障观察心跳开始 */
    public void startObserveRepairHeartBeat()
    {
        // Started the same way as the running heartbeat: the flag is cleared, old messages are
        // removed, then an immediate first tick is posted.
        mIsObserveRepairHeartBeatStoped = false;
        mRunningObserveRepairHeartBeatHandler.removeCallbacksAndMessages(null);
        mRunningObserveRepairHeartBeatHandler.sendEmptyMessage(0);
    }
    /**
     * Stopping needs both the flag and the message removal, because the handler queues its next
     * tick before it checks the flag.
     */
    public void stopObserveRepairHeartBeat()
    {
        mIsObserveRepairHeartBeatStoped = true;
        mRunningObserveRepairHeartBeatHandler.removeCallbacksAndMessages(null);
    }
    /**
     * The signature matches the activity's callback(bytes, operateCode) method that every handler
     * in this class calls.
     */
    public interface RequesterCallback
    {
        void callback(byte[] returnValue, int operateCode);
    }
}
