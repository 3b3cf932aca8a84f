/*
 * Tests MLogger's static API: level filtering by each entry's min and max level, thread entries
 * running before application entries, and break-after-output. It also covers runWithSimpleLogging,
 * timing text added to "Name: Ok." messages, lazy message builders, and configuration read from
 * mlogger.properties. Entries are global, so withAppEntries swaps the application entries and
 * restores them, and thread entries are removed in finally blocks.
 */
package com.cyretra.mlogger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MLoggerTest {

	private static final String NL = System.lineSeparator();

	/** A text entry for levels pMin..pMax writing "%msg" lines into pOut. */
	private static MLogEntry4Text entry(StringWriter pOut, int pMin, int pMax, String pFormat) {
		MLogEntry4Text e = new MLogEntry4Text(pMin, pMax, new PrintWriter(pOut));
		e.setMLogFormat(pFormat);
		return e;
	}

	/** Runs r with pEntries as the only application entries, restoring the former ones afterwards. */
	private static void withAppEntries(Runnable r, MLogEntry... pEntries) {
		List<MLogEntry> saved = new ArrayList<MLogEntry>();
		// Removing index 0 until the count is zero empties the list while keeping the order for
		// the restore below.
		while (MLogger.getMLogEntryCount() > 0) {
			saved.add(MLogger.getMLogEntry(0));
			MLogger.removeMLogEntry(0);
		}
		try {
			for (MLogEntry e : pEntries) MLogger.addMLogEntry(e);
			r.run();
		} finally {
			while (MLogger.getMLogEntryCount() > 0) MLogger.removeMLogEntry(0);
			for (MLogEntry e : saved) MLogger.addMLogEntry(e);
		}
	}

	@Test
	void levelCallsAreFilteredByMinAndMaxLevel() {
		StringWriter out = new StringWriter();
		withAppEntries(() -> {
			MLogger.err("e");
			MLogger.wrn(() -> "w");
			MLogger.inf("i%d", 1);
			MLogger.msg("m");
			MLogger.deb("d");
			MLogger.println("p");
			MLogger.print("%s", "q");
			assertFalse(MLogger.checkerr());
			assertTrue(MLogger.checkinf());
			assertFalse(MLogger.checkdeb());
		}, entry(out, 1, 3, "%lev %msg"));
		// With levels 1 to 3, only the wrn, inf and msg calls print; err, deb, println and print
		// yield nothing.
		assertEquals("Warning w" + NL + "Info i1" + NL + "Message m" + NL, out.toString());
	}

	@Test
	void threadEntriesComeFirstAndCanBreakAfterOutput() {
		StringWriter out = new StringWriter();
		MLogEntry4Text ts = entry(out, 0, 5, "T %msg");
		withAppEntries(() -> {
			MLogger.addMLogEntryTS(ts);
			try {
				MLogger.inf("x");
				ts.setBreakAfterOutput(true);
				MLogger.inf("y");
			} finally {
				MLogger.removeMLogEntryTS(ts);
			}
			MLogger.inf("z");
		}, entry(out, 0, 5, "A %msg"));
		// The thread entry writes before the application entry. Once it breaks after output, "y"
		// never reaches the application entry, and after its removal "z" goes to the application
		// entry alone.
		assertEquals("T x" + NL + "A x" + NL + "T y" + NL + "A z" + NL, out.toString());
	}

	@Test
	void runWithSimpleLoggingUsesItsOwnFormatOnlyWhileItRuns() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// runWithSimpleLogging writes to System.out, so a buffer is swapped in and the stream is
		// restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			MLogger.runWithSimpleLogging("[%lev] %msg", 2, () -> {
				MLogger.inf("in");
				MLogger.deb("hidden");
			});
			assertThrows(IOException.class, () -> MLogger.runWithSimpleLogging(() -> { throw new IOException("x"); }));
		} finally {
			System.setOut(stdout);
		}
		assertEquals("[Info] in" + NL, out.toString());
		// Both calls, including the one whose body throws, leave no thread entry behind.
		assertEquals(0, MLogger.getMLogEntryCountTS());
	}

	@Test
	void timingMagicAddsTheElapsedTimeToItsStart() {
		StringWriter out = new StringWriter();
		MLogEntry4Text ts = entry(out, 0, 5, "%msg");
		ts.setBreakAfterOutput(true);
		MLogger.addMLogEntryTS(ts);
		try {
			MLogger.inf("Load...");
			MLogger.inf("Load: Ok.");
			MLogger.inf("Save...");
			MLogger.inf("Other: Error.");
			MLogger.inf("Save: Error.");
			MLogger.inf("Save: Error.");
			MLogger.inf("Save ...");
			MLogger.inf("Save: Ok.");
		} finally {
			MLogger.removeMLogEntryTS(ts);
		}
		String[] lines = out.toString().split(NL);
		// "Load..." opens a timer that "Load: Ok." closes with its milliseconds. "Other: Error."
		// while Save is open gives <invmagic>. The first "Save: Error." closes Save, so the second
		// gives <nostack>. "Save ..." with a space opens nothing, so "Save: Ok." gives <nostack>
		// too.
		assertEquals("Load...", lines[0]);
		assertTrue(lines[1].matches("Load: \\d+ ms Ok\\."), lines[1]);
		assertEquals("Other: <invmagic> Error.", lines[3]);
		assertTrue(lines[4].matches("Save: \\d+ ms Error\\."), lines[4]);
		assertEquals("Save: <nostack> Error.", lines[5]);
		assertEquals("Save: <nostack> Ok.", lines[7]);
	}

	@Test
	void aMessageBuilderIsBuiltOnceForSeveralEntriesAndNotWhenFiltered() {
		StringWriter out = new StringWriter();
		AtomicInteger builds = new AtomicInteger();
		withAppEntries(() -> {
			MLogger.deb(() -> "d" + builds.incrementAndGet());
			// Max level 3 filters the debug call, so its builder never runs.
			assertEquals(0, builds.get());
			MLogger.inf(() -> "i" + builds.incrementAndGet());
		}, entry(out, 0, 3, "A %msg"), entry(out, 0, 3, "B %msg"));
		assertEquals(1, builds.get());
		// The builder runs once for both entries, and the entry added last writes first.
		assertEquals("B i1" + NL + "A i1" + NL, out.toString());
	}

	@Test
	void mloggerPropertiesAreFoundThroughTheConfigDir(@TempDir File pDir) throws Exception {
		// Backslashes become slashes because a properties file reads a backslash as an escape.
		Files.write(new File(pDir, "mlogger.properties").toPath(), ("StdMLogEntry=com.cyretra.mlogger.MLogEntry4File\n"
				+ "BaseDirectory=" + pDir.getPath().replace("\\", "/") + "\nBaseFileName=cfg\nMLogFormat=%lev:%msg\nMaxLevel=3\n").getBytes("ISO-8859-1"));
		System.setProperty(MLogger.SYSTEM_PROPERTY_NAME, pDir.getPath());
		try {
			withAppEntries(() -> {
				// Removing the only entry leaves none, so the next call has MLogger build its
				// standard entry from mlogger.properties, here an MLogEntry4File.
				MLogger.removeMLogEntry(0);
				MLogger.msg("configured");
				MLogger.deb("hidden");
				((MLogEntry4File)MLogger.getMLogEntry(0)).getPrintWriter().close();
			}, entry(new StringWriter(), 0, 5, "%msg"));
		} finally {
			System.clearProperty(MLogger.SYSTEM_PROPERTY_NAME);
		}
		File log = new File(pDir, "cfg_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertEquals("Message:configured" + NL, new String(Files.readAllBytes(log.toPath()), "ISO-8859-1"));
	}
}
