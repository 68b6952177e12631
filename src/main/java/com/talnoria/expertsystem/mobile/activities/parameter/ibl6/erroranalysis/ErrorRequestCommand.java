/*
 * Sends a given byte command as a READ_PARAMETERS car command and passes each reply byte array to
 * the shared ErrorAnalysisDataStore.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class ErrorRequestCommand extends CommandCar {
    private ErrorAnalysisDataStore mData;

    public ErrorRequestCommand(byte[] command, ErrorAnalysisDataStore errorAnalysisData) {
        super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, command);
        mData = errorAnalysisData;
    }

    @Override
    public int callback(byte[] data) {
        // Replies reach the store unchanged, and callback returns 0 for any data.
        mData.feed(data);
        return 0;
    }
}
