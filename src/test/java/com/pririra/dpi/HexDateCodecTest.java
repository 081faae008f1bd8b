/*
 * Checks HexDateCodec's helpers. Both date forms parse to the same value, and normalizeDate gives
 * YYMMDD. A date of the wrong length raises DpiException. Hex digits drop the F filler, bytesToInt
 * reads big-endian, and an INDEFINITE expiry becomes the issue date plus ten years, minus one day.
 */
package com.pririra.dpi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexDateCodecTest {
	@Test
	public void readsBothDateForms() throws Exception {
		assertEquals(HexDateCodec.parseDate("06/08/1969"), HexDateCodec.parseDate("06AUG1969"));
		assertEquals("690806", HexDateCodec.normalizeDate("06AUG1969"));
	}

	@Test(expected = DpiException.class)
	public void refusesADateOfAnotherLength() throws Exception {
		HexDateCodec.parseDate("6/8/1969");
	}

	@Test
	public void readsHexDigitsAndUnsignedNumbers() throws Exception {
		// a BCD card number with an F filler nibble
		assertEquals("2547123450101", HexDateCodec.bytesToHexString(HexDateCodec.hexToBytes("2547123450101F")));
		// As an int, 0x80000001 is -2147483647, so a set top bit yields a negative result rather
		// than an unsigned value.
		assertEquals(0x80000001, HexDateCodec.bytesToInt(new byte[] { (byte) 0x80, 0, 0, 1 }));
	}

	@Test
	public void anIndefiniteExpiryIsTenYearsAfterIssueLessADay() throws Exception {
		assertEquals(HexDateCodec.parseDate("23/06/1999"), HexDateCodec.expiryDate("INDEFINITE", "24/06/1989"));
	}
}
