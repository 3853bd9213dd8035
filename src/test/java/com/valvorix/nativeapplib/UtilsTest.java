package com.valvorix.nativeapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvorix.nativeapplib.utils.Utils;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void vietnameseNumbersRoundTripAndNamesSortInVietnameseOrder() {
		assertEquals("1.234.567,89", Utils.toVNFormat(1234567.891, 1, 2));
		assertEquals(9876.25, Utils.parseFromVNFormat(Utils.toVNFormat(9876.25, 2, 2), -1.0), 0);
		assertTrue(Utils.compareUnicodeStrings("Đà Lạt", "Huế") < 0);
	}
}
