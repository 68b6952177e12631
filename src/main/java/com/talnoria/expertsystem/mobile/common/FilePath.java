/*
 * Holds the storage paths used for app files: the external storage root, resolved once when the
 * class loads, the app's current and older folder names, and subfolder names that are appended
 * after them. Each subfolder name ends in a slash, so names can be joined by plain concatenation.
 */
package com.talnoria.expertsystem.mobile.common;

import android.os.Environment;

public class FilePath {

	public static final String CURVE_WAVE = "CurveWave/";
	public static final String DOWNLOAD = "Download/";
	public static final String DATA_PLAYER = "DataPlayer/";
	public static final String TROUBLESHOOTING = "Troubleshooting/";
	public static final String EXPORT_PARAMETERS = "ExportParameters/";
	public static final String LOG_RECORD = "LogRecord/";
	public static final String FEEDBACK_INFO = "FeedbackInfo/";
	public static final String ERROR_RECORDS = "ErrorRecords/";
	public static final String ERROR_RECORDS_V2 = "ErrorRecordsV2/";
	public static final String ELEVATOR_TEST = "elevatorTest/";
	
	// 文件保存到手机外部存储根目录
	public static final String SDCARD = getSdcardPath();
	
	/**
	 * 外部存储是否已挂载
	 * 
	 * @return
	 */
	public static boolean isCanUseSdCard() {
		// Any exception from the storage query is printed and reported as unmounted, so callers
		// only ever get a boolean.
		try {
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**新旧目录名称****/
	public static final String EXPERT_SYSTEM_MOBILE = "/电梯专家/";
	public static final String EXPERT_SYSTEM_MOBILE_OLD_NAME = "/ExpertSystemMobile/";

	
	/**
	 * 
	 * @return
	 */
	private static String  getSdcardPath(){
		 return Environment.getExternalStorageDirectory().getPath();
	}
	
	
}
