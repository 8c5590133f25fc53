/*
 * Checks the monitor's life cycle. Each of the four initializeBCGLog forms starts it, and a second
 * start is refused while it runs. A configuration without a default logger is rejected. A fresh
 * JVM that only creates a BCGLog starts from its working folder. An edited AppMonitorConfig.xml is
 * read again by the watchdog thread. Shutdown closes every file under the test folder so that a
 * later start logs again. Each start is paired with shutdownBCGLog or removeAppMonitorUser before
 * the next, since the isReady state is static.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Start, re-read of AppMonitorConfig.xml, shutdown and a new start in the same JVM.
 */
public class StartTest extends AppMonitorFixture {

	@Test
	public void everyFormStartsAndLogsTheVersionLine() throws Exception {
		String path = config.getPath() + File.separator;
		BCGLog.initializeBCGLog(path);
		assertTrue(BCGLog.isReady());
		try {
			BCGLog.initializeBCGLog(path);
			fail("a second start must be refused");
		} catch (Exception e) {
			assertEquals("BCGLog already initialized", e.getMessage());
		}
		BCGLog.shutdownBCGLog();
		BCGLog.initializeBCGLog(path, "ApplicationConfig.xml");
		assertTrue(BCGLog.isReady());
		BCGLog.shutdownBCGLog();
		BCGLog.initializeBCGLog(path, "ApplicationConfig.xml", "Billing");
		assertTrue(BCGLog.isReady());
		BCGLog.shutdownBCGLog();
		BCGLog.initializeBCGLog(path, "ApplicationConfig.xml", "Billing", "Payments");
		assertTrue(BCGLog.isReady());
		// The four-argument form takes the application name before the service name.
		assertEquals("Payments", BCGLoggerConfig.getServiceName());
		assertEquals("Billing", BCGLoggerConfig.getApplicationName());

		String text = logged("AppMonitor");
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one counts every
		// occurrence: four starts, four version lines.
		assertEquals(4, text.split("AppMonitor: Successfully initialized. Version ", -1).length - 1);
	}

	@Test
	public void aConfigurationWithoutDefaultLoggerIsRefused() throws Exception {
		// Without defaultLogger, start throws BCGInvalidConfigurationException and the monitor
		// stays not ready.
		edit("AppMonitorConfig.xml", "<param name=\"defaultLogger\" value=\"true\"/>", "");
		try {
			start();
			fail("no default logger");
		} catch (BCGInvalidConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Default(log4j) logger is not configured."));
		}
		assertFalse(BCGLog.isReady());
	}

	/** A program that only creates a BCGLog, run in its own JVM from the copied folder. */
	public static class OnlyNewLog {
		/**
		 * Prints the ready flag on standard output for the parent to read, then shuts down so the
		 * JVM can exit.
		 */
		public static void main(String[] args) {
			new BCGLog("Orders").log(BCGLevel.WARN, "started by the first logger");
			System.out.println("ready=" + BCGLog.isReady());
			BCGLog.shutdownBCGLog();
		}
	}

	@Test
	public void aNewBCGLogAloneStartsFromThePropertiesFolder() throws Exception {
		// Runs OnlyNewLog in a child JVM with this class path and dir as working folder; stderr is
		// merged so any failure shows in the assertion message.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), OnlyNewLog.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("ready=true"));
		String text = logged("AppMonitor");
		assertTrue(text, text.contains("AppMonitor: Successfully initialized."));
		// The warning level appears as :W: in the line.
		assertTrue(text, text.contains(":W:") && text.contains("Orders: started by the first logger"));
	}

	@Test
	public void anEditedConfigurationIsParsedAgain() throws Exception {
		start();
		// start leaves the watchdog thread running.
		assertTrue(BCGConfigurator.watchdog.isAlive());
		assertNull(BCGLoggerConfig.getConfiguredLogger("Audit"));
		edit("AppMonitorConfig.xml", "</log4j:configuration>",
				"<logger name=\"Audit\"><appender-ref ref=\"bcgLogAppender\"/></logger></log4j:configuration>");
		// A time 10 s ahead makes the file newer than any time the watchdog could have recorded.
		new File(config, "AppMonitorConfig.xml").setLastModified(System.currentTimeMillis() + 10000);
		// wakes the watchdog from its delay, as its next check would
		BCGConfigurator.watchdog.interrupt();
		// Polls for up to 5 seconds for the re-read to register Audit.
		for (int i = 0; i < 50 && BCGLoggerConfig.getConfiguredLogger("Audit") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(BCGLoggerConfig.getConfiguredLogger("Audit"));
		assertNotNull(BCGLoggerConfig.getConfiguredAppender("bcgLogAppender"));
	}

	@Test
	public void shutdownClosesTheFilesAndANewStartLogsAgain() throws Exception {
		start();
		new BCGLog("Default").log(BCGLevel.INFO, "first run");
		// Files under dir are open while logging; after shutdown none may remain.
		assertTrue(openFiles() > 0);
		BCGLog.shutdownBCGLog();
		assertFalse(BCGLog.isReady());
		assertEquals(0, openFiles());

		start();
		new BCGLog("Default").log(BCGLevel.INFO, "second run");
		new BCGLog("billing").log(BCGLevel.INFO, "second run billing");
		// Users are counted: after one add and one remove the monitor is still ready, and one more
		// remove, for the start, shuts it down and closes its files.
		BCGLog.addAppMonitorUser();
		BCGLog.removeAppMonitorUser();
		assertTrue(BCGLog.isReady());
		BCGLog.removeAppMonitorUser();
		assertFalse(BCGLog.isReady());
		assertEquals(0, openFiles());

		String text = logged("AppMonitor");
		// Default appears as AppMonitorDefault in lines, while billing keeps its own name.
		assertTrue(text, text.contains("AppMonitorDefault: first run"));
		assertTrue(text, text.contains("AppMonitorDefault: second run"));
		assertTrue(text, text.contains("billing: second run billing"));
	}

	/** Files of the temporary folder this process holds open. */
	private long openFiles() throws Exception {
		// Counts descriptor links that resolve under dir's canonical path; a link that vanishes or
		// cannot be read counts as not open. Needs /proc, as on Linux.
		try (Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(dir.getCanonicalPath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}
}
