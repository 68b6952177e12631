/*
 * Sends a request identified by an opcode and forwards the device's reply to the handler, with the
 * opcode as what. A reply is posted as its hex string, then its status field decides the return
 * value: 1 while the status is RUNNING, and 0 otherwise. A null reply posts a failure value chosen
 * by opcode instead of the reply.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class OperatingCommand extends CommandCar {

    /**
     * These status values are compared against characters 4 and 5 of the reply's hex string.
     */
    public static final String RUNNING = "01";
    public static final String RUNNING_SUCCESS = "02";
    public static final String RUNNING_FAILURE_OF_ELEVATORBOARD = "03";
    public static final String RUNNING_FAILURE_OF_INVERTER = "04";


	private int mOpcode;
    /**
     * Each opcode below is paired with an address string. Opcodes 0x02 and 0x03 share 000B.
     */
    public static final int  OPERATING_MOTOR_PARAMETERS_SELFLEARNING = 0x01;
    public static final String OPERATING_MOTOR_PARAMETERS_SELFLEARNING_ADDRESS = "000C";

    public static final int  OPERATING_MOTOR_STATICPOINTVIEW_SELFLEARNING = 0x02;
    public static final String OPERATING_MOTOR_STATICPOINTVIEW_SELFLEARNING_ADDRESS = "000B";

    public static final int  OPERATING_MOTOR_ROTATIONANGLE_SELFLEARNING = 0x03;
    public static final String OPERATING_MOTOR_ROTATIONANGLE_SELFLEARNING_ADDRESS = "000B";

    public static final int  OPERATING_WELLS_SELFLEARNING = 0x04;
    public static final String OPERATING_WELLS_SELFLEARNING_ADDRESS = "0006";

    public static final int  OPERATING_FULL_LOAD_SELFLEARNING = 0x05;
    public static final String OPERATING_FULL_LOAD_SELFLEARNING_ADDRESS = "0008";

    public static final int  OPERATING_LIGHT_LOAD_SELFLEARNING = 0x06;
    public static final String OPERATING_LIGHT_LOAD_SELFLEARNING_ADDRESS = "0007";

    public static final int  CANCEL_SELFLEARNING = 0x07;
    public static final String CANCEL_SELFLEARNING_ADDRESS = "0011";

    public static final int  RESUME_DEFAULT_VALUE = 0x08;
    public static final String RESUME_DEFAULT_VALUE_ADDRESS = "0005";
    /**
     * Posted as obj when a RESUME_DEFAULT_VALUE request gets no reply.
     */
    public static final String RESUME_DEFAULT_VALUE_FAILURE= "1";


    public static final int  SAVE_ROM_COMMAND = 0x09;
    public static final String SAVE_ROM_COMMAND_ADDRESS = "0001";
    /**
     * Posted as obj when a SAVE_ROM_COMMAND request gets no reply.
     */
    public static final String SAVE_PARAMETER_FAILURE = "0";
    
    public static final int  COMMAND_CODE_START_MOTOR = 0x0a;
    public static final String COMMAND_CODE_START_MOTOR_ADDRESS = "000D";
    
    public static final int  COMMAND_CODE_STOP_MOTOR = 0x0b;
    public static final String COMMAND_CODE_STOP_MOTOR_ADDRESS = "000E";
    
    public static final int  COMMAND_CODE_START_MOTOR_INCHING = 0x0c;
    public static final String COMMAND_CODE_START_MOTOR_INCHING_ADDRESS = "000F";
    
    public static final int  COMMAND_CODE_STOP_MOTOR_INCHING = 0x0d;
    public static final String COMMAND_CODE_STOP_MOTOR_INCHING_ADDRESS = "0010";
	private Handler mHandler;
	
	public OperatingCommand(byte[] data,Handler handler,int opcode,int calling ) {
		super(CommunicationDataCar.DataMeaning.OPERATION_COMMAND_CODE, data);
		this.mHandler = handler;
		this.mOpcode = opcode;
		// Only this constructor sets the inherited callingTest. The three-argument one leaves it
		// at whatever CommandCar gives it.
		this.callingTest = calling;
	}

    public OperatingCommand(byte[] data,Handler handler,int opcode ) {
        super(CommunicationDataCar.DataMeaning.OPERATION_COMMAND_CODE, data);
        this.mHandler = handler;
        this.mOpcode = opcode;

    }

	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Message msg = new Message();
			msg.what = this.mOpcode;
			msg.obj =DataUtil.convertBytes2HEXString(data);
			// The message is sent before the status is examined, so the handler sees every reply,
			// including those for which 1 is returned.
			this.mHandler.sendMessage(msg);

            // If each byte becomes two hex characters, this is the third byte: for example,
            // "AA0B01" yields "01" (RUNNING). A reply shorter than six hex characters makes
            // substring throw.
            String status =DataUtil.convertBytes2HEXString((data)).substring(4,6);
            // A status other than the four constants also ends in the return 0 below.
            if(status.equals(RUNNING)){
                return 1;
            }else if(status.equals(RUNNING_SUCCESS)){
                return 0;
            }else if(status.equals(RUNNING_FAILURE_OF_ELEVATORBOARD)){
                return 0;
            }else if(status.equals(RUNNING_FAILURE_OF_INVERTER)){
                return 0;
            }

		}else{
			Message msg = new Message();
			msg.what = this.mOpcode;
            // Only save and reset get a failure string. Every other opcode posts null.
            if( SAVE_ROM_COMMAND == mOpcode){
                msg.obj = SAVE_PARAMETER_FAILURE;
            }else if(RESUME_DEFAULT_VALUE == mOpcode){
                msg.obj = RESUME_DEFAULT_VALUE_FAILURE;
            }else{
                msg.obj=null;
            }
			this.mHandler.sendMessage(msg);
		}
		return 0;
	}

}
