/*
 * Read-parameters command that hands every response chunk straight to a TroubleRecordMaker, which
 * decodes and posts the records. The callback itself always returns 0.
 */
package com.talnoria.expertsystem.mobile.error;

import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class TroubleshootingCommand extends CommandCar{

	private TroubleRecordMaker mTroubleRecord;
	
	public TroubleshootingCommand(byte[] commandData, TroubleRecordMaker troubleRecord) {
		super(CommunicationDataCar.DataMeaning.READ_PARAMETERS,commandData);
		this.mTroubleRecord = troubleRecord;
	}

	@Override
	public int callback(byte[] data) {
		
		this.mTroubleRecord.feed(data);
		
		return 0;
	}
}
