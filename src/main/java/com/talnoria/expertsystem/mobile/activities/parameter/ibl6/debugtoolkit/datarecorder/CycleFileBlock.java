/*
 * Maps a block layout made of fixed head fields followed by a repeating cycle of fields onto
 * absolute addresses, with field sizes taken from the subclass's two length maps. Head addresses
 * are computed once at construction; cycle addresses are computed per call, and
 * getCycleFileBlockInnerData reads them through the BlockReader.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

public abstract class CycleFileBlock {
	protected long anchor;
	private long cycleAnchor;

	private Address[] headAddresses;
	private int singleCycleBlockLength;
	protected BlockReader mBlockReader;

	public long getAnchor() {
		return anchor;
	}

	/**
	 * init() runs inside the constructor, so the subclass's length maps are called before the
	 * subclass's own fields are set and must not depend on them.
	 */
	public CycleFileBlock(long offsetAddress, BlockReader mBlockReader) {
		this.anchor = offsetAddress;
		init();
		this.mBlockReader = mBlockReader;
	}

	private void init() {
		long tmpAddress = anchor;
		headAddresses = new Address[getHeadBlockCount()];
		for (int i = 0; i < getHeadBlockCount(); ++i) {
			headAddresses[i] = new Address(tmpAddress, getLengthOfBlock(i));
			tmpAddress += getLengthOfBlock(i);
		}
		cycleAnchor = tmpAddress;
		singleCycleBlockLength = getSingleCycleLength();
	}

	private int getLengthOfBlock(int count) {
		if (count < getHeadLengthMap().length) {
			return getHeadLengthMap()[count];
		} else {
			int cyclePosition = (count - getHeadLengthMap().length)
			        % getCycleLengthMap().length;
			return getCycleLengthMap()[cyclePosition];
		}
	}

	public int getHeadBlockCount() {
		return getHeadLengthMap().length;
	}

	public int getCycleBlockInnerCount() {
		return getCycleLengthMap().length;
	}

	public int getSingleCycleLength() {
		int length = 0;
		for (int i = 0; i < getCycleLengthMap().length; ++i) {
			length += getCycleLengthMap()[i];
		}
		return length;
	}

	public Address getCycleBlockAddress(int cycleCount, int cycleBlockInnerCount) {
		// Example: anchor 100, head map {4, 8}, cycle map {2, 3, 5}: cycleAnchor is 112 and one
		// cycle is 10 bytes, so cycle 2, field 1 starts at 2*10 + 112 + 2 = 134 with size 3.
		long beginAddress = cycleCount * singleCycleBlockLength + cycleAnchor;
		for (int i = 0; i < cycleBlockInnerCount; ++i) {
			beginAddress += getCycleLengthMap()[i];
		}
		int size = getCycleLengthMap()[cycleBlockInnerCount];
		return new Address(beginAddress, size);
	}

	public Address getHeadAddress(int i) {
		return headAddresses[i];
	}

	public abstract int[] getHeadLengthMap();

	public abstract int[] getCycleLengthMap();

	public byte[] getCycleFileBlockInnerData(int cycleCount,
	        int cycleBlockInnerCount) {
		return mBlockReader.read(getCycleBlockAddress(cycleCount,
		        cycleBlockInnerCount));
	}

}
