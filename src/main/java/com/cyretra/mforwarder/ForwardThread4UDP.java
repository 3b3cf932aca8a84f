/*
 * Relays reply datagrams from a remote socket back to one client, rewriting two fixed byte
 * patterns in each payload and hex-dumping packets to the debug log. The UDP listener creates one
 * instance per incoming datagram, giving it the socket it sent that datagram from, its own
 * listening socket and the sender's address. The loop receives a reply, copies its payload,
 * rewrites it with manipulate4Centera and sends it out through the listening socket. It ends on
 * the first exception, and the remote socket is then closed.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;
import com.cyretra.mutils.ByteArrayUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;

public class ForwardThread4UDP extends Thread {

	/**
	 * Owned by this thread and closed when run ends; the listening socket is shared with the
	 * listener and every other relay thread, so it is never closed here.
	 */
	private DatagramSocket myRemoteSocket;
    private DatagramSocket myServerSocket;
    private SocketAddress myClientSocketAddr;

    /**
     * Logs data[offs, offs+len) as lines of 16 bytes, each with a 4-digit hex offset, the hex
     * bytes and a printable-character column.
     */
    static void showPacket(byte[] data, int offs, int len) {
    	final int LINE_LEN = 16;
    	// Ceiling division, e.g. len 20 gives (20 + 15) / 16 = 2 lines, and len 0 gives no output.
    	final int lines = (len + LINE_LEN - 1) / LINE_LEN;
    	
    	for (int i = 0; i < lines; i++) {
    		final int addr = i * LINE_LEN;
    		// Padding with "0000" and keeping the last four characters gives a fixed-width offset,
    		// e.g. 0x20 becomes "0020".
    		final String saddr = "0000" + Integer.toHexString(addr);
    		final StringBuilder sb = new StringBuilder();
    		sb.append(saddr.substring(saddr.length() - 4));
    		sb.append(": ");
    		for (int j = 0; j < LINE_LEN; j++) {
        		if (addr+j < len) {
        			// A negative byte turns into eight hex digits (-1 gives "ffffffff"), so
        			// keeping the last two characters still yields the correct "ff".
        			final String s = "00" + Integer.toHexString(data[offs + addr + j]);	
        			sb.append(s.substring(s.length() - 2));
        			sb.append(" ");
        		} else {
        			// Short last lines are padded with three spaces per missing byte so the
        			// character column stays aligned.
        			sb.append("   ");
        		}
    		}
    		sb.append(" ");
    		for (int j = 0; j < LINE_LEN; j++) {
    			if (addr+j < len) {
    				byte b = data[offs + addr + j];
    				// Bytes 0x80 and above are negative as Java bytes, so they also fail this test
    				// and print as '.'.
    				if (b >= 0x20) {
    					sb.append((char)b);
    				} else {
    					sb.append(".");
    				}
    			}
    		}
    		
    		MLogger.deb(() -> { return sb.toString(); });
    	}
    }
    
    public static void showPacket(DatagramPacket p) {
    	showPacket(p.getData(), p.getOffset(), p.getLength());
    }
    
    public ForwardThread4UDP(DatagramSocket pRemoteSocket, DatagramSocket pServerSocket, SocketAddress pClientSocketAddr) {
        myRemoteSocket = pRemoteSocket;
        myServerSocket = pServerSocket;
        myClientSocketAddr = pClientSocketAddr;
    }
    
    /**
     * Replaces each occurrence of the mask's bytes with the replacement's bytes and returns a new
     * array whose length changes by the size difference for each match. Characters are cast to
     * bytes, so only their low 8 bits count.
     */
    private byte[] manipulate4Centera(byte[] buf, int offs, String pMask, String pReplacement) {
    	int maskl = pMask.length();
    	byte[] mask = new byte[maskl];
    	for (int i = 0; i < maskl; i++) {
    		mask[i] = (byte)pMask.charAt(i);
    	}
    	int replacementl = pReplacement.length();
    	byte[] repl = new byte[replacementl];
    	for (int i = 0; i < replacementl; i++) {
    		repl[i] = (byte)pReplacement.charAt(i);
    	}
    	
    	int delta = replacementl - maskl;
    	int startoffs = offs;
    	// Only a positive result is taken as a match, so a match at index 0, which has no
    	// preceding length byte, ends the loop.
    	for (int i; (i = ByteArrayUtils.find(buf, startoffs, mask)) > 0; ) {
    		// Example: a 20-byte mask replaced by 16 bytes gives delta -4, so a 100-byte packet
    		// with a match at 30 becomes 96 bytes and byte 29 drops by 4.
    		byte[] xbuf = new byte[buf.length + delta];
    		for (int j = 0; j < i; j++) xbuf[j] = buf[j];
    		for (int j = 0; j < replacementl; j++) xbuf[i + j] = repl[j];
    		for (int j = 0; j < buf.length - i - maskl; j++) xbuf[i+replacementl + j] = buf[i+maskl + j];
    		// the byte before the match holds the length and is adjusted by the size difference
    		xbuf[i - 1] += delta;
    		buf = xbuf;
    		startoffs += replacementl;
    	}
    	
    	return buf;
   	
    }
    
    @Override
    public void run() {
        try {
    		// After 10 s with no reply, receive throws, the exception is logged, the remote
    		// socket is closed and the thread ends.
    		myRemoteSocket.setSoTimeout(10000);
        	while (true) {
             	// 0x10000 bytes holds any UDP payload, so a reply is not truncated.
             	byte[] buf = new byte[0x10000];
             	DatagramPacket p = new DatagramPacket(buf, buf.length);
             	myRemoteSocket.receive(p);

             	MLogger.deb(() -> { return "Recv packet from " + p.getAddress().toString() + ":" + p.getPort() + " with " + p.getLength() + " bytes @" + p.getOffset(); });
             	showPacket(p);

             	// Works on just the received bytes, so the rewrites see no unused buffer space.
             	byte[] xbuf = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
             	// 'hpp://xxx.xxx.xxx.xxx:' --> 'hpp://127.0.0.1:'
             	xbuf = manipulate4Centera(xbuf, 0, "hpp://aa.bb.xxx.yyy:", "hpp://127.0.0.1:");
             	// Applied after the first rewrite, so it searches the already rewritten array.
             	xbuf = manipulate4Centera(xbuf, 0, "hpp://aa.bb.xxx.zzz:", "hpp://127.0.0.1:");
             	
             	showPacket(xbuf, 0, xbuf.length);
             	
             	// This logs the size of the rewritten packet that is sent, from offset 0.
             	MLogger.deb("Send packet to " + myClientSocketAddr.toString() + " with " + xbuf.length + " bytes @0");
             	
             	// Sent through the listening socket, so the client sees the reply arrive from the
             	// port it originally sent to.
             	DatagramPacket px = new DatagramPacket(xbuf, xbuf.length, myClientSocketAddr);
             	
            	myServerSocket.send(px);
            }
        } catch(Exception ex) {
            // A receive timeout also ends up here, which is the normal way this thread ends.
            MLogger.err("", ex);
        } finally {
            myRemoteSocket.close();
        }
    }
}
