/*
 * Translates the id of a title view into a block number from 1 to 11, returning 0 for any id not
 * listed.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import com.talnoria.expertsystem.mobile.R;

public class TitleMapper {
	public static int getIndexByCheckId(int checkid){
		int blockIndex = 0;
		// The cases need the R.id values to be compile-time constants, as a switch requires.
		switch(checkid){
		case R.id.title1:
			blockIndex = 1;
			break;
		case R.id.title2:
			blockIndex = 2;
			break;
		case R.id.title3:
			blockIndex = 3;
			break;
		case R.id.title4:
			blockIndex = 4;
			break;
		case R.id.title5:
			blockIndex = 5;
			break;
		case R.id.title6:
			blockIndex = 6;
			break;
		case R.id.title7:
			blockIndex = 7;
			break;
		case R.id.title8:
			blockIndex = 8;
			break;
		case R.id.title9:
			blockIndex = 9;
			break;
		case R.id.title10:
			blockIndex = 10;
			break;
		case R.id.title11:
			blockIndex = 11;
			break;
		
		}
		return blockIndex;
	}
}
