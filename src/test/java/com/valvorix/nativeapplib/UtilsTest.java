/*
 * Plain JUnit checks of Utils, without Robolectric: number formatting and parsing with toVNFormat
 * and parseFromVNFormat, Unicode name order, recursive directory deletion through both overloads,
 * and time conversion.
 */
package com.valvorix.nativeapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvorix.nativeapplib.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void vietnameseNumbersRoundTripAndNamesSortInVietnameseOrder() {
		// Thousands are grouped with dots and the decimal part follows a comma, so 1234567.891
		// gives "1.234.567,89".
		assertEquals("1.234.567,89", Utils.toVNFormat(1234567.891, 1, 2));
		assertEquals(9876.25, Utils.parseFromVNFormat(Utils.toVNFormat(9876.25, 2, 2), -1.0), 0);
		assertTrue(Utils.compareUnicodeStrings("Đà Lạt", "Huế") < 0);
	}

	@Test
	public void deletingADirectoryDeletesTheWholeTree() throws Exception {
		// The same tree is built twice, once for the String overload and once for the File
		// overload.
		for (int overload = 0; overload < 2; overload++) {
			File root = Files.createTempDirectory("tree").toFile();
			new File(root, "a/b").mkdirs();
			new File(root, "a/b/f").createNewFile();
			new File(root, "g").createNewFile();
			if (overload == 0) {
				Utils.deleteDirectoryRecursively(root.getPath());
			} else {
				Utils.deleteDirectoryRecursively(root);
			}
			assertFalse(root.exists());
		}
	}

	@Test
	public void localTimesKeepTheirSeconds() {
		long t = 1700000012345L;
		// Converting to the default zone must return the input unchanged, milliseconds included.
		assertEquals(t, Utils.convertLocalTime(t, TimeZone.getDefault().getID()));
	}
}
