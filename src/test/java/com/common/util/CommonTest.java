/*
 * Pins the behaviour of the Common helpers: classpath and file reading, UTF-8 and plain writing
 * with folder creation, file search by name fragment, null and blank checks, long parsing, date
 * and duration formatting, stack-trace text, and rowControl's tab padding.
 */
package com.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsFromClasspath() throws Exception {
		// The test classpath's dbcppool.properties must hold jdbc.username=sa and start with the
		// driver line.
		assertEquals("sa", Common.getProperties("dbcppool.properties").getProperty("jdbc.username"));
		assertEquals("jdbc.driverClassName=org.h2.Driver", Common.readFileClassPath("dbcppool.properties").readLine());
	}

	@Test
	public void writesAndReadsFiles() throws Exception {
		// Two nested folders that do not exist yet, so the writers must create them.
		String dir = tmp.getRoot().getPath() + File.separator + "a" + File.separator + "b";
		assertTrue(Common.writeUTFFile(dir + File.separator + "u.txt", new StringBuffer("中文")));
		assertEquals("中文", Common.readFile(dir + File.separator + "u.txt", "UTF-8").readLine());
		Common.write(dir + File.separator + "w.txt", new StringBuffer("plain"));
		assertEquals("plain", Common.readFile(dir + File.separator + "w.txt").readLine());
		// Search matches by name fragment: "u.txt" finds one file, ".txt" finds both.
		assertEquals(Arrays.asList("u.txt"), Common.searchLocalFiles(dir, "u.txt"));
		assertEquals(2, Common.searchLocalFiles(dir, ".txt").size());
	}

	@Test
	public void writesPathWithoutFolder() throws Exception {
		// A relative name with no folder part lands in the working directory and is deleted in
		// finally.
		File file = new File("common-test-out.txt");
		try {
			assertTrue(Common.writeUTFFile(file.getPath(), new StringBuffer("u")));
			Common.write(file.getPath(), new StringBuffer("w"));
			assertEquals("w", Common.readFile(file.getPath()).readLine());
			assertTrue(file.isFile());
		} finally {
			file.delete();
		}
	}

	@Test
	public void checksNullAndBlank() {
		assertEquals("", Common.checkNull(null));
		// checkNull trims, and treats the text null in any case and spacing as empty.
		assertEquals("", Common.checkNull(" Null "));
		assertEquals("a", Common.checkNull(" a "));
		assertEquals("d", Common.checkNull(null, "d"));
		assertEquals("d", Common.checkNull(" ", "d"));
		assertEquals("d", Common.checkNull("null", "d"));
		assertEquals("x", Common.checkNull(" x ", "d"));
		assertTrue(Common.isCheckNull(new ArrayList()));
		assertTrue(Common.isCheckNull(new HashMap()));
		assertTrue(Common.isCheckNull(" null"));
		assertFalse(Common.isCheckNull(Arrays.asList("a")));
		// Empty lists and maps count as null, but the number 0 does not.
		assertFalse(Common.isCheckNull(0));
	}

	@Test
	public void checksLong() {
		assertEquals(Long.valueOf(7), Common.checkLong(7L));
		assertEquals(Long.valueOf(12), Common.checkLong(" 12 "));
		assertNull(Common.checkLong("null"));
		try {
			// Decimal text is rejected with NumberFormatException rather than truncated.
			Common.checkLong("1.5");
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void formatsDatesTimesAndTraces() {
		// Month 0 is January in GregorianCalendar.
		Date d = new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime();
		assertEquals("2020-01-02 03:04:05", Common.date2String(d));
		assertEquals("2020/01", Common.date2String(d, "yyyy/MM"));
		assertEquals("", Common.date2String(null));
		// 3723000 ms is 3600 + 120 + 3 seconds.
		assertEquals("1小时2分钟3秒", Common.formatLongToTime(3723000));
		// The prefix comes right before the message, and lines end in \r\n; a null exception gives
		// "".
		assertTrue(Common.getStackTrace("err: ", new Exception("boom")).startsWith("err: boom\r\n"));
		assertEquals("", Common.getStackTrace("err: ", null));
	}

	@Test
	public void rowControlPadsCommentToTheEighthTabStop() {
		// Padding works in 4-column tab stops up to column 32. "ab" needs eight tabs (4, 8, ...
		// 32) and 10 characters need six (12 to 32). At 30 characters one tab is enough, and from
		// 32 characters on a single space is used. A "//" already on the comment is not doubled,
		// and a null comment gives only the line end.
		assertEquals("ab\t\t\t\t\t\t\t\t//c\r\n", Common.rowControl(new StringBuffer(), "ab", "c").toString());
		assertEquals("abcdefghij\t\t\t\t\t\t//c\r\n", Common.rowControl(new StringBuffer(), "abcdefghij", "//c").toString());
		String s30 = "012345678901234567890123456789";
		assertEquals(s30 + "\t//c\r\n", Common.rowControl(new StringBuffer(), s30, "c").toString());
		assertEquals(s30 + "ab //c\r\n", Common.rowControl(new StringBuffer(), s30 + "ab", "c").toString());
		String s130 = s30 + s30 + s30 + s30 + "0123456789";
		assertEquals(s130 + " //c\r\n", Common.rowControl(new StringBuffer(), s130, "c").toString());
		assertEquals("ab\r\n", Common.rowControl(new StringBuffer(), "ab", null).toString());
	}
}
