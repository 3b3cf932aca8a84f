/*
 * Tests the UDP path twice: once end to end through a child-JVM forwarder with only a UDP server
 * configured, and once by running ForwardThread4UDP directly in this JVM. The first checks that a
 * datagram reaches the first listed server and that replies come back to the client from the
 * forwarder's port, rewritten as the asserts pin. The second checks that the relay closes its
 * remote socket once it can no longer send a reply.
 */
package com.cyretra.mforwarder;

import com.cyretra.ChildJvm;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import static com.cyretra.ChildJvm.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdpForwardingTest {

	private static DatagramPacket receive(DatagramSocket pSocket) throws Exception {
		// A 1000-byte buffer; longer datagrams would be cut, but the ones here are at most 25
		// bytes.
		DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
		pSocket.receive(p);
		return p;
	}

	/**
	 * Puts one byte holding the text length before the text, e.g. 20 characters give 21 bytes with
	 * 20 in the first byte.
	 */
	private static byte[] withLength(String pText) throws Exception {
		byte[] text = pText.getBytes("ISO-8859-1");
		byte[] res = new byte[text.length + 1];
		res[0] = (byte)text.length;
		System.arraycopy(text, 0, res, 1, text.length);
		return res;
	}

	@Test
	void datagramsReachTheFirstServerAndRepliesComeBackRewritten() throws Exception {
		int port = freePort();
		try (DatagramSocket backend = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
				DatagramSocket client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
				ChildJvm f = ChildJvm.forwarder("MaxTCPServerCount=0\nMaxUDPServerCount=1\nAdminPort=" + freePort()
						+ "\nUDPServers.0=127.0.0.1:" + backend.getLocalPort() + ",127.0.0.1:" + freePort()
						+ "\nUDPListeningPort.0=" + port + "\nUDPListeningHost.0=127.0.0.1\n", "MForwardServer started on UDP port " + port)) {
			backend.setSoTimeout(5000);
			client.setSoTimeout(5000);
			client.send(new DatagramPacket("ping".getBytes("ISO-8859-1"), 4, InetAddress.getByName("127.0.0.1"), port));
			DatagramPacket p = receive(backend);
			assertEquals("ping", new String(p.getData(), 0, p.getLength(), "ISO-8859-1"));
			// Both host names must give the same reply, and sending two replies shows the relay
			// keeps working after the first.
			for (String host : new String[] { "yyy", "zzz" }) {
				byte[] reply = withLength("hpp://aa.bb.xxx." + host + ":3218");
				backend.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				DatagramPacket r = receive(client);
				// The reply must come from the forwarder's listening port, where the client sent
				// its datagram.
				assertEquals(port, r.getPort());
				// The expected reply is 21 bytes, and its length byte, 20, matches the shorter
				// text.
				assertArrayEquals(withLength("hpp://127.0.0.1:3218"), Arrays.copyOf(r.getData(), r.getLength()));
			}
			// The log carries the size of the rewritten 21-byte reply.
			f.awaitLog("with 21 bytes @0");
		}
	}

	@Test
	void theRelayClosesItsRemoteSocketWhenItEnds() throws Exception {
		DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// The server socket is closed before use, so any send through it fails.
		server.close();
		try (DatagramSocket remote = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
				DatagramSocket backend = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			ForwardThread4UDP relay = new ForwardThread4UDP(remote, server, backend.getLocalSocketAddress());
			relay.start();
			// the reply can't go out through the closed server socket, so the relay ends
			backend.send(new DatagramPacket(new byte[] { 1 }, 1, remote.getLocalSocketAddress()));
			relay.join(5000);
			// After the failed send the relay has ended and closed the remote socket it was given.
			assertTrue(remote.isClosed());
		}
	}
}
