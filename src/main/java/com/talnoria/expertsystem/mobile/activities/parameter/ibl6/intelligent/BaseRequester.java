/*
 * Builds request command bytes by joining numeric fields and byte-swapped four-digit hex codes
 * into one hex string.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;

public class BaseRequester {
	/**
	 * Swaps the two byte halves of a four-character hex code, e.g. "1A2B" becomes "2B1A"; any
	 * other length is logged and returned unchanged.
	 */
	protected String makeCommandCode(String str) {
		String code = str;
		if (str.length() == 4) {
			String parAdd_high = str.substring(0, 2);
			String parAdd_low = str.substring(2);
			code = parAdd_low + parAdd_high;
		} else {
			Logger.d("Request", "Command Code Bit is wrong.");
		}
		return code;
	}

	protected byte[] generalRequestCommand(int curveQ, int timeInterval, int commandType,
			int commandId, String commonCode, String runCode, String scanMotorCode, String asynMotorCode) {
		// Each int is appended as its decimal text, so 1, 2, 3, 4 gives "1234" before the four
		// swapped codes.
		String command = curveQ + ""+ timeInterval + ""
		+ commandType +""+ commandId;

		commonCode = makeCommandCode(commonCode);
		runCode = makeCommandCode(runCode);
		scanMotorCode = makeCommandCode(scanMotorCode);
		asynMotorCode = makeCommandCode(asynMotorCode);

		command = command + commonCode + runCode
				+ scanMotorCode + asynMotorCode;
		return DataUtil.convertHEXString2bytes(command);
	}
}
