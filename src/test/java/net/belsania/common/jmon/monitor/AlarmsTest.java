/*
 * Checks the SNMP v1 traps that the monitor sends for alarms. Before each test a receiver listens
 * on a free local UDP port, and the trap port in ApplicationConfig.xml is rewritten to that port.
 * Each test edits the fixture's files and adds event beans before start(), then logs lines or
 * events. The receiver's thread puts each trap on a queue, and the test thread takes them off it
 * in order.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;

import org.apache.log4j.Logger;
import org.apache.log4j.ext.SNMPTrapAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Alarms sent as SNMP v1 traps to a receiver on 127.0.0.1 (the alarm settings point at its port).
 */
public class AlarmsTest extends AppMonitorFixture {

	/**
	 * addEvent appends the event name to this key; addLimit appends the name followed by
	 * ",Limit=00_00".
	 */
	private static final String EVENT_KEY = "AppMonitor Settings:ConfiguredEvents=Events,Module=Default,Event=";

	private Snmp receiver;
	private int receiverPort;
	/**
	 * Filled on the receiver's listening thread and drained by the test thread, hence a blocking
	 * queue.
	 */
	private final BlockingQueue<CommandResponderEvent<?>> traps = new LinkedBlockingQueue<CommandResponderEvent<?>>();

