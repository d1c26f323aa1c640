/*
 * Pins TypeConvert's conversions, including how each one handles null, zero and overlong input.
 */
package zff.util.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TypeConvertTest {

	@Test
	public void bytesToHex() {
		assertEquals("0a ff 00 ", TypeConvert.bytesToHexString(new byte[] { 10, (byte) 0xff, 0 }));
	}

	@Test
	public void floatKeepsTheGivenDecimalsAndZeroIsADash() {
		// Zero gives "-" whatever the digits and unit.
		assertEquals("-", TypeConvert.convertFloatToString(0f, 1, "V"));
		// With 0 digits, 1.5 rounds up to 2.
		assertEquals("2 V", TypeConvert.convertFloatToString(1.5f, 0, "V"));
		assertEquals("1.3 V", TypeConvert.convertFloatToString(1.25f, 1, "V"));
		assertEquals("1.26 V", TypeConvert.convertFloatToString(1.256f, 2, "V"));
		// Asking for five digits still gives two, so precision is capped there.
		assertEquals("1.26 V", TypeConvert.convertFloatToString(1.256f, 5, "V"));
	}

	@Test
	public void intToBytesAndBackFromTheLastFour() {
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, TypeConvert.intToByteArray(0x01020304));
		// Only the last four bytes are read, big-endian; the leading 9 is ignored.
		assertEquals(0x01020304, TypeConvert.byteArrayToInt(new byte[] { 9, 1, 2, 3, 4 }));
		assertEquals(-2, TypeConvert.byteArrayToInt(TypeConvert.intToByteArray(-2)));
		assertEquals(0, TypeConvert.byteArrayToInt(null));
	}

	@Test
	public void listToStringAndBack() {
		List<Integer> list = Arrays.asList(1, 22, -3);
		// Every value, the last one included, is followed by a comma.
		assertEquals("1,22,-3,", TypeConvert.intArrayToString(list));
		assertEquals(list, TypeConvert.stringToIntArray("1,22,-3,"));
		assertEquals("", TypeConvert.intArrayToString(null));
		assertEquals(0, TypeConvert.stringToIntArray(null).size());
	}
}
