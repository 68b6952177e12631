/*
 * Reads one parameter value and posts it with the order as what and the position as arg1. The
 * reply is decoded by order and position, and a null reply posts a null obj.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class ReadParameterValueCommand extends CommandCar {

	private final int mOrder;
    private final Handler mHandler;
    private final int mPosition;

	public ReadParameterValueCommand(byte[] data,Handler mHandler,int order,int position){
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
		this.mHandler=mHandler;
		this.mOrder = order;
		this.mPosition = position;
	}
	
	@Override
	public int callback(byte[] data) {
		if(data!=null){
			Message msg = new Message();
			msg.what=mOrder;
			msg.arg1 = mPosition;
            // This branch and the final else both read a long, so order 0x01 gets no special
            // decoding.
            if(mOrder == 0x01 && mPosition >4){
                msg.obj =  DataUtil.getLong(data);
            }else if(mOrder ==0x0a && (mPosition ==19||mPosition ==20)){
                msg.obj =  (long)DataUtil.getShort(data);
            }else if (mOrder == 21) {
                // these positions are passed on as raw bytes
                if ( mPosition == 1||mPosition == 2 ||mPosition == 4 ||mPosition == 5 ||mPosition == 6 ||mPosition == 7  ) {
                    msg.obj =  data;

                }else{
                    msg.obj =  DataUtil.getLong(data);
                }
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
