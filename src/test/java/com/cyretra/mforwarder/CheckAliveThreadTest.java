/*
 * Runs the forwarder in a child JVM with a 100 ms check-alive interval and follows backends going
 * dead and alive again through its log. One test closes and reopens a TCP backend on the same port
 * and checks which backend answers; the other switches an HTTP endpoint between status 200 and
 * 500, then forwards a raw HTTP request through the URL entry.
 */
package com.cyretra.mforwarder;

import com.cyretra.ChildJvm;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import static com.cyretra.ChildJvm.freePort;
import static com.cyretra.mforwarder.LineBackend.askOnce;
import static com.cyretra.mforwarder.LineBackend.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CheckAliveThreadTest {

	@Test
	void aBackendThatStopsListeningIsSkippedUntilItListensAgain() throws Exception {
		// portA is reserved up front so that A can later be reopened on the same port.
		int port = freePort(), portA = freePort();
		LineBackend a = new LineBackend("A", portA);
		// LoadBalancing=no makes the forwarder pick the first alive backend, so A answers while it
		// is alive.
		try (LineBackend b = new LineBackend("B", 0);
				ChildJvm f = ChildJvm.forwarder("ListeningHost=127.0.0.1\nListeningPort=" + port + "\nServers=127.0.0.1:" + portA
						+ ",127.0.0.1:" + b.port() + "\nLoadBalancing=no\nCheckAliveInterval=100\nAdminPort=" + freePort() + "\n",
						"MForwardServer started on TCP port " + port)) {
			assertEquals("A:x", askOnce(port, "x"));
			a.close();
			// The log line is awaited before asking, so the next client cannot be sent to A while
			// it is still marked alive.
			f.awaitLog("Server 127.0.0.1:" + portA + " is dead.");
			assertEquals("B:x", askOnce(port, "x"));
			// Reopening A on the same port lets the next TCP probe connect and mark it alive
			// again.
			a = new LineBackend("A", portA);
			f.awaitLog("Server 127.0.0.1:" + portA + " is alive again.");
			assertEquals("A:x", askOnce(port, "x"));
		} finally {
			// a was reassigned, so this closes the reopened backend; the first one was closed
			// above.
			a.close();
		}
	}

	@Test
	void aUrlEntryIsAliveWhileItAnswers200() throws Exception {
		AtomicInteger status = new AtomicInteger(200);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 sends the headers with no body; the status is read on each request so the
		// test can flip it.
		http.createContext("/check", x -> { x.sendResponseHeaders(status.get(), -1); x.close(); });
		http.start();
		int port = freePort();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/check";
		try (ChildJvm f = ChildJvm.forwarder("ListeningHost=127.0.0.1\nListeningPort=" + port + "\nServers=" + url
				+ "\nCheckAliveInterval=100\nAdminPort=" + freePort() + "\n", "MForwardServer started on TCP port " + port)) {
			status.set(500);
			// A URL entry is logged with its port of -1, hence the ':-1' after the URL.
			f.awaitLog("Server " + url + ":-1 is dead.");
			status.set(200);
			f.awaitLog("Server " + url + ":-1 is alive again.");
			// the client is joined to the URL's host and port
			try (Socket c = connect(port)) {
				// The URL's host and port are the HTTP server's, so the forwarded raw request
				// reaches it; the path plays no part in connecting.
				c.getOutputStream().write("GET /check HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
				byte[] buf = new byte[15];
				assertEquals(15, c.getInputStream().read(buf));
				// The first 15 bytes read are the status line of the HTTP server's answer.
				assertEquals("HTTP/1.1 200 OK", new String(buf, "ISO-8859-1"));
			}
		} finally {
			http.stop(0);
		}
	}
}
