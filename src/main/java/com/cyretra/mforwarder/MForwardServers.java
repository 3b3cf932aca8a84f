/*
 * Program entry point: main loads a properties file, builds the TCP and UDP forward listeners it
 * describes, starts a daemon check-alive thread, then starts one thread per listener plus an admin
 * server. readSettings has to fill the listener list before the start methods run, because they
 * work through that list. A setup exception is logged and nothing further is started.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Starts the configured forward servers.
 * 
 */
public class MForwardServers {


	public static final String VERSION = MForwarderVersionHelper.VERSION;
	public static final String COPYRIGHT = MForwarderVersionHelper.COPYRIGHT;
	public static final String COMPANY = MForwarderVersionHelper.COMPANY;

	private static final String SETTINGS_FILE_NAME = "mforwarder.properties";

	private static final int STD_ADMIN_PORT = 4445;
	private static final String ADMIN_PORT = "AdminPort";


	private long myCheckAliveIntervalMS = 5*1000;

	/**
	 * Filled only by readSettings and also handed out through getForwardServers.
	 */
	private Vector<MForwardServer> myForwardServers = new Vector<MForwardServer>();

	private int myAdminPort;

	private String mySettingsFileName;

	public long getCheckAliveIntervalMS() {
		return myCheckAliveIntervalMS;
	}

	public Vector<MForwardServer> getForwardServers() {
		return myForwardServers;
	}

	private void readSettings(String filename) throws Exception {
		
		Properties props = new Properties();
		mySettingsFileName = filename != null ? filename : SETTINGS_FILE_NAME;
		// The path comes from the first program argument, or mforwarder.properties in the working
		// directory.
		props.load(new FileInputStream(mySettingsFileName));
		
		// Read check alive interval
		try {
			// A missing or non-numeric value keeps 5000 ms.
			myCheckAliveIntervalMS = Integer.parseInt(props.getProperty("CheckAliveInterval"));
		} catch (Exception e) {
			MLogger.deb("Check alive interval is not specified. Using default value : " + myCheckAliveIntervalMS + " ms.");
		}
		
		// tcp server(s)
		String s4tcp = props.getProperty("MaxTCPServerCount");
		
		// backward comp:
		s4tcp = (s4tcp == null) ? props.getProperty("MaxServerCount") : s4tcp;
		
		// With no count key, one TCP listener reads unsuffixed keys such as "Servers" and
		// "ListeningPort".
		if (s4tcp == null) {
			// single-server
			MLogger.deb("Single TCP-Server Mode.");
			MForwardServer4TCP srv = new MForwardServer4TCP();
			srv.readSettings(props,"","");
			myForwardServers.add(srv);
		} else {
			// multi-server
			MLogger.deb("Multi TCP-Server Mode.");
			// A non-numeric count throws out of readSettings, so main logs it and starts nothing.
			int cnt = Integer.parseInt(s4tcp);
			for (int i = 0; i < cnt; i++) {
				// Indices without a server list are skipped, e.g. a count of 3 with Servers.0 and
				// Servers.2 set gives two listeners.
				if (props.getProperty("Servers."+i) != null) {
					MLogger.deb("Init Server " + i);
					MForwardServer4TCP srv = new MForwardServer4TCP();
					srv.readSettings(props,"","."+i);
					myForwardServers.add(srv);
				}
			}
		}
		
		// udp server(s)
		String s4UDP = props.getProperty("MaxUDPServerCount");
		// UDP listeners exist only when this key is set; they use the "UDP" prefix, e.g.
		// "UDPServers.1".
		if (s4UDP != null) {
			// multi-server
			MLogger.deb("Multi UDP-Server Mode.");
			int cnt = Integer.parseInt(s4UDP);
			for (int i = 0; i < cnt; i++) {
				if (props.getProperty("UDPServers."+i) != null) {
					MLogger.deb("Init Server " + i);
					MForwardServer4UDP srv = new MForwardServer4UDP();
					srv.readSettings(props,"UDP","."+i);
					myForwardServers.add(srv);
				}
			}
		}
		
		// Defaults to 4445; a non-numeric value throws.
		myAdminPort = Integer.parseInt(props.getProperty(ADMIN_PORT, String.valueOf(STD_ADMIN_PORT)));
		MLogger.deb(ADMIN_PORT + ": " + myAdminPort);

	}

	private void startCheckAliveThread() {
		CheckAliveThread checkAliveThread = new CheckAliveThread(this);
		// As a daemon thread it does not keep the JVM running after the other threads end.
		checkAliveThread.setDaemon(true);
        checkAliveThread.start();
	}

	private void startForwardServers() {
		for (int i = 0; i < myForwardServers.size(); i++) {
			final MForwardServer srv = myForwardServers.get(i);
			// Each listener blocks in its own loop, so each needs its own thread, and a failure
			// ends only that listener.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						srv.startForwardServer();
					} catch (Exception ex) {
						MLogger.err("", ex);
					}
				}
			};
			t.start();
		}
		
		// provide an admin-server
		AdminServer admsrv = new AdminServer(myAdminPort, mySettingsFileName);
		admsrv.start();
	}

	/**
	 * Setup failures are logged; afterwards the program keeps running for as long as the listener
	 * and admin threads do.
	 */
	public static void main(String[] args) {
		MLogger.msg("MForwarder  Version " + VERSION + "  Copyright (c) " + COPYRIGHT + " " + COMPANY);
		try {
			MForwardServers srvs = new MForwardServers();
			srvs.readSettings(args.length > 0 ? args[0] : null);
			srvs.startCheckAliveThread();
			srvs.startForwardServers();
		} catch (Exception ex) {
			MLogger.err("", ex);
		}
	}	
}
