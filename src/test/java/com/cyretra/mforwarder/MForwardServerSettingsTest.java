/*
 * Unit tests, in this JVM, of readSettings on a fresh MForwardServer4TCP or MForwardServer4UDP,
 * and of the main method's error path. They pin the server-list syntax, the defaults and the flag
 * words, the numbered replacement keys, and the errors for a missing or malformed list.
 * readSettings takes a key prefix and suffix, empty for the plain keys and "UDP" and ".3" for a
 * numbered UDP server.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogEntry4Text;
import com.cyretra.mlogger.MLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MForwardServerSettingsTest {

	/**
	 * pKeyValues must hold key, value pairs in turn.
	 */
	private static MForwardServer read(String... pKeyValues) throws Exception {
		Properties props = new Properties();
		for (int i = 0; i < pKeyValues.length; i += 2) props.setProperty(pKeyValues[i], pKeyValues[i + 1]);
		MForwardServer srv = new MForwardServer4TCP();
		// An empty prefix and suffix make readSettings read the plain keys, such as Servers and
		// ListeningPort.
		srv.readSettings(props, "", "");
		return srv;
	}

	@Test
	void hostPortAndUrlEntries() throws Exception {
		// Entries are split on commas, with spaces trimmed: 'a:81' gives host a and port 81, the
		// URL is kept whole as the host with port -1, and 'b 82' with a space also yields port 82.
		MForwardServer.ServerDescription[] list = read("Servers", " a:81 , http://h:8/p,b 82").getServersList();
		assertEquals(3, list.length);
		assertEquals("a", list[0].getHost());
		assertEquals(81, list[0].getPort());
		assertEquals("http://h:8/p", list[1].getHost());
		assertEquals(-1, list[1].getPort());
		assertEquals(82, list[2].getPort());
	}

	@Test
	void missingMalformedAndEmptyServerLists() {
		// A missing key and an empty value give the same 'can not be empty' error, while a host
		// without a port and a non-numeric port both give 'Invalid server list'.
		assertTrue(assertThrows(Exception.class, () -> read()).getMessage().contains("can not be empty"));
		assertTrue(assertThrows(Exception.class, () -> read("Servers", "a")).getMessage().startsWith("Invalid server list 'Servers' format: a"));
		assertTrue(assertThrows(Exception.class, () -> read("Servers", "a:x")).getMessage().startsWith("Invalid server list"));
		assertTrue(assertThrows(Exception.class, () -> read("Servers", "")).getMessage().contains("can not be empty"));
	}

	@Test
	void defaultsAndFlagWords() throws Exception {
		// A non-numeric ListeningPort falls back to 2001; load balancing is on and debug is off by
		// default.
		MForwardServer srv = read("Servers", "a:1", "ListeningPort", "x");
		assertEquals(2001, srv.myListeningPort);
		assertTrue(srv.isLoadBalancingEnabled());
		assertFalse(srv.isDebug());
		srv = read("Servers", "a:1", "LoadBalancing", "Enabled", "Debug", "1");
		assertTrue(srv.isLoadBalancingEnabled());
		assertTrue(srv.isDebug());
		// The test pins these words as they stand: 'on' turns load balancing off, and 'Enabled'
		// and '1' above turn the flags on.
		srv = read("Servers", "a:1", "LoadBalancing", "on", "Debug", "no");
		assertFalse(srv.isLoadBalancingEnabled());
		assertFalse(srv.isDebug());
	}

	@Test
	void numberedReplacementsUpToTheFirstMissingMask() throws Exception {
		// Without any Replace keys the table is null rather than empty, and the TCP relay then
		// forwards backend bytes unchanged.
		assertEquals(null, read("Servers", "a:1").getReplacements());
		Properties props = new Properties();
		props.setProperty("UDPServers.3", "a:1");
		props.setProperty("UDPReplace.3.0.mask", "m0");
		props.setProperty("UDPReplace.3.0.repl", "r0");
		props.setProperty("UDPReplace.3.1.mask", "m1");
		// Index 2 is missing, so reading stops there and index 3 is ignored, which leaves 2
		// entries; mask m1 has no repl key and maps to the empty string.
		props.setProperty("UDPReplace.3.3.mask", "m3");
		MForwardServer srv = new MForwardServer4UDP();
		srv.readSettings(props, "UDP", ".3");
		assertEquals(2, srv.getReplacements().size());
		assertEquals("r0", srv.getReplacements().get("m0"));
		assertEquals("", srv.getReplacements().get("m1"));
	}

	/** The program's start: a missing settings file or a bad server list ends in a logged error. */
	@Test
	void startWithAMissingFileOrABadServerListLogsAnError(@TempDir File pDir) throws Exception {
		File bad = new File(pDir, "bad.properties");
		// 'nohost' has no port, which must fail the server-list check.
		Files.write(bad.toPath(), "Servers=nohost\n".getBytes("ISO-8859-1"));
		StringWriter out = new StringWriter();
		MLogEntry4Text entry = new MLogEntry4Text(0, 0, new PrintWriter(out));
		// A text log entry writing to a StringWriter captures the log output; it is removed in
		// finally so it does not outlive the test.
		MLogger.addMLogEntryTS(entry);
		try {
			MForwardServers.main(new String[] { new File(pDir, "missing.properties").getPath() });
			// Both calls of main must return without throwing, since the test runs the second call
			// after the first and only then checks the log.
			MForwardServers.main(new String[] { bad.getPath() });
		} finally {
			MLogger.removeMLogEntryTS(entry);
		}
		assertTrue(out.toString().contains("java.io.FileNotFoundException: " + new File(pDir, "missing.properties").getPath()));
		assertTrue(out.toString().contains("Invalid server list 'Servers' format: nohost"));
	}
}
