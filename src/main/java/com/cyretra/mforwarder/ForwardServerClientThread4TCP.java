package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;
import com.cyretra.mutils.ByteArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * Joins one accepted client to a backend of its server and relays bytes both ways until one side
 * closes. Bytes from the backend get the server's replacements before they reach the client.
 */
public class ForwardServerClientThread4TCP extends Thread {

	private MForwardServer myServer;
	private Socket myClientSocket;
	private Socket myServerSocket = null;
	private MForwardServer.ServerDescription myServerDescription = null;
	private String myClientHostPort;
	private boolean myIsClosed = false;

	public ForwardServerClientThread4TCP(MForwardServer pServer, Socket pClientSocket) {
		myServer = pServer;
		myClientSocket = pClientSocket;
		myClientHostPort = pClientSocket.getInetAddress().getHostAddress() + ":" + pClientSocket.getPort();
	}

	/**
	 * With load balancing the alive backend with the fewest clients, the first one on a tie;
	 * without it the first alive backend. Null when none is alive.
	 */
	private MForwardServer.ServerDescription chooseServer() {
		synchronized (myServer) {
			MForwardServer.ServerDescription best = null;
			for (MForwardServer.ServerDescription sd : myServer.getServersList()) {
				if (!sd.isAlive()) continue;
				if (!myServer.isLoadBalancingEnabled()) return sd;
				if (best == null || sd.getClientsConectedCount() < best.getClientsConectedCount()) best = sd;
			}
			return best;
		}
	}

	/**
	 * A URL entry (port -1) connects to the URL's host and port, or the scheme's default port.
	 */
	private static Socket connect(MForwardServer.ServerDescription pServer) throws IOException {
		if (pServer.getPort() != -1) return new Socket(pServer.getHost(), pServer.getPort());
		URL url = new URL(pServer.getHost());
		return new Socket(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
	}

	private static byte[] toBytes(String pStrg) {
		byte[] res = new byte[pStrg.length()];
		for (int i = 0; i < res.length; i++) res[i] = (byte)pStrg.charAt(i);
		return res;
	}

	private void relay(InputStream pIn, OutputStream pOut, boolean pFromServer) {
		final String direction = pFromServer ? "server -> client " : "client -> server ";
		final Hashtable<String,String> replacements = pFromServer ? myServer.getReplacements() : null;
		try {
			byte[] buf = new byte[0x10000];
			for (int len; (len = pIn.read(buf)) >= 0; ) {
				byte[] data = buf;
				if (replacements != null) {
					data = Arrays.copyOf(buf, len);
					for (Map.Entry<String,String> e : replacements.entrySet()) {
						data = ByteArrayUtils.replace3(data, toBytes(e.getKey()), toBytes(e.getValue()));
					}
					len = data.length;
				}
				if (myServer.isDebug()) {
					MLogger.deb(direction + myClientHostPort + " with " + len + " bytes");
					ForwardThread4UDP.showPacket(data, 0, len);
				}
				pOut.write(data, 0, len);
				pOut.flush();
			}
		} catch (IOException e) {
			// a failing side ends the connection just as a closing one does
		}
		connectionBroken();
	}

	/**
	 * Closes both sockets and releases the backend; only the first call of the two relays counts.
	 */
	private void connectionBroken() {
		synchronized (this) {
			if (myIsClosed) return;
			myIsClosed = true;
		}
		try { myServerSocket.close(); } catch (Exception e) { }
		try { myClientSocket.close(); } catch (Exception e) { }
		synchronized (myServer) {
			myServerDescription.decClientsConectedCount();
		}
		MLogger.deb("Client " + myClientHostPort + " disconnected from " + myServerDescription.getHost() + ":" + myServerDescription.getPort());
	}

	@Override
	public void run() {
		while (myServerSocket == null) {
			MForwardServer.ServerDescription sd = chooseServer();
			if (sd == null) {
				MLogger.err("No alive server for client " + myClientHostPort + ".");
				try { myClientSocket.close(); } catch (Exception e) { }
				return;
			}
			try {
				myServerSocket = connect(sd);
				myServerDescription = sd;
			} catch (IOException e) {
				// a dead backend is skipped by the next choice
				sd.setAlive(false);
				MLogger.err("Can not connect to " + sd.getHost() + ":" + sd.getPort() + ", marked as dead: " + e.toString());
			}
		}
		synchronized (myServer) {
			myServerDescription.incClientsConectedCount();
		}
		MLogger.deb("Client " + myClientHostPort + " connected to " + myServerDescription.getHost() + ":" + myServerDescription.getPort());
		try {
			final InputStream serverIn = myServerSocket.getInputStream();
			final OutputStream clientOut = myClientSocket.getOutputStream();
			Thread t = new Thread() {
				@Override
				public void run() {
					relay(serverIn, clientOut, true);
				}
			};
			t.start();
			relay(myClientSocket.getInputStream(), myServerSocket.getOutputStream(), false);
		} catch (IOException e) {
			MLogger.err("", e);
			connectionBroken();
		}
	}
}
