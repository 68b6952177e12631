/*
 * Sends data under the WRITE_MOTHERBOARD_CLOCK meaning and posts the reply, decoded as a long, to
 * the handler with the caller's id as what. A null reply posts a null obj.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class WriteClockValueCommand extends CommandCar {

	private Handler mHandler;
	private int mId;

	public WriteClockValueCommand(byte[] data,Handler handler,int id){
		super(CommunicationDataCar.DataMeaning.WRITE_MOTHERBOARD_CLOCK, data);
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
