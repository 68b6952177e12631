/*
 * Reads a value and posts it to the handler with the request's order as what. The value is decoded
 * by the requested type: a long, the raw byte array, an int, or a boolean flag at a given offset.
 * A null reply posts a null obj.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class ReadEnabledCommand extends CommandCar {

	private Handler mHandler;
	private int mOrder;
	private int mType;
	private int mOffset;
	public static final int  TYPE_LONG = 0x00;
	public static final int  TYPE_BYTE = 0x01;
	public static final int  TYPE_INT = 0x02;
	public static final int  TYPE_BOOLEAN = 0x03;

	/**
	 * This constructor leaves mOffset at 0, so TYPE_BOOLEAN reads from offset 0.
	 */
	public ReadEnabledCommand(byte[] data,Handler handler,int type,int order){
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
		this.mHandler=handler;
		this.mType = type;
		this.mOrder = order;
	}

	public ReadEnabledCommand(byte[] data,int offset,int type,Handler handler,int order){
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
		this.mHandler=handler;
		this.mType = type;
		this.mOrder = order;
		this.mOffset = offset;
	}
	
	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Message msg = new Message();
			msg.what=mOrder;
            // A type outside the four constants leaves obj null, so the handler sees the same
            // message as for a failed read.
            if(mType==TYPE_LONG)
                msg.obj= DataUtil.getLong(data);
            else if(mType==TYPE_BYTE)
                msg.obj=data;
            else if(mType ==TYPE_INT){
                msg.obj = DataUtil.getInt(data);
            }
            else if(mType ==TYPE_BOOLEAN){
                // the flag at mOffset within the response
                msg.obj = DataUtil.getBooleanFrom(data, mOffset);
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
