/*
 * Drives the default module's rolling log through its rollover rules. Each test changes the copied
 * configuration with setting or edit before start, writes through a BCGLog, then inspects the
 * files that files lists from dir/logs. Their names run from year down to milliseconds, so name
 * order is time order: index 0 is the first file written, and each later file opens with an
 * archive notice. The timer test polls the folder rather than sleeping a fixed time. The anchor
 * test computes the expected due time itself with java.time. The last tests build
 * BCGRollingFileAppender and BCGRollingFileAsyncAppender in code to check writing, archiving and
 * the replay of settings.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;
import org.junit.Test;

/**
 * Rollover of the default module's log file by size, record count and time, archiving on
 * request, and writing through BCGRollingFileAsyncAppender.
 */
public class RolloverTest extends AppMonitorFixture {

	/**
	 * JMX object name of the default module's log settings bean; archiveOnRequest invokes its
	 * archiveLog operation through the MBean server.
	 */
	private static final String LOG_SETTINGS = "AppMonitor Settings:Settings=Log Settings,Module=Default";

	/** Adds a property to the default module's BCGConfigLogBean. */
	private void setting(String name, String value) throws Exception {
		// The loggingLevel property serves as an anchor: the new property element is placed right
		// after it, with name and value inserted as given, so they must not contain quotes.
		String level = "<property name=\"loggingLevel\" value=\"INFO\"/>";
		edit("ApplicationConfig.xml", level, level + "<property name=\"" + name + "\" value=\"" + value + "\"/>");
	}

	/** The log files whose name starts with the prefix, oldest first. */
	private List<File> files(String prefix) {
		List<File> list = new ArrayList<File>();
		// Requires the logs folder to exist, since listFiles gives null for a missing folder.
		File[] all = new File(dir, "logs").listFiles();
		Arrays.sort(all);
		for (File f : all) {
			if (f.getName().startsWith(prefix)) {
				list.add(f);
			}
		}
		return list;
	}

	private static String firstLine(File f) throws Exception {
		// The first line of a rolled file is where the archive notice is expected.
		return read(f).split("\n")[0];
	}

