/*
 * Moves the app folder from its old name to its current name under external storage when the old
 * one exists; when it does not, nothing changes.
 */
package com.talnoria.expertsystem.mobile.common;

import com.talnoria.expertsystem.mobile.common.util.FileUtils;

import java.io.File;

public class NewFolderNameCheck {

	/**旧目录名称兼容****/
	public static void newFolderNameCheck() {
		boolean folderExist = FileUtils.isFolderExist(FilePath.SDCARD+ FilePath.EXPERT_SYSTEM_MOBILE_OLD_NAME);
		
		if(folderExist){//如果存在，进行改名，要的结果是sdcard/电梯专家/
			File file = new File(FilePath.SDCARD+ FilePath.EXPERT_SYSTEM_MOBILE_OLD_NAME);
			file.renameTo(new File(FilePath.SDCARD+ FilePath.EXPERT_SYSTEM_MOBILE));
		}
	}

}
