/*
 * Sends a parameter write and forwards the raw reply bytes to the handler with the caller's id as
 * what, leaving all decoding to the receiver. A null reply posts a null obj.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class WriteCommandIntelligent extends CommandCar {

	private Handler mHandler;
	private int mId;

	public WriteCommandIntelligent(byte[] data,Handler handler,int id){
		super(CommunicationDataCar.DataMeaning.WRITE_PARAMETERS, data);
		this.mHandler=handler;
		this.mId = id;
	}
	
	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Message msg = new Message();
			msg.what=mId;
			msg.obj=data;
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
