/*
 * Callback through which DataRecoderService delivers each completed 130-byte status buffer.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

public interface MainboardDataListener {
	public void onMainboardDataReceive(byte[] data);
}
