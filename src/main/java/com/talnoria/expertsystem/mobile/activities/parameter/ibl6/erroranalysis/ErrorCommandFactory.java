/*
 * Builds 90 three-byte read requests, each the 16-bit address low byte first and then 0x08,
 * starting at the address passed in and stepping 8 bytes.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.util.ArrayList;

public class ErrorCommandFactory {
    /**
     * Advanced by 720 on each getCommandData call, so a second call continues where the first
     * stopped.
     */
    private int address ;
	public static final int LOGIC_ERROR_ADDRESS = 0xf000;
	public static final int DRIVER_ERROR_ADDRESS = 0x9000;
	public static final int REQUEST_LENGTH = 8;
	
	public ErrorCommandFactory(int addr){
		this.address = addr;
	}
	
	public ArrayList<byte[]> getCommandData() {
		ArrayList<byte[]> dataArrayList = new ArrayList<byte[]>();
		for (int i = 0; i < 90; i++) {
			String addrStr = Integer.toHexString(address); // 返回十六进制的字符串
			// Nothing pads the hex text, so an address below 0x1000 gives fewer than four digits
			// and addrChar[3] throws. 0xf000 becomes "00f0", which gives the bytes 0x00, 0xf0.
			char[] addrChar = addrStr.toCharArray();
			
			
			StringBuffer sb = new StringBuffer();
			sb.append(addrChar[2]).append(addrChar[3]).append(addrChar[0]).append(addrChar[1]);
			byte[] addrDatas = DataUtil.convertHEXString2bytes(sb.toString());
			byte[] requestByte = new byte[3];
			System.arraycopy(addrDatas, 0, requestByte, 0, 2);
			
			
			requestByte[2] = 0x08;
			dataArrayList.add(requestByte);
			address = address + REQUEST_LENGTH;
		}
		return dataArrayList;
	}

}
