package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Probes every TCP backend once per check-alive interval and marks it alive or dead. UDP servers
 * are not probed, since they always send to their first server.
 */
public class CheckAliveThread extends Thread {

	private MForwardServers myServers;

	public CheckAliveThread(MForwardServers pServers) {
		myServers = pServers;
	}

	/**
	 * A host:port entry is alive when a TCP connect succeeds, a URL entry (port -1) when a GET of
	 * the URL answers 200.
	 */
	private static boolean probe(MForwardServer.ServerDescription pServer, int pTimeout) {
		try {
			if (pServer.getPort() == -1) {
				HttpURLConnection con = (HttpURLConnection)new URL(pServer.getHost()).openConnection();
				con.setConnectTimeout(pTimeout);
				con.setReadTimeout(pTimeout);
				try {
					return con.getResponseCode() == HttpURLConnection.HTTP_OK;
				} finally {
					con.disconnect();
				}
			}
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(pServer.getHost(), pServer.getPort()), pTimeout);
			} finally {
				socket.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void run() {
		final long interval = myServers.getCheckAliveIntervalMS();
		final int timeout = (int)Math.min(interval, Integer.MAX_VALUE);
		for (;;) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			for (MForwardServer srv : myServers.getForwardServers()) {
				if (!(srv instanceof MForwardServer4TCP)) continue;
				for (MForwardServer.ServerDescription sd : srv.getServersList()) {
					boolean alive = probe(sd, timeout);
					if (alive != sd.isAlive()) {
						if (alive) {
							MLogger.inf("Server " + sd.getHost() + ":" + sd.getPort() + " is alive again.");
						} else {
							MLogger.wrn("Server " + sd.getHost() + ":" + sd.getPort() + " is dead.");
						}
					}
					sd.setAlive(alive);
				}
			}
		}
	}
}
