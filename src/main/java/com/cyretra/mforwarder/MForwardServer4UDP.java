/*
 * Runs one UDP forward listener. Each received datagram is sent to the first configured target
 * from a new socket on an ephemeral port. A ForwardThread4UDP is then started that waits on that
 * socket for replies and returns them to the sender through this listening socket. So every
 * incoming datagram gets its own remote socket and relay thread, and the listening socket is
 * shared by all of them.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class MForwardServer4UDP extends MForwardServer {

	@Override
	public void startForwardServer() throws Exception {
        // Create the server socket
        DatagramSocket serverSocket;
        try {
        	// A null address binds to every local address.
        	serverSocket = new DatagramSocket(myListeningPort, myListeningHostName != null ? new InetSocketAddress(myListeningHostName, myListeningPort).getAddress() : null);
        } catch(IOException ioe) {
        	throw new IOException("Unable to bind to udp port " + myListeningPort);
        }
        MLogger.deb("MForwardServer started on UDP port " + myListeningPort + ".");
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < myServersList.length; i++) {
        	if (i != 0) sb.append(", ");
        	sb.append(myServersList[i].getHost() + ":" + myServersList[i].getPort());
        }
        
        MLogger.deb("All UDP packets to " + (myListeningHostName != null ? "(*) " + myListeningHostName : InetAddress.getLocalHost().getHostAddress()) + ":" + myListeningPort + " will be forwarded to the following servers: " + sb.toString());
        MLogger.deb("Load balancing algorithm is " + (myUseLoadBalancingAlgorithm ? "ENABLED." : "DISABLED."));
        try {
        	while(true) {
        		// A fresh 64 KiB buffer each time, so no datagram is truncated and no packet
        		// shares its data with a later receive.
        		byte[] buf = new byte[0x10000];
        		DatagramPacket p = new DatagramPacket(buf, buf.length);
        		serverSocket.receive(p);

        		MLogger.deb(() -> { return "Recv packet from " + p.getAddress().toString() + ":" + p.getPort() + " with " + p.getLength() + " bytes @" + p.getOffset(); });
        		ForwardThread4UDP.showPacket(p);
        		
        		// Always forward to the first server
	        	MForwardServer.ServerDescription[] servers = getServersList();
	        	final String host = servers[0].getHost();
	        	final int port = servers[0].getPort();
        		
	            MLogger.deb("Send packet to " + host + ":" + port + " with " + p.getLength() + " bytes @" + p.getOffset());
	            
	            // Unbound, so the system picks the source port that the remote server replies to.
	            DatagramSocket remoteSocket = new DatagramSocket();
	            try {
	            	// A URL target has port -1, which makes this constructor throw, so the socket
	            	// is closed and the listener stops.
	            	InetSocketAddress saddr = new InetSocketAddress(host, port);
	            	DatagramPacket px = new DatagramPacket(p.getData(), p.getOffset(), p.getLength(), saddr);
	            	remoteSocket.send(px);
	            } catch(Exception e) {
	            	// No relay thread takes this socket over, so it is closed here.
	            	remoteSocket.close();
	            	throw e;
	            }
	        	
                // The sender's address is where the relay thread returns replies; the thread is
                // started only after the send succeeded.
                new ForwardThread4UDP(remoteSocket, serverSocket, p.getSocketAddress()).start();

           }          
        } catch(Exception e) {
           throw new Exception("Unexpected error.\n" + e.toString());
        } finally {
           // Closing here also makes sends by any relay threads that are still running fail.
           serverSocket.close();
        }
	}
	
}
