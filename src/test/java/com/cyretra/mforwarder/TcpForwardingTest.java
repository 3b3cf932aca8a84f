/*
 * Starts the forwarder in a child JVM against LineBackend instances and checks the TCP path end to
 * end. It covers bytes relayed both ways on one connection, backend choice with and without load
 * balancing on two listening ports, skipping a backend that refuses the connection, and
 * replacements in backend replies with debug dumps in the log. Each forwarder listens on loopback
 * at a port reserved with freePort.
 */
package com.cyretra.mforwarder;

import com.cyretra.ChildJvm;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;

import static com.cyretra.ChildJvm.freePort;
import static com.cyretra.mforwarder.LineBackend.ask;
import static com.cyretra.mforwarder.LineBackend.askOnce;
import static com.cyretra.mforwarder.LineBackend.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TcpForwardingTest {

	/** Single-server mode on a free loopback port; returns the started forwarder. */
	private static ChildJvm forwarder(int pPort, String pServers, String pMore) throws Exception {
		// Waiting for the start line for pPort keeps clients from connecting before the forwarder
		// listens; pMore comes last, after the helper's own keys.
		return ChildJvm.forwarder("ListeningHost=127.0.0.1\nListeningPort=" + pPort + "\nServers=" + pServers
				+ "\nAdminPort=" + freePort() + "\n" + pMore, "MForwardServer started on TCP port " + pPort);
	}

	@Test
	void bytesFlowBothWaysUntilTheClientCloses() throws Exception {
		int port = freePort();
		// busy holds a port, and the AdminPort in pMore comes after the helper's one, so with
		// Properties loading the later value wins and the admin server can't bind.
		try (LineBackend a = new LineBackend("A", 0);
				ServerSocket busy = new ServerSocket(0);
				ChildJvm f = forwarder(port, "127.0.0.1:" + a.port(), "AdminPort=" + busy.getLocalPort())) {
			try (Socket c = connect(port)) {
				assertEquals("A:hello", ask(c, "hello"));
				assertEquals("A:again", ask(c, "again"));
			}
			// The disconnect line shows that closing the client tore down the backend connection
			// as well.
			f.awaitLog("disconnected from 127.0.0.1:" + a.port());
			// an admin port in use ends only the admin server
			assertTrue(f.log().contains("Unable to bind admin server to tcp port " + busy.getLocalPort()));
		}
	}

	@Test
	void multiServerModeWithAndWithoutLoadBalancing() throws Exception {
		int port0 = freePort(), port1 = freePort();
		try (LineBackend a = new LineBackend("A", 0); LineBackend b = new LineBackend("B", 0)) {
			String servers = "127.0.0.1:" + a.port() + ", 127.0.0.1:" + b.port();
			// Two TCP servers come from the '.0' and '.1' keys, sharing one backend list; their
			// start order is not fixed, so port0's start line is awaited separately.
			try (ChildJvm f = ChildJvm.forwarder("MaxTCPServerCount=2\nAdminPort=" + freePort()
					+ "\nServers.0=" + servers + "\nListeningPort.0=" + port0 + "\nListeningHost.0=127.0.0.1"
					+ "\nServers.1=" + servers + "\nListeningPort.1=" + port1 + "\nListeningHost.1=127.0.0.1\nLoadBalancing.1=no\n",
					"MForwardServer started on TCP port " + port1);
					Socket c0 = connect(port0); Socket c1 = connect(port1)) {
				f.awaitLog("MForwardServer started on TCP port " + port0);
				assertEquals("A:x", ask(c0, "x"));
				// With load balancing, c0 took A on the 0 to 0 tie, so while c0 is open A counts 1
				// client and the next connection goes to B.
				assertEquals("B:y", askOnce(port0, "y"));
				assertEquals("A:x", ask(c1, "x"));
				// LoadBalancing.1=no makes port1 pick the first alive backend, A, even while c1
				// still holds a connection to it.
				assertEquals("A:y", askOnce(port1, "y"));
			}
		}
	}

	@Test
	void aRefusingBackendIsMarkedDeadAndTheNextOneServes() throws Exception {
		// closed is a port that nothing listens on, so the first connect is refused.
		int port = freePort(), closed = freePort();
		// The 60 second interval keeps the check-alive probe out of the test, so only the failed
		// connect marks the backend dead.
		try (LineBackend b = new LineBackend("B", 0);
				ChildJvm f = forwarder(port, "127.0.0.1:" + closed + ",127.0.0.1:" + b.port(), "CheckAliveInterval=60000")) {
			// The same client is retried on the next alive backend, B, rather than being dropped.
			assertEquals("B:x", askOnce(port, "x"));
			assertTrue(f.log().contains("Can not connect to 127.0.0.1:" + closed + ", marked as dead"));
		}
	}

	@Test
	void replacementsRewriteTheBackendsAnswerAndDebugLogsEachChunk() throws Exception {
		int port = freePort();
		// The mask 'A:' in the backend's answer is to be replaced by 'Zz='.
		try (LineBackend a = new LineBackend("A", 0);
				ChildJvm f = forwarder(port, "127.0.0.1:" + a.port(), "Replace.0.mask=A:\nReplace.0.repl=Zz=\nDebug=yes");
				Socket c = connect(port)) {
			assertEquals("Zz=hello", ask(c, "hello"));
			// Worked numbers: the backend sends 'A:hello' plus a newline, 8 bytes, which becomes 9
			// bytes after the 2-byte mask is replaced by 3 bytes; the log is awaited because it
			// may be written after the client has read the answer.
			f.awaitLog("server -> client 127.0.0.1:" + c.getLocalPort() + " with 9 bytes");
			// The client side sends 'hello' plus a newline, 6 bytes, unchanged.
			assertTrue(f.log().contains("client -> server 127.0.0.1:" + c.getLocalPort() + " with 6 bytes"));
			// The hex dump lists the 9 rewritten bytes starting at offset 0000.
			assertTrue(f.log().contains("0000: 5a 7a 3d 68 65 6c 6c 6f 0a"));
		}
	}
}
