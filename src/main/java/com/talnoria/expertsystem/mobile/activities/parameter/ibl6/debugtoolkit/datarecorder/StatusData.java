/*
 * Describes a recorded status file as a 20-byte header followed by fixed 138-byte samples, each
 * split into 34 fields, and groups those fields for display. The inherited
 * getCycleFileBlockInnerData, called with a sample index and a field index, supplies the field
 * bytes. A string table maps most fields to a display group and a byte range; its lookup methods
 * parse the table on each call. findBlockIndexByDataIndex and getTargetByte turn a group and byte
 * position into one byte, and getDataByGroup joins a group's fields in byte order.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import java.util.ArrayList;
import java.util.List;

public class StatusData extends CycleFileBlock {
	/**
	 * Positions of the three header segments, whose widths HEAD_LENGTH_MAP gives as 4, 8 and 8
	 * bytes.
	 */
	public static final int INDEX_BLRD_FILE_FLAG = 0;
	public static final int INDEX_RECORD_DATE = 1;
	public static final int INDEX_SAMPLE_RATE = 2;

	/**
	 * Must equal the sum of CYCLE_LENGTH_MAP (3 + 8×5 + 5 + ... + 21 + 8 = 138), and HEAD_LENGTH
	 * the sum of HEAD_LENGTH_MAP (4 + 8 + 8 = 20), because getStatusDataCount divides by these
	 * constants, not the maps.
	 */
	public static final int DATA_BLOCK_LENGTH = 138;
	public static final int HEAD_LENGTH = 20;

	public static final int INNER_INDEX_VERIFY = 0;// 校验数据
	public static final int INNER_INDEX_UPCALL = 1;// 上召唤
	public static final int INNER_INDEX_DOWNCALL = 2;// 下召唤
	public static final int INNER_INDEX_INNER_CHOOSE = 3;// 内指令
	public static final int INNER_INDEX_GROUP_CONTROL_UPCALL = 4;// 群控上召唤
	public static final int INNER_INDEX_GROUP_CONTROL_DOWNCALL = 5;// 群控下召唤
	public static final int INNER_INDEX_BROADCAST = 6;// 群控广播
	public static final int INNER_INDEX_FLOOR_COUNT = 7;// 楼层
	public static final int INNER_INDEX_NUMBER_SHOW_H = 8;// 数字显示（高）
	public static final int INNER_INDEX_NUMBER_SHOW_L = 9;// 数字显示（低）

	public static final int INNER_INDEX_LIFT_CAR_SIGNAL_1 = 10;// 轿厢提供信号1
	public static final int INNER_INDEX_LIFT_CAR_SIGNAL_2 = 11;// 轿厢提供信号2
	public static final int INNER_INDEX_WEIGHT_SIGNAL_1 = 12;// 称重信号1
	public static final int INNER_INDEX_WEIGHT_SIGNAL_2 = 13;// 称重信号2
	public static final int INNER_INDEX_LIFT_CAR_SIGNAL_3 = 14;// 轿厢提供信号3
	public static final int INNER_INDEX_BACKUP_1 = 15;// 备用1
	public static final int INNER_INDEX_INPUT_STATUS_X = 16;// input状态X
	public static final int INNER_INDEX_INPUT_STATUS_Y = 17;// input状态Y
	public static final int INNER_INDEX_SPEED_INPUT = 18;// 速度输入
	public static final int INNER_INDEX_SPEED_FEEDBACK = 19;// 速度反馈
	public static final int INNER_INDEX_POSITION_RULING = 20;// 位置控制

	public static final int INNER_INDEX_TARGET_FLOOR = 21;// 目标层
	public static final int INNER_INDEX_START_FLOOR = 22;// 起始层
	public static final int INNER_INDEX_B_LIFT_STATUS_1 = 23;// B单元电梯当前状态1
	public static final int INNER_INDEX_B_LIFT_STATUS_2 = 24;// B单元电梯当前状态2
	public static final int INNER_INDEX_BACKUP_3 = 25;// 备用3
	public static final int INNER_INDEX_INNER_LOGIC = 26;// 内部逻辑控制状态字
	public static final int INNER_INDEX_POSITION_ERROR = 27;// 位置比较错误（状态）
	public static final int INNER_INDEX_UPGOING_COUNT = 28;// 上行启动次数
	public static final int INNER_INDEX_UNDERGOING_COUNT = 29;// 下行启动次数
	public static final int INNER_INDEX_FIRST_POWER_ON_FLAG = 30;// 首次上电状态字
	public static final int INNER_INDEX_CURVE = 31;// 曲线选择
	public static final int INNER_INDEX_BACKUP_4 = 32;// 备用4
	public static final int INNER_INDEX_TIME_STAMP = 33;// 时间戳

	// 方便UI使用的各个数据块的索引，格式为“组号#起始字节-结束字节”，空串表示该块不在UI上显示
	private static final String UI_DATA_INDEX[] = { "", "0#0-7", "1#0-7",
			"2#0-7", "3#0-7", "4#0-7", "5#0-4", "5#5-5", "5#6-6", "5#7-7",
			"6#0-0", "6#1-1", "6#2-2", "6#3-3", "6#4-4", "", "7#0-5", "7#6-9",
			"10#0-0", "10#1-1", "10#2-2", "10#3-3", "10#4-4", "8#0-0",
			"8#1-1", "", "9#0-7", "10#5-5", "10#6-6", "10#7-7", "11#0-0", "",
			"" };

	public StatusData(long startPosition, BlockReader blockReader) {
		super(startPosition, blockReader);
	}

	@Override
	public int[] getCycleLengthMap() {
		// Returns the static array itself, so a caller writing into it changes the layout for
		// every instance.
		return CYCLE_LENGTH_MAP;
	}

	@Override
	public int[] getHeadLengthMap() {
		return HEAD_LENGTH_MAP;
	}

	/**
	 * Integer division drops a partial trailing record. For example, a 480-byte file gives (480 -
	 * 20) / 138 = 3. A file no longer than the header gives 0.
	 */
	public long getStatusDataCount() {
		return (this.mBlockReader.getLength() - HEAD_LENGTH)
				/ DATA_BLOCK_LENGTH;
	}

	private static final int HEAD_LENGTH_MAP[] = { 4, 8, 8 };// 头部：文件标识符占4个字节，其余每8个字节分一段
	
	/**
	 * One width per INNER_INDEX constant, 0 to 33; the timestamp at index 33 takes 8 bytes, which
	 * SingleStatusData reads as a long.
	 */
	private static final int CYCLE_LENGTH_MAP[] = { 3, 8, 8, 8, 8, 8, 5, 1, 1,
			1, 1, 1, 1, 1, 1, 3, 6, 4, 2, 2, 4, 1, 1, 1, 1, 6, 8, 4, 4, 4, 1,
			1, 21, 8 };

	// 每一组数据的长度

	public int findBlockIndexByDataIndex(int groupIndex, int dataIndex) {
		// For group 5 and byte 6 the scan passes "5#0-4" and "5#5-5", then matches "5#6-6" at
		// index 8. Empty entries parse to group -1 and never match a group of 0 or more; -1 is
		// returned when no entry covers the byte.
		for (int i = 0; i < UI_DATA_INDEX.length; i++) {
			if (groupIndex == getBlockGroupIndex(i)) {
				if ((dataIndex >= getBlockByteBeginIndex(i))
						&& (dataIndex <= getBlockByteEndIndex(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getBlockByteBeginIndex(int blockIndex) {
		// For "7#6-9" the split gives "7" and "6-9", so this returns 6 and the end-index method 9;
		// an empty entry gives -1, and an index past the 33 entries throws
		// ArrayIndexOutOfBoundsException.
		String indexs = UI_DATA_INDEX[blockIndex];
		if ((!"".equals(indexs))) {
			String[] indexs_1 = indexs.split("#");
			String[] indexs_2 = indexs_1[1].split("-");
			int beginIndex = Integer.parseInt(indexs_2[0]);
			return beginIndex;
		}
		return -1;
	}

	public int getBlockByteEndIndex(int blockIndex) {
		String indexs = UI_DATA_INDEX[blockIndex];
		if ((!"".equals(indexs))) {
			String[] indexs_1 = indexs.split("#");
			String[] indexs_2 = indexs_1[1].split("-");
			int endIndex = Integer.parseInt(indexs_2[1]);
			return endIndex;
		}
		return -1;
	}

	public int getBlockGroupIndex(int blockIndex) {
		String indexs = UI_DATA_INDEX[blockIndex];
		if ((!"".equals(indexs))) {
			String[] indexs_1 = indexs.split("#");
			int groupIndex = Integer.parseInt(indexs_1[0]);
			return groupIndex;
		}
		return -1;
	}

	public Byte[] getDataByGroup(int groupIndex, int pointIndex) {
		// 带上分隔符，避免组1匹配到组10、11
		String startWithStr = Integer.toString(groupIndex) + "#";
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < UI_DATA_INDEX.length; i++) {
			String indexs = UI_DATA_INDEX[i];
			if (indexs.startsWith(startWithStr)) {
				list.add(i);
			}
		}
		// 按起始字节排序
		for (int i = 0; i < list.size(); i++) {
			for (int j = list.size() - 1; j > i; j--) {
				int temp;
				boolean isneed = false;
				if (getBlockByteBeginIndex(list.get(j)) < getBlockByteBeginIndex(list
						.get(j - 1))) {
					isneed = true;
				}
				if (isneed) {
					temp = list.get(j);
					list.set(j, list.get(j - 1));
					list.set(j - 1, temp);
				}
			}
		}
		List<Byte> mList = new ArrayList<Byte>();
		for (int i = 0; i < list.size(); i++) {
			byte[] db = this.getCycleFileBlockInnerData(pointIndex,
					list.get(i));
			for (int j = 0; j < db.length; j++) {
				mList.add(db[j]);
			}
		}
		// When no entry matches, the list is empty and toArray returns the given one-element array
		// holding a null, not an empty array.
		return mList.toArray(new Byte[1]);
	}

	public byte getTargetByte(int pointIndex, int groupIndex, int dataIndex,
			int blockIndex) {
		// blockIndex normally comes from findBlockIndexByDataIndex, whose -1 yields the byte -1.
		// Otherwise dataIndex is made relative to the field start: group 5, byte 3 finds block 6
		// ("5#0-4", begin 0) and returns that field's element 3.
		if (blockIndex != -1) {
			int offsetIndex;
			offsetIndex = getBlockByteBeginIndex(blockIndex);
			return this
					.getCycleFileBlockInnerData(pointIndex, blockIndex)[dataIndex
					- offsetIndex];
		} else {
			byte b = -1;
			return b;
		}
	}

}
