/*
 * Checks that logTransaction writes each non-null object as one line of the Transactions file,
 * using its toString, and nothing to the AppMonitor log. The transaction appender is reported with
 * the names of the loggers that use it. Removing and re-adding it on a logger's BCGAppender router
 * leaves a single attachment.
 */
package net.belsania.common.jmon.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Vector;

import net.belsania.common.jmon.transaction.BCGTransactionObject;

import org.apache.log4j.Appender;
import org.junit.Test;

/**
 * Transactions go to the transaction file only.
 */
public class TransactionTest extends AppMonitorFixture {

	/**
	 * A transaction whose logged text is its toString.
	 */
	static class Payment implements BCGTransactionObject {
		public String toString() {
			return "payment 42 EUR";
		}
	}

	@Test
	public void eachTransactionIsOneLineOfTheTransactionFile() throws Exception {
		start();
		BCGLog log = new BCGLog("Default");
		log.logTransaction(new Payment());
		log.logTransaction(new StringBuffer("refund 7 EUR"));
		// A null transaction writes nothing, so three calls give two lines.
		log.logTransaction(null);
		BCGLog.shutdownBCGLog();

		String[] lines = logged("Transactions").split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].endsWith("AppMonitorDefault payment 42 EUR"));
		assertTrue(lines[1], lines[1].endsWith("AppMonitorDefault refund 7 EUR"));
		assertFalse(logged("AppMonitor").contains("EUR"));
	}

	@Test
	public void theTransactionFileAppenderIsListedWithItsLoggers() throws Exception {
		start();
		new BCGLog("billing").logTransaction("invoice 1");
		// Maps each transaction appender to a Vector of logger names; the one appender is shared
		// by AppMonitorDefault and billing.
		HashMap appenders = BCGLoggerConfig.getAllTransactionFileAppenders();
		assertEquals(1, appenders.size());
		BCGRollingFileAppender file = (BCGRollingFileAppender) appenders.keySet().iterator().next();
		assertTrue(file.getFile(), file.getFile().startsWith(dir + "/logs/Transactions"));
		Vector names = (Vector) appenders.get(file);
		assertTrue(names.toString(), names.contains("AppMonitorDefault") && names.contains("billing"));
	}

	@Test
	public void aRemovedTransactionAppenderIsForgottenAndWritesOnceWhenAttachedAgain() throws Exception {
		start();
		BCGLogger logger = BCGLogger.getBCGLogger("Default");
		BCGAppender router = logger.getBcgAppender();
		// The appenders under key 4 include the transaction file appender, which is then removed
		// once by object and once by name.
		Appender transactions = (Appender) router.getAppenders(4).values().iterator().next();
		router.removeAppender(transactions);
		assertFalse(router.isAppenderAttached(4));
		router.addAppender(transactions);
		router.removeAppender(transactions.getName());
		assertFalse(router.isAppenderAttached(4));
		router.addAppender(transactions);
		logger.logTransaction(new Payment());
		// One line after two re-adds shows the appender is attached once.
		assertEquals(1, logged("Transactions").split("\n").length);
		router.removeAllAppenders();
		assertFalse(router.isAppenderAttached(4));
	}
}
