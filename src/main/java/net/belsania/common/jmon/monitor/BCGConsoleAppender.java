package net.belsania.common.jmon.monitor;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class BCGConsoleAppender extends ConsoleAppender {

	public BCGConsoleAppender() {
	 	super();
	}

	public BCGConsoleAppender(Layout layout) {
		super(layout);
	}

	public BCGConsoleAppender(Layout layout, String target) {
		super(layout, target);
	}
	
	  /**
	   Activate the options that were previously set with calls to option
	   setters.<p> This allows to you  change the default settings
	   of the {@link ConsoleAppender}.
	   This method is called when all options have been set.
	   **/
	public void activateOptions(){
		// A non-empty console threshold from BCGLog replaces any threshold set through the
		// appender options. It is applied before the superclass activates the appender.
		String thresholdValue = BCGLog.getConsoleThreshold();
		if (thresholdValue != null && thresholdValue.length() > 0) {
			this.setThreshold(BCGLevel.toBCGLevel(thresholdValue));
		}
		super.activateOptions();
	}

	/**
	 * For BCG event messages with a configured event, the event's own severity replaces the logging
	 * level, both for the threshold check and in the rebuilt event. Other messages (such as an alarm
	 * raised with no configured event), and everything once closed, pass through unchanged.
	 */
	public synchronized void doAppend(LoggingEvent event) {
		LoggingEvent newEvent = event;
		if (!this.closed) {
			Object obj = event.getMessage();
			if (obj instanceof BCGEventMessageObject && ((BCGEventMessageObject) obj).getBCGEvent() != null){
				String severity = ((BCGEventMessageObject) obj).getBCGEvent().getSeverity();
				if (!super.isAsSevereAsThreshold(BCGLevel.toBCGLevel(severity))){
					return;
				}
				Throwable throwable
					= (event.getThrowableInformation() != null ?
							event.getThrowableInformation().getThrowable() : null);
				// The rebuilt event keeps the original timestamp, message and throwable, but uses
				// the event severity as its level.
				newEvent = new LoggingEvent(event.fqnOfCategoryClass,
						BCGLogger.getBCGLogger(event.getLoggerName()), event.timeStamp,
						BCGLevel.toBCGLevel(severity), event.getMessage(),
						throwable);
			}
		}
		super.doAppend(newEvent);

	}

}
