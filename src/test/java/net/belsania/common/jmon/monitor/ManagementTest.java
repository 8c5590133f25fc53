/*
 * Tests the management side of AppMonitor: each bean of the copied ApplicationConfig.xml as an
 * MBean of a named MBeanServer, and attribute changes and operations made locally or over the two
 * RMI connectors. Those changes must reach the running loggers and appenders and be saved to the
 * file. Other tests cover the web console's HTTP port and shutdown closing every port and leaving
 * no extra non-daemon threads. The last tests use PersistingXmlAppConfigMgr, AppConfigMgr and
 * BCGRequiredModelMBean directly without starting AppMonitor; tests that set system properties
 * rely on clearProperties to undo them.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.belsania.common.appconfig.configmgr.AppConfigMgr;
import net.belsania.common.appconfig.configmgr.BCGRequiredModelMBean;
import net.belsania.common.appconfig.configmgr.BCGXmlMBeanInfoAssembler;
import net.belsania.common.appconfig.exceptions.DuplicateObjectNameException;
import net.belsania.common.appconfig.xmlconfigmgr.PersistingXmlAppConfigMgr;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * JMX management: the beans of ApplicationConfig.xml as MBeans, live changes applied and saved,
 * operations, the RMI connectors, the web console and their shutdown.
 */
public class ManagementTest extends AppMonitorFixture {

	private static final String LOG = "AppMonitor Settings:Settings=Log Settings,Module=Default";
	private static final String EVENTS = "AppMonitor Settings:ConfiguredEvents=Events";
	/**
	 * Object name of an event the operations test adds under the Default module.
	 */
	private static final String SHIPPED = EVENTS + ",Module=Default,Event=Shipped";
	/**
	 * Suffix of a reference bean's key; it is added after a module's log settings key.
	 */
	private static final String REF = ",loggers=Loggers,RefModule=Orders";
	/**
	 * System properties set by the tests below, cleared after each test.
	 */
	private static final String[] PROPERTIES = {"mbeanservername", "rmiregistryport", "rmiconnection2port", "rmiregistry2port", "useappconfig"};

	@After
	public void clearProperties() {
		for (String name : PROPERTIES) {
			System.clearProperty(name);
		}
		// BCGLog's matching settings are set back too, useAppConfig to true, so the next test
		// starts with the default setup.
		BCGLog.setMbeanServerName(null);
		BCGLog.setRmiRegistryPort(0);
		BCGLog.setRmiConnection2Port(0);
		BCGLog.setRmiRegistry2Port(0);
		BCGLog.setUseAppConfig(true);
	}

	@Test
	public void everyBeanIsAnMBeanOfTheNamedServerOrAPlainBeanWithoutAppConfig() throws Exception {
		System.setProperty("mbeanservername", "ManagementTestBeans");
		start();
		assertEquals("ManagementTestBeans", BCGLog.getAppConfigMBeanServerName());
		// The ObjectNames of every entry key in the copied file.
		Set keys = new HashSet();
		Matcher entry = Pattern.compile("<entry key=\"([^\"]+)\"").matcher(read(new File(config, "ApplicationConfig.xml")));
		while (entry.find()) {
			keys.add(new ObjectName(entry.group(1)));
		}
		// Every entry is registered under the domain and nothing else is.
		assertEquals(keys, server().queryNames(new ObjectName("AppMonitor Settings:*"), null));
		BCGLog.shutdownBCGLog();

		// Without the app config the beans are not registered, yet the level set in the file below
		// still applies.
		System.setProperty("useappconfig", "false");
		edit("ApplicationConfig.xml", "\"loggingLevel\" value=\"INFO\"", "\"loggingLevel\" value=\"WARN\"");
		start();
		assertNull(BCGLog.getAppConfigMBeanServerName());
		// The server from the first start holds no AppMonitor Settings beans after this start.
		assertTrue(server("ManagementTestBeans").queryNames(new ObjectName("AppMonitor Settings:*"), null).isEmpty());
		assertEquals(BCGLevel.WARN, BCGLoggerConfig.getDefaultBCGLogger().getLevel());
	}

