/*
 * Tests the event appender: events logged through BCGLog are counted per group key, by default
 * module and carrier, written to ETL files through the settings MBean or on the configured
 * schedule, registered as MBeans and saved when new, and logged as lines when their configured
 * severity is high enough. The files are written away from the calling thread, so most tests poll
 * the logs folder through etl() until the expected text shows up.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Events counted by the event appender per group and carrier, written to ETL files, registered
 * when new, and logged when configured so.
 */
public class EventsTest extends AppMonitorFixture {

	/**
	 * Object name of the Default module's event log settings MBean, which holds writeETLFile and
	 * groupEventsBy.
	 */
	private static final String EVENT_SETTINGS = "AppMonitor Settings:Settings=Event Log Settings,Module=Default";
	/**
	 * Prefix of a configured event's object name; the event name is appended to it.
	 */
	private static final String EVENTS = "AppMonitor Settings:ConfiguredEvents=Events,Module=Default,Event=";

	private static MBeanServer server() {
		return ManagedObjects.getConfigMgr().getMbeanServer();
	}

	/** Writes the ETL file through the settings MBean, as the web console does. */
	private static void writeETLFile() throws Exception {
		// The operation takes no arguments, so both the parameters and the signature are null.
		server().invoke(new ObjectName(EVENT_SETTINGS), "writeETLFile", null, null);
	}

	/** Text of the ETL files starting with the prefix once it holds the expected text (5 s at most). */
	private String etl(String prefix, String expected) throws Exception {
		// Polls up to 100 times 50 ms apart, about 5 s, and returns the last text even if the
		// expected part never appears, so the failing assertion shows what was written.
		String text = logged(prefix);
		for (int i = 0; i < 100 && !text.contains(expected); i++) {
			Thread.sleep(50);
			text = logged(prefix);
		}
		return text;
	}

	/**
	 * ModA logs two AA events of 100 and 300 ms and one BB event of 0 ms; ModB logs one AA event
	 * of 200 ms. The expected AA average for ModA is (100 + 300) / 2 = 200 ms, written as 0.200.
	 */
	private void logOrders() {
		BCGLog a = new BCGLog("ModA");
		a.event("OrderPlaced", 100, "AA");
		a.logEvent("OrderPlaced", "web", 300, "AA", new String[] {"id"}, new String[] {"7"});
		a.event("OrderPlaced", 0, "BB");
		new BCGLog("ModB").logEvent("OrderPlaced", "phone", 200, "AA", null, null);
	}

	@Test
	public void eventsAreCountedPerModuleAndCarrier() throws Exception {
		start();
		logOrders();
		writeETLFile();
		// Waits for the ModB group, the last one logged.
		String text = etl("ETL-Events-", "ModB:AA:");
		// Reads as module, carrier, event, current count 2, total count 2 and average 0.200 s, in
		// the column order of the header checked in the schedule test.
		assertTrue(text, text.contains("ModA:AA:OrderPlaced:2:2:0.200"));
		assertTrue(text, text.contains("ModA:BB:OrderPlaced:1:1:0.000"));
		assertTrue(text, text.contains("ModB:AA:OrderPlaced:1:1:0.200"));
	}

	@Test
	public void etlFileIsWrittenOnScheduleUnderTheConfiguredName() throws Exception {
		// edit throws if the write-time property is missing, so the added interval always lands
		// right after it.
		edit("ApplicationConfig.xml", "<property name=\"eventLogFileWriteTime\" value=\"1\"/>",
				"<property name=\"eventLogFileWriteTime\" value=\"1\"/><property name=\"eventLogFileInterval\" value=\"1 second\"/>");
		start();
		new BCGLog("ModA").event("OrderPlaced", 40, "AA");
		// No writeETLFile call here: the line can only come from the scheduled write.
		String text = etl("ETL-Events-", "ModA:AA:OrderPlaced:1:1:0.040");
		assertTrue(text, text.startsWith("Format version 1  Start "));
		assertTrue(text, text.contains("AppName:CarrierCode:EventName:CurrentPegCount:PegCount:AvgTransactionTime"));
		assertTrue(text, text.contains("ModA:AA:OrderPlaced:1:1:0.040"));
	}

