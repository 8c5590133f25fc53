/*
 * Finds or creates an MBeanServer by default domain and keeps a JMX connector server running for
 * it, recording each started connector in a map keyed by MBeanServer. createMBeanServer matches an
 * existing server or creates one, then asks JreUtilities to start a connector when a port is
 * given. stopJMXConnectorServer finds the server by the same match, removes its connector from the
 * map and stops it. Every access to the map synchronizes on the map itself.
 */
package net.belsania.common.jreutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;

class Helpers {

	protected static HashMap connectors = new HashMap(); 
	
	public Helpers() {}
	
	/**
	 * Returns only the thread's name; formatHex has no effect.
	 */
	public static String getThreadId(Thread thread, boolean formatHex) {
		return thread.getName();
	}

	public static MBeanServer createMBeanServer(String serverName, String defaultVerOneFourServerName, int port)
		throws Exception
	{

		MBeanServer mbs = null;

		String sName = null;
		if (serverName != null)
			sName = serverName;
		else
			sName = defaultVerOneFourServerName;

		// Reuse the mbean server with this name if it already exists
		try {
			ArrayList mbeanServers = MBeanServerFactory.findMBeanServer(null);
			if (!mbeanServers.isEmpty()) {
				Iterator itr = mbeanServers.iterator();
				while (itr.hasNext()) {
					mbs = (MBeanServer)itr.next();
					if (mbs.getDefaultDomain().equals(sName)) {
						break;
					}
					// Clearing mbs on each miss leaves it null after the loop unless a default
					// domain matched.
					mbs = null; 
				}
			}
		} catch (SecurityException sEx) {
			String msg = new String("Error finding 1.4 mbean server named: " + sName + ": " + sEx.toString());
			throw new Exception(msg);
		}

		try {
			if (mbs == null) {
				mbs = MBeanServerFactory.createMBeanServer(sName);
			}
		} catch (JMRuntimeException jmrEx) {
			String msg = new String("Error creating 1.4 mbean server named: " + sName + ": " + jmrEx.toString());
			throw new Exception(msg);
		} catch (SecurityException sEx) {
			String msg = new String("Error creating 1.4 mbean server named: " + sName + ": " + sEx.toString());
			throw new Exception(msg);
		}

		// A reused server gets its connector again when the one it had was stopped
		JMXConnectorServer active = null;
		synchronized (connectors) {
			active = (JMXConnectorServer)connectors.get(mbs);
		}
		// A non-positive port skips the connector entirely and returns the server alone. The port
		// goes in as the registry port and the connection port is 0, so the connector URL carries
		// no fixed connection port.
		if ( (mbs != null) && (port > 0) && (active == null || !active.isActive()) ) {
			Object obj = JreUtilities.startJMXConnectorServer(mbs, 0, port);
			if (obj != null) {
				JMXConnectorServer cs = (JMXConnectorServer)obj;
				synchronized (connectors) {
					connectors.put(mbs, cs);
				}
			}
		}
			
		return mbs;
	}

	public static void stopJMXConnectorServer(String serverName) throws Exception {
		
		MBeanServer mbs = null;

		// Find mbean server
		try {
			ArrayList mbeanServers = MBeanServerFactory.findMBeanServer(null);
			if (!mbeanServers.isEmpty()) {
				Iterator itr = mbeanServers.iterator();
				while (itr.hasNext()) {
					mbs = (MBeanServer)itr.next();
					if (mbs.getDefaultDomain().equals(serverName)) {
						break;
					}
					mbs = null; 
				}
			}
		} catch (SecurityException sEx) {
			String msg = new String("Error finding 1.4 mbean server named: " + serverName + ": " + sEx.toString());
			throw new Exception(msg);
		}
		
		if (mbs != null) {
			Object obj = null;
			synchronized (connectors) {
				// Removing the entry before stopping lets a later createMBeanServer call for this
				// name start a fresh connector.
				obj = connectors.remove(mbs);
			}
			if (obj != null) {
				JMXConnectorServer cs = (JMXConnectorServer)obj;
				cs.stop();
				cs = null;
			}
		}
	}

}
