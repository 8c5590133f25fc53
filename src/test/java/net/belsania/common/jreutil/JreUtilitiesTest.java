/*
 * Creates a named MBean server with a JMX connector on a free port, checks that it is found again
 * by name and reachable over RMI, then stops the connector and expects connecting to fail.
 */
package net.belsania.common.jreutil;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class JreUtilitiesTest {

	@Test
	public void createsNamedServerWithConnectorThatStops() throws Exception {
		int port;
		// Binding port 0 and closing the socket picks a port free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String name = "JreUtilitiesTest";
		MBeanServer mbs = JreUtilities.createMBeanServer(name, "unused", port);
		try {
			assertEquals(name, mbs.getDefaultDomain());
			// found again by name (here the default name), no second connector
			assertSame(mbs, JreUtilities.createMBeanServer(null, name, 0));
			// Standard RMI connector address on the chosen port.
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
			try (JMXConnector client = JMXConnectorFactory.connect(url)) {
				assertEquals(name, client.getMBeanServerConnection().getDefaultDomain());
			}
			JreUtilities.stopJMXConnectorServer(name);
			try {
				JMXConnectorFactory.connect(url).close();
				fail("connector still reachable after stop");
			} catch (IOException expected) {
			}
		} finally {
			// Released in finally so the named server does not stay registered for later tests.
			MBeanServerFactory.releaseMBeanServer(mbs);
		}
	}
}
