/*
 * Forwards each logging event it receives to every appender attached to it. Each step holds the
 * lock of the attached-appender list, so appending, attaching, removal and closing never
 * interleave on that list. Close marks the appender closed before closing the attached appenders,
 * so a second call returns at once.
 */
package net.belsania.common.jmon.transaction;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes each transaction it receives to its attached (file) appenders. The routing appender of a
 * logger files it as a transaction appender, so it only receives transaction objects.
 */
public class TransactionAppender extends AppenderSkeleton implements AppenderAttachable {

	private AppenderAttachableImpl aai = new AppenderAttachableImpl();

	public TransactionAppender() {
	}

	/**
	 * Reached through AppenderSkeleton's doAppend after its threshold and filter checks; the event
	 * goes to the attached appenders in the order they were added.
	 */
	protected void append(LoggingEvent event) {
		synchronized (aai) {
			aai.appendLoopOnAppenders(event);
		}
	}

	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Closes the attached appenders, once.
	 */
	public synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		synchronized (aai) {
			Enumeration apps = aai.getAllAppenders();
			while (apps != null && apps.hasMoreElements()) {
				((Appender) apps.nextElement()).close();
			}
		}
	}

	public void addAppender(Appender newAppender) {
		synchronized (aai) {
			// Attaching the same appender twice is ignored, so each event is written once per
			// appender.
			if (!aai.isAttached(newAppender)) {
				aai.addAppender(newAppender);
			}
		}
	}

	public Enumeration getAllAppenders() {
		synchronized (aai) {
			return aai.getAllAppenders();
		}
	}

	public Appender getAppender(String name) {
		synchronized (aai) {
			return aai.getAppender(name);
		}
	}

	public boolean isAttached(Appender appender) {
		synchronized (aai) {
			return aai.isAttached(appender);
		}
	}

	public void removeAllAppenders() {
		synchronized (aai) {
			aai.removeAllAppenders();
		}
	}

	public void removeAppender(Appender appender) {
		synchronized (aai) {
			aai.removeAppender(appender);
		}
	}

	public void removeAppender(String name) {
		synchronized (aai) {
			aai.removeAppender(name);
		}
	}
}
