/*
 * Builds a read-parameters request for one 16-bit address and passes each non-null response to a
 * TMRecordMaker, which assembles the replies into records.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.terminalmonitor;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class TMCommand extends CommandCar
{

	/**
	 * 输入类型标志位的地址
	 */
	public static final int INPUT_TYPE_ADDRESS = 0xA08C;
	
	/**
	 * 输入数据的地址
	 */
	public static final int INPUT_DATA_ADDRESS = 0xC000;
	
	/**
	 * 车型版输入类型标志位的地址
	 */
	public static final int CAR_INPUT_TYPE_ADDRESS = 0xA090;
	
	/**
	 * 车型版输入数据的地址
	 */
	public static final int CAR_INPUT_DATA_ADDRESS = 0xC008;
	
	/**
	 * 输出数据的地址
	 */
	public static final int OUTPUT_DATA_ADDRESS = 0xC004;
	
	// sending data to Bluetooth:
		// byte one,two : param address
		// byte three : param length in byte

		private static final int REQUEST_LENGTH = 4;
		private TMRecordMaker mMaker;
		public TMCommand(int addr,TMRecordMaker maker) {
			super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, getData(addr));
			mMaker = maker;
		}

		@Override
		public int callback(byte[] btReturnPack) {
			if(btReturnPack != null)
				mMaker.feed(btReturnPack);
			
			return 0;
		}
		
		private static byte[] getData(int address){
			// The lowercase hex text is split into byte pairs and swapped so the low byte goes
			// first: 0xA08C becomes "a08c", then "8ca0", then the bytes 0x8C and 0xA0. The address
			// needs at least four hex digits, as every constant here has.
			char[] charArray = Integer.toHexString(address).toCharArray();
			StringBuffer stringBuffer = new StringBuffer().append(charArray[2]).append(charArray[3])
														  .append(charArray[0]).append(charArray[1]);
			byte[] sAddr = DataUtil.convertHEXString2bytes(stringBuffer.toString());
			// the real command data combination.
			byte[] sData = new byte[3];
			// Only the first two converted bytes are copied into the request.
			System.arraycopy(sAddr, 0, sData, 0, 2);
			
			sData[2] = REQUEST_LENGTH;
			return sData;
		}
}
