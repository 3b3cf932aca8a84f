/*
 * Runs one TCP forward listener: it binds a server socket (backlog 50) to the configured port and
 * optional host, logs the target list, then blocks accepting connections forever. Each accepted
 * socket is handed, together with this server's settings, to a new ForwardServerClientThread4TCP,
 * so this loop only accepts connections.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MForwardServer4TCP extends MForwardServer {

	@Override
	public void startForwardServer() throws Exception {
        // Create the server socket
        ServerSocket serverSocket;
        try {
            // A null bind address means every local address is used.
            serverSocket = new ServerSocket(myListeningPort,50, myListeningHostName != null ? new InetSocketAddress(myListeningHostName, myListeningPort).getAddress() : null);
        } catch(IOException ioe) {
        	throw new IOException("Unable to bind to tcp port " + myListeningPort);
        }
        MLogger.deb("MForwardServer started on TCP port " + myListeningPort + ".");
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < myServersList.length; i++) {
        	if (i != 0) sb.append(", ");
        	// URL targets print with port -1.
        	sb.append(myServersList[i].getHost() + ":" + myServersList[i].getPort());
        }
        
        // Without a listening host, the local host address is logged as an example of where
        // clients can connect.
        MLogger.deb("All TCP connections to " + (myListeningHostName != null ? "(*) " + myListeningHostName : InetAddress.getLocalHost().getHostAddress()) + ":" + myListeningPort + " will be forwarded to the following servers: " + sb.toString());
        MLogger.deb("Load balancing algorithm is " + (myUseLoadBalancingAlgorithm ? "ENABLED." : "DISABLED."));
        MLogger.deb("Debug is " + (myDebugEnabled ? "ENABLED." : "DISABLED."));
        try {
            for(;;) {
            	// Wait for an incoming connection
                Socket clientSocket = serverSocket.accept();
                String clientHostPort = clientSocket.getInetAddress().getHostAddress() + ":" + clientSocket.getPort();
                MLogger.deb("Accepted client from " + clientHostPort);

                ForwardServerClientThread4TCP forwardThread = new ForwardServerClientThread4TCP(this, clientSocket);
                forwardThread.start();
            }
        } catch(Exception e) {
           // The loop ends only through an exception such as an accept failure, which is rethrown
           // with its text, so this listener stops.
           throw new Exception("Unexpected error.\n" + e.toString());
        }
	}
	
}