	private static void logLines(BCGLog log, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			log.log(BCGLevel.INFO, "line " + i + " of the order batch");
			Thread.sleep(2); // file names carry milliseconds
		}
	}

	@Test
	public void sizeRollsOverToNewFile() throws Exception {
		// A 600-byte limit over eight lines forces at least one rollover; the 700-byte bound on
		// the first file leaves room for the line that crossed the limit.
		setting("logFileMaxSize", "600");
		start();
		logLines(new BCGLog("Orders"), 8);

		List<File> files = files("AppMonitor-");
		assertTrue(files.toString(), files.size() >= 2);
		// The first file's name has a four-digit year, five two-digit fields and three-digit
		// milliseconds.
		assertTrue(files.get(0).getName().matches("AppMonitor-\\d{4}(-\\d\\d){5}-\\d{3}\\.txt"));
		assertTrue(files.get(0).length() < 700);
		// The notice opens the second file, so the rollover is announced in the new file, not the
		// archived one.
		assertTrue(firstLine(files.get(1)).endsWith("AppMonitor: Log file was archived on file size request."));
		String text = logged("AppMonitor-");
		for (int i = 0; i < 8; i++) {
			assertTrue(text.contains("Orders: line " + i + " of"));
		}
	}

	@Test
	public void rolloversWithinOneMillisecondKeepEveryLine() throws Exception {
		// With no sleep between lines, several rollovers can fall within one millisecond and share
		// a time stamp; all 100 lines must still be found.
		setting("logFileMaxSize", "400");
		start();
		BCGLog log = new BCGLog("Orders");
		for (int i = 0; i < 100; i++) {
			log.log(BCGLevel.INFO, "line " + i + " of the order batch");
		}

		String text = logged("AppMonitor-");
		for (int i = 0; i < 100; i++) {
			assertTrue("line " + i + " lost", text.contains("Orders: line " + i + " of"));
		}
	}

	@Test
	public void recordCountRollsOverToNewFile() throws Exception {
		// Three records per file with five lines gives at least three files, and every file,
		// notice included, holds at most three lines.
		setting("logFileMaxRecords", "3");
		start();
		logLines(new BCGLog("Orders"), 5);

		List<File> files = files("AppMonitor-");
		assertTrue(files.toString(), files.size() >= 3);
		for (File f : files) {
			assertTrue(read(f).split("\n").length <= 3);
		}
		assertTrue(firstLine(files.get(1)).endsWith("Log file was archived on record count request."));
		assertTrue(logged("AppMonitor-").contains("Orders: line 4 of"));
	}

	@Test
	public void intervalRollsOverOnTimer() throws Exception {
		// The interval is given as text; the loop below waits up to 5 seconds, checking every 50
		// ms, for the timer to produce a second file.
		setting("logFileInterval", "1 second");
		start();
		BCGLog log = new BCGLog("Orders");
		log.log(BCGLevel.INFO, "before");
		long end = System.currentTimeMillis() + 5000;
		while (files("AppMonitor-").size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Logged after the rollover, so it must land in the newest file, after its timer notice.
		log.log(BCGLevel.INFO, "after");

		List<File> files = files("AppMonitor-");
		assertTrue(read(files.get(0)).contains("Orders: before"));
		File last = files.get(files.size() - 1);
		assertTrue(firstLine(last).endsWith("Log file was archived on timer request."));
		assertTrue(read(last).contains("Orders: after"));
	}

	/** First rollover time from each anchor, against the clock, and "Never". */
	@Test
	public void nextCheckIntervalCountsFromAnchor() throws Exception {
		ZoneId zone = ZoneId.systemDefault();
		BCGRollingFileAppender app = new BCGRollingFileAppender();
		String[] froms = {"Hour", "Week", "Month"};
		// Intervals in seconds per anchor: one hour from the top of the hour, five hours from the
		// start of the week and from the start of the month.
		long[] intervals = {3600, 5 * 3600, 5 * 3600};
		for (int i = 0; i < froms.length; i++) {
			app.setLogFileRolloverFrom(froms[i]);
			long t0 = System.currentTimeMillis();
			long next = app.getNextCheckInterval(intervals[i]);

			ZonedDateTime now = Instant.ofEpochMilli(t0).atZone(zone);
			// Expected anchor: the current hour, or midnight of the locale's first day of the week
			// on or before today, or midnight of the first of the month, all in the default zone.
			ZonedDateTime anchor = now.truncatedTo(ChronoUnit.HOURS);
			if (froms[i].equals("Week")) {
				anchor = now.toLocalDate().with(TemporalAdjusters.previousOrSame(
						WeekFields.of(Locale.getDefault(Locale.Category.FORMAT)).getFirstDayOfWeek())).atStartOfDay(zone);
			} else if (froms[i].equals("Month")) {
				anchor = now.toLocalDate().withDayOfMonth(1).atStartOfDay(zone);
			}
			long from = anchor.toInstant().toEpochMilli();
			long step = intervals[i] * 1000L;
			// First step boundary after t0, counted from the anchor: with the anchor at 00:00, a 5
			// h step and t0 at 12:30, 12.5 h / 5 h truncates to 2, plus one is 3, so the rollover
			// is due at 15:00.
			long due = from + ((t0 - from) / step + 1) * step;
			// The result is in seconds; the 1.5 s tolerance covers the time between the two clock
			// reads and the whole-second result.
			assertEquals(froms[i], due, t0 + next * 1000L, 1500);
		}
		// "Never" (0 seconds) only cancels the timer, whatever the anchor
		assertTrue(app.getNextCheckInterval(0) < 0);
		// Start as anchor with 0 seconds also gives a negative result.
		app.setLogFileRolloverFrom("Start");
		assertTrue(app.getNextCheckInterval(0) < 0);
	}

	@Test
	public void archiveOnRequest() throws Exception {
		start();
		BCGLog log = new BCGLog("Orders");
		log.log(BCGLevel.INFO, "one");
		Thread.sleep(2);
		// Two manual archives, one through BCGLog and one through the settings bean over JMX, each
		// start a new file; the 2 ms sleeps keep the millisecond-stamped names apart.
		log.archiveLogNow();
		log.log(BCGLevel.INFO, "two");
		Thread.sleep(2);
		ManagedObjects.getConfigMgr().getMbeanServer().invoke(new ObjectName(LOG_SETTINGS), "archiveLog", null, null);
		log.log(BCGLevel.INFO, "three");

		List<File> files = files("AppMonitor-");
		// Exactly three files: the first holds one, the next two each open with the manual notice,
		// and the last holds three.
		assertEquals(3, files.size());
		assertTrue(read(files.get(0)).contains("Orders: one"));
		for (int i = 1; i < 3; i++) {
			assertTrue(firstLine(files.get(i)).endsWith("Log file was archived on manual request."));
		}
		assertTrue(read(files.get(2)).contains("Orders: three"));
	}

	@Test
	public void asyncAppenderWritesAndRollsOverByBean() throws Exception {
		String plain = "<appender name=\"bcgLogAppender\" class=\"net.belsania.common.jmon.monitor.BCGRollingFileAppender\">";
		// Turns bcgLogAppender into the async wrapper referring to bcgLogFile, and renames the
		// original file appender to bcgLogFile so that it sits behind the wrapper.
		edit("AppMonitorConfig.xml", plain,
				"<appender name=\"bcgLogAppender\" class=\"net.belsania.common.jmon.monitor.BCGRollingFileAsyncAppender\">"
				+ "<appender-ref ref=\"bcgLogFile\"/></appender>\n" + plain.replace("bcgLogAppender", "bcgLogFile"));
		// the wrapped appender's own file; the module bean's logs/AppMonitor.txt must win
		edit("AppMonitorConfig.xml", "AppMonitor.txt\"/>", "Async.txt\"/>");
		// Four records per file with five lines forces a rollover in the wrapped appender.
		setting("logFileMaxRecords", "4");
		start();
		logLines(new BCGLog("Orders"), 5);
		// Lines pass through a dispatcher thread, so the test waits up to 5 seconds for the last
		// one to reach the file.
		long end = System.currentTimeMillis() + 5000;
		while (!logged("AppMonitor-").contains("line 4") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}

		String text = logged("AppMonitor-");
		for (int i = 0; i < 5; i++) {
			assertTrue(text, text.contains(":Orders: line " + i + " of"));
		}
		// Every line shows the dispatcher thread's name, so every line was written on that thread,
		// not on the caller's.
		for (String line : text.split("\n")) {
			assertTrue(line, line.contains(":AsyncAppender-Dispatcher-Thread-"));
		}
		List<File> files = files("AppMonitor-");
		assertTrue(files.size() >= 2);
		assertTrue(firstLine(files.get(1)).endsWith("Log file was archived on record count request."));
		assertTrue(files("Async").isEmpty());
	}

	private static LoggingEvent event(String text) {
		// A log4j event for the Orders logger at INFO, with Logger as the caller class and no
		// throwable, fed to appenders directly.
		return new LoggingEvent(Logger.class.getName(), Logger.getLogger("Orders"), Level.INFO, text, null);
	}

	/** Appenders made in code, without a settings bean: given a file or opening it lazily. */
	@Test
	public void appenderWithoutBeanWritesAndArchives() throws Exception {
		File logs = new File(dir, "logs");
		logs.mkdirs();
		BCGRollingFileAppender app = new BCGRollingFileAppender(new PatternLayout("%m%n"), new File(logs, "Plain.txt").getPath());
		app.doAppend(event("one"));
		Thread.sleep(2);
		// Plain.txt keeps one and a second Plain file ending with two appears; files lists it
		// first because '-' sorts before '.'.
		app.archiveNow();
		app.doAppend(event("two"));
		app.close();
		List<File> files = files("Plain");
		assertEquals(files.toString(), 2, files.size());
		assertEquals("one\n", read(new File(logs, "Plain.txt")));
		assertTrue(read(files.get(0)).endsWith("two\n"));

		// Without a constructor file, the appender gets its layout and file through setters and
		// opens the file on the first append; the text is then found under a name beginning with
		// Lazy-.
		BCGRollingFileAppender lazy = new BCGRollingFileAppender();
		lazy.setLayout(new PatternLayout("%m%n"));
		lazy.setFile(new File(logs, "Lazy.txt").getPath());
		lazy.doAppend(event("three"));
		lazy.close();
		assertEquals("three\n", logged("Lazy-"));
	}

	/** The module's bean alone names the file, and a failed activation is reported. */
	@Test
	public void fileNameFromBean() throws Exception {
		// With the File parameter removed from AppMonitorConfig.xml, lines still reach the
		// AppMonitor- files.
		edit("AppMonitorConfig.xml", "<param name=\"File\" value=\"" + dir.getPath() + "/logs/AppMonitor.txt\"/>", "");
		start();
		new BCGLog("Orders").log(BCGLevel.INFO, "no File param");
		assertTrue(logged("AppMonitor-").contains("Orders: no File param"));
	}

	@Test
	public void failedActivationIsRecorded() throws Exception {
		// An unclosed ${ in the log file path makes the appender's activation fail during start.
		edit("ApplicationConfig.xml", "/logs/AppMonitor.txt\"", "/logs/${AppMonitor.txt\"");
		// errorStream is static and shared, so it is swapped for a buffer only around start and
		// restored in finally, even if start throws.
		PrintStream err = BCGLoggerConfig.errorStream;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BCGLoggerConfig.errorStream = new PrintStream(out, true);
		try {
			start();
		} finally {
			BCGLoggerConfig.errorStream = err;
		}
		// The report names both the appender and the cause.
		assertTrue(out.toString(), out.toString().contains("bcgLogAppender") && out.toString().contains("has no closing brace"));
	}

	/** Settings and clients given before the file appender is attached, after another appender. */
	@Test
	public void asyncAppenderReplaysPendingSettings() throws Exception {
		// Settings and two addClient calls come before any file appender is attached; once the
		// BCGRollingFileAppender is added after a NullAppender, it shows 2048 bytes and 2 clients.
		BCGRollingFileAsyncAppender async = new BCGRollingFileAsyncAppender();
		async.setLogFileMaxSize(2048);
		async.addClient();
		async.addClient();
		async.addAppender(new NullAppender());
		BCGRollingFileAppender file = new BCGRollingFileAppender();
		file.setConfigBean(new BCGConfigLogBean());
		async.addAppender(file);
		assertEquals(2048, file.getMaximumFileSize());
		assertEquals(2, file.getClients());
		async.close();
	}
}