	@Test
	public void attributeChangesReachTheRunningObjectsAndAreSaved() throws Exception {
		start();
		// Sets an attribute of the Default module's log settings MBean.
		setAttribute(server(), "loggingLevel", "WARN");
		assertEquals(BCGLevel.WARN, BCGLoggerConfig.getDefaultBCGLogger().getLevel());
		// a second save after one with null attributes (loggerId) still works
		setAttribute(server(), "logFileMaxSize", Long.valueOf(2048));
		// The new size must reach the running appender, not only the MBean.
		assertEquals(2048, logAppender().getMaximumFileSize());
		String saved = read(new File(config, "ApplicationConfig.xml"));
		assertTrue(saved.contains("\"loggingLevel\" value=\"WARN\"") && saved.contains("\"logFileMaxSize\" value=\"2048\""));
		assertFalse(saved.contains("loggerId"));
		// Two copies named ApplicationConfig-<something>.xml are expected beside the file after
		// the two saves.
		assertEquals(2, config.list((d, name) -> name.matches("ApplicationConfig-.+\\.xml")).length);
		try {
			// An unknown level must be refused, with neither the logger nor the saved file
			// changed.
			setAttribute(server(), "loggingLevel", "LOUD");
			fail("unknown level accepted");
		} catch (MBeanException e) {
		}
		assertEquals(BCGLevel.WARN, BCGLoggerConfig.getDefaultBCGLogger().getLevel());
		assertEquals(saved, read(new File(config, "ApplicationConfig.xml")));

		BCGLog.shutdownBCGLog();
		// After a restart the saved level and size are read back from the file.
		start();
		assertEquals(BCGLevel.WARN, BCGLoggerConfig.getDefaultBCGLogger().getLevel());
		assertEquals(2048, logAppender().getMaximumFileSize());
	}

	@Test
	public void operationsAreSavedWhereTheyChangeTheFile() throws Exception {
		// A second module, so the reference bean can move to it below.
		addBean("AppMonitor Settings:Settings=Log Settings,Module=Billing", "<bean class=\"net.belsania.common.jmon.monitor.BCGConfigLogBean\">"
				+ "<property name=\"logFileName\" value=\"" + dir + "/logs/Billing.txt\"/></bean>");
		addBean(LOG + REF, "<bean class=\"net.belsania.common.jmon.monitor.BCGConfigRefLogBean\"/>");
		start();
		MBeanServer server = server();
		// File count before the two writes; one archive and one ETL file are expected to be added.
		int files = new File(dir, "logs").list().length;
		invoke(server, LOG, "archiveLog");
		invoke(server, "AppMonitor Settings:Settings=Event Log Settings,Module=Default", "writeETLFile");
		// the log file is archived at once, the ETL file by the appender's timer
		for (int i = 0; i < 100 && new File(dir, "logs").list().length < files + 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.toString(new File(dir, "logs").list()), files + 2, new File(dir, "logs").list().length);

		// Adding the event registers it and saves its key.
		invoke(server, EVENTS, "addEvent", "Shipped", "Default");
		assertTrue(saved(SHIPPED + "\""));
		invoke(server, SHIPPED, "addLimit", "10:00", Integer.valueOf(5), Integer.valueOf(30));
		// The limit's key holds 10:00 as 10_00.
		assertTrue(saved(SHIPPED + ",Limit=10_00\""));
		invoke(server, SHIPPED, "removeLimit", "10:00");
		assertFalse(saved("Limit=10_00"));
		invoke(server, EVENTS, "removeEvent", "Shipped", "Default");
		assertFalse(saved("Event=Shipped"));

		invoke(server, LOG, "addFilterRule", "noise", Integer.valueOf(0), "message", ".*noise.*", "AND");
		assertTrue(saved(LOG + ",Filter=Filter Rules,FilterRules=noise\""));
		invoke(server, LOG, "removeFilterRule", "noise");
		assertFalse(saved("FilterRules=noise"));

		// Moves the reference bean from Default to Billing: the old key leaves the file and the
		// new key is registered.
		invoke(server, LOG + REF, "changeSettingBase", "Billing");
		assertTrue(saved("Module=Billing" + REF + "\"") && !saved(LOG + REF));
		assertTrue(server.isRegistered(new ObjectName("AppMonitor Settings:Settings=Log Settings,Module=Billing" + REF)));
	}

	@Test
	public void remoteClientsListAndChangeTheBeansThroughBothConnectors() throws Exception {
		// First registry, second connection and second registry ports, used by both connectors.
		int[] ports = ports();
		setPorts("ManagementTestRemote", ports);
		start();
		// One client per registry, both closed by try-with-resources.
		try (JMXConnector first = connect(ports[0]); JMXConnector second = connect(ports[2])) {
			assertTrue(first.getMBeanServerConnection().queryNames(new ObjectName("AppMonitor Settings:*"), null).contains(new ObjectName(LOG)));
			setAttribute(first.getMBeanServerConnection(), "loggingLevel", "ERROR");
			assertEquals(BCGLevel.ERROR, BCGLoggerConfig.getDefaultBCGLogger().getLevel());
			// A change made through one connector is read back through the other.
			assertEquals("ERROR", second.getMBeanServerConnection().getAttribute(new ObjectName(LOG), "loggingLevel"));
		}
		assertTrue(saved("\"loggingLevel\" value=\"ERROR\""));
	}