	@Before
	public void openReceiver() throws Exception {
		// Port 0 lets the system choose a free port, which is read back after listen().
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		receiver = new Snmp(dispatcher, transport);
		receiver.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
				traps.add(event);
			}
		});
		receiver.listen();
		receiverPort = transport.getListenAddress().getPort();
		// Runs before any test calls start(), so the alarm settings are read with the receiver's
		// port instead of 1162.
		edit("ApplicationConfig.xml", "value=\"1162\"", "value=\"" + transport.getListenAddress().getPort() + "\"");
	}

	@After
	public void closeReceiver() throws IOException {
		receiver.close();
	}

	/** Next trap received within 5 s. */
	private CommandResponderEvent<?> nextTrap() throws InterruptedException {
		// A null result after 5 seconds fails the test instead of blocking it.
		CommandResponderEvent<?> trap = traps.poll(5, TimeUnit.SECONDS);
		assertNotNull("no trap received", trap);
		return trap;
	}

	/** Checks the next trap's specific type and alarm description. */
	private void assertTrap(int specific, String description) throws InterruptedException {
		PDUv1 pdu = (PDUv1) nextTrap().getPDU();
		assertEquals(specific, pdu.getSpecificTrap());
		// The alarm description is read from this varbind as a string, which includes any
		// configured text prefix.
		assertEquals(description, pdu.getVariable(new OID("1.3.6.1.4.1.3975.5.2.1.4.0")).toString());
	}

	/**
	 * trapNumber becomes the trap's specific type, which assertTrap compares; properties is extra
	 * bean XML placed before the closing tag.
	 */
	private void addEvent(String name, String action, String trapNumber, String properties) throws IOException {
		addBean(EVENT_KEY + name, "<bean class=\"net.belsania.common.jmon.eventconfig.BCGEvent\">"
				+ "<property name=\"eventName\" value=\"" + name + "\"/>"
				+ "<property name=\"eventAction\" value=\"" + action + "\"/>"
				+ "<property name=\"alarmUsingSNMP\" value=\"true\"/>"
				+ "<property name=\"alarmData\" value=\"" + trapNumber + "\"/>" + properties + "</bean>");
	}

	/** A limit from 00:00 over 1-minute windows. */
	private void addLimit(String event, int pegLimit) throws IOException {
		// The key suffix "00_00" matches the limitTime "00:00"; pegLimit is the count allowed in
		// each 1-minute window.
		addBean(EVENT_KEY + event + ",Limit=00_00", "<bean class=\"net.belsania.common.jmon.eventconfig.BCGEventLimit\">"
				+ "<property name=\"limitTime\" value=\"00:00\"/>"
				+ "<property name=\"pegLimit\" value=\"" + pegLimit + "\"/>"
				+ "<property name=\"minutes\" value=\"1\"/></bean>");
	}

	@Test
	public void logLineAtAlarmLevelAndSlowTransactionRaiseAlarms() throws Exception {
		// Registers the slow-transaction event with trap number 103, which the second assertion
		// below expects.
		addEvent("TransactionTimeLimitExceeded", "NoAlarm", "103", "");
		// Adds a 1000 ms transaction time limit beside the INFO logging level.
		edit("ApplicationConfig.xml", "<property name=\"loggingLevel\" value=\"INFO\"/>",
				"<property name=\"loggingLevel\" value=\"INFO\"/><property name=\"transactionTimeLimit\" value=\"1000\"/>");
		start();
		BCGLog log = new BCGLog("Default");
		// The WARN line gives no trap, since the first trap asserted is the ERROR line's 101. The
		// 3500 ms transaction is over the 1000 ms limit by 2500 ms, shown as "2.500 seconds".
		log.log(BCGLevel.WARN, "Disk almost full");
		log.log(BCGLevel.ERROR, "Disk full");
		log.log(BCGLevel.INFO, "Checkout", 3500);

		assertTrap(101, "Disk full");
		assertTrap(103, " by 2.500 seconds (Checkout)");
		assertTrue(logged("AppMonitor").contains(":GeneralAlarm:Disk full"));
	}

	@Test
	public void eventActionsAndLimitsRaiseAlarms() throws Exception {
		// No limit applies before 00:01 (a limit counts from strictly after its start time).
		assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 1)));
		// A 1-second analysis interval lets the timer-driven check run within the 5-second wait of
		// nextTrap.
		edit("ApplicationConfig.xml", "<property name=\"eventLogFileWriteTime\" value=\"1\"/>",
				"<property name=\"eventLogFileWriteTime\" value=\"1\"/><property name=\"eventAnalyzeInterval\" value=\"1 second\"/>");
		// Worked cases: ServiceDown alarms on every event (102, twice). Login exceeds its limit of
		// 0 at the first event (104). Quota stays under 5 and is NoAlarm, so it sends nothing.
		// Heartbeat's single event does not exceed 5, so the analysis timer sends 105.
		addEvent("ServiceDown", "AlarmAlways", "102", "<property name=\"text\" value=\"Service down\"/>");
		addEvent("Login", "AlarmIfExceeds", "104", "");
		addLimit("Login", 0);
		addEvent("Quota", "NoAlarm", "106", "");
		addLimit("Quota", 5);
		addEvent("Heartbeat", "AlarmIfNotExceeds", "105", "");
		addLimit("Heartbeat", 5);
		start();
		BCGLog log = new BCGLog("Default");
		log.logEvent("ServiceDown", "node 2");
		log.logEvent("ServiceDown", "node 2");
		log.logEvent("Login", "");
		log.logEvent("Quota", "");
		log.logEvent("Heartbeat", "");

		assertTrap(102, "Service down - node 2");
		assertTrap(102, "Service down - node 2");
		assertTrap(104, "Login exceeded limit 0 in 1 minute.");
		// From the analysis timer, which raises nothing for the NoAlarm event under its limit.
		assertTrap(105, "Heartbeat did not exceed limit 5 in 1 minute.");
		// Waits 1.5 seconds, longer than one analysis interval, and expects no further trap.
		assertNull(traps.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void trapCarriesConfiguredFieldsAndLayoutVarbinds() throws Exception {
		// Puts a text before the general alarm's message, so the description becomes "General
		// alarm - Disk full".
		edit("ApplicationConfig.xml", "<property name=\"alarmData\" value=\"101\"/>",
				"<property name=\"alarmData\" value=\"101\"/><property name=\"text\" value=\"General alarm\"/>");
		// A v1 trap carries the community string, which the receiver reports as the security name.
		edit("ApplicationConfig.xml", "<property name=\"communityString\" value=\"public\"/>",
				"<property name=\"communityString\" value=\"ops\"/>");
		start();
		new BCGLog("Default").log(BCGLevel.ERROR, "Disk full");

		CommandResponderEvent<?> trap = nextTrap();
		assertEquals("ops", new String(trap.getSecurityName()));
		PDUv1 pdu = (PDUv1) trap.getPDU();
		assertEquals(PDUv1.V1TRAP, pdu.getType());
		assertEquals(new OID("1.3.6.1.4.1.3975.5"), pdu.getEnterprise());
		assertEquals(PDUv1.ENTERPRISE_SPECIFIC, pdu.getGenericTrap());
		assertEquals(101, pdu.getSpecificTrap());
		assertEquals(new IpAddress("127.0.0.1"), pdu.getAgentAddress());
		assertEquals("[1.3.6.1.4.1.3975.5.2.1.4.0 = General alarm - Disk full, "
				+ "1.3.6.1.4.1.3975.5.2.1.6.0 = AppMonitor, "
				+ "1.3.6.1.4.1.3975.5.2.1.5.0 = AppMonitorDefault]", pdu.getVariableBindings().toString());
	}

	@Test
	public void asyncAppenderSendsTheTrapThroughItsDispatcher() throws Exception {
		// Switches to the asynchronous alarm appender, whose dispatcher thread must be running
		// after the trap and gone after shutdown.
		edit("AppMonitorConfig.xml", "monitor.BCGSNMPAlarmAppender\"", "monitor.BCGSNMPAlarmAsyncAppender\"");
		start();
		new BCGLog("Default").log(BCGLevel.ERROR, "Disk full");

		assertTrap(101, "Disk full");
		assertTrue(dispatcherRunning());
		BCGLog.shutdownBCGLog();
		assertFalse(dispatcherRunning());
	}

	private static boolean dispatcherRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches the name prefix of the async alarm appender's dispatcher thread; only live
			// threads count.
			if (thread.getName().startsWith("Dispatcher-bcgAlarmAppender") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void alarmWithoutEventDoesNotStopOtherAppenders() throws Exception {
		// The console comes first, so the alarm reaches the alarm appender only after it.
		edit("AppMonitorConfig.xml", "<appender-ref ref=\"console\"/>", "");
		edit("AppMonitorConfig.xml", "<appender-ref ref=\"bcgLogAppender\"/>",
				"<appender-ref ref=\"console\"/><appender-ref ref=\"bcgLogAppender\"/>");
		addEvent("ServiceDown", "AlarmAlways", "102", "<property name=\"text\" value=\"Service down\"/>");
		// Captures console output to see the event text, restoring System.out in finally even when
		// start fails.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			start();
			new BCGLog("Default").logEvent("ServiceDown", "node 2");
		} finally {
			System.setOut(out);
		}
		assertTrap(102, "Service down - node 2");
		// On failure the captured console text is shown as the message.
		assertTrue(console.toString(), console.toString().contains("Service down - node 2"));
	}

	@Test
	public void appendersBuiltWithoutConfigBeanSendWithTheirOwnSettings() throws Exception {
		start();
		// Built from a layout alone with no config bean, so the port and sender class below are
		// set directly on each appender.
		SNMPTrapAppender[] appenders = { new BCGSNMPAlarmAppender(new BCGSNMPAlarmPatternLayout()),
				new BCGSNMPAlarmAsyncAppender(new BCGSNMPAlarmPatternLayout()) };
		for (SNMPTrapAppender appender : appenders) {
			appender.setImplementationClassName(BCGSNMPAlarmTrapSender.class.getName());
			appender.setManagementHostTrapListenPort(receiverPort);
			BCGAlarmMessageObject alarm = new BCGAlarmMessageObject(null, "Disk full");
			// Asks for an SNMP trap with specific type 107, which each appender must send in turn.
			alarm.setAlarmSNMP(true, 107);
			appender.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("test"), BCGLevel.ERROR, alarm, null));
			assertTrap(107, "Disk full");
		}
	}

	@Test
	public void attributeNotificationWithoutOldValueIsApplied() {
		BCGAlarmConfigInterface[] appenders = { new BCGSNMPAlarmAppender(), new BCGSNMPAlarmAsyncAppender() };
		for (BCGAlarmConfigInterface appender : appenders) {
			((BCGAppenderInterface) appender).handleNotification(new AttributeChangeNotification(this, 1, 0, "set",
					"alarmHostListenPort", "int", null, "1170"), null);
			assertEquals(1170, appender.getAlarmHostListenPort());
		}
	}
}
