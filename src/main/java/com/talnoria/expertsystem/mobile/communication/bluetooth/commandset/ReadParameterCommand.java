/*
 * Reads a value and posts it to the handler with the order as what. The type given at construction
 * decides whether it goes as a Long, the raw byte array or an int, and a null reply posts a null
 * obj.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class ReadParameterCommand extends CommandCar {

	private Handler mHandler;
	private int mOrder;
	private int mType;
	public static final int  TYPE_LONG = 0x00;
	public static final int  TYPE_BYTE = 0x01;
	public static final int  TYPE_INT = 0x02;

	public ReadParameterCommand(byte[] data,Handler handler,int type,int order){
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
		this.mHandler=handler;
		this.mType = type;
		this.mOrder = order;
	}
	
	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Message msg = new Message();
			msg.what=mOrder;
			// Any other type leaves obj null, which the handler cannot tell apart from a failed
			// read.
			if(mType==TYPE_LONG)
				msg.obj=(Long) DataUtil.getLong(data);
			else if(mType==TYPE_BYTE)
				msg.obj=data;
			else if(mType ==TYPE_INT){
				msg.obj = DataUtil.getInt(data);
			}
			this.mHandler.sendMessage(msg);
		}else{
			Message msg = new Message();
			msg.what=mOrder;
			msg.obj=null;
			this.mHandler.sendMessage(msg);
			
		}
		return 0;
	}

}
