/*
 * Sends a parameter write and posts the reply, decoded as a long, to the handler with the caller's
 * id as what. A null reply posts a null obj, so a decoded 0 and a missing reply stay
 * distinguishable.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class WriteEnabledCommand extends CommandCar {

	public static final int RESULTS_SUCCESS = 1;
	public static final int RESULTS_FAILURE = 0;
	
	private Handler mHandler;
	private int mId;

	public WriteEnabledCommand(byte[] data,Handler handler,int id){
		super(CommunicationDataCar.DataMeaning.WRITE_PARAMETERS, data);
		this.mHandler=handler;
		this.mId = id;
	}
	
	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Message msg = new Message();
			msg.what=mId;
			msg.obj= DataUtil.getLong(data);
			this.mHandler.sendMessage(msg);
		}else{
			Message msg = new Message();
			msg.what=mId;
			msg.obj=null;
			this.mHandler.sendMessage(msg);
		}
		return 0;
	}

}
