/*
 * Records status data into a file: it binds to DataRecoderService, and startRecoder creates the
 * file, writes a header and starts the service's polling loop. Data arriving through
 * onMainboardDataReceive is appended as raw bytes until stopRecoder halts the loop and closes the
 * stream. bindService must have connected before startRecoder, or startRecoder returns 2 without
 * starting the service loop.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataRecorder {
	private static final String TAG = "DataRecoder";
	private DataRecoderService mDataRecoderService;
	private File mRecordeFile = null;
	private FileOutputStream mRecodeFileOutputStream;
	private long mRecodeStartTime;
	private boolean mRecording = false;
	private Context mContext;
	public static final String RECORD_DATA_FILE_HEAD = "BLRD";

	/**
	 * Written into each file header right after the start time.
	 */
	public static final long COLLECT_INTERVAL = 630;
	public static final long SINGLE_STATUS_DATA_TIME = 620;
	private Handler mainHandler = new Handler();
	private long mLastRecodeTime;

	public DataRecorder(Context context) {
		this.mContext = context;
	}

	public long getRecodeStartTime() {
		return mRecodeStartTime;
	}

	/**
	 * Reports the service's loop state rather than mRecording, so it is false while the service is
	 * unbound.
	 */
	public boolean isRecording() {
		if (mDataRecoderService != null) {
			return mDataRecoderService.isRecording();
		}
		return false;
	}

	/**
	 * @return 1 when recording started, 0 when the service refused to start,
	 *         2 when the service is not bound, 4 on a file error, 3 or 5
	 *         depending on the SD card check
	 */
	public int startRecoder(String fileName, MainboardDataListener mainboardListener) {
		// Asks DataUtil.checkSDCard about 15 MB of space; only the result 2 goes on to record.
		int sdcard = DataUtil.checkSDCard(15 * 1024 * 1024);
		if (sdcard == 2) {
			// 检查目录是否存在、是否可用
			File mDir = new File(FilePath.SDCARD + "/电梯专家/");
			if (!mDir.exists()) {
				mDir.mkdirs();
			}
			mDir = new File(FilePath.SDCARD + "/电梯专家/DataPlayer/");
			if (!mDir.exists()) {
				mDir.mkdirs();
			}
			mRecording = true;
			mRecordeFile = new File(FilePath.SDCARD + "/电梯专家/DataPlayer/"
			        + fileName);
			// An existing file with the same name is deleted, so each recording starts from an
			// empty file.
			if (mRecordeFile.exists()) {
				mRecordeFile.delete();
			}
			try {
				mRecordeFile.createNewFile();
				// 产生一个文件输出流
				mRecodeFileOutputStream = new FileOutputStream(
				        FilePath.SDCARD
				                + "/电梯专家/DataPlayer/"
				                + fileName);
				long nowTime = System.currentTimeMillis();
				Logger.d(TAG, "nowTime: " + nowTime);
				// Header layout: the BLRD marker, then the start time and COLLECT_INTERVAL, each
				// encoded by DataUtil.longToByte; records follow directly after.
				mRecodeFileOutputStream.write(RECORD_DATA_FILE_HEAD.getBytes());
				mRecodeFileOutputStream.write(DataUtil.longToByte(nowTime));
				mRecodeFileOutputStream.write(DataUtil
				        .longToByte(COLLECT_INTERVAL));
				mRecodeStartTime = nowTime;
			} catch (IOException e) {
				e.printStackTrace();
				return 4;
			}
			// The file and header are already written at this point, so the 0 and 2 results still
			// leave the stream open until stopRecoder.
			if (mDataRecoderService != null) {
				if (mDataRecoderService.startRequestStatusData(mainboardListener)) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return 2;
			}
		} else if (sdcard == 0) {
			return 3;
		} else {
			return 5;
		}

	}

	public void stopRecoder() {
		if (mDataRecoderService != null) {
			mDataRecoderService.stopRequestStatusData();
		}
		mRecording = false;
		if (mRecodeFileOutputStream != null) {
			try {
				mRecodeFileOutputStream.flush();
				mRecodeFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getLastRecodedFile() {
		return mRecordeFile != null ? mRecordeFile.getAbsolutePath() : "";
	}

	public String getLastRecodedFileName() {
		return mRecordeFile != null ? mRecordeFile.getName() : "";
	}

	public void onMainboardDataReceive(MainboardData data) {
		if (mRecording && mRecordeFile != null) {
			try {
				if (mRecodeFileOutputStream != null) {
					byte[] receiveData = new byte[data.getRawData().length];
					// The data must be a SingleStatusData, whose timestamp feeds
					// getRecodeCurrentTime; the raw bytes are copied before writing.
					mLastRecodeTime = ((SingleStatusData) data)
					        .getCurrentStatusDataTimeStamp();
					System.arraycopy(data.getRawData(), 0, receiveData, 0,
					        data.getRawData().length);
					mRecodeFileOutputStream.write(receiveData);
				}
			} catch (final FileNotFoundException e) {
				thowExceptionToActivity();
				e.printStackTrace();
			} catch (final IOException e) {
				thowExceptionToActivity();
				e.printStackTrace();
			}
		}
	}

	private void thowExceptionToActivity() {
	}

	/**
	 * Binding completes asynchronously; until onServiceConnected runs, mDataRecoderService stays
	 * null and start or stop calls skip the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.d(TAG, "onServiceConnected");
			mDataRecoderService = ((DataRecoderService.LocalServiceBinder) service).getService();
			Logger.d(TAG, "mDataRecoderService obj: " + mDataRecoderService);
		}

		public void onServiceDisconnected(ComponentName className) {
			Logger.d(TAG, "onServiceDisconnected");
			mDataRecoderService = null;
		}
	};

	/**
	 * Unbinds only once a connection has been made.
	 */
	public void unbind() {
		if (mDataRecoderService != null) {
			mContext.unbindService(mConnection);
		}
	}

	public void bindService(Context context) {
		context.bindService(new Intent(context, DataRecoderService.class),
		        mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * While recording, returns the timestamp of the last written data; once stopped, the start
	 * time of the last recording.
	 */
	public long getRecodeCurrentTime() {
		if (!mRecording) {
			return mRecodeStartTime;
		}
		return mLastRecodeTime;
	}

}