	@Test
	public void legacyLayoutWritesTheLegacyFormat() throws Exception {
		// Swaps the layout class of the event appender in the log4j configuration.
		edit("AppMonitorConfig.xml", "monitor.ETLFileLayout\"", "monitor.ETLFileLegacyLayout\"");
		start();
		logOrders();
		writeETLFile();
		String text = etl("ETL01_D", "ModB:AA:");
		assertTrue(text, text.contains("SeqNo EventName\t\tCurrValue\tTotalValue\tAvgTransactionTime"));
		assertTrue(text, text.contains("ModA:AA:OrderPlaced\t2\t2\t0.200"));
		// (?s) lets .* cross lines; the ModB group must come as the line numbered 3.
		assertTrue(text, text.matches("(?s).*\n3 ModB:AA:OrderPlaced\t1\t1\t0.200.*"));
	}

	@Test
	public void appenderWithAnotherLayoutKeepsWritingItsFile() throws Exception {
		// A plain log4j layout in place of ETLFileLayout; the file is expected as logs/Events.txt.
		edit("AppMonitorConfig.xml", "net.belsania.common.jmon.monitor.ETLFileLayout\"", "org.apache.log4j.PatternLayout\"");
		start();
		logOrders();
		File file = new File(dir, "logs/Events.txt");
		// each write runs on the appender's timer, which must outlive the first one
		for (int n = 0; n < 2; n++) {
			// Deleting first makes exists() below show this write rather than the one before.
			file.delete();
			writeETLFile();
			for (int i = 0; i < 100 && !file.exists(); i++) {
				Thread.sleep(50);
			}
			assertTrue("write " + n, file.exists());
		}
	}

	@Test
	public void etlFileNamesHaveOneDotAndDefaultToTheTokenPattern() throws Exception {
		start();
		assertEquals("ETL-%ServiceId-%AppId-%MachineId-%Timestamp.txt", new BCGConfigEventBean().getEventLogFileName());
		ETLFileLayout layout = new ETLFileLayout();
		// A name without a dot gets .txt appended.
		layout.setEtlFileName("Events");
		assertEquals("Events.txt", layout.getEtlFileName());
		// The folder part is dropped and the given extension is kept.
		layout.setEtlFileName("logs/Events.csv");
		assertEquals("Events.csv", layout.getEtlFileName());
	}

	@Test
	public void newEventIsAddedWithTheDefaultSeverityRegisteredAndSaved() throws Exception {
		// New events are to take ERROR as their severity instead of the shipped default.
		edit("ApplicationConfig.xml", "<property name=\"eventLogFileWriteTime\" value=\"1\"/>",
				"<property name=\"eventLogFileWriteTime\" value=\"1\"/><property name=\"eventDefaultSeverity\" value=\"ERROR\"/>");
		start();
		new BCGLog("ModB").event("Refunded", 0, "AA");
		assertEquals("ERROR", server().getAttribute(new ObjectName(EVENTS + "Refunded"), "severity"));
		String saved = read(new File(config, "ApplicationConfig.xml"));
		// Cuts the text down to the saved Refunded entry, so the severity check cannot match
		// another event's entry.
		saved = saved.substring(saved.indexOf("<entry key=\"" + EVENTS + "Refunded\">"));
		saved = saved.substring(0, saved.indexOf("</entry>"));
		assertTrue(saved, saved.contains("<property name=\"severity\" value=\"ERROR\"/>"));
		writeETLFile();
		String text = etl("ETL-Events-", "Refunded");
		assertTrue(text, text.contains("ModB:AA:Refunded:1:1:0.000"));
	}

