/*
 * Serves the admin TCP port on a single thread: run binds the port and loops over accept, handing
 * each socket to answer, which reads one line, replies, and returns so that run can close the
 * socket. A 'settings' line streams the settings file back, 'stop' replies and ends the JVM with
 * status 0, and any other line gets a usage reply. Connections are handled one after another, so a
 * client that never sends a line holds up every later one.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;
import com.cyretra.mutils.FileUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Answers one command line per connection on the admin port: 'settings' sends the settings file
 * the program read, 'stop' ends the program.
 */
public class AdminServer extends Thread {

	private int myPort;
	private String mySettingsFileName;

	public AdminServer(int pPort, String pSettingsFileName) {
		myPort = pPort;
		mySettingsFileName = pSettingsFileName;
	}

	private void answer(Socket pSocket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(pSocket.getInputStream()));
		// Autoflush makes each println reach the client before run closes the socket; without it a
		// buffered reply could be lost.
		PrintWriter out = new PrintWriter(pSocket.getOutputStream(), true);
		String cmd = in.readLine();
		// A client that closes before sending a line gives null, which becomes the empty command
		// and so gets the unknown-command reply.
		cmd = cmd != null ? cmd.trim() : "";
		MLogger.deb("Admin command '" + cmd + "' from " + pSocket.getInetAddress().getHostAddress());
		if (cmd.equals("settings")) {
			try {
				// The file goes to the raw socket stream rather than through the PrintWriter, so
				// its bytes arrive unchanged; AdminServerTest compares them with the file byte for
				// byte.
				FileUtils.copy(pSocket.getOutputStream(), new FileInputStream(mySettingsFileName), true);
			} catch (IOException e) {
				// A missing or unreadable file throws from the FileInputStream constructor before
				// any byte is copied, so this line is the whole reply.
				out.println("Can not read settings file '" + mySettingsFileName + "': " + e.getMessage());
			}
		} else if (cmd.equals("stop")) {
			out.println("Stopping.");
			pSocket.close();
			MLogger.deb("Stopped by admin command.");
			// System.exit never returns, so run's finally block is not reached for this socket,
			// which is why it is closed just above.
			System.exit(0);
		} else {
			out.println("Unknown command '" + cmd + "'. Commands: settings, stop");
		}
	}

	@Override
	public void run() {
		ServerSocket serverSocket;
		try {
			// Binds all local addresses, as the forward servers do without a listening host.
			serverSocket = new ServerSocket(myPort);
		} catch (IOException ioe) {
			// A port already in use ends only this thread, and the forwarding servers keep
			// running, as TcpForwardingTest checks.
			MLogger.err("Unable to bind admin server to tcp port " + myPort, ioe);
			return;
		}
		MLogger.deb("Admin server started on TCP port " + myPort + ".");
		try {
			for (;;) {
				Socket socket = serverSocket.accept();
				try {
					answer(socket);
				} catch (IOException e) {
					// A failing connection is only logged, and the loop goes on to the next
					// accept.
					MLogger.err("", e);
				} finally {
					socket.close();
				}
			}
		} catch (IOException e) {
			// Only a failing accept gets here, and it ends the admin server for good.
			MLogger.err("", e);
		}
	}
}
