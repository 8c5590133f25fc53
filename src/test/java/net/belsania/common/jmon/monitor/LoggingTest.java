/*
 * Tests log lines written through BCGLog and BCGLogger. The default module's lines at or above its
 * level are checked for the format of each kind of message. Other modules, configured as log
 * settings beans, one of them from a second configuration file, are checked for their own files
 * and levels. A few edge cases cover levels, rendering without tags, attribute-change
 * notifications and the time of day in the layout.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.management.AttributeChangeNotification;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Log lines of the default module and of other modules, each to its file at its level.
 */
public class LoggingTest extends AppMonitorFixture {

	/**
	 * Bean class of a module's log settings, used for the extra modules below.
	 */
	private static final String LOG_BEAN = "net.belsania.common.jmon.monitor.BCGConfigLogBean";

	@Test
	public void linesAtOrAboveTheModuleLevelAreWrittenInTheLayout() throws Exception {
		start();
		BCGLog log = new BCGLog("Default");
		// DEBUG is below the Default module's level, so this line must not appear.
		log.log(BCGLevel.DEBUG, "below the level");
		log.log(BCGLevel.INFO, "plain");
		// 1500 ms is expected as "Complete in 1.500 second".
		log.log(BCGLevel.WARN, "timed", 1500);
		log.log(BCGLevel.ERROR, "carried", 20, "CX", new IllegalStateException("boom"));
		log.log(BCGLevel.INFO, "tagged", 0, "CX", new String[]{"order"}, new String[]{"42"});
		log.logObject(BCGLevel.WARN, "an object");
		BCGLogger.getBCGLogger("Default").log(BCGLevel.INFO, "through the logger", 7, "CY",
				new String[]{"item"}, new String[]{"7"});
		BCGLog.shutdownBCGLog();

		String text = logged("AppMonitor");
		assertFalse(text, text.contains("below the level"));
		// A number, the thread name, the level letter, an MM/dd/yyyy timestamp, then the module
		// Default written as AppMonitorDefault.
		assertTrue(text, text.matches("(?s).*\\d+:main:I:\\d\\d/\\d\\d/\\d{4} [0-9:.]+:AppMonitorDefault: plain\\n.*"));
		assertTrue(text, text.contains(":W:") && text.contains("AppMonitorDefault: timed. Complete in 1.500 second"));
		assertTrue(text, text.contains("AppMonitorDefault: carried. CarrierCode CX. Complete in 0.020 seconds"));
		assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
		// the alarm raised while the error line was written keeps the module's name
		assertTrue(text, text.contains("AppMonitorDefault: CX:GeneralAlarm:carried"));
		assertTrue(text, text.contains("AppMonitorDefault: tagged. CarrierCode CX. order 42"));
		assertTrue(text, text.contains("AppMonitorDefault: an object"));
		assertTrue(text, text.contains("AppMonitorDefault: through the logger. CarrierCode CY. item 7"));
	}

