/*
 * Appends a hex dump of an ErrorAnalysisDataStore snapshot to a text file named after flag.
 * writeLogic writes a divider, a heading and the five logic records -2 to 2, one hex line each.
 * writeDrive writes the five drive records and the closing divider. writeAll calls them in that
 * order, so together they frame one snapshot. Every line goes through FileUtils.writeFile in
 * append mode, so repeated calls keep adding to the same file.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;

public class ErrorAnanlysisLogFile {
	private ErrorAnalysisDataStore mDataStore = null;
	private String mFilePath = null;
	
	/**
	 * The path has the form SDCARD/电梯专家/erroranalysis/<flag>_erroranalysis.txt, and directories
	 * are prepared only when that file is missing.
	 */
	public ErrorAnanlysisLogFile(String flag, ErrorAnalysisDataStore dataStore) {
		mDataStore = dataStore;

		/* create parent directories if the file doesn't exist */
		mFilePath = FilePath.SDCARD + "/电梯专家/erroranalysis/" + flag + "_erroranalysis.txt";
		if (!FileUtils.isFileExist(mFilePath)) {
			FileUtils.makeDirs(mFilePath);
		}

	}

	public void writeAll() {
		writeLogic();
		writeDrive();
	}

	public void writeLogic() {
		FileUtils.writeFile(mFilePath, "---------------------\n" + "逻辑测数据：\n", true);
		// Record numbers -2 to 2 reach each 32-byte slice of the logic half, bytes 0-159.
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(true, -2)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(true, -1)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(true, 0)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(true, 1)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(true, 2)) + "\n", true);
	}

	public void writeDrive() {
		FileUtils.writeFile(mFilePath, "驱动测数据：\n", true);
		// With false the same five numbers cover the drive half, bytes 160-319.
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(false, -2)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(false, -1)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(false, 0)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(false, 1)) + "\n", true);
		FileUtils.writeFile(mFilePath, DataUtil.convertBytes2HEXString(mDataStore.getChildData(false, 2)) + "\n" + "---------------------\n", true);
	}
}
