/*
 * Starts the forwarder in a child JVM with a known admin port and drives the admin server over
 * TCP. It checks that the settings reply equals the settings file, that an unknown command gets
 * the usage line, and that 'stop' ends the process with exit status 0.
 */
package com.cyretra.mforwarder;

import com.cyretra.ChildJvm;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static com.cyretra.ChildJvm.freePort;
import static com.cyretra.mforwarder.LineBackend.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminServerTest {

	/**
	 * Reads until end of stream, which comes because the server closes each connection after one
	 * reply, so the whole reply is returned.
	 */
	private static String command(int pPort, String pCommand) throws Exception {
		try (Socket s = connect(pPort)) {
			s.getOutputStream().write((pCommand + "\n").getBytes("ISO-8859-1"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = s.getInputStream().read()) >= 0; ) out.write(b);
			return out.toString("ISO-8859-1");
		}
	}

	@Test
	void answersSettingsAndUnknownCommandsAndStops() throws Exception {
		int admin = freePort();
		// The backend port is free and never used, since nothing is forwarded; waiting for the
		// admin start line keeps the commands from racing the bind.
		try (ChildJvm f = ChildJvm.forwarder("Servers=127.0.0.1:" + freePort() + "\nListeningHost=127.0.0.1\nListeningPort="
				+ freePort() + "\nAdminPort=" + admin + "\n", "Admin server started on TCP port " + admin + ".")) {
			String settings = new String(Files.readAllBytes(new File(f.myDir, "test.properties").toPath()), "ISO-8859-1");
			assertEquals(settings, command(admin, "settings"));
			assertEquals("Unknown command 'status'. Commands: settings, stop\n", command(admin, "status"));
			// 'stop' comes last because it ends the child JVM.
			assertEquals("Stopping.\n", command(admin, "stop"));
			assertTrue(f.myProcess.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, f.myProcess.exitValue());
		}
	}
}
