/*
 * Unit tests, in this JVM, of the logger's entries: the %-variables of a line format, abbreviating
 * and cutting of the location, padded level names, multi-line messages in text output, and file
 * output with a daily name, a per-thread clone name and size-based rolling. Each test builds a
 * fresh MLogEntry4Text or MLogEntry4File and calls format, println or a helper directly. Only the
 * thread context is shared state, and the one test that sets it removes it again.
 */
package com.cyretra.mlogger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MLogEntryTest {

	private static final String NL = System.lineSeparator();
	/**
	 * The location string used by the helper; '%loc' shows its last two segments,
	 * 'MLogEntry.format'.
	 */
	private static final String LOC = "com.cyretra.mlogger.MLogEntry.format";

	private static String format(MLogEntry pEntry, String pFormat) {
		pEntry.setMLogFormat(pFormat);
		return pEntry.format(LOC, MLogEntry.INFO, "hi");
	}

	private static String read(File pFile) throws Exception {
		return new String(Files.readAllBytes(pFile.toPath()), "ISO-8859-1");
	}

	@Test
	void lineFormatVariables() {
		MLogEntry e = new MLogEntry4Text();
		e.setDateFormat("yyyy");
		e.setTimeFormat("'T'");
		// 'T' is a quoted literal in the time pattern; the expected year comes from the same
		// pattern.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()) + " T", format(e, "%date %time"));
		// Spaces in the thread name come out as underscores.
		assertEquals(Thread.currentThread().getName().replace(" ", "_"), format(e, "%thread"));
		assertEquals("Info (MLogEntry.format): hi", format(e, "%lev (%loc): %msg"));
		assertEquals("Info", format(e, "%lev"));
		// Level 9 is out of range, so the whole result is the level-error marker rather than a
		// formatted line.
		assertEquals("<%LevelError%>", e.format(LOC, 9, "x"));
		// The test pins three outputs: the full location, the form with leading packages cut to
		// one letter, and 'try.format' for the two-argument form.
		assertEquals(LOC + "|c.c.m.MLogEntry.format|try.format", format(e, "%location|%location(10)|%location(8,1)"));
		// '%%' gives a single '%', and the unknown variable '%x' gives the format-error marker
		// followed by the rest of its text.
		assertEquals("100% |<%FormatError%>x%", format(e, "100%% |%x%"));
		MThreadContext.setValue("user", "bob");
		try {
			// '%mdc(name)' reads this thread's context, and a missing key gives empty text.
			assertEquals("bob|", format(e, "%mdc(user)|%mdc(none)"));
		} finally {
			MThreadContext.removeThreadContext();
		}
	}

	@Test
	void abbreviateShortensLeadingSegmentsUntilTheRestFits() {
		MLogEntry e = new MLogEntry4Text();
		// Worked example: cutting 'aaaa' to 'a' gives 11 characters, which fits 12, so the
		// shortening stops there.
		assertEquals("a.bbbb.cc.D", e.abbreviate("aaaa.bbbb.cc.D", '.', 2, 12));
		// With 5 the result keeps 'cc' and is 8 characters, over the limit: only the first two
		// segments are shortened here.
		assertEquals("a.b.cc.D", e.abbreviate("aaaa.bbbb.cc.D", '.', 2, 5));
		// 14 is the full length, so nothing is shortened; a single dot is left whole, as the next
		// line pins.
		assertEquals("aaaa.bbbb.cc.D", e.abbreviate("aaaa.bbbb.cc.D", '.', 2, 14));
		assertEquals("aaaa.bbbb", e.abbreviate("aaaa.bbbb", '.', 2, 3));
	}

	@Test
	void cutModesAndDynamicWidening() {
		MLogEntry e = new MLogEntry4Text();
		// CUT_LEFT keeps the right end and CUT_RIGHT the left end.
		assertEquals("def", e.cut("abcdef", MLogEntry.CUT_LEFT, 3, null));
		assertEquals("abc", e.cut("abcdef", MLogEntry.CUT_RIGHT, 3, null));
		// With USE_SHORTCUT added, CUT_LEFT leaves 'abcdef' whole at width 3.
		assertEquals("abcdef", e.cut("abcdef", MLogEntry.CUT_LEFT + MLogEntry.USE_SHORTCUT, 3, null));
		// The dynamic cut with shortcut abbreviates to 'a.b.c.D', 7 characters, and pads it with a
		// space to 8.
		assertEquals("a.b.c.D ", e.cut("aaa.bbb.c.D", MLogEntry.CUT_DYNAMIC + MLogEntry.USE_SHORTCUT, 8, null));
		e.setCutMode4Location(MLogEntry.CUT_DYNAMIC);
		e.setMaxLen4Location(5);
		e.setMLogFormat("%location|");
		// 'x.y' is padded to the width of 5.
		assertEquals("x.y  |", e.format("x.y", 0, ""));
		assertEquals(LOC + "|", e.format(LOC, 0, ""));
		// A location longer than the width is kept whole and raises the width to its length.
		assertEquals(LOC.length(), e.getMaxLen4Location());
		// The raised width stays, so 'x.y' is now padded to the location's length, plus 1 for '|'.
		assertEquals(LOC.length() + 1, e.format("x.y", 0, "").length());
	}

	@Test
	void levelNamesArePaddedToOneWidthAndTrimmed() {
		MLogEntry e = new MLogEntry4Text();
		e.prepLevelNames();
		// After prepLevelNames 'Info' is padded to 7 characters, and trimLevelNames removes the
		// padding.
		assertEquals("Info   |", format(e, "%lev|"));
		e.trimLevelNames();
		assertEquals("Info|", format(e, "%lev|"));
	}

	@Test
	void textEntrySplitsMultiLineMessages() {
		StringWriter out = new StringWriter();
		MLogEntry4Text e = new MLogEntry4Text(new PrintWriter(out));
		e.setMLogFormat("%msg");
		e.println("loc", 0, "a\r\n\r\nb");
		e.print("loc", 0, "c\nd");
		// println splits on line breaks, takes CR LF as one break, drops the empty line and ends
		// each line with the system separator; print writes the text as is with no separator.
		assertEquals("a" + NL + "b" + NL + "c\nd", out.toString());
	}

	@Test
	void fileEntryNamesItsDailyFileAndClonesPerThread(@TempDir File pDir) throws Exception {
		MLogEntry4File e = new MLogEntry4File();
		e.setBaseDirectory(pDir.getPath());
		e.setMLogFormat("%msg");
		e.println("loc", 0, "day");
		// Closing the writer flushes it before the file is read.
		e.getPrintWriter().close();
		// The daily file is named 'log_' plus the yyyy-MM-dd date.
		assertEquals("day" + NL, read(new File(pDir, "log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log")));
		// A clone is named 'log_' plus the thread name with underscores, so each thread writes its
		// own file.
		assertEquals("log_" + Thread.currentThread().getName().replace(" ", "_"), ((MLogEntry4File)e.clone()).getBaseFileName());
	}

	@Test
	void fileEntryRollsBySizeKeepingMaxFileCountFiles(@TempDir File pDir) throws Exception {
		MLogEntry4File e = new MLogEntry4File();
		// With a 5-byte size each line ('line' plus a digit and the separator) goes past the size,
		// so every println after the first rolls the files.
		e.initSizeCountRolling(5, 3);
		e.setBaseDirectory(pDir.getPath());
		e.setMLogFormat("%msg");
		for (String s : new String[] { "line1", "line2", "line3", "line4" }) e.println("loc", 0, s);
		e.getPrintWriter().close();
		assertEquals("line4" + NL, read(new File(pDir, "log.log")));
		assertEquals("line3" + NL, read(new File(pDir, "log_0001.log")));
		assertEquals("line2" + NL, read(new File(pDir, "log_0002.log")));
		// Worked trace: after four lines log.log holds line4, log_0001 line3 and log_0002 line2;
		// line1 is dropped, since 3 files are kept counting the current one.
		assertFalse(new File(pDir, "log_0003.log").exists());
	}
}
