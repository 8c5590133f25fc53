package net.belsania.common.jmon.monitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jmon.eventconfig.BCGEventLimit;
import net.belsania.common.jreutil.JreUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that counts event messages per event id, raises alarms when
 * configured limits or transaction time limits are violated, periodically
 * analyzes and resets the event counters and writes them to an ETL file.
 */

public class BCGEventAppender extends AppenderSkeleton
            implements BCGEventConfigInterface, BCGAppenderInterface {

    /** Number of seconds per day.	 * */
    static final long SECONDS_PER_DAY = (24 * 60 * 60);
    
    /** setting object.	*/
    private BCGConfigEventBean configObj;
    
    /**
     * Set once by activateOptions. The interval setters and writeEventsNow do nothing until it is
     * true, and activateOptions does nothing after it is true.
     */
    private boolean activated;	

    // timing variables
    private long start;
	/**
	 * Intervals in seconds, copied from the config bean at activation. The setters compare against
	 * them to skip rescheduling when nothing changed.
	 */
	private long eventAnalyzeInterval;
	private long eventCurrentPegCountInterval;
	private long eventLogFileInterval;

    //timers
    private TimerWriteEvents timerWriteFile;
    private TimerResetCurrentCounters timerReset;
    private TimerAnalyzeEvents timerAnalyze;
    
    //synchronization
    private Object synchWriteObj;
    
    /** Keeping track of closed loggers. */
    Vector closedLoggers;

    /** Cached class of the default event layout. */
    private static Class etlLayoutClass;

    /**
     * BCGEventAppender constructor.
     *@throws IOException
     */
    protected BCGEventAppender() throws IOException {
    	super();
    	init();
    } //constructor

    /**
     * BCGEventAppender constructor with name arg.
     *
     * @param name - appender's name
     *@throws IOException
     */
    protected BCGEventAppender(String name) throws IOException {
    	super();
    	setName(name);
    	init();
    } //constructor

    /**
     * Initialize the appender.
     */
    private void init(){
    	this.configObj = null;
    	this.synchWriteObj = new Object();
    	
		this.setThreshold(BCGLevel.OFF);
		// The timers use daemon threads, so they do not keep the JVM alive. Nothing is scheduled
		// until activateOptions.
		timerAnalyze = new TimerAnalyzeEvents(this, true);
		timerWriteFile = new TimerWriteEvents(this, true);
		timerReset = new TimerResetCurrentCounters(this, true);
    	activated = false;
    	// Names of loggers closed since the last write. addClosedLogger fills it and writeEvents
    	// drains it.
    	closedLoggers = new Vector();
    	start = 0;
    	if (BCGLogUtils.isTrace()) {
        	BCGLogUtils.recordLoggingTrace(new String[] { this.formatName(), "initialized."} );
    	}
    } //init
    
    /**
	 * Find entry in the eventConfigObjs given event name and module name
	 * 
	 * @param eventName event name
	 * @param moduleName module name
	 * @return BCGEventEx if the entry was found, and null otherwise
	 */
	private BCGEventEx getBCGEventEx(String eventName, String moduleName ) {
		String key = ManagedObjectKey.formatEventKey(eventName, moduleName);
		return (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(key);
	} //getBCGEventEx
	
	/**
	 * Adds entry to the eventConfigObjs given event name and application name
	 * 
	 * @param eventName event name
	 * @param appName application (logger) name
	 * @param fileName persistent storage file name
	 * @return the added and registered BCGEventEx
	 */
	private BCGEventEx addBCGEventEx(String eventName, String appName, String fileName ) {
		// The event is filed under the logger that supplied the file name: the nearest ancestor
		// with a persistent storage setting, else Default, else the given name. parentBuf is
		// changed only by isParentExists, so the loop depends on that call to move upward.
		String loggerName = appName;
		StringBuffer parentBuf = new StringBuffer(appName);
		// use parent logger settings if file name is not set
		while ((fileName == null || fileName.length() == 0) && BCGLogUtils.isParentExists(parentBuf)) {
			BCGConfigBean configBean = BCGLoggerConfig.getAppenderConfigObj(ManagedObjectKey.formatEventLogSettingKey(parentBuf.toString()));
			if (configBean != null)
				fileName = configBean.getPersistentStorage();
			if (fileName != null && fileName.length() > 0)
				loggerName = parentBuf.toString();
		}
		
		// use Default logger settings if file name is not set
		if (fileName == null || fileName.length() == 0) {
			BCGConfigBean configBean = BCGLoggerConfig.getAppenderConfigObj(ManagedObjectKey.formatEventLogSettingKey("Default"));
			if(configBean != null)
				fileName = configBean.getPersistentStorage();
			if (fileName != null && fileName.length() > 0)
				loggerName = "Default";
		}
		
		// The default severity is null when no config bean is set.
		String key = ManagedObjectKey.formatEventKey(eventName, loggerName);
		String severity = null;
		if (configObj != null)
		severity = configObj.getEventDefaultSeverity();
		return BCGConfigEvents.addAndRegisterEvent(key, eventName, fileName, severity);
	} //addBCGEventEx	

	/**
	 * Sets the configuration bean.
	 */
	public void setConfigBean(BCGConfigSettingsBean obj) {
		// Only a BCGConfigEventBean is accepted; any other bean type fails the cast.
		configObj = (BCGConfigEventBean) obj;
		if (obj != null) {
			obj.setAppenderName(this.getName());
		}
	}

	/**
	 * Gets the configuration bean.
	 */
	public BCGConfigSettingsBean getConfigBean() {
		return configObj;
	}
    
    /**
     * Format name.
     *
     * @return String
     */
    private String formatName() {
    	// Produces, for example, "BCGEventAppender[events #1b6d3586] ". The result always ends
    	// with a space, so callers append text directly after it.
    	StringBuffer buf = new StringBuffer();
    	
        if (this.getName()!= null) {
		    buf.append("BCGEventAppender[");
		    buf.append(this.getName());
		    buf.append(" #");
		    buf.append(Integer.toHexString(this.hashCode()));
		    buf.append("] ");
    	} else {
		    buf.append("BCGEventAppender[#");
		    buf.append(Integer.toHexString(this.hashCode()));
		    buf.append("] ");    		
    	}

    	return buf.toString();
	} //formatName    
    
    /**
     * Timers utility.
     */
    static class TimerAnalyzeEvents extends Timer {
    	/**
    	 * Each of these timers holds at most one pending task, and every task schedules the next
    	 * one when it finishes. A changed interval therefore takes effect from the next run.
    	 * lastRun is in epoch milliseconds, stays 0 until the first run, and feeds adjustDelay.
    	 */
    	long				lastRun;
    	final BCGEventAppender appender;

    	static class AnalyzeEventsTask extends TimerTask {
    		final TimerAnalyzeEvents timer;
    		
    		AnalyzeEventsTask(TimerAnalyzeEvents timer) {
    			this.timer = timer;
    		}
    		/*
    		 * (non-Javadoc)
    		 * 
    		 * @see java.lang.Runnable#run()
    		 */
    		public void run() {
    			// Once the appender is closed, the task neither works nor reschedules, which ends
    			// the chain. The interval setters hold the same timer lock while they reschedule.
    			if (!timer.appender.closed) {
	    			synchronized(timer.appender.timerAnalyze) {
	    				timer.lastRun = System.currentTimeMillis();
	    				timer.appender.analyzeAll();
	    				timer.appender.timerAnalyze.startAnalyzeEventsTask(timer.appender.eventAnalyzeInterval * 1000);
	    			}
    			}
    		} // run
    	} // AnalyzeEventsTask

    	private AnalyzeEventsTask task;
    	
        TimerAnalyzeEvents(final BCGEventAppender appender) {
        	this.appender = appender;
        	lastRun = 0;
        	task = null;
        }

        TimerAnalyzeEvents(final BCGEventAppender appender, boolean isDaemon) {
        	super(isDaemon);
        	this.appender = appender;
        	lastRun = 0;
        	task = null;
        }

        /**
         * Cancels any pending task first, so only one is ever queued. A negative delay only
         * cancels, and 0 runs the task as soon as possible. The delay is in milliseconds.
         */
        void startAnalyzeEventsTask(final long delay) {
        	if (task != null) {
        		task.cancel();
        		task = null;
        	}
        	if (0 <= delay) {
        		task = new AnalyzeEventsTask(this);
        		super.schedule(task, delay);
        	}
        }
	} // TimerAnalyzeEvents
    
    /**
     * Timer that writes the events to the ETL file.
     */
    static class TimerWriteEvents extends Timer {
    	long				lastRun;
    	final BCGEventAppender appender;

    	static class WriteEventsTask extends TimerTask {
    		final TimerWriteEvents timer;
    		
    		WriteEventsTask(TimerWriteEvents timer) {
    			this.timer = timer;
    		}
    		/*
    		 * (non-Javadoc)
    		 * 
    		 * @see java.lang.Runnable#run()
    		 */
    		public void run() {
    			// The next delay comes from calculateNextWriteTime, so writes stay aligned to the
    			// configured time of day and do not drift by the length of each run.
    			if (!timer.appender.closed) {
	    			synchronized(timer.appender.timerWriteFile) {
	    				timer.lastRun = System.currentTimeMillis();
	    				timer.appender.writeEvents();
	    				timer.appender.timerWriteFile.startWriteEventsTask(timer.appender.calculateNextWriteTime() * 1000);
	    			}
    			}
    		} // run
    	} // WriteEventsTask

    	private WriteEventsTask task;
    	
        TimerWriteEvents(final BCGEventAppender appender) {
        	this.appender = appender;
        	lastRun = 0;
        	task = null;
        }

        TimerWriteEvents(final BCGEventAppender appender, boolean isDaemon) {
        	super(isDaemon);
        	this.appender = appender;
        	lastRun = 0;
        	task = null;
        }

        /**
         * Follows the same rules as the other timers: one pending task, and a negative delay only
         * cancels. Without a config bean calculateNextWriteTime returns -1, which becomes -1000
         * here, so nothing is scheduled.
         */
        void startWriteEventsTask(final long delay) {
        	if (task != null) {
        		task.cancel();
        		task = null;
        	}
        	if (0 <= delay) {
        		task = new WriteEventsTask(this);
        		super.schedule(task, delay);
        	}
        }
	} // TimerWriteEvents

    /**
     * Timers utility.
     */
    static class TimerResetCurrentCounters extends Timer {
    	/**
    	 * Uses the same self-rescheduling scheme to clear the current-interval counters every
    	 * eventCurrentPegCountInterval seconds.
    	 */
    	long				lastRun;
    	final BCGEventAppender appender;

    	static class ETLResetCurrentTask extends TimerTask {
    		final TimerResetCurrentCounters timer;

    		ETLResetCurrentTask(TimerResetCurrentCounters timer) {
    			this.timer = timer;
    		}
    		/*
    		 * (non-Javadoc)
    		 * 
    		 * @see java.lang.Runnable#run()
    		 */
    		public void run() {
    			if (!timer.appender.closed) {
	    			synchronized(timer.appender.timerReset) {
	    				timer.lastRun = System.currentTimeMillis();
	    				timer.appender.resetCurrentCounters();
	    				timer.appender.timerReset.startResetCurrentTask(timer.appender.eventCurrentPegCountInterval * 1000);
	    			}
    			}
    		} // run
    	} // ETLResetCurrentTask

    	private ETLResetCurrentTask task;
    	
        TimerResetCurrentCounters(final BCGEventAppender appender) {
        	this.appender = appender;
        	lastRun = 0;
        	task = null;
        }

        TimerResetCurrentCounters(final BCGEventAppender appender, boolean isDaemon) {
        	super(isDaemon);
        	this.appender = appender;
        	lastRun = 0;
        	task = null;
        }

        void startResetCurrentTask(final long delay) {
        	if (task != null) {
        		task.cancel();
        		task = null;
        	}
        	if (0 <= delay) {
        		task = new ETLResetCurrentTask(this);
        		super.schedule(task, delay);
        	}
        }
	} // TimerResetCurrentCounters

    /**
     * Starts the analyze, write and reset timers.
     */
	private void startTimers() {
		// Intervals are in seconds and are converted to milliseconds here. Only the write timer is
		// aligned to a time of day.
		synchronized (timerAnalyze) {
			timerAnalyze.startAnalyzeEventsTask(eventAnalyzeInterval * 1000);
		}
		synchronized (timerWriteFile) {
			timerWriteFile.startWriteEventsTask(calculateNextWriteTime() * 1000);
		}
		synchronized (timerReset) {
			timerReset.startResetCurrentTask(eventCurrentPegCountInterval * 1000);
		}
	} //startTimers

	private void stopTimers(){
	    // Timer.cancel ends the timer thread for good, and a cancelled Timer throws
	    // IllegalStateException if scheduled again. This is therefore only for final shutdown.
	    timerAnalyze.cancel();
	    timerReset.cancel();
	    timerWriteFile.cancel();
	    }
	    
    /**
     * Starts ETL file interval for file name creating.
     */
    private void startWriteFileInterval() {
		// Does nothing when closed or when the layout is not an ETLFileLayout. Otherwise the
		// layout's peg count restarts from now.
		if (this.closed) {
			return;
		}
		if (this.layout != null && this.layout instanceof ETLFileLayout) {
			// Startup or reset our peg count:
			start = System.currentTimeMillis();
			((ETLFileLayout)this.layout).startPegCount(start);
			if (BCGLogUtils.isTrace()) {
				BCGLogUtils.recordLoggingTrace(new String[] { "startWriteFileInterval"} );
			}
		}		
	} //startWriteFileInterval

	/**
     * Appends an Event message in the given configured table.
     *
     * @param event LoggingEvent
     */
    public void append(LoggingEvent event) {
        // getConfigBean() is dereferenced here, so a config bean must be set before events arrive.
        // Only BCGEventMessageObject messages are counted; all others are ignored.
        if (!getConfigBean().isEnable()) {
        	return;
        }
        if (BCGLogUtils.isTrace()) {
        	BCGLogUtils.recordLoggingTrace(new String[] { this.formatName(), 
				"(logger ", event.getLoggerName(), ") append: ", event.getMessage().toString()} );
        }
        Object msgObject = event.getMessage();
        if (msgObject instanceof BCGEventMessageObject) {
        	// processEvent returns null for an empty event id, or when no entry can be found or
        	// created. generateAlarms still runs with that null limit.
        	BCGEventLimit limit = this.processEvent(event);
        	this.generateAlarms(event.getLoggerName(), (BCGEventMessageObject) msgObject, limit);
        }
    }
    
    /**
     * Generates the alarms required by the given event message.
     *
     * @param loggerName String
     * @param eventObject BCGEventMessageObject
     * @param limit BCGEventLimit
     */
	protected void generateAlarms(String loggerName, 
			BCGEventMessageObject eventObject, BCGEventLimit limit) {
	
		// An alarm message only gets its SNMP flag and trap number set; no further alarm is
		// derived from it.
		BCGEvent bcgEvent = eventObject.getBCGEvent();
		if (bcgEvent != null) {
			if (eventObject instanceof BCGAlarmMessageObject) {
				if (bcgEvent.isAlarmUsingSNMP()) {
					((BCGAlarmMessageObject)eventObject).setAlarmSNMP(true, 
							bcgEvent.getTrapNumberAsInt());
				} else {
					((BCGAlarmMessageObject)eventObject).setAlarmSNMP(false, 0);
				}
				return;
			}
			// generate another alarm if necessary
			if (bcgEvent.isAlarmAlways()) {
				// An always-alarm event raises a copy of itself and skips the time and limit
				// checks below. The event text and the message fragment are joined with " - " only
				// when both are non-empty, so "Queue full" and "node 2" give "Queue full - node
				// 2".
				BCGAlarmMessageObject alarmObj = null;
				if (BCGLogUtils.isTrace()) {
					BCGLogUtils.recordLoggingTrace(new String[] {this.formatName(), 
						"(logger ", 
						loggerName, 
						") generate AlarmAlways: ", eventObject.toString() } );
				}
				try {
					StringBuffer buf = new StringBuffer();
					buf.append(bcgEvent.getText());
					// append fragment if provided
					String messageText = eventObject.getMessageText();
					if (buf.length() > 0 && messageText != null && messageText.length() > 0) {
						buf.append(" - ");
					}
					if (messageText != null) {
						buf.append(messageText);
					}
					alarmObj = new BCGAlarmMessageObject(null, buf.toString());  
					if (bcgEvent.isAlarmUsingSNMP()) {
						alarmObj.setAlarmSNMP(true, bcgEvent.getTrapNumberAsInt());
					}
					alarmObj.setCarrierCode(eventObject.getCarrierCode());
					alarmObj.setTagArray(eventObject.getTagArray());
					alarmObj.setValueArray(eventObject.getValueArray());
				} catch (InstantiationException e) {
					if (BCGLogUtils.isFailure()) {
						BCGLogUtils.recordLoggingFailure(new String[] {this.formatName(), 
								"(logger ", 
								loggerName, 
								") Unable to send alarm ",
								eventObject.getEventID()
								}, e);
					}
				}
				if (alarmObj != null) {
					this.sendAlarm(loggerName, alarmObj);
				}
			} else {
				// The event's own time limit is checked first. The appender-wide
				// transactionTimeLimit is used only when the event reports no excess. The excess
				// is truncated to int for the alarm, so 250.7 becomes 250.
				float timeOver = bcgEvent.checkTxTimeExceeded(eventObject.getTransTime());
				if (timeOver == 0) {
					timeOver = this.checkTxTimeExceeded(eventObject.getTransTime());
				}
				if (timeOver > 0) {
					BCGAlarmMessageObject alarmObj = null;
					if (BCGLogUtils.isTrace()) {
						BCGLogUtils.recordLoggingTrace(new String[] {this.formatName(), 
							"(logger ", 
							loggerName, 
							") generate ", "TransactionTimeLimitExceeded", ": ", 
							eventObject.toString() } );
					}
					try {
						alarmObj = new BCGAlarmMessageObject("TransactionTimeLimitExceeded", eventObject.toString());
						if (bcgEvent.isAlarmUsingSNMP()) {
							alarmObj.setAlarmSNMP(true, bcgEvent.getTrapNumberAsInt());
						}
						alarmObj.setTransTime((int) timeOver);
					} catch (InstantiationException e) {
						if (BCGLogUtils.isFailure()) {
							BCGLogUtils.recordLoggingFailure(new String[] {this.formatName(), 
									"(logger ", 
									loggerName, 
									") Unable to send alarm ",
									"TransactionTimeLimitExceeded", " for ",
									eventObject.getEventID()
									}, e);
						}
					}
					if (alarmObj != null) {
						this.sendAlarm(loggerName, alarmObj);
					}
				}
				// send alarm if limit violated
				if (eventObject.isLimitViolated()) {
					BCGAlarmMessageObject alarmObj = null;
					if (BCGLogUtils.isTrace()) {
						BCGLogUtils.recordLoggingTrace(new String[] {this.formatName(), 
							"(logger ", 
							loggerName, 
							") generate ", "LimitExceed", ": ", 
							eventObject.toString() } );
					}
					try {
						alarmObj = new BCGAlarmMessageObject(null, eventObject.formatExceedLimitText(limit));
					} catch (InstantiationException e) {
						if (BCGLogUtils.isFailure()) {
							BCGLogUtils.recordLoggingFailure(new String[] {this.formatName(), 
									"(logger ", 
									loggerName, 
									") Unable to send alarm ",
									"LimitExceed", " for ",
									eventObject.getEventID()
									}, e);
						}
					}
					if (alarmObj != null) {
						if (bcgEvent.isAlarmUsingSNMP()) {
							alarmObj.setAlarmSNMP(true, bcgEvent.getTrapNumberAsInt());
						}
						alarmObj.setCarrierCode(eventObject.getCarrierCode());
						this.sendAlarm(loggerName, alarmObj);
					}
				}
			}
		}
	} //generateAlarms
     
    /**
     * Does this appender require a layout.
     */
    public boolean requiresLayout() {
        return true;
    }

    /**
     * Sets the layout for appender.
     *
     * @param layout Layout
     */
    public void setLayout(final Layout layout) {
        // While the layout changes, the write timer is cancelled with a negative delay. Counts
        // gathered so far are flushed with the old layout, the new layout's peg count restarts,
        // and the timer is scheduled again. All of this holds synchWriteObj, which writeEvents
        // also takes, so no timer write can run between these steps.
        if (!this.closed) {
            synchronized (synchWriteObj) {
                if (timerWriteFile != null) {
                	timerWriteFile.startWriteEventsTask(-1);
                }
                writeEvents();
                super.setLayout(layout);
                startWriteFileInterval();
                if (timerWriteFile != null) {
                	timerWriteFile.startWriteEventsTask(calculateNextWriteTime() * 1000);
                }
            }
        }
	} //setLayout

	/**
	 * Set Event Layout.
	 *
	 * @param className String
     * @throws Exception
	 */
	public void setEventLayout(final String className) throws Exception {
		// Config bean values take precedence. A setter fills a bean field only while that field is
		// unset (null, 0 or -1 depending on the field), but still applies its argument to the
		// running appender.
		if (configObj != null && configObj.getEventLayout() == null) {
			configObj.setEventLayout(className);
		}
		// Class names are compared ignoring case. Loading the current layout class again is
		// skipped, so counts are not flushed needlessly.
		Layout currentLayout = this.getLayout();
		// use current
		if (currentLayout != null && className.equalsIgnoreCase(currentLayout.getClass().getName())) {
			return;
		}
		//set property to BCGEventAppender & and its type
		try {
			// Errors from loading or instantiating the class are logged and rethrown.
			Layout newlayout = (Layout) Loader.loadClass(className).
				newInstance();
			if (newlayout != null) {
				synchronized (this.synchWriteObj) {
					this.setLayout(newlayout);
					this.activateOptions();
				}
			}
		} catch (Exception oops) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to set [eventLayout]: "}, oops);
			}
			throw oops;
		}
	} //setEventLayout
    
    public void setEventLogFileInterval(final String interval) throws Exception {
		if (activated) {
			// Takes the new interval from the config bean and reschedules only if it differs from
			// the cached value. The write timer realigns from now, not from its last run.
			if (configObj.getEventLogFileIntervalSeconds() == eventLogFileInterval) {
				return;
			}
			eventLogFileInterval = configObj.getEventLogFileIntervalSeconds();
			try {
				synchronized (timerWriteFile) {
					timerWriteFile.startWriteEventsTask(calculateNextWriteTime() * 1000);
				}
			} catch (Exception e) {
				if (BCGLogUtils.isFailure()) {
					BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to set [eventLogFileInterval]: "}, e);
				}
				throw e;
			}
		}
    } //setEventLogFileInterval
    
    public void setEventLogFileWriteTime(final int time) throws Exception {
		if (configObj != null && configObj.getEventLogFileWriteTime() == 0) {
			configObj.setEventLogFileWriteTime(time);
		}
		// A write hour of 0 or less, or a call before activation, only updates the bean. The
		// reschedule reads the hour from the bean, so the value passed here matters only when the
		// bean held 0.
		if (time > 0 && activated) {
			try {
				synchronized (timerWriteFile) {
					timerWriteFile.startWriteEventsTask(calculateNextWriteTime() * 1000);
				}
			} catch (Exception e) {
				if (BCGLogUtils.isFailure()) {
					BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to set [eventLogFileWriteTime]: "}, e);
				}
				throw e;
			}
		}
    } //setEventLogFileWriteTime
    
    public void setEventCurrentPegCountInterval(final String interval) throws Exception {
		// reset interval
		if (activated) {
			long newInterval = configObj.getEventCurrentPegCountIntervalSeconds();
			if (newInterval == eventCurrentPegCountInterval) {
				return;
			}
			eventCurrentPegCountInterval = newInterval;
			try {
				synchronized (timerReset) {
					// adjustDelay keeps the time already waited. A shorter interval may fire at
					// once, while a longer one extends the current wait.
					timerReset.startResetCurrentTask(adjustDelay(timerReset.lastRun, eventCurrentPegCountInterval * 1000));
				}
			} catch (Exception e) {
				if (BCGLogUtils.isFailure()) {
					BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to set [eventLogCurrentPegCountInterval]: "}, e);
				}
				throw e;
			}
		}
    } //setEventCurrentPegCountInterval
    
    public void setEventAnalyzeInterval(final String interval) throws Exception {
		// reset interval
		if (activated) {
			long newInterval = configObj.getEventAnalyzeIntervalSeconds();
			if (newInterval == eventAnalyzeInterval) {
				return;
			}
			eventAnalyzeInterval = newInterval;
			try {
				synchronized (timerAnalyze) {
					timerAnalyze.startAnalyzeEventsTask(adjustDelay(timerAnalyze.lastRun, eventAnalyzeInterval * 1000));
				}
			} catch (Exception e) {
				if (BCGLogUtils.isFailure()) {
					BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to set [eventLogAnalyzeInterval]: "}, e);
				}
				throw e;
			}
		}
    } //setEventAnalyzeInterval
    
    public void setEventLogFileName(final String name) {
		if (configObj != null && configObj.getEventLogFileName() == null) {
			configObj.setEventLogFileName(name);
		}
		if (layout != null && layout instanceof ETLFileLayout) {
			// substVars expands ${...} references from system properties, since no Properties
			// object is passed.
			String strFileName = OptionConverter.substVars(name, null);
			((ETLFileLayout)layout).setEtlFileName(strFileName);
		}
    } //setEventLogFileName
    
    public void setEventLogFileSeparator(final String sep) {
		if (configObj != null && configObj.getEventLogFileSeparator() == null) {
			configObj.setEventLogFileSeparator(sep);
		}
		// The legacy layout keeps its own field separator.
		if (layout != null && layout instanceof ETLFileLayout &&
				!(layout instanceof ETLFileLegacyLayout)) {
			((ETLFileLayout)layout).setFieldSeparator(sep);
		}
    } //setEventLogFileSeparator
    
    /**
     * Returns the class name of configured Event Layout object.
     * 
     * @return String Event Layout
     */
    public String getEventLayout() {
    	if (configObj == null) {
    		// get layout class
    		Class clazz = etlLayoutClass;
    		// The default layout's class is looked up once and cached in a static field. If the
    		// class is missing, the error is rethrown as NoClassDefFoundError.
    		if (clazz == null) {
    			try {
					clazz = Class.forName("net.belsania.common.jmon.monitor.ETLFileLayout");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				etlLayoutClass = clazz;
    		}
    		return clazz.getName();
    	}
        return configObj.getEventLayout();
    } //getEventLayout

    /**
     * Defaults without a config bean are: a 1800 s file interval, write hour 8, a 300 s
     * current-count interval, a 60 s analysis interval, file name "Default" and separator ":".
     */
    public String getEventLogFileInterval() {
    	if (configObj == null) {
    		return BCGLogUtils.secondsToStringInterval(DEFAULT_WRITE_ETL_INTERVAL);
    	}
    	return configObj.getEventLogFileInterval();
    } //getEventLogFileInterval
    
    public int getEventLogFileWriteTime() {
    	if (configObj == null) {
    		return DEFAULT_WRITE_ETL_TIME;
    	}
    	return configObj.getEventLogFileWriteTime();
    } //getEventLogFileWriteTime
    
    public String getEventCurrentPegCountInterval() {
    	if (configObj == null) {
    		return BCGLogUtils.secondsToStringInterval(DEFAULT_CURRENT_INTERVAL);
    	}
    	return configObj.getEventCurrentPegCountInterval();
    } //getEventCurrentPegCountInterval
    
    public String getEventAnalyzeInterval() {
    	if (configObj == null) {
    		return BCGLogUtils.secondsToStringInterval(DEFAULT_ANALYZE_INTERVAL);
    	}
    	return configObj.getEventAnalyzeInterval();
    } //getEventAnalyzeInterval
    
    public String getEventLogFileName() {
    	if (configObj == null) {
    		return "Default";
    	}
    	return configObj.getEventLogFileName();
    } //getEventLogFileName
    
    public String getEventLogFileSeparator() {
    	if (configObj == null) {
    		return ":";
    	}
    	return configObj.getEventLogFileSeparator();
    } //getEventLogFileSeparator
    
    /**
     * Sets transaction time limit.
     * 
     * @param limit transaction time limit
     */
    public void setTransactionTimeLimit(final long limit) {
		// A value of -1 means no limit, both in the bean and in checkTxTimeExceeded.
		if (configObj != null && configObj.getTransactionTimeLimit() == -1) {
			configObj.setTransactionTimeLimit(limit);
		}
    } //setTransactionTimeLimit
    
    /**
     * Returns transaction time limit.
     * 
     * @return transaction time limit
     */
    public long getTransactionTimeLimit() {
    	if (configObj == null) {
    		return -1L;
    	}
    	return configObj.getTransactionTimeLimit();
    } //getTransactionTimeLimit
    
    /**
     * Returns difference between transaction time limit and current transaction time.
     * 
     * @return difference between transaction time limit and current transaction time
     */
    private float checkTxTimeExceeded(long txTime) {
    	long txTimeLimit = this.getTransactionTimeLimit();
    	// Example: a limit of 500 and a transaction time of 750 give 250. A time at or below the
    	// limit, or a limit of -1, gives 0.
    	if (txTimeLimit != -1 && txTime > txTimeLimit) {
    		return txTime - txTimeLimit;
    	}
    	return 0;
    } //checkTxTimeExceeded

    /**
     * Close the appender.
     */
    public void close() {
    	if (this.closed) {
    		if (BCGLogUtils.isTrace())
    			BCGLogUtils.recordLoggingTrace(new String[] { this.formatName(), "already closed."});
    		return;
    	}
    	
    	// TODO: is following correct, how to determine if there is only one logger who is using appender?
        if (this.removeClient() <= 0) {
	    	this.stopTimers();
	    	this.writeEvents();
			this.closed = true; 
	    	if (BCGLogUtils.isInfo())
	    		BCGLogUtils.recordLoggingInfo(new String[] { this.formatName(), "closed."});
        }
    } //close

    /**
     * Activate options.
     */
    public void activateOptions(){
    	// Runs only once, and does nothing without a config bean. Intervals are cached before
    	// startTimers uses them. Errors from the field setters are ignored so the timers still
    	// start. setEventLogFileWriteTime does not reschedule here because activated is still
    	// false.
    	if (configObj != null && !activated) {
    		try {
	    		eventAnalyzeInterval = configObj.getEventAnalyzeIntervalSeconds();
	    		eventCurrentPegCountInterval = configObj.getEventCurrentPegCountIntervalSeconds();
	    		eventLogFileInterval = configObj.getEventLogFileIntervalSeconds();
				// Set fields:
	        	this.setEventLogFileName(this.getEventLogFileName());
	        	this.setEventLogFileSeparator(this.getEventLogFileSeparator());
				this.setEventLogFileWriteTime(this.getEventLogFileWriteTime());
	    	} catch (Exception e) {}
	    	super.activateOptions();
			this.startWriteFileInterval();
	    	this.startTimers();
			activated = true; 
	    	if (BCGLogUtils.isInfo())
	    		BCGLogUtils.recordLoggingInfo(new String[] { this.formatName(), " activated."});
    	}
    } //activateOptions

    /**
     * Writes header.
     *
     * @param qw QuietWriter
     */
    private void writeHeader(QuietWriter qw) {
        if (layout != null) {
			String str=layout.getHeader();
			if (str != null && qw != null) {
				qw.write(str);
			}
		}
    } //writeHeader
    
    /**
     * Process event.
     * 
    */
    private BCGEventLimit processEvent (LoggingEvent loggingEvent) {
    	// Looks for the event's entry under this logger, then each ancestor, then Default. If none
    	// exists, a new entry is registered under the nearest logger with a module config bean, or
    	// under Default. parentBuf is changed only by isParentExists, so that call must move it to
    	// the parent for these loops to end.
    	BCGEventMessageObject eventObject = (BCGEventMessageObject)loggingEvent.getMessage();
    	String eventId = eventObject.getEventID();
    	if (eventId == null || eventId.length() == 0) {
    		return null;
    	}
    	
		String moduleName = loggingEvent.getLoggerName();
		BCGEventEx group = getBCGEventEx(eventId, moduleName);
		// check if parents has definitions
		if (group == null) {
			StringBuffer parentBuf = new StringBuffer(moduleName);
			// process future (and existing) parents
			while (BCGLogUtils.isParentExists(parentBuf)) {
				// check for existence of previous event
				group = getBCGEventEx(eventId, parentBuf.toString());
				if (group != null) {
					break;
				}
			}
			// use default settings if any
			if (group == null) {
				group = getBCGEventEx(eventId, "Default");
			}
			if (group == null) {
				// use original module name if no definition was found
				String strModuleName = moduleName;
				// add events to the map
				BCGConfigModuleBean moduleConfig = BCGLogger.findLogger(strModuleName).getConfigModuleBean();
				if (moduleConfig == null) {
					parentBuf = new StringBuffer(strModuleName);
					// process future (and existing) parents
					while (BCGLogUtils.isParentExists(parentBuf)) {
						// check for existence of previous event
						BCGLogger parentLogger = BCGLogger.findLogger(parentBuf.toString());
						if (parentLogger != null) {
							moduleConfig = parentLogger.getConfigModuleBean();
						}
						if (moduleConfig != null) {
							break;
						}
					}
					if (moduleConfig != null) {
						strModuleName = parentBuf.toString();
					}
				}
				if (moduleConfig == null) {
					BCGLogger logger = BCGLoggerConfig.getDefaultBCGLogger();
					if (logger != null) {
						strModuleName = "Default";
						moduleConfig = logger.getConfigModuleBean();		
					}
				}
				if (moduleConfig != null) {
					String file = moduleConfig.getPersistentStorage();
					// put into list
					group = this.addBCGEventEx(eventId, strModuleName, file);
				}
			}
		}
		if (group != null) {
			eventObject.setBCGEvent(group.getManagedEvent());
			// Counting uses the original logger name, whichever entry was chosen.
			return group.processEvent(loggingEvent.timeStamp, eventObject, moduleName);
    	}			
		return null;
    } //processEvent
     
    /**
     * Write events.
     */
	private void writeEvents() {
		// Trying to find appender loggers and exclude loggers with no events
		Vector loggers = BCGLoggerConfig.getAppenderLoggers(this, 2);
		// Process closed loggers now as they will be removed at logger.close()
		synchronized (closedLoggers) {
			// Loggers closed since the last write are merged in so their counts are still written.
			// The list is drained even when there is no layout.
			while (!closedLoggers.isEmpty()) {
				String name = (String)closedLoggers.remove(0);
				if (!loggers.contains(name)) {
					loggers.add(name);
				}
			}
		}
		if (layout == null) {
            return;
        }
		if (BCGLogUtils.isTrace()) {
    		BCGLogUtils.recordLoggingTrace(new String[] { "writeEvents ThreadID=", JreUtilities.getThreadId(Thread.currentThread(), false) } );
		}
    	synchronized (this.synchWriteObj) {
    		// get file name first
    		String fileName = null;
    		if (layout != null && layout instanceof ETLFileLayout) {
    			// An ETL layout builds the file name itself; otherwise the configured name is used
    			// as is.
    			fileName = ((ETLFileLayout)layout).formatETLFileName();
    		}
    		else if (configObj == null) { 
    			fileName = "Default";
    		} else {
    			fileName = configObj.getEventLogFileName();
    		}
			FileOutputStream ostream = null;
			try {
				// The file is truncated, not appended to. If opening fails, missing parent
				// directories are created once and the open is tried again. If the directory
				// already exists or cannot be made, the first error is logged and nothing is
				// written.
				ostream = new FileOutputStream(fileName, false);
			} catch(FileNotFoundException ex) {
			    String parentName = new File(fileName).getParent();
				if (parentName != null) {
			        File parentDir = new File(parentName);
					if(!parentDir.exists() && parentDir.mkdirs()) {
						try {
							ostream = new FileOutputStream(fileName, false);
						} catch(FileNotFoundException e) {
							if (BCGLogUtils.isFailure()) {
								BCGLogUtils.recordLoggingFailure(new String[] { "Failed to open ETL file stream:"}, e);
							}
						}
					} else {
						if (BCGLogUtils.isFailure()) {
							BCGLogUtils.recordLoggingFailure(new String[] { "Failed to open ETL file stream:"}, ex);
						}
					}
				} else {
					if (BCGLogUtils.isFailure()) {
						BCGLogUtils.recordLoggingFailure(new String[] { "Failed to open ETL file stream:"}, ex);
					}
				}
			}
			if (ostream != null) {
				// The header is written and flushed before any event lines.
				QuietWriter qw = new QuietWriter(new OutputStreamWriter(ostream), errorHandler);
				try {
					this.writeHeader(qw);
					qw.flush();
					// group by module
					String strGroupBy = this.getGroupEventsBy();
					// check if some kind of service is requested
					if (strGroupBy.equalsIgnoreCase("%AppId") || 
						strGroupBy.equalsIgnoreCase("%ServiceId:%AppId")) {
						// Service-style grouping passes a group id formatted with an empty value. Any
						// other grouping string goes to flushGroupEvents unchanged.
						String groupId = BCGLogUtils.formatGroupId(strGroupBy, ""); 
						// Locks are taken in the order synchWriteObj, then eventConfigObjs. Each entry
						// is flushed at most once, because the first logger whose key prefix matches
						// wins.
						synchronized (BCGLoggerConfig.eventConfigObjs) {
							// Get the iterator
							Iterator iterEv = BCGLoggerConfig.eventConfigObjs.keySet().iterator();
							while (iterEv.hasNext()) {
								// get the key and value
								String keyEv = (String)iterEv.next();
		    					// get the iterator to iterate though this list
		    					for (int i = 0; i < loggers.size(); i++) {
		    						String loggerKey = ManagedObjectKey.formatEventKeyModule((String)loggers.elementAt(i));
		    						if (keyEv.startsWith(loggerKey)) {
										// get the BCGEvent
										BCGEventEx group = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(keyEv);
										if (group != null && layout instanceof ETLFileLayout) {
											group.flushGroupEvents( (ETLFileLayout)layout, qw, groupId);
										}
										break;
		    						}
		    					}
							}
						}
					}
					else {
						synchronized (BCGLoggerConfig.eventConfigObjs) {
							// Get the iterator
							Iterator iterEv = BCGLoggerConfig.eventConfigObjs.keySet().iterator();
							while (iterEv.hasNext()) {
								// get the key and value
								String keyEv = (String)iterEv.next();
		    					// get the iterator to iterate though this list
		    					for (int i = 0; i < loggers.size(); i++) {
		    						String loggerKey = ManagedObjectKey.formatEventKeyModule((String)loggers.elementAt(i));
		    						if (keyEv.startsWith(loggerKey)) {
										// get the BCGEvent
										BCGEventEx group = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(keyEv);
										if (group != null && layout instanceof ETLFileLayout) {
											group.flushGroupEvents(strGroupBy, (ETLFileLayout)layout, qw);
										}
										break;
		    						}
		    					}
							}
						}
					}
					qw.flush();
				} finally {
					// The file is closed even when writing a group fails.
					try {
						qw.close();
					} catch (IOException e) {
						if (BCGLogUtils.isFailure()) {
							BCGLogUtils.recordLoggingFailure(new String[] { "Failed to close ETL writer:"}, e);
						}
					}
				}
			}
			// The peg count restarts even when the file could not be opened, so the next period
			// starts now.
			this.startWriteFileInterval();
    	}
	} //writeEvents
	
	/**
	 * Analyze all events.
	 */
	protected void analyzeAll() {
		if (BCGLogUtils.isInfo()) {
			BCGLogUtils.recordLoggingInfo(new String[] { "Analyzing event counters"});
		}
    	HashMap eventAppenders = BCGLoggerConfig.getAllEventAppenders();
    	// Only loggers mapped to this appender are analyzed; if there are none, nothing is done.
    	Vector loggers = (Vector) eventAppenders.get(this);
    	if (loggers == null) {
    		return;
    	}
    	// Alarms are sent once the event map is released: logging one takes the logger's lock, and a
    	// logging thread holds that lock when it registers a new event in the map.
    	Vector alarms = new Vector();
		synchronized (BCGLoggerConfig.eventConfigObjs) {
			// Get the iterator
			Iterator iterEv = BCGLoggerConfig.eventConfigObjs.keySet().iterator();
			while (iterEv.hasNext()) {
				// get the key and value
				String keyEv = (String)iterEv.next();
				// get the iterator to iterate though this list
				for (int i = 0; i < loggers.size(); i++) {
					String loggerKey = ManagedObjectKey.formatEventKeyModule((String)loggers.elementAt(i));
					if (keyEv.startsWith(loggerKey)) {
						// get the group
						BCGEventEx group = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(keyEv);
						if (group != null) {
							StringBuffer bufModule = new StringBuffer();
							// analyze
							BCGAlarmMessageObject alarmObject = analyzeGroup(group, bufModule);
							if (alarmObject != null) {
								alarms.add(new Object[] {bufModule.toString(), alarmObject});
							}
						}
						break;
					}
				}
			}
		}
		for (int i = 0; i < alarms.size(); i++) {
			Object[] alarm = (Object[]) alarms.elementAt(i);
			this.sendAlarm((String) alarm[0], (BCGAlarmMessageObject) alarm[1]);
		}
	} //analyzeAll
    
	/**
	 * Reset current events counters.
	 */
	protected void resetCurrentCounters() {
    	// Only counters of loggers mapped to this appender are cleared.
    	HashMap eventAppenders = BCGLoggerConfig.getAllEventAppenders();
    	Vector loggers = (Vector) eventAppenders.get(this);
    	if (loggers == null) {
    		return;
    	}
		synchronized (BCGLoggerConfig.eventConfigObjs) {
			// Get the iterator
			Iterator iterEv = BCGLoggerConfig.eventConfigObjs.keySet().iterator();
			while (iterEv.hasNext()) {
				// get the key and value
				String keyEv = (String)iterEv.next();
				// get the iterator to iterate though this list
				for (int i = 0; i < loggers.size(); i++) {
					String loggerKey = ManagedObjectKey.formatEventKeyModule((String)loggers.elementAt(i));
					if (keyEv.startsWith(loggerKey)) {
						BCGEventEx group = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(keyEv);
						if (group != null) {
							group.resetCurrentCounters();
						}
						break;
					}
				}
			}
		}
	} //resetCurrentCounters

	/**
	 * Sends alarm through the logger with the given name.
	 * 
	 * @param loggerName name of the logger
	 * @param alarmObject AlarmMessageObject
	 */
	private void sendAlarm(String loggerName, BCGAlarmMessageObject alarmObject) {
		// The alarm is logged through the named logger like any other event.
		BCGLogger logger = BCGLogger.getBCGLogger(loggerName);
		logger.logEvent(alarmObject, null);
	} //sendAlarm
	
	//following section supports JMX notification
	
	/**
	 * returns a set of attribute names for which the Appender sends notifications when they change.
	 * 
	 * @return list of attributes to monitor
	 */

	private Vector getAttributeNames() {
		Vector attrs = new Vector();    
		attrs.add("eventLayout");
		attrs.add("eventAnalyzeInterval");
		attrs.add("eventCurrentPegCountInterval");
		attrs.add("eventLogFileInterval");
		attrs.add("eventLogFileWriteTime");
		attrs.add("eventLogFileName");
		attrs.add("eventLogFileSeparator");
		attrs.add("transactionTimeLimit");
		attrs.add("groupEventsBy");
		return attrs;
	} //getAttributeNames
	
	
	/**
	 * Returns filter for the notification. Filter specifies which Attributes to monitor.
	 * 
	 * @return filter for notification
	 */
	public AttributeChangeNotificationFilter getAttributeChangeNotificationFilter() {
		AttributeChangeNotificationFilter filter = new AttributeChangeNotificationFilter();
		// Starts with every attribute disabled, so only the listed ones pass the filter.
		filter.disableAllAttributes();
		Enumeration attrs = this.getAttributeNames().elements();
		while (attrs.hasMoreElements()) {
			filter.enableAttribute((String)attrs.nextElement());
		}
		return filter;
	} //getAttributeChangeNotificationFilter

	 /*
	 * (non-Javadoc)
	 * 
	 * @see javax.management.NotificationListener#handleNotification(javax.management.Notification,
	 *      java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object object) {
		BCGLogUtils.recordNotification(notification, object, this.formatName());
		if (notification instanceof javax.management.AttributeChangeNotification) {
			AttributeChangeNotification attrNotification = (AttributeChangeNotification) notification;
			String attrName = attrNotification.getAttributeName();
			String newValue = attrNotification.getNewValue().toString();
			String oldValue = (attrNotification.getOldValue() == null)
			                  ? null : attrNotification.getOldValue().toString();
			// Values are compared as strings ignoring case, so a change of case alone is not
			// applied; a null old value, as on a first setting, counts as a change. PropertySetter maps the attribute name to the matching setter, for example
			// eventAnalyzeInterval to setEventAnalyzeInterval.
			if( !newValue.equalsIgnoreCase(oldValue)) {
				new PropertySetter(this).setProperty(attrName, newValue); 
			}
		}
	} //handleNotification

	/**
	 * Returns next write time in seconds, calculated based on configuration parameters.
	 * 
	 * @return next write time in seconds
	 */
	private long calculateNextWriteTime() {
		if (configObj == null) {
			return -1;
		}
		// Returns the seconds until the next write. Writes fall on the write hour plus whole
		// multiples of the interval, counted from epoch seconds, which are UTC. Example: hour 8
		// gives 28800, with an interval of 1800 and now 1000000. Then (1000000-28800)/1800 = 539,
		// so count is 540, and next = 540*1800+28800-1000000 = 800. The +1 keeps the result in
		// 1..interval, so a write that just ran is not repeated at once.
		long nowTime = System.currentTimeMillis() / 1000;
		long nowTemp = nowTime;
		
		// hours to seconds
		int scheduledTOD = this.getEventLogFileWriteTime() * 60 * 60;
		long interval = configObj.getEventLogFileIntervalSeconds();
		// An interval below 1 second falls back to one day.
		if (1 > interval) {
				interval = SECONDS_PER_DAY;
		}
		
		if (nowTemp < scheduledTOD) {
			nowTemp += SECONDS_PER_DAY;
		}
		
		long count = (nowTemp - scheduledTOD) / interval + 1;
		
		long next = (count * interval + scheduledTOD) - nowTime;
		// A wait longer than a day is shortened by one day.
		if (SECONDS_PER_DAY < next) {
			next -= SECONDS_PER_DAY;
		}
		BCGLogUtils.recordLoggingTrace(new String[] { this.formatName(), "next event file will be written in ", String.valueOf(next), " seconds"} );
		return next;
	} //calculateNextWriteTime

	/**
	 * Sets field to group events by.
	 * @param name field name
	 */
	public void setGroupEventsBy(final String name) throws Exception {
		if (configObj != null && configObj.getGroupEventsBy() == null) {
			configObj.setGroupEventsBy(name);
		}
		try {
			synchronized (synchWriteObj) {
				// Counts collected under the old grouping are written before the change takes
				// effect.
				this.writeEvents();
				this.activateOptions();
			}
		} catch (Exception oops) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to set [groupEventBy]: "}, oops);
			}
			throw oops;
		}
	} //setGroupEventsBy
	
	/**
	 * Gets field to group events by.
	 * @return field name to group events by
	 */
	public String getGroupEventsBy() {
		if (configObj == null) {
			return "%ModuleId";
		}
		return configObj.getGroupEventsBy();
	} //getGroupEventsBy
	
	/**
	 * Returns delay between two events depending on old delay and last time event was run
	 * @return adjusted delay between two events
	 */
	long adjustDelay(long lastRun, long delay) {
        long adjDelay = 0;
        long now = System.currentTimeMillis();
        // Example: a delay of 60000 ms with the last run 20000 ms ago gives 40000. If the delay
        // has already passed, or lastRun is still 0, the result is 0 and the task runs at once.
        if ((now - lastRun) < delay) {
            adjDelay = delay - (now - lastRun);
        } 
		if (BCGLogUtils.isTrace()) {
      		BCGLogUtils.recordLoggingTrace(new String[] { "adjDelay=", String.valueOf(adjDelay)});
		}
        return adjDelay;
    } //adjustDelay

	void writeEventsNow() {
		if (!activated) return;
		if (BCGLogUtils.isTrace())
			BCGLogUtils.recordLoggingTrace(new String[] { this.formatName(), " writing events..." } );
		try {
			synchronized (timerWriteFile) {
				// A delay of 0 writes at once; the task then reschedules itself on the normal
				// write time.
				timerWriteFile.startWriteEventsTask(0);
			}
		}
		catch (Exception e) {
			if (BCGLogUtils.isFailure()) {
    			BCGLogUtils.recordLoggingFailure(new String[] { this.formatName(), " unable to write events to the file : "}, e);
    		}
		}
	} //writeEventsNow	
	
	/**
     * Adds client.
     */
	public int addClient() {
		// The client count is kept in the config bean and changed under its lock. Without a bean,
		// 0 is returned.
		int n = 0;
		if( configObj == null)
			return n;
		synchronized(configObj) {
			n = configObj.addClient();
		}
		return n;
	} //addClient
	
	/**
     * Removes client.
     */
	public int removeClient() {
		int n = 0;
		if (configObj != null) {
			synchronized(configObj) {
				n = configObj.removeClient();
			}
		}
		return n;
	} //removeClient
		
	/**
	 * Analyze group.
	 * 
	 * @param group 
	 * @param bufModuleName optional module name for created alarm
	 * @return alarm according to limit if violated or null if there no violation
	 */
	protected BCGAlarmMessageObject analyzeGroup(BCGEventEx group, StringBuffer bufModuleName) {
		BCGAlarmMessageObject alarmObject = null;
		BCGEventLimit limit = group.analyze();

		// Only a group that has not yet sent an alarm raises one. The flag is set before the alarm
		// is built, so a failed build is not retried.
		if (limit != null && !group.sentAlarm) {
			group.sentAlarm = true;
			// set alarm if there is none
			
			String eventName = group.getEventName();
			if (eventName != null) {
				// The module name is the part of the managed key after its last module-id token,
				// with that token removed and cut at the last comma. An empty result falls back to
				// Default.
				String managedKey = group.getManagedEvent().getManagedKey();
				int n = managedKey.lastIndexOf(ManagedObjectKey.getModuleId());
				if (n != -1) {
					String moduleName = managedKey.substring(n);
					moduleName = moduleName.replaceAll(ManagedObjectKey.getModuleId(), "");
					n = moduleName.lastIndexOf(",");
					if (n != -1) {
						moduleName = moduleName.substring(0, n);
					}
					if (bufModuleName != null && moduleName != null) {
						bufModuleName.append(moduleName);
					}
				}
			}
			if (bufModuleName != null && bufModuleName.length() == 0) {
				bufModuleName.append("Default");
			}
			try {
				alarmObject = new BCGAlarmMessageObject(null, 
						this.formatNotExceedLimitText(group.getManagedEvent(), limit));
				if (group.getManagedEvent().isAlarmUsingSNMP()) {
					alarmObject.setAlarmSNMP(true, group.getManagedEvent().getTrapNumberAsInt());
				}
			} catch (InstantiationException e) {
				if (BCGLogUtils.isFailure()) {
					BCGLogUtils.recordLoggingFailure(new String[] {this.formatName(), 
						" Failed to instantiate BCGAlarmMessageObject: "}, e);
				}
				return null;
			}
	    	if (alarmObject != null && BCGLogUtils.isTrace()) {
	    		BCGLogUtils.recordLoggingTrace(new String[] {"Alarm generated by analyze event[", 
	    		group.getEventName(), "]."});
	    	}
		}
		return alarmObject;
	} //analyzeGroup
	
	/**
	 * Formats notification text for event counts that does not exceed limits.
	 * 
	 * @param bcgEvent BCGEvent
	 * @param limit BCGLimit
	 * @return not exceed limit text
	 */
	protected String formatNotExceedLimitText(BCGEvent bcgEvent, BCGEventLimit limit) {
		// Example: a limit of 10 over 5 minutes gives "<event> did not exceed limit 10 in 5
		// minutes.", and 1 minute is written in the singular. The result is empty when there is no
		// event, and only the prefix when there is no limit.
		StringBuffer sbuf = new StringBuffer();
		if (bcgEvent != null) {
			sbuf.append(bcgEvent.getEventName());
			sbuf.append(" did not exceed limit ");
			if (limit != null) {
				sbuf.append(limit.getPegLimit());
				sbuf.append(" in ");
				sbuf.append(limit.getMinutes());
				if (limit.getMinutes() == 1) {
					sbuf.append(" minute.");
				} else {
					sbuf.append(" minutes.");
				}
			}
		}
		return sbuf.toString();
	} //formatNotExceedLimitText

	/**
	 * Keeping track of closed loggers.
	 */
	protected void addClosedLogger(String name) {
		synchronized (this.closedLoggers) {
			closedLoggers.add(name);
		}
	} //addClosedLogger

	/**
	 * returns a default severity if none was configured before.
	 * 
	 * @return eventDefaultSeverity
	 */
	public String getEventDefaultSeverity() {
		if (configObj == null) {
			return BCGLevel.toString(BCGLevel.ALL);
		}
		return configObj.getEventDefaultSeverity();
	} //getEventDefaultSeverity

	/**
	 * Sets default severity.
	 * 
	 * @param eventDefaultSeverity
	 */
	public void setEventDefaultSeverity(final String eventDefaultSeverity) {
		if (configObj != null && configObj.getEventDefaultSeverity() == null) {
			configObj.setEventDefaultSeverity(eventDefaultSeverity);
		}
	} //setEventDefaultSeverity
	
} //BCGEventAppender
