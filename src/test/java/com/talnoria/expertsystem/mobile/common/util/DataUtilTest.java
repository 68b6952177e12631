/*
 * Checks the little-endian byte conversions in DataUtil and the PrefUtil store on the Robolectric
 * application.
 */
package com.talnoria.expertsystem.mobile.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

	@Test
	public void boardValuesAreLittleEndian() {
		// 0xA000 in two bytes comes out low byte first, 00 then A0, and makeCommandCode swaps the
		// hex pairs the same way.
		assertArrayEquals(new byte[] {0x00, (byte) 0xA0}, DataUtil.converInt2Btyes(0xA000, 2));
		assertEquals("00A0", DataUtil.makeCommandCode("A000"));
		assertEquals(0x12345678L, DataUtil.getLong(new byte[] {0x78, 0x56, 0x34, 0x12}));
		// FE FF read little-endian is 0xFFFE, which is -2 as a signed short.
		assertEquals(-2, DataUtil.getShort(new byte[] {(byte) 0xFE, (byte) 0xFF}));
		assertArrayEquals(new byte[] {0x6B, (byte) 0xA0, 0x01}, DataUtil.convertHEXString2bytes("6ba001"));
		// 0x04 has only bit 2 set.
		assertTrue(DataUtil.getBooleanFrom((byte) 0x04, 2));
		assertFalse(DataUtil.getBooleanFrom((byte) 0x04, 1));
		// 1234 with two decimal places reads 12.34.
		assertEquals("12.34", DataUtil.accuracyData(1234, 2));
	}

	@Test
	public void prefsAreNullUntilSetAndSetNullRemoves() {
		Context context = RuntimeEnvironment.getApplication();
		PrefUtil prefs = PrefUtil.getInstance(context);
		assertNull(prefs.get("BT_MAC_ADDRESS"));
		assertFalse(prefs.isExist("BT_MAC_ADDRESS"));
		prefs.set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		// A second getInstance on the same context sees the stored value.
		assertEquals("00:11:22:33:44:55", PrefUtil.getInstance(context).get("BT_MAC_ADDRESS"));
		prefs.set("BT_MAC_ADDRESS", null);
		assertFalse(prefs.isExist("BT_MAC_ADDRESS"));
	}
}
