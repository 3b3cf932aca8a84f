/*
 * Runs MLogger's command-line entry point in-process and in a child JVM. It checks what gets
 * logged for no arguments, for seven or nine arguments that describe a log file, for a bad
 * argument, and for "-test" mode. The helper main puts a thread entry in front of whatever main
 * sets up; that entry captures "%lev %msg" lines and breaks after output.
 */
package com.cyretra.mlogger;

import com.cyretra.ChildJvm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MLoggerMainTest {

	/** Runs the command line, returning its "%lev %msg" lines; the entries main leaves on this thread are removed. */
	private static String main(String... pArgs) {
		StringWriter out = new StringWriter();
		MLogEntry4Text e = new MLogEntry4Text(new PrintWriter(out));
		e.setMLogFormat("%lev %msg");
		e.setBreakAfterOutput(true);
		MLogger.addMLogEntryTS(e);
		try {
			MLogger.main(pArgs);
		} finally {
			// main may leave its own thread entries, such as file entries. Closing their writers
			// flushes the log so the test can read the file.
			while (MLogger.getMLogEntryCountTS() > 0) {
				MLogEntry le = MLogger.getMLogEntryTS(0);
				if (le instanceof MLogEntry4File) ((MLogEntry4File)le).getPrintWriter().close();
				MLogger.removeMLogEntryTS(0);
			}
		}
		return out.toString();
	}

	private static String year() {
		return new SimpleDateFormat("yyyy").format(new Date());
	}

	@Test
	void noArgumentsLogOneLineAtEachLevel() {
		String out = main();
		for (String s : new String[] { "Error This is an error message (with throwable)", "java.lang.Exception: Hallo World!",
				"Warning This is a warning", "Info This is an information", "Message This is a 'normal'",
				"Debug This is a debug", "All This is a message from MLogger." }) {
			assertTrue(out.contains(s), s);
		}
	}

	@Test
	void sevenArgumentsWithANullIndexFormatLogToAFile(@TempDir File pDir) throws Exception {
		// The arguments build the name "app" + "_" + the current year + ".txt" inside pDir, as the
		// read below expects.
		main(pDir.getPath(), "app", "_", "yyyy", ".", ".", ".txt");
		String log = new String(Files.readAllBytes(new File(pDir, "app_" + year() + ".txt").toPath()), "ISO-8859-1");
		assertTrue(log.contains("This is a debug message from MLogger."), log);
	}

	@Test
	void nineArgumentsRollBySizeAndCount(@TempDir File pDir) {
		// With "300" as the size and "2" as the count, the test expects the base file app.txt and
		// one rolled file app-01.txt, but no app-02.txt.
		main(pDir.getPath(), "app", ".", ".", "-", "00", ".txt", "300", "2");
		assertTrue(new File(pDir, "app.txt").exists());
		assertTrue(new File(pDir, "app-01.txt").exists());
		assertFalse(new File(pDir, "app-02.txt").exists());
	}

	@Test
	void wrongArgumentsPrintTheUsage() {
		String out = main("x");
		// Lines end in the platform line separator, so the expected start is adapted to it. A bad
		// argument logs none of the demo messages.
		assertTrue(out.startsWith("Error Invalid syntax.\nInfo Syntax: mlogger [ -test ]".replace("\n", System.lineSeparator())), out);
		assertFalse(out.contains("This is a debug message"));
	}

	@Test
	void testModeLogsFromTwoThreadsUntilEnter() throws Exception {
		try (ChildJvm jvm = new ChildJvm(ChildJvm.newDir(), "com.cyretra.mlogger.MLogger", "-test")) {
			// Gives the child time to start both threads before the newline ends test mode.
			Thread.sleep(1000);
			jvm.myProcess.getOutputStream().write('\n');
			jvm.myProcess.getOutputStream().flush();
			assertTrue(jvm.myProcess.waitFor(20, TimeUnit.SECONDS), "still running");
			boolean t1 = false, t2 = false;
			File log = new File(jvm.myDir, "log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
			try (BufferedReader in = new BufferedReader(new FileReader(log))) {
				// Reading stops as soon as both threads' messages have been seen.
				for (String line; (line = in.readLine()) != null && !(t1 && t2); ) {
					t1 |= line.contains("This is Thread 1 message");
					t2 |= line.contains("This is Thread 2 message");
				}
			}
			assertTrue(t1 && t2);
			assertEquals(0, jvm.myProcess.exitValue());
		}
	}
}