	@Test
	public void configuredEventAtOrAboveTheLevelIsLoggedWithItsValues() throws Exception {
		// A configured event whose text has %0 and %1, filled from the values in the order given.
		addBean(EVENTS + "Shipped", "<bean class=\"net.belsania.common.jmon.eventconfig.BCGEvent\">"
				+ "<property name=\"eventName\" value=\"Shipped\"/><property name=\"severity\" value=\"WARN\"/>"
				+ "<property name=\"text\" value=\"Order %0 shipped to %1\"/></bean>");
		addBean(EVENTS + "Packed", "<bean class=\"net.belsania.common.jmon.eventconfig.BCGEvent\">"
				+ "<property name=\"eventName\" value=\"Packed\"/><property name=\"severity\" value=\"DEBUG\"/></bean>");
		start();
		BCGLog log = new BCGLog("ModA");
		// 50 ms becomes "Complete in 0.050 seconds" in the expected line.
		log.logEvent("Shipped", "express", 50, "AA", new String[] {"id", "city"}, new String[] {"42", "Oslo"});
		log.logEvent("Packed", "box", 10, "AA", null, null);
		String text = logged("AppMonitor");
		// The line at WARN holds the carrier, the event name, the filled text, the extra string,
		// the name and value pairs and the time.
		assertTrue(text, text.matches("(?s).*:W:[^\n]*:ModA: AA:Shipped:Order 42 shipped to Oslo - express. id 42;city Oslo. Complete in 0.050 seconds\n.*"));
		// Packed is configured at DEBUG, below the level, so it is counted but not logged.
		assertFalse(text, text.contains("Packed"));
	}

	@Test
	public void groupEventsByChangedThroughTheMBeanReachesTheAppender() throws Exception {
		// Starting with an application name gives %AppId the value Shop in the group keys.
		BCGLog.initializeBCGLog(config.getPath() + File.separator, "ApplicationConfig.xml", "Shop");
		try {
			logOrders();
			// the appender writes the counts at once when the grouping changes
			server().setAttribute(new ObjectName(EVENT_SETTINGS), new Attribute("groupEventsBy", "%AppId:%ModuleId"));
			// Read without polling, since the change of grouping writes the counts at once.
			String text = logged("ETL-Events-");
			assertTrue(text, text.contains("Shop:ModA:AA:OrderPlaced:2:2:0.200"));
			assertTrue(text, text.contains("Shop:ModB:AA:OrderPlaced:1:1:0.200"));
			// %AppId alone adds up the modules per carrier
			logOrders();
			server().setAttribute(new ObjectName(EVENT_SETTINGS), new Attribute("groupEventsBy", "%AppId"));
			text = logged("ETL-Events-");
			// The three AA events of both modules add up to 3, with average (100 + 300 + 200) / 3
			// = 200 ms.
			assertTrue(text, text.contains("Shop:AA:OrderPlaced:3:3:0.200"));
			assertTrue(text, text.contains("Shop:BB:OrderPlaced:1:1:0.000"));
		} finally {
			// Clears the application name so later tests do not group under Shop.
			BCGLoggerConfig.setApplicationName(null);
		}
	}

	@Test
	public void eventsOfTheDefaultModuleLoggerAreKeyedAndWrittenUnderDefault() throws Exception {
		start();
		// The Default module's events are written under AppMonitorDefault, as the assertions below
		// expect.
		BCGLog log = new BCGLog("Default");
		log.event("OrderPlaced", 100, "AA");
		log.event("Restocked", 0, "CC");
		assertTrue(server().isRegistered(new ObjectName(EVENTS + "Restocked")));
		writeETLFile();
		String text = etl("ETL-Events-", "Restocked");
		assertTrue(text, text.contains("AppMonitorDefault:AA:OrderPlaced:1:1:0.100"));
		assertTrue(text, text.contains("AppMonitorDefault:CC:Restocked:1:1:0.000"));
	}
}
