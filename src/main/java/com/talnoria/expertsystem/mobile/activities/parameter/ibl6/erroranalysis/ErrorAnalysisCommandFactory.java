/*
 * Builds read requests for two device tables, one request per 8-byte chunk. getCommandData returns
 * 40 three-byte requests: 20 for the table at LOGIC_ERROR_ADDRESS, then 20 for the table at
 * DRIVER_ERROR_ADDRESS. Each run starts mIndex blocks of 160 bytes into its table. A request holds
 * the 16-bit address low byte first, then the length 8, and addZeroForNum supplies the four-digit
 * hex text that the byte swap needs.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.util.ArrayList;

public class ErrorAnalysisCommandFactory {
	/**
	 * Block number: each step moves both start addresses by REQUEST_TIMES * REQUEST_LENGTH = 160
	 * bytes.
	 */
	public int mIndex = 0;
	
	
	public ErrorAnalysisCommandFactory(int index) {
		mIndex = index;
	}
	
    /** 
     * 求一个字符串的长度,如果长度小于指定数值,在前面补零 
     */ 
    public static String addZeroForNum(String str, int strLength) { 
        // A string already at or over strLength comes back unchanged and is never cut, so "a0"
        // with 4 gives "00a0".
        int strLen = str.length(); 
        if (strLen < strLength) { 
            while (strLen < strLength) { 
                StringBuffer sb = new StringBuffer(); 
                sb.append("0").append(str);// 左补0 
                str = sb.toString(); 
                strLen = str.length(); 
            } 
        } 
        return str; 
    } 
	public static final int LOGIC_ERROR_ADDRESS = 0x0;
	public static final int DRIVER_ERROR_ADDRESS = 0x12C0;
	public static final int REQUEST_TIMES = 20;
	public static final int REQUEST_LENGTH = 8;

	
	public ArrayList<byte[]> getCommandData() {
		ArrayList<byte[]> dataArrayList = new ArrayList<byte[]>();
		
		/* 
		 * 请求逻辑错记表 
		 */
		int addr = LOGIC_ERROR_ADDRESS + mIndex * REQUEST_TIMES * REQUEST_LENGTH;
		// With mIndex 1 the start is 0 + 1 * 20 * 8 = 160 = 0xa0, which is padded to "00a0".
		for (int i = 0; i < REQUEST_TIMES; i++) {
			String addrStr = Integer.toHexString(addr); // 返回十六进制的字符串
			addrStr = addZeroForNum(addrStr, 4);
			char[] addrChar = addrStr.toCharArray();
			
			StringBuffer sb = new StringBuffer();
			// Swaps the two digit pairs so the low byte comes first: "00a0" becomes "a000", which
			// gives the bytes 0xa0, 0x00.
			sb.append(addrChar[2]).append(addrChar[3]).append(addrChar[0]).append(addrChar[1]);
			byte[] addrDatas = DataUtil.convertHEXString2bytes(sb.toString());
			byte[] requestByte = new byte[3];
			System.arraycopy(addrDatas, 0, requestByte, 0, 2);
			
			requestByte[2] = REQUEST_LENGTH;
			dataArrayList.add(requestByte);
			// Each request starts 8 bytes after the last, so the 20 requests cover 160 contiguous
			// bytes.
			addr = addr + REQUEST_LENGTH;
		}
		
		/* 
		 * 请求驱动错记表 
		 */
		addr = DRIVER_ERROR_ADDRESS + mIndex * REQUEST_TIMES * REQUEST_LENGTH;
		// Same encoding as the first loop; with mIndex 0 the run starts at 0x12C0, which is sent
		// as 0xC0, 0x12.
		for (int i = 0; i < REQUEST_TIMES; i++) {
			String addrStr = Integer.toHexString(addr); // 返回十六进制的字符串
			addrStr = addZeroForNum(addrStr, 4);
			char[] addrChar = addrStr.toCharArray();
			
			StringBuffer sb = new StringBuffer();
			sb.append(addrChar[2]).append(addrChar[3]).append(addrChar[0]).append(addrChar[1]);
			byte[] addrDatas = DataUtil.convertHEXString2bytes(sb.toString());
			byte[] requestByte = new byte[3];
			System.arraycopy(addrDatas, 0, requestByte, 0, 2);
			
			requestByte[2] = REQUEST_LENGTH;
			dataArrayList.add(requestByte);
			addr = addr + REQUEST_LENGTH;
		}
		return dataArrayList;
	}

}
