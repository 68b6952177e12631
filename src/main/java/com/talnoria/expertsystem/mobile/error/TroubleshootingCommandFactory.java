/*
 * Builds 90 three-byte read requests, stepping 8 units from a start address. Each request holds
 * two address bytes, low byte first, then the length 8.
 */
package com.talnoria.expertsystem.mobile.error;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.util.ArrayList;

public class TroubleshootingCommandFactory {

	/**
	 * 8 bytes on read <br/>
	 * unit address is 2 bytes <br/>
	 * unit length is 1 byte   <br/>
	 */
	public static final int REQUEST_LENGTH = 8;
	
	public static final int ELEVATOR_TROUBLE_ADDRESS = 0xF000;
	public static final int DRIVER_TROUBLE_ADDRESS = 0x9000;
	
	private int address;

	public TroubleshootingCommandFactory(int address) {
		this.address = address;
	}

	public ArrayList<byte[]> getCommandData(){
		ArrayList<byte[]> commandDatas = new ArrayList<byte[]>();
		byte[] commandData;
		char[] chars;
		byte[] binaryData;
		StringBuffer sb;
		for(int i=0;i<90;i++){ 
			// The address must print as exactly four hex digits. For example, 0xF000 becomes
			// "f000", is reordered to "00f0", and gives bytes 0x00 and 0xF0.
			chars = Integer.toHexString(this.address).toCharArray();
			sb = new StringBuffer();
			sb.append(chars[2]).append(chars[3]).append(chars[0]).append(chars[1]);
			binaryData = DataUtil.convertHEXString2bytes(sb.toString());
			commandData = new byte[3];
			System.arraycopy(binaryData, 0, commandData, 0, 2);
			commandData[2] = (byte) REQUEST_LENGTH;
			commandDatas.add(commandData);
			// The field itself advances, so a second call continues where the first stopped.
			// Starting from 0xF000, the last request is for 0xF2C8.
			this.address += REQUEST_LENGTH;
		}
		return commandDatas;
	}

}
