/*
 * Gives typed access to one recorded status sample. It keeps a sample index and a shared
 * StatusData, and each getter asks that StatusData for one field's bytes by passing the index with
 * one of StatusData's INNER_INDEX constants. The raw bytes given to the constructor go to the
 * superclass and are not read here. Only the timestamp getter turns bytes into a number, through
 * DataUtil.getLong; every other getter returns raw bytes for the caller to decode.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;

public class SingleStatusData extends MainboardData {

	/**
	 * Sample position inside the StatusData and the first argument of every lookup, so two
	 * instances sharing one StatusData but holding different indexes read different samples.
	 */
	private int mIndex;
	/**
	 * Shared source of all field bytes, kept by reference; getStatusData hands back this same
	 * instance. Only the timestamp getter checks it for null, so every other getter needs it set.
	 */
	private StatusData mStatusData;

	public SingleStatusData(byte[] data, int index, StatusData statusData) {
		super(data);
		this.mIndex = index;
		this.mStatusData = statusData;
	}

	/**
	 * The cycle length map in StatusData lists 8 bytes for this field; the getters below follow
	 * the same pattern, each with its own INNER_INDEX constant.
	 */
	public byte[] getUpCall() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_UPCALL);
	}

	public byte[] getDownCall() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_DOWNCALL);
	}

	public byte[] getInnerChoose() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_INNER_CHOOSE);
	}

	public byte[] getGroupControlUpCall() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_GROUP_CONTROL_UPCALL);
	}

	public byte[] getGroupControlDownCall() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_GROUP_CONTROL_DOWNCALL);
	}

	public byte[] getBroadcast() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_BROADCAST);
	}

	/**
	 * Floor count, both digit display fields and the car and weight signals are listed as 1 byte
	 * each in the cycle length map.
	 */
	public byte[] getFloorCount() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_FLOOR_COUNT);
	}

	public byte[] getNumberShowH() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_NUMBER_SHOW_H);
	}

	public byte[] getNumberShowL() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_NUMBER_SHOW_L);
	}

	public byte[] getLiftCarSignal1() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_LIFT_CAR_SIGNAL_1);
	}

	public byte[] getLiftCarSingal2() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_LIFT_CAR_SIGNAL_2);
	}

	public byte[] getWeightSingal1() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_WEIGHT_SIGNAL_1);
	}

	public byte[] getWeightSingal2() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_WEIGHT_SIGNAL_2);
	}

	public byte[] getLiftCarSignal3() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_LIFT_CAR_SIGNAL_3);
	}

	public byte[] getInputStatusX() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_INPUT_STATUS_X);
	}

	public byte[] getInputStatusY() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_INPUT_STATUS_Y);
	}

	public byte[] getSpeedInput() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_SPEED_INPUT);
	}

	public byte[] getSpeedFeedback() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_SPEED_FEEDBACK);
	}

	public byte[] getPositionRuling() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_POSITION_RULING);
	}

	public byte[] getTargetFloor() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_TARGET_FLOOR);
	}

	public byte[] getStartFloor() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_START_FLOOR);
	}

	/**
	 * The two B unit status fields are listed as 1 byte each in the cycle length map.
	 */
	public byte[] getBLiftStatus1() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_B_LIFT_STATUS_1);
	}

	public byte[] getBLiftStatus2() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_B_LIFT_STATUS_2);
	}

	public byte[] getInnerLogic() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_INNER_LOGIC);
	}

	public byte[] getPositionError() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_POSITION_ERROR);
	}

	/**
	 * The up and down start counts each take 4 bytes in the cycle length map; turning them into
	 * numbers is left to the caller.
	 */
	public byte[] getUPGoingCount() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_UPGOING_COUNT);
	}

	public byte[] getUnderGoingCount() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_UNDERGOING_COUNT);
	}

	public byte[] getFirstPowerOnFlag() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_FIRST_POWER_ON_FLAG);
	}

	public byte[] getCurve() {
		return this.mStatusData.getCycleFileBlockInnerData(this.mIndex,
				StatusData.INNER_INDEX_CURVE);
	}

	public StatusData getStatusData() {
		return this.mStatusData;
	}

	/**
	 * Returns 0 when no StatusData is set, which a caller cannot tell apart from a stored
	 * timestamp of 0. Otherwise it reads field 33, listed as 8 bytes in the cycle length map, and
	 * DataUtil.getLong decides the byte order.
	 */
	public long getCurrentStatusDataTimeStamp() {
		long timeStamp = 0;
		if (mStatusData != null) {
			byte[] timeStampByteArray = this.mStatusData
					.getCycleFileBlockInnerData(this.mIndex,
							StatusData.INNER_INDEX_TIME_STAMP);
			timeStamp = DataUtil.getLong(timeStampByteArray);
		}
		return timeStamp;
	}
}
