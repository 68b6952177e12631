/*
 * Reads one parameter value and posts it to the handler with the request's order as what and its
 * position as arg1. The reply is decoded to a Long. A null reply posts a null obj, so the receiver
 * can tell a failure from a value.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

import java.util.Arrays;

public class GetParameterValueCommand extends CommandCar {

	private final int mOrder;
    private final Handler mHandler;
    private final int mPosition;

	public GetParameterValueCommand(byte[] data,Handler mHandler,int order,int position){
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
		this.mHandler=mHandler;
		this.mOrder = order;
		this.mPosition = position;
	}
	
	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Log.w("callback", Arrays.toString(data));
			Message msg = new Message();
			msg.what=mOrder;
			msg.arg1 = mPosition;
            if(mOrder == 0x01 && mPosition >4){
                msg.obj =  DataUtil.getLong(data);
            }else if(mOrder ==0x0a && (mPosition ==19||mPosition ==20)){
                msg.obj =  (long)DataUtil.getShort(data);
            }else{
                msg.obj =  DataUtil.getLong(data);
            }
			this.mHandler.sendMessage(msg);
		}else{
			Message msg = new Message();
			msg.what=mOrder;
			msg.arg1 = mPosition;
			msg.obj=null;
			this.mHandler.sendMessage(msg);
			
		}
		return 0;
	}

}
