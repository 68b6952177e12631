/*
 * Sends a two-byte command, made of a command code and an execute/exit flag. Each reply is posted
 * to the handler as message 0 wrapping an SSDInfo, or null when no reply came.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;

import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.data.SSDInfo;

/**
 * 故障诊断
 * 自检指令
 *
 */
public class SSDCommand extends CommandCar {
	
	public static final byte SSD_COMMAND_CODE_MAIN_DOOR = 1; 
	public static final byte SSD_COMMAND_CODE_SECONDARY_DOOR = 2; 
	public static final byte SSD_COMMAND_CODE_MAINTENANCE_RUN = 3; 
	public static final byte SSD_COMMAND_CODE_FAST_RUN = 4; 
	public static final byte SSD_EXECUTE = 1;
	public static final byte SSD_EXIT = 0;
	private Handler mHandler;
	private boolean mExecute = false;
	
	public SSDCommand(byte commandCode,boolean execute,Handler handler) {
		// getData is static because it runs inside the super call, before this instance exists.
		// For example, SSD_COMMAND_CODE_FAST_RUN with execute true gives {4, 1}.
		super(CommunicationDataCar.DataMeaning.SYSTEM_SELF_DIAGNOSIS, getData(commandCode,execute));
		this.mHandler = handler;
		this.mExecute = execute;
	}
	
	
	
	@Override
	public int  callback(byte[] data) {
		if(data!=null){
			mHandler.obtainMessage(0,new SSDInfo(data)).sendToTarget();
		}else{
			mHandler.obtainMessage(0,null).sendToTarget(); 
			
		}
		// The return value is 1 for an execute command and 0 for exit, whatever the reply was.
		if(mExecute){
			return 1;
		}else{
			return 0;
		}
	}
	
	
	private static byte[] getData(byte commandCode,boolean execute){
		// command code followed by the execute/exit flag
		byte[] command ={0,0};
		command[0] = commandCode;
		if(execute){
			command[1] = SSD_EXECUTE;
		}else{
			command[1] = SSD_EXIT;
		}
		return command;
	}

}