	@Test
	public void webConsoleListsTheBeans() throws Exception {
		start();
		// httpPort is the free port the fixture put in place of the shipped one.
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/").openConnection();
		assertEquals(200, http.getResponseCode());
		String page = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("Domain: AppMonitor Settings") && page.contains("Log Settings"));
	}

	@Test
	public void shutdownStopsTheWebConsoleAndBothConnectors() throws Exception {
		int[] ports = ports();
		setPorts("ManagementTestShutdown", ports);
		// Threads alive before start, so only the ones start adds are checked.
		Set before = nonDaemonThreads();
		start();
		// Shows the connector answered before shutdown, so the failures below come from shutdown.
		connect(ports[0]).close();
		BCGLog.shutdownBCGLog();

		// Both registry ports must refuse a connection once shut down.
		for (int port : new int[] {ports[0], ports[2]}) {
			try {
				connect(port).close();
				fail("connector on registry " + port + " still answers");
			} catch (IOException e) {
			}
		}
		// A refused socket shows the web console's port is closed.
		try {
			new Socket("localhost", httpPort).close();
			fail("web console still answers");
		} catch (IOException e) {
		}
		// nothing left that would keep a program from exiting after main
		Set left = nonDaemonThreads();
		// Waits up to 50 × 100 ms for threads still ending.
		for (int i = 0; i < 50 && !before.containsAll(left); i++) {
			Thread.sleep(100);
			left = nonDaemonThreads();
		}
		left.removeAll(before);
		assertEquals(new HashSet(), left);

		// a new start in the same JVM opens the connector again
		start();
		// Connects again after a restart in the same JVM.
		connect(ports[0]).close();
	}

	/**
	 * The server whose default domain is the name AppMonitor reports for its app config server.
	 */
	private static MBeanServer server() {
		return server(BCGLog.getAppConfigMBeanServerName());
	}

	private static MBeanServer server(String name) {
		// findMBeanServer(null) lists every MBeanServer created through MBeanServerFactory in this
		// JVM.
		for (Object server : MBeanServerFactory.findMBeanServer(null)) {
			if (((MBeanServer) server).getDefaultDomain().equals(name)) {
				return (MBeanServer) server;
			}
		}
		// Null when no server has that default domain.
		return null;
	}

	private static void setAttribute(MBeanServerConnection server, String name, Object value) throws Exception {
		server.setAttribute(new ObjectName(LOG), new Attribute(name, value));
	}

	private static void invoke(MBeanServer server, String key, String operation, Object... args) throws Exception {
		// Builds the signature from the arguments: an Integer stands for a primitive int and
		// anything else for a String, which is all these operations take.
		String[] signature = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			signature[i] = args[i] instanceof Integer ? "int" : "java.lang.String";
		}
		server.invoke(new ObjectName(key), operation, args, signature);
	}

	private boolean saved(String text) throws IOException {
		return read(new File(config, "ApplicationConfig.xml")).contains(text);
	}

	private static BCGRollingFileAppender logAppender() {
		// The appender behind the Default module's log settings.
		return (BCGRollingFileAppender) BCGLoggerConfig.getAppenderConfigObj(LOG).getInstance();
	}

	/** Registry, second connection and second registry ports. */
	private static int[] ports() throws IOException {
		// All three sockets are open at once, so the three ports differ; they are closed again
		// before use.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			return new int[] {a.getLocalPort(), b.getLocalPort(), c.getLocalPort()};
		}
	}

	/** A server name of its own, as a reused server keeps the connectors it was created with. */
	private static void setPorts(String serverName, int[] ports) {
		// The server name, as the javadoc says, keeps each test's connectors apart.
		System.setProperty("mbeanservername", serverName);
		System.setProperty("rmiregistryport", String.valueOf(ports[0]));
		System.setProperty("rmiconnection2port", String.valueOf(ports[1]));
		System.setProperty("rmiregistry2port", String.valueOf(ports[2]));
	}

	private static JMXConnector connect(int registryPort) throws IOException {
		// Standard JMX RMI address that looks the connector up as jmxrmi in the registry on that
		// port.
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + registryPort + "/jmxrmi"));
	}

	/**
	 * Live non-daemon threads, the ones that would keep the JVM from exiting.
	 */
	private static Set nonDaemonThreads() {
		Set threads = new HashSet();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!thread.isDaemon() && thread.isAlive()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void changeSettingBaseChangesOnlyTheBaseModuleOfTheKey() throws Exception {
		// "Module=" inside the reference marker is no base module
		assertNull(ManagedObjectKey.getBaseModuleName("AppMonitor Settings:Settings=Log Settings,loggers=Loggers,RefModule=Orders"));
		// the old base name inside the reference module's name stays
		String ref = ",loggers=Loggers,RefModule=DefaultOrders";
		// A Billing module so changeSettingBase has a target.
		addBean("AppMonitor Settings:Settings=Log Settings,Module=Billing", "<bean class=\"net.belsania.common.jmon.monitor.BCGConfigLogBean\">"
				+ "<property name=\"logFileName\" value=\"" + dir + "/logs/Billing.txt\"/></bean>");
		addBean(LOG + ref, "<bean class=\"net.belsania.common.jmon.monitor.BCGConfigRefLogBean\"/>");
		start();
		// The reference module is DefaultOrders; the new key must keep that name and change only
		// Module=Default.
		invoke(server(), LOG + ref, "changeSettingBase", "Billing");
		assertTrue(server().isRegistered(new ObjectName("AppMonitor Settings:Settings=Log Settings,Module=Billing" + ref)));
	}

	@Test
	public void defaultWebConsoleAnswersOnlyOnThisHost() throws Exception {
		// Picks a non-loopback IPv4 address of this host, the last one found.
		InetAddress external = null;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					external = address;
				}
			}
		}
		// Skipped on hosts without such an address.
		Assume.assumeNotNull(external);
		// A manager built by hand with its own MBeanServer, the copied descriptor file, no managed
		// objects file and the free HTTP port.
		PersistingXmlAppConfigMgr mgr = new PersistingXmlAppConfigMgr();
		BCGXmlMBeanInfoAssembler assembler = new BCGXmlMBeanInfoAssembler();
		assembler.setDescriptorFileName(new File(config, "appmonitor-descriptor.xml").getPath());
		mgr.setMbeanInfoAssembler(assembler);
		mgr.setMbeanServer(MBeanServerFactory.newMBeanServer());
		mgr.setDefaultManagedObjectsFile("");
		mgr.setHttpAdaptorPort(httpPort);
		mgr.init();
		try {
			// The console answers on localhost.
			new Socket("localhost", httpPort).close();
			try {
				// The same port on the outward address must refuse.
				new Socket(external, httpPort).close();
				fail("web console answers on " + external);
			} catch (IOException e) {
			}
		} finally {
			mgr.terminateManagement(false);
		}
	}

	@Test
	public void aFailedBatchAddLeavesNoEntryUnderTheDomain() throws Exception {
		// A manager with domain Batch already holding one object.
		AppConfigMgr mgr = new AppConfigMgr();
		mgr.setDomainName("Batch");
		mgr.addObjectToManagedData("Batch:type=A", "a");
		// Insertion order puts the new key first, so the duplicate comes second in the batch.
		Map batch = new LinkedHashMap();
		batch.put("Other:type=B", "b");
		// A key without domain is expected to clash with Batch:type=A.
		batch.put("type=A", "again");
		try {
			mgr.addManagedData(batch);
			fail("duplicate key added");
		} catch (DuplicateObjectNameException e) {
		}
		// The earlier entry of the failed batch must not remain either.
		assertEquals(Collections.singleton("Batch:type=A"), mgr.getManagedObjectsMap().keySet());
	}

	@Test
	public void modelMBeanWithoutResourceReportsFailedReadAndWrite() throws Exception {
		// The descriptor names a getter and a setter, but the MBean is given no resource to call
		// them on.
		DescriptorSupport descriptor = new DescriptorSupport(
				new String[] {"name=level", "descriptorType=attribute", "getMethod=getLevel", "setMethod=setLevel"});
		ModelMBeanAttributeInfo attribute = new ModelMBeanAttributeInfo(
				"level", "java.lang.String", "level", true, true, false, descriptor);
		BCGRequiredModelMBean mbean = new BCGRequiredModelMBean(
				new ModelMBeanInfoSupport("Bean", "bean", new ModelMBeanAttributeInfo[] {attribute}, null, null, null));
		try {
			// A read without a resource must throw a JMException rather than return a value.
			mbean.getAttribute("level");
			fail("read without resource gave a value");
		} catch (JMException e) {
		}
		try {
			mbean.setAttribute(new Attribute("level", "WARN"));
			fail("write without resource reported success");
		} catch (JMException e) {
		}
	}
}
