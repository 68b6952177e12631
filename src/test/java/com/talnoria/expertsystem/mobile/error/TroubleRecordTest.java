/*
 * Checks the parsing of 24-byte fault records. ElevatorTroubleRecord and DriverTroubleRecord read
 * their fields from fixed offsets. DriverErrorCodeUtil maps a drive fault number to its name from
 * a string array. TroubleRecordMaker gathers 8-byte pieces into records and posts each one to a
 * Handler.
 */
package com.talnoria.expertsystem.mobile.error;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DriverErrorCodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 24-byte fault record layouts, the chunking into records and the drive code names. */
@RunWith(RobolectricTestRunner.class)
public class TroubleRecordTest {

	/**
	 * Built but not started; it serves as the records' Context.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/**
	 * Truncates each int to a byte, so values such as 200 and 0xFF become negative bytes.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void elevatorRecordLayout() {
		// Byte 0 is the code 14, byte 1 is floor 7 with the top bit set, bytes 2 to 7 are the BCD
		// time, 8 and 9 the speed, 10 and 11 C0 and C1, then three four-byte state blocks.
		byte[] raw = bytes(14, 0x80 | 7, 0x24, 0x12, 0x31, 0x23, 0x59, 0x05, 0x01, 0x2C, 3, 200,
				1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		ElevatorTroubleRecord record = new ElevatorTroubleRecord(raw, activity);
		// Zeroing the input after construction proves that the record keeps its own values.
		Arrays.fill(raw, (byte) 0);
		assertEquals("14", record.getTroubleCode());
		assertEquals("7", record.getFloor());
		assertEquals(0, record.getDirection());
		// From the BCD bytes 24 12 31 23 59 05.
		assertEquals("2024-12-31 23:59:05", record.getTroubleTime());
		// 0x01 0x2C read high byte first is 300, shown as 3.0.
		assertEquals("3.0", record.getSpeed());
		assertEquals(3, record.getC0());
		// 200 comes back unsigned.
		assertEquals(200, record.getC1());
		assertArrayEquals(bytes(1, 2, 3, 4), record.getTroubleStateOne());
		assertArrayEquals(bytes(9, 10, 11, 12), record.getTroubleStateThree());
		// With 0xC0 in byte 1 the direction reads 2, against 0 for 0x80.
		assertEquals(2, new ElevatorTroubleRecord(bytes(2, 0xC0 | 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0), activity).getDirection());
	}

	@Test
	public void driveRecordLayoutAndCodeNames() {
		// Code 130 and BCD time in bytes 2 to 7, four state bytes, then the given speed, feedback
		// speed, bus voltage and current as 16-bit little-endian values.
		byte[] raw = bytes(130, 0, 0x24, 0x05, 0x01, 0x08, 0x00, 0x00, 0x11, 0x22, 0x33, 0xFF,
				0xDC, 0x05, 0x9C, 0xFF, 0x1C, 0x02, 0xC4, 0x09, 0, 0, 0, 0);
		DriverTroubleRecord record = new DriverTroubleRecord(raw, activity);
		assertEquals("2024-05-01 08:00:00", record.getTroubleTime());
		assertEquals((byte) 0x11, record.getTroubleStateOne());
		assertEquals((byte) 0xFF, record.getTroubleStateFour());
		// DC 05 is 0x05DC, which is 1500.
		assertEquals("1500", record.getGivenSpeed());
		// 9C FF is 0xFF9C, which is -100 when signed.
		assertEquals("-100", record.getFeedbackSpeed());
		// 1C 02 is 0x021C, which is 540.
		assertEquals("540", record.getBusVoltage());
		// C4 09 is 0x09C4, which is 2500, shown as 2.5.
		assertEquals("2.5", record.getElectricCurrent());

		String[] names = activity.getResources().getStringArray(R.array.debugtool_driver_error_list);
		// In this list drive code 130 is named DF3 and code 127 is named DF22.
		assertEquals("DF3", DriverErrorCodeUtil.getCode(record.getTroubleCode(), names));
		assertEquals("DF22", DriverErrorCodeUtil.getCode("127", names));
		// an empty slot (code 255) keeps its number, which the lists then skip
		assertEquals("255", DriverErrorCodeUtil.getCode("255", names));
	}

	@Test
	public void makerCutsEightByteRepliesIntoRecords() {
		List<Object> records = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> records.add(msg.obj));
		TroubleRecordMaker maker = new TroubleRecordMaker(handler, 0, activity);
		for (int i = 0; i < 6; i++) {
			byte[] chunk = new byte[8];
			// Chunks 0 and 3 start records with codes 10 and 13; every other chunk is zero-filled.
			chunk[0] = (byte) (i % 3 == 0 ? 10 + i : 0);
			maker.feed(chunk);
		}
		// A null chunk ends the feed, and the maker posts it as a final null record.
		maker.feed(null);
		ShadowLooper.idleMainLooper();
		// Six chunks make two records, plus the closing null.
		assertEquals(3, records.size());
		assertEquals("10", ((ElevatorTroubleRecord) records.get(0)).getTroubleCode());
		assertEquals("13", ((ElevatorTroubleRecord) records.get(1)).getTroubleCode());
		assertEquals(null, records.get(2));
	}
}
