/*
 * Tests what the console appender prints. Each test starts AppMonitor from the fixture's copied
 * configuration while System.out is swapped for a buffer, logs through a module logger, and
 * matches the captured text. Tests that set the consolethreshold property clear it in finally and
 * also call BCGLog.setConsoleThreshold(null), so later tests in the same JVM start from the
 * configured threshold.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The shipped console appender of the default logger: threshold WARN, -Dconsolethreshold
 * overriding it, and events printed at their configured severity.
 */
public class ConsoleTest extends AppMonitorFixture {

	/** Starts AppMonitor and logs through a module logger while System.out is captured. */
	private String console() throws Exception {
		// The original stream is kept so finally can restore it even when start or a log call
		// throws; otherwise later tests would keep writing into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			start();
			BCGLog log = new BCGLog("Orders");
			log.log(BCGLevel.INFO, "info line");
			log.log(BCGLevel.WARN, "warn line");
			// The exception is what the ALL test expects to see printed, as its toString, on the
			// line after the message.
			log.log(BCGLevel.ERROR, "failed", 0, new IllegalStateException("boom"));
			// An event with only its name; the tests expect it printed as "00000:OrderPlaced".
			log.event("OrderPlaced");
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void printsAtOrAboveThresholdAndEventsAtTheirSeverity() throws Exception {
		// String.replace changes every severity set to INFO in the copied file, which is what
		// makes the event line below start with E:.
		edit("ApplicationConfig.xml", "name=\"severity\" value=\"INFO\"", "name=\"severity\" value=\"ERROR\"");
		String text = console();
		// (?m) lets ^ and $ match at each line, so the whole line must be the W: prefix, a
		// timestamp of digits, slashes, spaces, colons and dots, the module name and the message.
		assertTrue(text, Pattern.compile("(?m)^W:[0-9/ :.]+:Orders: warn line$").matcher(text).find());
		assertFalse(text, text.contains("info line"));
		// logged at level OFF, printed at the event's severity
		assertTrue(text, Pattern.compile("(?m)^E:[0-9/ :.]+:Orders: 00000:OrderPlaced$").matcher(text).find());
	}

	@Test
	public void consoleThresholdPropertyOverridesConfiguredThreshold() throws Exception {
		System.setProperty("consolethreshold", "INFO");
		try {
			String text = console();
			// The INFO line appears only because the property lowered the threshold below the
			// shipped WARN.
			assertTrue(text, text.contains(":Orders: info line\n"));
			assertTrue(text, text.contains(":Orders: 00000:OrderPlaced\n"));
		} finally {
			System.clearProperty("consolethreshold");
			BCGLog.setConsoleThreshold(null);
		}
	}

	@Test
	public void consoleThresholdAllAndStackTracesArePrinted() throws Exception {
		System.setProperty("consolethreshold", "ALL");
		try {
			String text = console();
			assertTrue(text, text.contains(":Orders: info line\n"));
			assertTrue(text, text.contains(":Orders: failed\njava.lang.IllegalStateException: boom\n"));
		} finally {
			System.clearProperty("consolethreshold");
			BCGLog.setConsoleThreshold(null);
		}
	}

	@Test
	public void infoModeReportsTheThresholdThatDiffersFromTheConfiguredOne() throws Exception {
		System.setProperty("consolethreshold", "INFO");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Info-mode messages go to BCGLoggerConfig's output rather than System.out, so that output
		// is the one redirected.
		BCGLoggerConfig.setOutput(new PrintStream(buf, true));
		BCGLog.setInfoMode(true);
		try {
			start();
		} finally {
			BCGLog.setInfoMode(false);
			BCGLoggerConfig.setDefaultOutput();
			System.clearProperty("consolethreshold");
			BCGLog.setConsoleThreshold(null);
		}
		// The message names the configured WARN and the effective INFO taken from the property.
		assertTrue(buf.toString(), buf.toString().contains("property [threshold] configured as [WARN] is [INFO]."));
	}
}
