/*
 * Serves BlockReader reads from a file opened read-only with RandomAccessFile, shifting every
 * position by a fixed offset.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBlockReader extends BlockReader {
	private RandomAccessFile file;
	private long mOffset = 0;

	/**
	 * If the file cannot be opened the trace is printed and file stays null, so reads give
	 * zero-filled arrays and getLength gives 0.
	 */
	public FileBlockReader(String path) {
		try {
			file = new RandomAccessFile(path, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public FileBlockReader(String path, int offset) {
		try {
			file = new RandomAccessFile(path, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		this.mOffset = offset;
	}

	@Override
	public void onDestory() {
		try {
			if (file != null) {
				file.close();
			}
			file = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] read(Address address) {
		return read(address.beginAddress, address.length);
	}

	@Override
	public byte[] read(long beginAddress, int length) {
		if (length < 0) {
			return new byte[0];
		}
		byte[] data = new byte[length];
		try {
			// A negative shifted position or a closed file skips the read, and a read failure is
			// printed; in each case the zero-filled array is returned.
			if (file != null && beginAddress + mOffset >= 0) {
				file.seek(beginAddress + mOffset);
				file.read(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public long getLength() {
		long length = 0;
		try {
			if (file != null) {
				length = file.length();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}
}
