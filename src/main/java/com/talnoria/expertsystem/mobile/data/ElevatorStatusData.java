/*
 * Keeps the latest raw broadcast packet from the lift and decodes fixed offsets of it: bytes 0 and
 * 1 hold speed, byte 2 the floor, bytes 3 and 4 bit flags, byte 5 an optional load flag and byte 6
 * an error code. bindBroadcastData swaps in a packet and notifies Observers, which then call the
 * getters to refresh. Every getter except isXiaXianWei returns a blank, 0, false or null while no
 * packet is bound.
 */
package com.talnoria.expertsystem.mobile.data;

import android.content.Context;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.util.Observable;

/**
 * @description 于车实模块所使用到的数据保存类。非线程安全。 该类可接受被观察者，通知实时数据更新信息
 */
public class ElevatorStatusData extends Observable {

	public static final String BLANK_VALUE = "";
	private static final String NEGATIVE_SIGN = "-";
	private byte[] mBroadcastRawData;
	private String[] mDriverErrorList;

	/**
	 * Codes below 127 are shown as a prefixed number; codes from 127 up index the driver error
	 * string array from 0.
	 */
	private static final int MIN_DRIVER_ERROR_CODE = 127;

	/**
	 * Numeric form of getLiftStatus: 0 with no packet, 3 when byte 4 bit 0 is clear, 2 when byte 3
	 * bit 1 is clear; otherwise the checks below run in turn and the last match wins, so byte 4
	 * bit 2 (7) beats all.
	 */
	public int getLiftStatusFlag(Context context) {
		int currentStatus = 0;
		if (mBroadcastRawData != null) {
			// DataByte4(自动状态、锁梯状态）
			byte currentLiftStatus = mBroadcastRawData[4];
			// DataByte3(运行状态)
			byte currentLiftStatusTemp = mBroadcastRawData[3];
			if (!DataUtil.getBooleanFrom(currentLiftStatus, 0)) {
				// 锁梯状态
				currentStatus = 3;
			} else if (!DataUtil.getBooleanFrom(currentLiftStatusTemp, 1)) {
				// 待机状态
				currentStatus = 2;
			} else {
				// Bit 7 of byte 3 splits this branch: when set only 4 or 7 can result; when clear
				// the next two checks cover both values of bit 0, so the result is never left at
				// 0.
				if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 7)) {
					// 消防状态
					currentStatus = 4;
				}
				if (!DataUtil.getBooleanFrom(currentLiftStatusTemp, 0) && !DataUtil.getBooleanFrom(currentLiftStatusTemp, 7)) {
					// 司机状态： 当它和两个静默位都不处于高电平时，默认情况电梯处于司机状态
					currentStatus = 5;
				}
				if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 0) && !DataUtil.getBooleanFrom(currentLiftStatusTemp, 7)) {
					// 自动状态
					currentStatus = 1;
				}
				// Example: bits 0 and 1 set in bytes 3 and 4, bit 7 of byte 3 clear: the automatic
				// check gives 1, then this check overrides it with 6.
				if (!DataUtil.getBooleanFrom(currentLiftStatusTemp, 7) && DataUtil.getBooleanFrom(currentLiftStatus, 1)) {
					// 私自状态
					currentStatus = 6;
				}
				if (DataUtil.getBooleanFrom(currentLiftStatus, 2)) {
					// 自救状态
					currentStatus = 7;
				}
			}
		}
		return currentStatus;
	}
	/**
	 * Depends only on byte 3 bit 1: 9 when set, 8 when clear whatever byte 4 bit 0 holds, and 0
	 * when no packet is bound.
	 */
	public int getLiftStatusFlagForParameterSetting(Context context) {
		int currentStatus = 0;
		if (mBroadcastRawData != null) {
			byte currentLiftStatusTemp = mBroadcastRawData[3];
			byte currentLiftStatus = mBroadcastRawData[4];
			if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 1) || DataUtil.getBooleanFrom(currentLiftStatus, 0)) {
				if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 1)) {
					currentStatus = 9;
				} else {
					currentStatus = 8;
				}
			} else {
				currentStatus = 8;
			}
		}
		return currentStatus;
	}

	/**
	 * Reads bit 3 of byte 4 with no null check, so it throws NullPointerException if called before
	 * a packet is bound.
	 */
	public boolean isXiaXianWei() {
		// 下限位：广播包6E，BIT3 下限位（1为在下限位，0为离开下限位）
		return DataUtil.getBooleanFrom(mBroadcastRawData[4], 3);
	}

	/**
	 * @description 获取电梯当前运行状态
	 * @param context
	 *            传入上下文含有double、lock等resource
	 * @return String 电梯当前运行状态
	 */
	public String getLiftStatus(Context context) {
		// Uses the same bits and last-match-wins order as getLiftStatusFlag, so a change to one
		// needs the same change in the other.
		if (mBroadcastRawData != null) {
			// DataByte4
			byte currentLiftStatus = mBroadcastRawData[4];
			// DataByte3
			byte currentLiftStatusTemp = mBroadcastRawData[3];

			if (!DataUtil.getBooleanFrom(currentLiftStatus, 0)) {
				// 锁梯状态
				return context.getResources().getString(R.string.debugtool_lift_locked);
			} else if (!DataUtil.getBooleanFrom(currentLiftStatusTemp, 1)) {
				// 电梯状态检测中
				return context.getResources().getString(R.string.debugtool_lift_status_checking);
			} else {
				String currentStatus = "";
				if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 7)) {
					// 消防状态
					currentStatus = context.getResources().getString(R.string.debugtool_fire_control);
				}
				if (!DataUtil.getBooleanFrom(currentLiftStatusTemp, 0) && !DataUtil.getBooleanFrom(currentLiftStatusTemp, 7)) {
					// 司机状态： 当它和两个静默位都不处于高电平时，默认情况电梯处于司机状态
					currentStatus = context.getResources().getString(R.string.debugtool_driver);
				}
				if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 0) && !DataUtil.getBooleanFrom(currentLiftStatusTemp, 7)) {
					// 自动状态
					currentStatus = context.getResources().getString(R.string.debugtool_auto);
				}
				if (!DataUtil.getBooleanFrom(currentLiftStatusTemp, 7) && DataUtil.getBooleanFrom(currentLiftStatus, 1)) {
					// 私自状态
					currentStatus = context.getResources().getString(R.string.debugtool_private);
				}
				if (DataUtil.getBooleanFrom(currentLiftStatus, 2)) {
					// 自救状态
					currentStatus = context.getResources().getString(R.string.debugtool_self_rescue);
				}

				return currentStatus;
			}
		} else {
			return BLANK_VALUE;
		}
	}

	/**
	 * @description 获取电梯当前运行速度
	 * @param context
	 *            传入上下文含有前后缀
	 * @return String 电梯当前运行速度
	 */
	public String getLiftSpeed(Context context) {
		if (mBroadcastRawData != null) {
			// 获取速度并将其转换为字符串
			byte[] speedByteArray = new byte[2];
			// Bytes 0 and 1 decode to a signed short in hundredths: a value of 150 becomes 1.5
			// before formatting, then the unit string is appended.
			System.arraycopy(mBroadcastRawData, 0, speedByteArray, 0, 2);
			short speed = DataUtil.getShort(speedByteArray);
			float realSpeed = (float) speed / 100;
			// 判断正负
			byte directionStatus = mBroadcastRawData[4];
			String currentStatus = BLANK_VALUE;
			DataUtil.getBooleanFrom(directionStatus, 4);
			// Bit 5 of byte 4 only adds a leading minus sign; the magnitude comes from the speed
			// bytes.
			if( DataUtil.getBooleanFrom(directionStatus, 5)){
				currentStatus += NEGATIVE_SIGN;
			}

			// 此处获取速度（电梯轿厢）
			currentStatus += DataUtil.tranFloatToString(realSpeed) + context.getResources().getString(R.string.debugtool_speed_unit);
			return currentStatus;
		} else {
			return BLANK_VALUE;
		}
	}

	/**
	 * @description 根据当前状态，判断是否有错误，如果有错误，返回错误信息
	 * @param context
	 * @return String 错误信息
	 */
	public String getErrorStatus(Context context) {
		// 如果resource为空则进行赋值
		if (mDriverErrorList == null)
			mDriverErrorList = context.getResources().getStringArray(R.array.debugtool_driver_error_list);
		if (mBroadcastRawData != null) {
			// DataByte6,驱动错误码,出错码需要显示转运行状态显示
			byte errorByte = mBroadcastRawData[6];
			// The error byte goes to index 0 of a four-byte buffer decoded by DataUtil.getInt, so
			// the code depends on that method's byte order.
			byte[] errorByte2 = new byte[4];
			errorByte2[0] = errorByte;
			// 若电梯处于故障状态，则从数组中找出故障相对应的描述
			byte currentRawStatus = mBroadcastRawData[3];
			// Only bit 2 of byte 3 marks a fault; without it the error byte is ignored and a blank
			// is returned.
			if (DataUtil.getBooleanFrom(currentRawStatus, 2)) {
				int errorCode = DataUtil.getInt(errorByte2);
				if (errorCode < MIN_DRIVER_ERROR_CODE) {
					return context.getResources().getString(R.string.debugtool_lift_error_prefix) + Integer.toString(errorCode);
				} else if (errorCode < MIN_DRIVER_ERROR_CODE + mDriverErrorList.length) {
					return mDriverErrorList[errorCode - MIN_DRIVER_ERROR_CODE];
				} else {
					return Integer.toString(errorCode) + context.getString(R.string.debugtool_unknown_error_code);
				}
			} else {
				return BLANK_VALUE;
			}
		} else {
			return BLANK_VALUE;
		}
	}

	/**
	 * @description 根据当前状态，判断是否有错误
	 * @param context
	 * @return boolean 是否有错误
	 */
	public boolean getIsError(Context context) {
		// 如果resource为空则进行赋值
		if (mDriverErrorList == null)
			mDriverErrorList = context.getResources().getStringArray(R.array.debugtool_driver_error_list);
		// Also loads the driver error list on first use, so a later getErrorStatus reuses it; the
		// result is bit 2 of byte 3 only.
		if (mBroadcastRawData != null) {
			byte currentRawStatus = mBroadcastRawData[3];
			if (DataUtil.getBooleanFrom(currentRawStatus, 2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 门锁状态
	 *
	 * @description 根据当前状态获取电梯当前门锁状态
	 * @param context
	 * @return String 电梯当前门锁状态
	 */
	public String getDoorStatus(Context context) {
		if (mBroadcastRawData != null) {
			byte currentLiftStatusTemp = mBroadcastRawData[3];
			if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 6)) {
				return context.getResources().getString(R.string.debugtool_door_locked);
			} else {
				return context.getResources().getString(R.string.debugtool_door_unlock);
			}
		} else {
			return BLANK_VALUE;
		}
	}

	public boolean isDoorLocked(Context context) {
		byte currentLiftStatusTemp = 0;
		if (mBroadcastRawData != null) {
			currentLiftStatusTemp = mBroadcastRawData[3];
			return DataUtil.getBooleanFrom(currentLiftStatusTemp, 6);
		}
		return false;
	}

	/**
	 * @description 根据当前状态获取电梯当前楼层数，用于UI显示
	 * @param context
	 * @return int 电梯当前楼层数
	 */
	public int getFloorNumber(Context context) {
		if (mBroadcastRawData != null) {
			// Byte 2 is returned as a signed Java byte, so a raw value above 127 comes back
			// between -128 and -1.
			return mBroadcastRawData[2];
		} else {
			return 0;
		}
	}

	/**
	 * @description 根据当前状态获取电梯满轻重载情况
	 * @param context
	 * @return String 电梯满轻重载情况
	 */
	public String getWeightStatus(Context context) {
		if (mBroadcastRawData != null) {
			byte currentLiftStatusTemp = mBroadcastRawData[3];
			// Overload in bit 0 of byte 5 is checked first and wins over full load; the length
			// check lets shorter packets skip it.
			if (mBroadcastRawData.length > 5 && DataUtil.getBooleanFrom(mBroadcastRawData[5], 0)) {
				return context.getResources().getString(R.string.debugtool_overload);
			} else if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 3)) {
				return context.getResources().getString(R.string.debugtool_fullload);
			} else {
				return context.getResources().getString(R.string.debugtool_load_normal);
			}
		} else {
			return BLANK_VALUE;
		}
	}

	/**
	 * @param rawData
	 *            原始数据将其绑定，存放至类中，供其他方法使用，并通知UI进行变更
	 */
	public void bindBroadcastData(byte[] rawData) {
		// Keeps the caller's array itself, so later changes to it show through every getter.
		// setChanged must come first because notifyObservers does nothing unless the changed flag
		// is set; observers run synchronously on the calling thread.
		this.mBroadcastRawData = rawData;
		// 数据有所改变
		setChanged();
		// 告知所有监视者
		notifyObservers();
	}

	/**
	 * @description 获取mBroadcastRawData原始数据
	 * @return mBroadcastRawData 若无数据则返回null
	 */
	public byte[] getRawData() {
		// Returns the bound array itself, so callers can alter the packet the getters read.
		if (mBroadcastRawData != null) {
			return mBroadcastRawData;
		} else {
			return null;
		}
	}

	/**
	 * @description 获取电梯是否处于运行状态。
	 * @return boolean 电梯运行状态 true代表运行中
	 */
	public boolean isRunning() {
		if (mBroadcastRawData != null) {
			byte directionStatus = mBroadcastRawData[4];
			return DataUtil.getBooleanFrom(directionStatus, 6);
		} else {
			return false;
		}
	}

	/**
	 * @description 获取电梯是否处于维保模式。
	 * @return boolean 电梯维保模式
	 */
	public boolean isRepair() {
		if (mBroadcastRawData != null) {
			byte liftStatus = mBroadcastRawData[3];
			// True when byte 3 bit 1 is clear, the condition that makes getLiftStatus report
			// checking when byte 4 bit 0 is set.
			return !DataUtil.getBooleanFrom(liftStatus, 1);
		} else {
			return false;
		}
	}

	/**
	 * @description 获取电梯双开门组号，在初始读取到广播包信息时需显示
	 * @param context
	 * @return String 电梯双开门组号
	 */
	public String getTwinsOrGroup(Context context) {
		if (mBroadcastRawData != null) {
			byte currentLiftStatusTemp = mBroadcastRawData[3];
			// Bit 5 is tested before bit 4, so group text wins when both are set.
			if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 5)) {
				return context.getResources().getString(R.string.debugtool_group);
			}
			if (DataUtil.getBooleanFrom(currentLiftStatusTemp, 4)) {
				return context.getResources().getString(R.string.debugtool_twins);
			}
		}
		return BLANK_VALUE;
	}

}
