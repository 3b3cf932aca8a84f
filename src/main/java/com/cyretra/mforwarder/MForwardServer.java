/*
 * Holds the settings shared by the TCP and UDP forward listeners and parses them from Properties.
 * Keys are built as pre + name + add, so pre "UDP" and add ".0" read "UDPServers.0",
 * "UDPListeningPort.0" and so on, while empty pre and add read the plain names. readSettings has
 * to run before a subclass's startForwardServer, because the target list is null until then. Each
 * target is a ServerDescription carrying a connection count and an alive flag.
 */
package com.cyretra.mforwarder;

import com.cyretra.mlogger.MLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class MForwardServer {

	/**
	 * One forwarding target; the port is -1 for entries given as an http or https URL, and a
	 * target starts out alive with zero connections.
	 */
	protected class ServerDescription {
		private String myHost;
		private int myPort;
		private int myClientsConectedCount = 0;
		private boolean myIsAlive = true;
		public ServerDescription(String pHost, int pPort) {
			myHost = pHost;
			myPort = pPort;
		}
		public String getHost() {
			return myHost;
		}
		public int getPort() {
			return myPort;
		}
		public int getClientsConectedCount() {
			return myClientsConectedCount;
		}
		public void incClientsConectedCount() {
			myClientsConectedCount++;
		}
		public void decClientsConectedCount() {
			myClientsConectedCount--;
		}
		public boolean isAlive() {
			return myIsAlive;
		}
		public void setAlive(boolean pIsAlive) {
			myIsAlive = pIsAlive;
		}
	}


	/**
	 * Null until readSettings succeeds; after that it is never empty.
	 */
	protected ServerDescription[] myServersList = null;
	protected int myListeningPort = 2001;
	/**
	 * Null means the subclasses bind to every local address.
	 */
	protected String myListeningHostName = null;
	protected boolean myUseLoadBalancingAlgorithm = true;
	protected boolean myDebugEnabled = false;
	/**
	 * Stays null when no replacement keys are configured.
	 */
	protected Hashtable<String,String> myReplacements = null;

	public abstract void startForwardServer() throws Exception;

	public ServerDescription[] getServersList() {
        return myServersList;
    }

	public boolean isLoadBalancingEnabled() {
        return myUseLoadBalancingAlgorithm;
    }

	public boolean isDebug() {
        return myDebugEnabled;
    }

	public Hashtable<String,String> getReplacements() {
		return myReplacements;
	}

	/**
	 * Throws if the server list is missing, malformed or empty; every other setting falls back to
	 * its default.
	 */
	public void readSettings(Properties props, String pre, String add) throws Exception {
		// Read servers definition
		String serversProperty = props.getProperty(pre+"Servers"+add);
		// Catches a missing key; an empty value yields no tokens and is caught by the length check
		// below.
		if (serversProperty == null) {
			throw new Exception("The server list '" + pre+"Servers"+add + "' can not be empty.");
		}
		try {
			ArrayList<ServerDescription> servers = new ArrayList<ServerDescription>();
			StringTokenizer stServers = new StringTokenizer(serversProperty,",");
			while (stServers.hasMoreTokens()) {
				// Read server item
				String serverAndPort = stServers.nextToken().trim();
				
				// URL entries are kept whole, so their colons are never taken as a port separator.
				if (serverAndPort.startsWith("http://") || serverAndPort.startsWith("https://")) {
					servers.add(new ServerDescription(serverAndPort,-1));
				} else {
					// Colon or space both separate host from port, so "a:8080" and "a 8080" parse
					// alike; a missing or non-numeric port is turned into the "Invalid server
					// list" exception.
					StringTokenizer stServerPort = new StringTokenizer(serverAndPort,": ");
					String host = stServerPort.nextToken();
					int port = Integer.parseInt(stServerPort.nextToken());
					servers.add(new ServerDescription(host,port));
				}
			}
			
			myServersList = servers.toArray(new ServerDescription[0]);
		} catch(Exception e) {
			throw new Exception("Invalid server list '" + pre+"Servers"+add + "' format: " + serversProperty);
		}
		if (myServersList.length == 0) {
			throw new Exception("The server list '" + pre+"Servers"+add + "' can not be empty.");
		}

		// Read listening port (2001 by default)
		try {
			// A missing key makes parseInt(null) throw, which keeps the default of 2001.
			myListeningPort = Integer.parseInt(props.getProperty(pre+"ListeningPort"+add));
		} catch(Exception e) {
			MLogger.deb("Server listening port '" + pre+"ListeningPort"+add + "' not specified. Using default port: " + myListeningPort);
		}
		
		// Read listening host name (any-address by default)
		myListeningHostName = props.getProperty(pre+"ListeningHost"+add);

		// Read LoadBalancing (true by default)
		try {
			// A missing key makes toLowerCase throw on null, which keeps the default of true.
			String loadBalancing = props.getProperty(pre+"LoadBalancing"+add).toLowerCase();
			// Any other value, such as "no" or "off", turns load balancing off.
			myUseLoadBalancingAlgorithm = (loadBalancing.equals("yes") || loadBalancing.equals("true") || loadBalancing.equals("1") || loadBalancing.equals("enable") || loadBalancing.equals("enabled")) ? true : false;
		} catch(Exception e) {
			MLogger.deb("LoadBalancing property '" + pre+"LoadBalancing"+add + "' is not specified. Using default value: " + myUseLoadBalancingAlgorithm);
		}
		
		// Read Debug (false by default)
		try {
			String debug = props.getProperty(pre+"Debug"+add).toLowerCase();
			myDebugEnabled = (debug.equals("yes") || debug.equals("true") || debug.equals("1") || debug.equals("enable") || debug.equals("enabled")) ? true : false;
		} catch(Exception e) {
			MLogger.deb("Debug property '" + pre+"Debug"+add + "' is not specified. Using default value: " + myDebugEnabled);
		}

		// Read replacements (mask -> repl)
		{			
	        // The condition addkey >= 0 is always true, so keys always have the form
	        // pre+"Replace"+add+".N.mask" and ".N.repl".
	        for (int addkey = 0;; addkey++) {
	        	String mask = props.getProperty(pre+"Replace"+add+(addkey>=0 ? "."+addkey : "")+".mask");
	        	// Reading stops at the first missing index, so with .0 and .2 set but not .1, only
	        	// .0 is read.
	        	if (mask == null) break;
	        	String repl = props.getProperty(pre+"Replace"+add+(addkey>=0 ? "."+addkey : "")+".repl");
	        	if (myReplacements == null) {
	        		myReplacements = new Hashtable<String,String>();
	        	}
	        	// A missing .repl maps the mask to an empty string, and a repeated mask keeps the
	        	// later value.
	        	myReplacements.put(mask, repl == null ? "" : repl);
	        }
		}
	}

}
