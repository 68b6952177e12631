/*
 * Builds Bluetooth read and write frames for the brake-time, floor-count, motor-type and
 * compensation parameters, and sends them through the shared service from
 * ExpertSystemMobileActivityGroup. Each request carries one of the int tags declared below.
 * Replies arrive on mHandler, which passes the bytes and the tag to
 * BrakeOpenTimeActivity.callback, so the activity decides what to do by the tag. Requests made
 * while no service is connected are dropped without any reply. A second handler checks the error
 * flag of BrakeOpenTimeActivity.mElevatorStatusData once a second and reports through the same
 * callback.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.brakeopentime;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteCommandIntelligent;

public class Requester
{

    public interface RequesterCallback
    {

        void callback(byte[] revMsg, int what);
    }

    /** 读取部分 */
    /** 电机类型 */
    public static final String ADDRESS_MOTOR_TYPE = "8009";
    /** 总楼层数 */
    private static final String ADDRESS_TOTAL_FLOOR = "A000";
    /** 关闭抱闸时间 */
    public static final String ADDRESS_CLOSE_BRAKE_TIME = "A008";
    /** 打开抱闸时间 */
    public static final String ADDRESS_OPEN_BRAKE_TIME = "A006";
    /** 无补偿有效时间 */
    public static final String ADDRESS_NO_COMPENSATION_EFFECT_TIME = "816C";
    /** 电机类型 */
    public static final int READ_MOTER_TYPE = 0;
    /** 编码器类型 */
    public static final int READ_ENCODER_TYPE = 1;
    /** 最大补偿力 */
    public static final int READ_MAX_COMPENSATE_FORCE = 2;
    /**
     * The OLD and plain variants of these tags send identical frames; only the tag differs, so the
     * activity can route the reply to different handling.
     */
    public static final int READ_CLOSE_BRAKE_TIME_OLD = -50;
    public static final int READ_CLOSE_BRAKE_TIME = -5;
    public static final int READ_OPEN_BRAKE_TIME_OLD = -40;
    public static final int READ_OPEN_BRAKE_TIME = -4;

    /** 总楼层数 */
    public static final int READ_TOTAL_FLOOR = 11;

    /** 准备读取倒计时 */
    public static final int PREPARED_TO_READ_TIME = 10;

    /** 打开抱闸时间 */
    public static final int WRITE_OPEN_BRAKE_TIME = 4;
    /** 关闭抱闸时间 */
    public static final int WRITE_CLOSE_BRAKE_TIME = 5;
    /** 无补偿有效时间 */
    public static final int WRITE_NO_COMPENSATION_EFFECT_TIME = -60;

    /** 最大补偿力 */
    public static final int WRITE_MAX_COMPENSATE_FORCE = 3;
    /**
     * Tag for the start-debug operating command; mHandler drops replies that carry a payload with
     * this tag, so only its null-payload messages reach the activity.
     */
    public static final int OPEN_CLOSE_BRAKE_TIME_COMMAND = -100;
    /**
     * Raised by the error heartbeat rather than by any Bluetooth reply.
     */
    public static final int ERROR_EXIST_STOP = -104;
    /**
     * Receiver of every callback from both handlers; it must stay valid while commands or the
     * heartbeat are pending.
     */
    private BrakeOpenTimeActivity mActivity;
    public static final String ADDRESS_OPEN_CLOSE_BRAKE_TIME_COMMAND = "FF64";
    /** 备份打开抱闸时间 */
    public static final int BACKUP_OPEN_BRAKE_TIME = -101;
    /** 备份关闭抱闸时间 */
    public static final int BACKUP_CLOSE_BRAKE_TIME = -102;
    /** 备份无补偿有效时间 */
    public static final int BACKUP_NO_COMPENSATION_EFFECT_TIME = -103;

    /**
     * Not used by any method here; recoverParameters tags its writes with WRITE_CLOSE_BRAKE_TIME
     * instead.
     */
    public static final int PARAMETERS_RECOVER = -105;

    /**
     * Both Handler fields use the no-argument constructor, so they bind to the Looper of the
     * thread that runs this constructor; that thread must have a Looper.
     */
    public Requester(BrakeOpenTimeActivity activity)
    {
        this.mActivity = activity;
    }

    public void readFloorCount()
    {
        // Read frame: two address bytes from DataUtil, then a third byte, which is 1 for the floor
        // count and motor type and 2 for the brake-time and compensation reads.
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_TOTAL_FLOOR))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_TOTAL_FLOOR))[1];
        EART[2] = 1;
        // If the service is null or disconnected, the method returns without sending, and the
        // activity gets no callback for this tag.
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            // The last argument is the tag that comes back as msg.what, which routes the reply in
            // the activity.
            ReadParameterCommand command = new ReadParameterCommand(EART, mHandler, 1, READ_TOTAL_FLOOR);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Sends the same frame as readOpenBrakeTime; only the BACKUP tag differs, so the activity can
     * keep the reply as a saved value.
     */
    public void backupOpenBrakeTime()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, BACKUP_OPEN_BRAKE_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Same frame as readCloseBrakeTime, tagged so that the reply is treated as a backup.
     */
    public void backupCloseBrakeTime()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, BACKUP_CLOSE_BRAKE_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Backup read of the compensation-time parameter; the third byte is 2, as in the brake-time
     * reads.
     */
    public void backupNoCompensationEffectTime()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_EFFECT_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_EFFECT_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, BACKUP_NO_COMPENSATION_EFFECT_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    public void readMotorType()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_MOTOR_TYPE))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_MOTOR_TYPE))[1];
        EART[2] = 1;

        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(
                    EART, mHandler, 1, READ_MOTER_TYPE);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Same frame as readOpenBrakeTime, with the OLD tag.
     */
    public void readOpenBrakeTimeOld()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, READ_OPEN_BRAKE_TIME_OLD);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Same frame as readCloseBrakeTime, with the OLD tag.
     */
    public void readCloseBrakeTimeOld()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, READ_CLOSE_BRAKE_TIME_OLD);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    public void readOpenBrakeTime()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, READ_OPEN_BRAKE_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    public void readCloseBrakeTime()
    {
        byte[] EART = new byte[3];
        EART[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[0];
        EART[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[1];
        EART[2] = 2;
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            ReadParameterCommand command = new ReadParameterCommand(EART,
                    mHandler, 1, READ_CLOSE_BRAKE_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Shared reply sink for every read, write and operating command here. Each message's what
     * holds the tag the command was built with.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A message with no payload is still forwarded with a null array, so callback must
            // accept null for any tag.
            if (msg.obj == null)
            {
                mActivity.callback(null, msg.what);
            }
            else
            {
                // Payloads tagged OPEN_CLOSE_BRAKE_TIME_COMMAND are dropped here; every other
                // payload is cast to byte[] and forwarded.
                if (msg.what != OPEN_CLOSE_BRAKE_TIME_COMMAND){
                    byte[] revMsg = (byte[]) msg.obj;
                    mActivity.callback(revMsg, msg.what);
                }
            }
        }
    };

    /**
     * Write frame: two address bytes plus the two-byte conversion of the value, four bytes in
     * total.
     */
    public void writeNoCompensationEffectTime(int noCompensationEffectTime)
    {
        byte[] writeCommand = new byte[4];
        writeCommand[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_EFFECT_TIME))[0];
        writeCommand[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_NO_COMPENSATION_EFFECT_TIME))[1];

        // Fills positions 2 and 3, right after the address bytes, with the two bytes DataUtil
        // returns for the value.
        System.arraycopy(DataUtil.converInt2Btyes(noCompensationEffectTime, 2), 0, writeCommand, 2, 2);

        // As with the reads, nothing is sent and no callback comes while disconnected.
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            WriteCommandIntelligent command = new WriteCommandIntelligent(
                    writeCommand, mHandler, WRITE_NO_COMPENSATION_EFFECT_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Same four-byte layout as the compensation write, aimed at the open-brake-time address and
     * tagged WRITE_OPEN_BRAKE_TIME.
     */
    public void writeOpenBrakeTime(int brakeTime)
    {
        byte[] writeCommand = new byte[4];
        writeCommand[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[0];
        writeCommand[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_OPEN_BRAKE_TIME))[1];

        System.arraycopy(DataUtil.converInt2Btyes(brakeTime, 2), 0, writeCommand, 2, 2);

        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            WriteCommandIntelligent command = new WriteCommandIntelligent(
                    writeCommand, mHandler, WRITE_OPEN_BRAKE_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * Same layout at the close-brake-time address, tagged WRITE_CLOSE_BRAKE_TIME.
     */
    public void writeCloseBrakeTime(int brakeTime)
    {
        byte[] writeCommand = new byte[4];
        writeCommand[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[0];
        writeCommand[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ADDRESS_CLOSE_BRAKE_TIME))[1];

        System.arraycopy(DataUtil.converInt2Btyes(brakeTime, 2), 0, writeCommand, 2, 2);

        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            WriteCommandIntelligent command = new WriteCommandIntelligent(
                    writeCommand, mHandler, WRITE_CLOSE_BRAKE_TIME);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
        }
    }

    /**
     * 开始调试
     */
    public void startDebugCommand()
    {
        // The frame consists of the command code alone, with no value bytes, and is sent as an
        // OperatingCommand.
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
        {
            // Uses this class's makeCommandCode, not DataUtil's, so "FF64" becomes "64FF" before
            // the hex is converted to bytes.
            String code = makeCommandCode(ADDRESS_OPEN_CLOSE_BRAKE_TIME_COMMAND);
            byte[] command = DataUtil.convertHEXString2bytes(code);
            OperatingCommand command1 = new OperatingCommand(command, mHandler, OPEN_CLOSE_BRAKE_TIME_COMMAND);
            ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command1);
        }
    }

    /**
     * Swaps the two-character halves of a four-character code, for example "A006" gives "06A0". A
     * code of any other length is logged and returned unchanged.
     */
    public String makeCommandCode(String code){
        if (code.length() == 4){
           String start = code.substring(0,2);
           String end = code.substring(2);
           code= end+start;
        }else{
            // The bad length is only logged and no exception is thrown, so the caller still gets
            // the input back.
            Logger.d("Request","Command Code Bit is wrong.");
        }
        return code;
    }

    /**
     * Delay in milliseconds between error checks.
     */
    private static final int HEART_BEAT_INTERVAL = 1000;
    /** 错误心跳停止标志位 */
    public static boolean mIsObserveErrorHeartBeatStoped;
    /** 观察错误停止心跳 */
    public void startObserveErrorHeartBeat()
    {
        // The flag is static, so it is shared by every Requester instance; starting here also
        // resumes checks that another instance stopped.
        mIsObserveErrorHeartBeatStoped = false;
        // Clears any pending tick first, so that repeated starts do not run two overlapping
        // polling loops.
        mObserveErrorHeartBeatHandler.removeCallbacksAndMessages(null);
        mObserveErrorHeartBeatHandler.sendEmptyMessage(0);
    }
    /** 终止错误停止心跳 */
    public void stopObserveErrorHeartBeat()
    {
        // Removing the queued messages ends the loop, because each tick schedules the next one.
        mIsObserveErrorHeartBeatStoped = true;
        mObserveErrorHeartBeatHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Self-rescheduling polling loop: each message queues the next one HEART_BEAT_INTERVAL later,
     * then checks the error flag.
     */
    private  Handler mObserveErrorHeartBeatHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The next tick is queued before the stop flag is read, so the loop keeps ticking
            // until stopObserveErrorHeartBeat removes its messages; the flag only suppresses the
            // check.
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            if (!mIsObserveErrorHeartBeatStoped)
            {
                // Reads status that is held elsewhere; this handler sends no Bluetooth request of
                // its own.
                if (BrakeOpenTimeActivity.mElevatorStatusData.getIsError(mActivity))
                {
                    // Reports once per tick for as long as the error flag stays set, with a
                    // one-byte payload built from 1, so the activity may receive repeated
                    // ERROR_EXIST_STOP callbacks.
                    mActivity.callback(DataUtil.converInt2Btyes(1, 1), ERROR_EXIST_STOP);
                }
            }
        }
    };

    /**
     * Writes the backed-up values in array order: index 0 goes to the open-brake-time address, 1
     * to the close-brake-time address, and 2 to the compensation address. Each write is sent as
     * its own command, one after another without waiting for replies.
     */
    public void recoverParameters(int[] backupData){
        for (int i = 0; i < backupData.length; i++ ) {
            String address;
            switch (i){
                case 0:
                    address = ADDRESS_OPEN_BRAKE_TIME;
                    break;
                case 1:
                    address = ADDRESS_CLOSE_BRAKE_TIME;
                    break;
                case 2:
                    address = ADDRESS_NO_COMPENSATION_EFFECT_TIME;
                    break;
                default: address="";
            }
            byte[] writeCommand = new byte[4];
            writeCommand[0] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(address))[0];
            writeCommand[1] = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(address))[1];

            // Same two-byte value layout as the single-parameter writes.
            System.arraycopy(DataUtil.converInt2Btyes(backupData[i], 2), 0, writeCommand, 2, 2);

            // The connection is checked again for each element, so a disconnect partway through
            // skips the remaining writes without any notice.
            if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                    && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected())
            {
                WriteCommandIntelligent command = new WriteCommandIntelligent(
                        writeCommand, mHandler, WRITE_CLOSE_BRAKE_TIME);
                ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
            }
        }
    }
}
