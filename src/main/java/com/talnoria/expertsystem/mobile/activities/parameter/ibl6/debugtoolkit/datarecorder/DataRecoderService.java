/*
 * Bound service that polls the mainboard over Bluetooth: it sends the thirteen commands of
 * COMMAND_SERIAL one after another, each reply filling its own 10-byte slot of a 130-byte buffer.
 * The next command is posted only from the reply callback, so requests never overlap; after the
 * last reply the whole buffer goes to the listener and the cycle restarts after 10 ms.
 * startRequestStatusData and stopRequestStatusData switch this loop on and off.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class DataRecoderService extends Service {
	private static final String TAG = "DataRecoderService";
	private MainboardDataListener mMainboardDataListener;
	private static final int SINGLE_STATUS_DATA_LENGTH = 10;
	private int mCommandPointer = 0;
	private boolean mCoutinueRequest = false;
	/**
	 * Sized as thirteen slots of SINGLE_STATUS_DATA_LENGTH bytes, one slot per command.
	 */
	private byte[] receiveDataBuffer = new byte[130];
	private final IBinder mBinder = new LocalServiceBinder();
	private Handler mRequestHandler = new Handler();
	private static final String[] COMMAND_SERIAL = { "00E00A", "0AE00A",
	        "14E00A", "1EE00A", "28E00A", "32E00A", "3CE00A", "46E00A",
	        "50E00A", "5AE00A", "64E00A", "6EE00A", "78E00A", };

	public class LocalServiceBinder extends Binder {
		public DataRecoderService getService() {
			return DataRecoderService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	public boolean startRequestStatusData(
	        MainboardDataListener mainboardDataListener) {
		Logger.d(TAG, "startRequestStatusData");
		// Refuses to start a second loop, and refuses when there is no connected Bluetooth service
		// to answer the commands.
		if (mCoutinueRequest
		        || ExpertSystemMobileActivityGroup.getBluetoothService() == null
		        || !ExpertSystemMobileActivityGroup.getBluetoothService()
		                .isConnected()) {
			return false;
		}
		clearBuffer();
		this.mMainboardDataListener = mainboardDataListener;
		mCoutinueRequest = true;
		// Clears any runner still queued from an earlier session before posting the first command.
		mRequestHandler.removeCallbacksAndMessages(null);
		mRequestHandler.post(new RequestRunner());
		return true;
	}

	public void stopRequestStatusData() {
		mCoutinueRequest = false;
		mRequestHandler.removeCallbacksAndMessages(null);
		mCommandPointer = 0;
		clearBuffer();
	}

	private void clearBuffer() {
		receiveDataBuffer = new byte[130];
	}

	public boolean isRecording() {
		return mCoutinueRequest;
	}

	private class RequestRunner implements Runnable {

		@Override
		public void run() {
			byte[] requestCommand = DataUtil
			        .convertHEXString2bytes(COMMAND_SERIAL[mCommandPointer]);
			StatusDataRequestCommand command = new StatusDataRequestCommand(
			        requestCommand);
			BluetoothService bluetoothService = ExpertSystemMobileActivityGroup
			        .getBluetoothService();
			// When the link is down nothing is sent, and since only the callback schedules the
			// next runner, the cycle does not continue from here.
			if (bluetoothService != null && bluetoothService.isConnected()) {
				bluetoothService.sendCommand(command);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "onServiceDestroy");
		if (mRequestHandler != null) {
			mRequestHandler.removeCallbacksAndMessages(null);
		}
	}

	public class StatusDataRequestCommand extends CommandCar {
		public StatusDataRequestCommand(byte[] sendData) {
			super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, sendData);
		}

		@Override
		public int callback(byte[] receiveData) {
			if (receiveData != null) {
				// Example: with mCommandPointer 3 the reply goes to offset 30; a 12-byte reply
				// copies min(12, 100) = 12 bytes, spilling into slot 4, which the next reply
				// overwrites.
				int bufferOffset = mCommandPointer
				        * DataRecoderService.SINGLE_STATUS_DATA_LENGTH;
				int copyLength = Math.max(0, Math.min(receiveData.length,
				        receiveDataBuffer.length - bufferOffset));
				System.arraycopy(
				        receiveData,
				        0,
				        receiveDataBuffer,
				        bufferOffset,
				        copyLength);
				if (mCoutinueRequest) {
					if (mCommandPointer < COMMAND_SERIAL.length - 1) {
						++mCommandPointer;
						mRequestHandler.post(new RequestRunner());
					} else {
						mCommandPointer = 0;
						if (mMainboardDataListener != null) {
							// The same array is handed over every cycle and refilled by the next
							// one, so a listener that keeps it must copy it.
							mMainboardDataListener
							        .onMainboardDataReceive(receiveDataBuffer);
						}
						mRequestHandler.postDelayed(new RequestRunner(), 10);
					}
				}
			} else {
				// A null reply restarts the cycle from the first command; slots already filled
				// keep their bytes until they are overwritten.
				mCommandPointer = 0;
				if (mCoutinueRequest) {
					mRequestHandler.postDelayed(new RequestRunner(), 10);
				}
			}
			return 0;
		}
	}
}
