/*
 * Test backend on loopback: the constructor binds and starts an accept thread, which starts one
 * thread per connection to echo each line with the backend's name in front. close stops accepting
 * and closes the open connections, which lets tests make a backend stop listening and later reopen
 * it on the same port. The static helpers give clients a 5 second read timeout and send a line and
 * read one answer line.
 */
package com.cyretra.mforwarder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

/**
 * Test helper: a TCP backend on loopback that answers each line with its name, ':' and the line,
 * keeping each connection open until the client closes it.
 */
class LineBackend implements AutoCloseable {

	private final String myName;
	/**
	 * Created unbound so that the constructor can bind it to loopback on the given port; port 0
	 * takes any free port, which port() then reports.
	 */
	private final ServerSocket myServerSocket = new ServerSocket();
	/**
	 * A Vector because the accept thread adds sockets while close may be reading the list.
	 */
	private final List<Socket> mySockets = new Vector<Socket>();
	private final Thread myThread;

	LineBackend(String pName, int pPort) throws IOException {
		myName = pName;
		// Binding before the thread starts makes port() valid as soon as the constructor returns.
		myServerSocket.bind(new InetSocketAddress("127.0.0.1", pPort));
		myThread = new Thread(this::acceptClients);
		myThread.start();
	}

	int port() {
		return myServerSocket.getLocalPort();
	}

	private void acceptClients() {
		try {
			for (;;) {
				Socket s = myServerSocket.accept();
				mySockets.add(s);
				// Each connection gets its own thread, so a client held open does not block other
				// clients.
				new Thread(() -> answerLines(s)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void answerLines(Socket pSocket) {
		try (Socket s = pSocket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			for (String line; (line = in.readLine()) != null; ) {
				s.getOutputStream().write((myName + ":" + line + "\n").getBytes("ISO-8859-1"));
			}
		} catch (IOException e) {
			// closed
		}
	}

	@Override
	public void close() throws Exception {
		myServerSocket.close();
		// The list is copied to an array first; closing each socket ends the readLine in its
		// answerLines thread.
		for (Socket s : mySockets.toArray(new Socket[0])) s.close();
		// accept throws once the server socket is closed, which ends the accept thread; the join
		// waits at most 5 seconds for that.
		myThread.join(5000);
	}

	static Socket connect(int pPort) throws IOException {
		Socket s = new Socket("127.0.0.1", pPort);
		// A 5 second read timeout makes a missing answer fail the test instead of hanging it.
		s.setSoTimeout(5000);
		return s;
	}

	/** Sends one line and reads one line back, or null when the connection was closed. */
	static String ask(Socket pSocket, String pLine) throws IOException {
		OutputStream out = pSocket.getOutputStream();
		out.write((pLine + "\n").getBytes("ISO-8859-1"));
		out.flush();
		StringBuilder sb = new StringBuilder();
		// Reads one byte at a time so nothing after the newline is taken off the socket, which
		// keeps the socket usable for a further ask; the newline itself is dropped. End of stream
		// (-1) is not '\n', so the body checks it before anything is appended.
		for (int b; (b = pSocket.getInputStream().read()) != '\n'; sb.append((char)b)) {
			if (b < 0) return null;
		}
		return sb.toString();
	}

	static String askOnce(int pPort, String pLine) throws IOException {
		try (Socket s = connect(pPort)) {
			return ask(s, pLine);
		}
	}
}
