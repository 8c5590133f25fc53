/*
 * Public entry point for thread naming and JMX setup: getThreadId and createMBeanServer delegate
 * to Helpers. startJMXConnectorServer creates an RMI registry and starts an RMI connector server
 * over a given MBeanServer. stopJMXConnectorServer accepts either a server name or a connector
 * object.
 */
package net.belsania.common.jreutil;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class JreUtilities {

	public static String getThreadId(Thread thread, boolean formatHex) {
		return Helpers.getThreadId(thread, formatHex);
	}

	public static MBeanServer createMBeanServer(String serverName, String defaultVerOneFourServerName, int port)
		throws Exception
	{
		return Helpers.createMBeanServer(serverName, defaultVerOneFourServerName, port);
	}

	public static Object startJMXConnectorServer(MBeanServer mbs, int portRMIConnection, int portRMIRegistry)
		throws Exception
	{
        JMXConnectorServer cs = null;

		// Returns null without starting anything when mbs is null or the registry port is not
		// positive.
		if ( (mbs != null) && (portRMIRegistry > 0) ) {
			
	        try {
	        	LocateRegistry.createRegistry(portRMIRegistry);
			} catch (RemoteException e) {
				// Ignore, we're trying to create an existing registry
			}
	        
	        JMXServiceURL url = null;
			try {
				if ( portRMIConnection > 0 )
					url = new JMXServiceURL("service:jmx:rmi://localhost:" + portRMIConnection
						+ "/jndi/rmi://localhost:" + portRMIRegistry + "/jmxrmi");
				else
					url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + portRMIRegistry + "/jmxrmi");
				
		        cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
		        cs.start();
			} catch (Exception e) {
				String msg = new StringBuffer("Error start JMXConnectorServer for ").append(mbs.getDefaultDomain())
						.append(": ").append(e.toString())
						.toString();
				throw new Exception(msg);
			}
		}

		return cs;
	}

	public static void stopJMXConnectorServer(Object obj) throws Exception {
		// A String is matched by default domain and its recorded connector is removed and stopped.
		// A connector object is stopped directly and is left in Helpers' map. Any other value,
		// including null, does nothing.
		if (obj instanceof String) {
			Helpers.stopJMXConnectorServer((String)obj);
		} else if (obj instanceof JMXConnectorServer) {
			JMXConnectorServer cs = (JMXConnectorServer)obj;
			cs.stop();
			cs = null;
		}
	}

}
