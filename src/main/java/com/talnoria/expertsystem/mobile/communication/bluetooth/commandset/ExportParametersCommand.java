/*
 * Reads one parameter per instance and, after the last one answers, saves the readable ones to a
 * file. All instances share one Parameter array, and each fills the entry at its own index.
 * callback reports progress to the handler and, at the final index, starts SaveFileThread to write
 * the whole array. The file name is static, so the latest constructor call sets it for every
 * instance.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.data.Parameter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExportParametersCommand extends CommandCar {
	
	private static final String TAG ="ExportReadParametersCommand";
	private Handler mHandler;
	private static final String PATH = getPath() ;
	private static  String mFileName = PATH +"Parameter.bpb";
	private int mParamIndex = 0;
	protected int mProgressStatus =0;
	
	public ExportParametersCommand(byte[] data,Handler handler,Parameter[] params ,int index,String fileName) {
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS,data);
		this.mHandler=handler;
		this.mParams = params;
		this.mParamIndex = index;
		// This overwrites the static name for every instance. A fileName of "backup" gives PATH +
		// "backup.bpb", which is also what getFileName then returns.
		this.mFileName = PATH+fileName+".bpb";
		
		
	}
	private Parameter[] mParams = null;
	
	
	
	@Override
	public int callback(byte[] data){
		
		if(data!=null){
			Parameter p = mParams[mParamIndex];
			p.defaultValue = DataUtil.convertBytes2HEXString(data);
			
			// Only F9 codes at indexes 19 and 20 decode differently, as a two-byte short widened
			// to long. Every other case reads a long.
			if(p.code.startsWith("F0") && mParamIndex > 4){
				p.currentValue = DataUtil.getLong(data);
			}else if(p.code.startsWith("F9")){
				if(mParamIndex == 19||mParamIndex == 20){
					p.currentValue = Long.valueOf(DataUtil.getShort(data));
				}else{
					p.currentValue = DataUtil.getLong(data);
				}
			}else{
				p.currentValue = DataUtil.getLong(data);
			}
			
			Logger.d(TAG, "p.defaultValue == "+p.defaultValue);
			
			updateProgress();
			
			// The save thread starts before the progress message is sent. The handler may
			// therefore get message 1 (saved) before or after the final progress of 100.
			if(mParamIndex+1 == mParams.length){
				Logger.d(TAG, "SaveFileThread().start()");
				new SaveFileThread().start();
			}
			
			
			Message msg = new Message();
			msg.what=0;
			msg.arg1 = mProgressStatus ;
			mHandler.sendMessage(msg);
			
		}else{
			// A null reply sends message 3 and leaves the array entry unchanged.
			mHandler.sendEmptyMessage(3);	
	    }
		return 0;
		
	}
	public static String getFileName(){
		return mFileName;
	}
	public static String getPath(){
		return FilePath.SDCARD  + "/电梯专家/ExportParameters/";
	}
	private void updateProgress() {
		// Progress counts the current entry as done. Index 4 of 10 gives (5 / 10) * 100 = 50,
		// truncated to int.
		double indexProgress = mParamIndex+1, allProgress = mParams.length;
		double result = indexProgress/allProgress;
		mProgressStatus = (int) (result*100);
		Logger.d(TAG,"mProgressStatus:"+mProgressStatus);


	}
	
	private class SaveFileThread extends Thread{
		
		@Override
		public void run() {
			Parameter p = null;
			File dir = new File(PATH);
			if(!dir.isDirectory()){
			}
			if(!dir.exists()){
				dir.mkdirs();
			}
			File save =  new File(mFileName);
			try {
				save.delete();
				save.createNewFile();
				FileWriter fw = new FileWriter(save);
				try {
				for(int i=0;i<mParams.length;i++){
					p = mParams[i];
					// Only parameters whose authority contains "R" are written, each as one
					// "code,defaultValue" line.
					if (p.authority.contains("R")) {
					fw.write(p.code+","+p.defaultValue+"\n");
					}
					
				}
				} finally {
					fw.close();
				}
				// Message 1 reports a written file. On IOException the file is marked for deletion
				// on exit and message 2 is sent.
				mHandler.sendEmptyMessage(1);
			} catch (IOException e) {
				e.printStackTrace();
				save.deleteOnExit();
				mHandler.sendEmptyMessage(2);
			}
		}
		
	}
	
	
	/**
	 * Returns bit number index of val. For val 5 and index 2 the mask is 4, so the result is 1.
	 */
	protected int getIntFromNum(long val,int index){
		if((val & (byte)(1<<index)) !=0)
			return 1;
		return 0;
	}
	
	
	
}