	@Test
	public void eachModuleLogsToItsOwnFileAtItsOwnLevel() throws Exception {
		// billing gets its own file at DEBUG.
		addBean("AppMonitor Settings:Settings=Log Settings,Module=billing", "<bean class=\"" + LOG_BEAN
				+ "\"><property name=\"logFileName\" value=\"" + dir + "/logs/Billing.txt\"/>"
				+ "<property name=\"loggingLevel\" value=\"DEBUG\"/></bean>");
		// A log4j logger at WARN that the audit module names as its loggerId.
		edit("AppMonitorConfig.xml", "</log4j:configuration>", "<logger name=\"AuditTemplate\">"
				+ "<level value=\"WARN\"/><appender-ref ref=\"bcgLogAppender\"/></logger></log4j:configuration>");
		addBean("AppMonitor Settings:Settings=Log Settings,Module=audit", "<bean class=\"" + LOG_BEAN
				+ "\"><property name=\"logFileName\" value=\"" + dir + "/logs/Audit.txt\"/>"
				+ "<property name=\"loggingLevel\" value=\"INFO\"/>"
				+ "<property name=\"loggerId\" value=\"AuditTemplate\"/></bean>");
		// Extra.xml is the copied file with its whole bean map replaced by one module; (?s) lets
		// the pattern cover the map's lines.
		write(new File(config, "Extra.xml"), read(new File(config, "ApplicationConfig.xml"))
				.replaceAll("(?s)<map>.*</map>", "<map><entry key=\"AppMonitor Settings:Settings=Log Settings,Module=extra\">"
						+ "<bean class=\"" + LOG_BEAN + "\"><property name=\"logFileName\" value=\"" + dir
						+ "/logs/Extra.txt\"/><property name=\"loggingLevel\" value=\"WARN\"/></bean></entry></map>"));
		start();

		new BCGLog("billing").log(BCGLevel.DEBUG, "billing debug");
		// billing.db is expected in the Billing file at DEBUG, as a child of billing by its dotted
		// name.
		new BCGLog("billing.db").log(BCGLevel.DEBUG, "db debug");
		new BCGLog("Default").log(BCGLevel.DEBUG, "default debug");
		new BCGLog("audit").log(BCGLevel.INFO, "audit info");
		assertNotNull(BCGLogger.findLogger("AuditTemplate"));
		// The second argument names the configuration file that defines the extra module.
		BCGLog extra = new BCGLog("extra", "Extra.xml");
		extra.log(BCGLevel.INFO, "extra info");
		extra.log(BCGLevel.ERROR, "extra error");
		BCGLog.shutdownBCGLog();

		String billing = logged("Billing");
		assertTrue(billing, billing.contains(":D:") && billing.contains("billing: billing debug"));
		assertTrue(billing, billing.contains("billing.db: db debug"));
		String defaults = logged("AppMonitor");
		// Neither the Default module's DEBUG line nor the other modules' lines reach the
		// AppMonitor files.
		assertFalse(defaults, defaults.contains("debug"));
		String audit = logged("Audit");
		assertTrue(audit, audit.contains("audit: audit info"));
		String extraText = logged("Extra");
		// extra is at WARN, so its INFO line is dropped and its ERROR line kept.
		assertFalse(extraText, extraText.contains("extra info"));
		assertTrue(extraText, extraText.contains("extra: extra error"));
	}

	@Test
	public void levelAllPlainMessagesNullAttributesAndAfternoonTimesAreHandled() throws Exception {
		// The name "all" and log4j's ALL_INT both map to a level of ALL.
		assertEquals(Level.ALL_INT, BCGLevel.toBCGLevel("all").toInt());
		assertEquals(Level.ALL_INT, BCGLevel.toBCGLevel(Level.ALL_INT).toInt());
		// Null tag names and values: the rendered text must still start with the message.
		BCGMessageObject plain = new BCGMessageObject("plain", 0, "CX", null, null);
		assertTrue(new BCGEventMessageObjectWithTagsRenderer().doRender(plain).startsWith("plain"));
		// the first value of an attribute has no old value
		BCGLogUtils.recordNotification(new AttributeChangeNotification("Default", 1, 0, "set", "loggerId",
				"java.lang.String", null, "Orders"), null, "bcgLogAppender");
		Calendar afternoon = Calendar.getInstance();
		// 13:05 must be written as 13:05, not 01:05, and 2 January as 01/02/2026, month first.
		afternoon.set(2026, Calendar.JANUARY, 2, 13, 5, 0);
		LoggingEvent event = new LoggingEvent("test", Logger.getRootLogger(), afternoon.getTimeInMillis(),
				BCGLevel.INFO, plain, null);
		String line = new BCGTTCCLayout().format(event);
		assertTrue(line, line.contains("01/02/2026 13:05:00"));
	}

	@Test
	public void aLevelChangeReachesALoggerThatInheritsItsLevel() throws Exception {
		start();
		// A logger with no level of its own inherits one, so getLevel() starts as null.
		BCGLogger logger = (BCGLogger) BCGLogger.getLogger("inheriting");
		assertNull(logger.getLevel());
		// A loggingLevel change to WARN must give the logger WARN as its own level.
		logger.handleNotification(new AttributeChangeNotification(this, 1, 0, "", "loggingLevel", "String", null, "WARN"), null);
		assertEquals(BCGLevel.WARN, logger.getLevel());
	}
}
