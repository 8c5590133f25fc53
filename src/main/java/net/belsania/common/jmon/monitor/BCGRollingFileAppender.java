/*
 * Extends log4j's rolling file appender so each log file name is stamped with the time it was
 * opened. A new file starts when the byte count or record count passes its limit, when a timer
 * fires, when the file name changes, or when archiveNow is called; each of these triggers calls
 * doRollOver with a reason code and reschedules the rollover timer. Settings live in a config
 * bean, set through setConfigBean before activateOptions, and JMX attribute-change notifications
 * become setter calls. After writing, qualifying events raise alarm events, and every event is
 * also passed to any attached appenders.
 */
package net.belsania.common.jmon.monitor;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p><b>BCG implementation of RollingFileAppender.</b></p>
 * <p>This class listens for notifications indicating an Attribute was changed,
 * and then calls the correct setter method so that events logged to file
 * reflect the current property value.</p>
 */
public class BCGRollingFileAppender extends RollingFileAppender
								    implements BCGLogConfigInterface,
    										   BCGAppenderInterface,
    										   AppenderAttachable
{	
    static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
    static final char		BACKUP_INDEX_SEP = '_';
    /**
     * Alarm name for level-triggered alarms, used both for plain messages and for message objects
     * that have no event ID.
     */
    static final String     DEFAULT_ALARM = "GeneralAlarm";
    

    
    /**
     * Timer owned by one appender that holds at most one pending rollover task; startRolloverTask
     * cancels any pending task before scheduling a new one, so restarts never stack up.
     */
    static class RolloverTimer extends Timer
    {	
    	/**
    	 * One-shot task; repeated rollovers come from run scheduling a fresh task through the
    	 * owning timer.
    	 */
    	class RolloverTask extends TimerTask
    	{
    		final RolloverTimer	timer;
    		RolloverTask(RolloverTimer timer)
    		{
    			this.timer = timer;
    		}
            public void run()
            {
				// A closed appender lets the task lapse without rescheduling. Otherwise it rolls
				// over (reason 2) and schedules the next run a full logFileInterval later, without
				// re-aligning to the anchor. The appender lock is taken first, in the order of a
				// logging thread (doAppend, then the writer, then the timer).
				if (!timer.appender.closed)
				{
					synchronized (timer.appender)
					{
						synchronized (timer.appender.timerRollover)
						{
					    	timer.appender.doRollOver(BCGLogMessageVerboseLayout.TIMER_ROLLOVER);
							// startRolloverTask cancels the task that is running now, which does
							// not stop this run, and schedules its replacement.
							timer.appender.timerRollover.startRolloverTask(
								timer.appender.logFileInterval * 1000L);
						}
					}
				}
            }
    	};
        /**
         * The pending task, or null when none is scheduled; the appender's callers synchronize on
         * this timer around changes to it.
         */
        private RolloverTask task;
    	final BCGRollingFileAppender	appender;
    	RolloverTimer(BCGRollingFileAppender appender)
    	{
    		super();
    		this.appender = appender;
    		this.task = null;
    	}
    	/**
    	 * init uses this form with true, so the timer thread does not keep the JVM alive on its
    	 * own.
    	 */
    	RolloverTimer(BCGRollingFileAppender appender, boolean isDaemon)
    	{
    		super(isDaemon);
    		this.appender = appender;
    		this.task = null;
    	}
    	/**
    	 * The delay is in milliseconds. A negative delay leaves no task scheduled; for example, an
    	 * interval of 0 makes getNextCheckInterval return -1, and -1 * 1000 = -1000 only cancels
    	 * the old task.
    	 */
    	void startRolloverTask(long delay)
    	{
    		if (this.task != null)
    		{
    			this.task.cancel();
    			this.task = null;
    		}
    		if (delay >= 0L)
    		{
	    		this.task = new RolloverTask(this);
    			super.schedule(this.task, delay);
    		}
    	}
    	void stopRolloverTask()
    	{
    		if (this.task != null)
    		{
    			this.task.cancel();
    			this.task = null;
    		}
    	}
    }
    
    /**
     * Starts with the verbose layout and no file name; a name is given later through setFile or
     * setLogFileName.
     */
    protected BCGRollingFileAppender()
    {
        super();
        setLayout(new BCGLogMessageVerboseLayout());
        init();
    }
    protected BCGRollingFileAppender(Layout layout, String filename, boolean append)
        throws IOException
    {
        super(layout, filename, append);
        // The file opened above is also the raw name that later rollovers stamp.
        setFile(filename);
        init();
    }
    protected BCGRollingFileAppender(Layout layout, String filename)
        throws IOException
    {
        super(layout, filename);
        setFile(filename);
        init();
    }
    /**
     * log4j's FileAppender.setFile calls this hook each time it opens a file, so every rollover
     * gets a new line-counting writer in place of the plain counting one.
     */
    protected void setQWForFiles(Writer writer)
    {
		this.qw = new LineCountingQuietWriter(writer, errorHandler);
		if (configObj!=null)
		{
			// Each rollover replaces the writer, so the flush line count from the bean is copied
			// into every new one.
			int lineCount = configObj.getFlushLineCount();
			((LineCountingQuietWriter)this.qw).setLineCount(lineCount);
			((CountingQuietWriter)this.qw).setCount(getLogFileMaxSize());
		}
    }
    /**
     * Builds the prefix for diagnostic messages, e.g. "BCGRollingFileAppender[main #1b6d3586] "
     * with a name or "BCGRollingFileAppender[#1b6d3586] " without one; the hex hash code tells
     * apart appenders that share a name.
     */
    private String formatName()
    {
    	StringBuffer buf = new StringBuffer();
    	if (getName() != null)
    	{
        	buf.append("BCGRollingFileAppender");
        	buf.append("[");
        	buf.append(getName());
        	buf.append(" #");
        	buf.append(Integer.toHexString(this.hashCode()));
        	buf.append("] ");
    	}
    	else
    	{
    		buf.append("BCGRollingFileAppender");
    		buf.append("[");
    		buf.append("#");
    		buf.append(Integer.toHexString(this.hashCode()));
    		buf.append("] ");
    	}
    	return buf.toString();
    }
    /**
     * Shared by all constructors; it sets the defaults and creates the rollover timer, which stays
     * idle until a task is started.
     */
    private void init()
    {
	    this.aai = new AppenderAttachableImpl();
	    this.configObj = null;
	    this.activated = false;
	    this.timerRollover = new RolloverTimer(this, true);
	    this.logFileInterval  = DEFAULT_LOG_FILE_INTERVAL;
	    // The default pattern stamps down to the millisecond, so successive rollovers get
	    // different names.
	    this.fileDatePattern = "yyyy-MM-dd-HH-mm-ss-SSS";
	    this.dateFormat = new SimpleDateFormat(fileDatePattern);
	    // Reused Date holding the last file stamp; the four-argument setFile advances it in place.
	    this.now = new Date(System.currentTimeMillis());
        if (BCGLogUtils.isTrace())
        {
			BCGLogUtils.recordLoggingTrace(new String[] {
					formatName(), "initialized."
			});
        }
    }
    /**
     * Casts to BCGConfigLogBean, so any other bean type fails with a ClassCastException; null
     * clears the bean, and otherwise the appender name is copied into it.
     */
    public void setConfigBean(BCGConfigSettingsBean obj)
    {
    	this.configObj = (BCGConfigLogBean) obj;
    	if (obj!=null)
    	this.configObj.setAppenderName(getName());
    }
    public BCGConfigSettingsBean getConfigBean()
    {
    	return this.configObj;
    }
    /**
     * Writes the name into the bean only when the bean has none yet. Variables are substituted,
     * and a rollover happens only when the result differs from the current raw name, ignoring case
     * and surrounding spaces; for example, "app.log " against "APP.LOG" counts as no change.
     */
    public synchronized void setLogFileName(String fileName)
    {
    	if (configObj!=null && configObj.getLogFileName()==null)
    	{
    		configObj.setLogFileName(fileName);
    	}
    	String strFileName = OptionConverter.substVars(fileName, null);
  		if (rawFileName==null || !rawFileName.equalsIgnoreCase(strFileName.trim()))
		{
  			// setFile stores the new raw name and extension only; doRollOver then opens a stamped
  			// file under it.
  			setFile(strFileName);
			synchronized (this.timerRollover)
			{
				this.timerRollover.stopRolloverTask();
		    	this.doRollOver(BCGLogMessageVerboseLayout.NAME_CHANGED_ROLLOVER);
				this.timerRollover.startRolloverTask(
					getNextCheckInterval(this.logFileInterval) * 1000L);
			}
		}
    }
    /**
     * "Default" is returned only without a bean; activateOptions returns early without a bean, so
     * it never passes this placeholder to setLogFileName.
     */
    public String getLogFileName()
    {
    	if (this.configObj==null)
    		return "Default";
    	return this.configObj.getLogFileName();
    }
	/**
	 * The bean value is written only while it still holds -1 (unset). The log4j limit is updated
	 * in every case, and if the current file already holds at least that many bytes a size
	 * rollover happens at once; for example, lowering the limit to 1000 with 5000 bytes written
	 * rolls immediately.
	 */
	public synchronized void setLogFileMaxSize(long fileSize)
	{
	    if (this.configObj!=null
	    && this.configObj.getLogFileMaxSize()==-1L)
	    {
	    	this.configObj.setLogFileMaxSize(fileSize);
	    }
		setMaxFileSize(String.valueOf(fileSize));
	    // With no writer there is no file to check yet; the new limit applies once a file is open.
	    if (this.qw==null) return;
	    synchronized (this.qw)
	    {
			if (fileName != null)
			{
		    	if (((CountingQuietWriter)this.qw).getCount() >= this.maxFileSize)
				this.rollOver();
			}
	    }		
	}
	public long getLogFileMaxSize()
	{
    	if (this.configObj==null)
    		return DEFAULT_MAX_LOGFILE_SIZE;
		return this.configObj.getLogFileMaxSize();
	}
	/**
	 * The argument is not read; the new interval in seconds comes from the bean. An equal value
	 * returns early, and before activation only the field changes, leaving the timer to
	 * activateOptions.
	 */
	public synchronized void setLogFileInterval(String interval) throws Exception
	{
	    long newInterval = this.configObj.getLogFileIntervalSeconds();

	    if (newInterval == this.logFileInterval)
	    	return;

	    this.logFileInterval = newInterval;
	
	    if (!this.activated) return;
	
	    try
	    {
			synchronized (this.timerRollover)
			{
				this.timerRollover.stopRolloverTask();
		    	// The current file is closed and a new one is started, so the new period is
		    	// counted from a fresh file.
		    	this.doRollOver(BCGLogMessageVerboseLayout.TIMER_CHANGED_ROLLOVER);
				this.timerRollover.startRolloverTask(
					getNextCheckInterval(this.logFileInterval) * 1000L);
			}
	    }
	    catch (Exception e)
    	{
	    	if (BCGLogUtils.isFailure())
	    	{
				BCGLogUtils.recordLoggingFailure(
					new String[] { formatName(),
				    " unable to set [eventLogFileInterval]: "}, e);
	    	}
	    	// Rethrown after logging; activateOptions catches it and still starts the timer.
	    	throw e;
    	}
	}
	public String getLogFileInterval()
	{
    	if (this.configObj==null)
    		return "Every hour";
		return this.configObj.getLogFileInterval();
	}
	/**
	 * Sets date format pattern.
	 */
	public void setFileDatePattern(String pattern)
	{
	    this.fileDatePattern = pattern;
	    // formatFileName uses dateFormat, not the pattern string, so the formatter is rebuilt
	    // here; the new pattern applies from the next file opened.
	    this.dateFormat = new SimpleDateFormat(fileDatePattern);	
	}
	/**
	 * Gets date format pattern.
	 * @return date format pattern
	 */
	public String getFileDatePattern() {return this.fileDatePattern;}
	/**
	 * The maxBackupIndex property is ignored by this appender.
	 */
	public void setMaxBackupIndex(int maxBackups)
	{
    	if (BCGLogUtils.isInfo())
		{
    	    BCGLogUtils.recordLoggingInfo(new String[] {
    	    		formatName(),
    	        "property[maxBackupIndex] is ignored."
	    	});
		}
	}
	/**
	 * Only records names; nothing is opened here. fileExt keeps the last dot and what follows it,
	 * e.g. "logs/app.log" gives ".log"; when the name has no dot, the previous extension is kept.
	 */
	public void setFile(String file)
	{
	    String val = file.trim();
	    // The inherited name and rawFileName refer to the same String object, which lets the
	    // four-argument setFile recognise the raw name by reference.
	    super.fileName = val;
	    rawFileName = val;
	    int n = val.lastIndexOf(".");
	    if (n!=-1)
	    	this.fileExt = new String(val.substring(n));
	}
	/**
	 * log4j calls this when it opens the file. A call with the raw name gets a time-stamped name,
	 * and any other name is opened as given.
	 */
	public synchronized void setFile(String fileName, boolean append,
									 boolean bufferedIO, int bufferSize)
		throws IOException
	{
		if (this.rawFileName==fileName) //--- i.e. called with the raw, unformatted name
		{
			// Each stamp is at least a millisecond after the previous one, so a rollover in the
			// same millisecond as the last opening still gets a name of its own.
			this.now.setTime(Math.max(System.currentTimeMillis(), this.now.getTime() + 1));
			this.fileName = formatFileName(fileName, this.now);
		}
		else
			this.fileName = fileName;
	    // The superclass opens the file, installs a new writer through setQWForFiles and writes
	    // the layout header.
	    super.setFile(this.fileName, append, bufferedIO, bufferSize);
	}
	/**
	 * Returns null when either the pattern or the raw name is null. A BCGFileLayout builds the
	 * name itself; otherwise BCGLogUtils combines the raw name, the extension and the formatted
	 * date.
	 */
	protected String formatFileName(String rawName, Date date)
	{
		String file = null;
		if (this.fileDatePattern!=null && rawName!=null)
		{
			String temp = new String(rawName);
			if (getLayout() instanceof BCGFileLayout)
			file = ((BCGFileLayout)getLayout()).formatFileName(temp, date, -1);
			else
			file = BCGLogUtils.formatFileName(
	        	    temp, new String(this.fileExt), this.dateFormat.format(date), 0);
		}
		return file;
	}
	/**
	 * The subAppend() method does the actual writing to the file.
	 * In particular, it appends the whole "event" to the output file.
	 */
	protected void subAppend(LoggingEvent event)
	{
		if (getConfigBean()!=null && !getConfigBean().isEnable())
		return;

    	if (BCGLogUtils.isInfo())
    	{
			BCGLogUtils.recordLoggingInfo(new String[] {
					formatName(), "(logger ", event.getLoggerName(), ") subAppend:",
					event.getMessage().toString()
			});
    	}
		try
		{
			// The write and the record check run under the writer lock, the same lock doRollOver
			// takes, so no other write comes between the count and the rollover.
			synchronized (this.qw)
			{
				super.subAppend(event);
				// After each write the writer's record count is compared with the limit; once it
				// is exceeded, a records rollover happens at once.
				if (this.qw instanceof LineCountingQuietWriter
				&& ((LineCountingQuietWriter)this.qw).isMaxRecordsExceeded(
					getLogFileMaxRecords()))
				this.rollOverRecords();
			}
		}
		catch (Exception e)
		{
	    	if (BCGLogUtils.isFailure())
	    	{
				BCGLogUtils.recordLoggingFailure(new String[] {
					formatName(), "failed subAppend :"
				}, e);
	    	}			
		}
		// A BCGMessageObject goes through the full alarm checks; any other message raises
		// DEFAULT_ALARM with its toString text when its level qualifies.
		Object obj = event.getMessage();
		if (obj instanceof BCGMessageObject)
		{
			generateAlarms((BCGMessageObject)obj, event.getLevel(), event.getLoggerName());
		}
		else
		{
			if (isLogAlarm(event.getLevel()))
			{
				BCGAlarmMessageObject alarmObj = null;
				try
				{
					alarmObj = new BCGAlarmMessageObject(DEFAULT_ALARM, event.getMessage().toString());
				}
				catch (InstantiationException e)
				{
		    		if (BCGLogUtils.isFailure())
		    	    BCGLogUtils.recordLoggingFailure(
		    	    		new String[] { formatName(),
		        			"(logger ", event.getLoggerName(), 
		    	    		") Unable to send alarm [", DEFAULT_ALARM, "]: "}, e);
				}
				if (alarmObj!=null)
				this.sendAlarm(event.getLoggerName(), alarmObj);
			}
		}
	}
	/**
	 * Event message objects and message objects with a non-empty event ID raise no alarm.
	 * Otherwise up to two alarms may be sent: a level alarm, and a TransactionTimeLimitExceeded
	 * alarm when the transaction time is over the limit.
	 */
	protected void generateAlarms(BCGMessageObject msgObject, Level level, String loggerName)
	{
        // if  message was logged as an event, don't send an Alarm...
    	if (msgObject instanceof BCGEventMessageObject) return;
		
		if (msgObject.getEventID()==null || msgObject.getEventID().equals(""))
		{
			if (isLogAlarm(level))
			{
				BCGAlarmMessageObject alarmObj = null;
				try
				{
					alarmObj = new BCGAlarmMessageObject(DEFAULT_ALARM, msgObject.getMessageText());
					alarmObj.setCarrierCode(msgObject.getCarrierCode());
				}
				catch (InstantiationException e)
				{
		    		if (BCGLogUtils.isFailure())
		    	    BCGLogUtils.recordLoggingFailure(
		    	    		new String[] { formatName(),
		        			"(logger ", loggerName, 
		    	    		") Unable to send alarm [AlarmMessage]: "}, e);
				}
				if (alarmObj!=null)
				this.sendAlarm(loggerName, alarmObj);
			}
			//--- verify the transaction time limit
			float timeOver = checkTransTime(msgObject.getTransTime(), false);
			// Only the general limit is checked here. For example, a time of 75 against a limit of
			// 60 gives 15, which goes into the alarm text; a limit of -1 (unset) gives 0, so no
			// alarm is sent.
			if (timeOver > 0)
			{
				BCGAlarmMessageObject alarmObj = null;
				StringBuffer buf = new StringBuffer();
				buf.append(" by ");
				buf.append(BCGLogUtils.formatAsSeconds((int)timeOver));
				buf.append(" seconds (");
				buf.append(msgObject.getMessageText());
				buf.append(")");
				try
				{
					alarmObj = new BCGAlarmMessageObject(
							"TransactionTimeLimitExceeded", buf.toString()
					);
					alarmObj.setCarrierCode(msgObject.getCarrierCode());
				}
				catch (InstantiationException e)
				{
		    		if (BCGLogUtils.isFailure())
		    	    BCGLogUtils.recordLoggingFailure(
		    	    		new String[] { formatName(),
		        			"(logger ", loggerName, 
		    	    		") Unable to send alarm [",
		    	    		"TransactionTimeLimitExceeded", "]: "}, e);
				}
				if (alarmObj!=null)
				this.sendAlarm(loggerName, alarmObj);
			}
		}
	}
	/**
	 * Applies the configured properties and starts the rollover timer.
	 * Does nothing until a config bean has been set.
	 */
	public void activateOptions()
	{
	    // Each setter is called with the bean's current value, which pushes it into the appender
	    // state; setters that only fill unset (-1) bean fields leave the bean as it is.
	    if (this.configObj==null)
	    	return;
	    try
	    {
	        setFlushLineCount(getFlushLineCount());
		    setAlarmLevel(getAlarmLevel());
		    setCreditCardTransactionTimeLimit(getCreditCardTransactionTimeLimit());
		    setTransactionTimeLimit(getTransactionTimeLimit());
		    // The interval is set before the file name, so the timer restart inside setLogFileName
		    // already uses the configured interval.
		    setLogFileInterval(getLogFileInterval());
		    setLogFileMaxSize(getLogFileMaxSize());
	        setLogFileName(getLogFileName());
	        setLogFileRolloverFrom(getLogFileRolloverFrom());
	        // Filter rules are applied only when the bean validates them; otherwise a warning goes
	        // to the application monitor logger if a default logger exists, and to the internal
	        // info trace if not.
	        if (this.configObj.checkFilterRules())
	        {
		        setRules(getRules());
	        }
	        else
	        if (BCGLoggerConfig.getDefaultBCGLogger()!=null)
	        {
	        	StringBuffer buf = new StringBuffer();
	        	buf.append(formatName());
	        	buf.append(": Invalid filter rules.");
	            BCGLogger.getBCGLogger(
	            		BCGLoggerConfig.getAppMonitorLoggerName()).warn(buf.toString());
	        }
	        else
	        if (BCGLogUtils.isInfo())
	        {
				BCGLogUtils.recordLoggingInfo(new String[] {
						formatName(), ": Invalid filter rules."
				});
	        }
	    }
	    catch (Exception e)
	    {
	    	if (BCGLogUtils.isFailure())
	    	{
				BCGLogUtils.recordLoggingFailure(
					new String[] {formatName(), " activateOptions failed: "}, e);
	    	}
	    }
	    // Runs even when a setter threw, and replaces any task that setLogFileName scheduled, now
	    // that the rollover anchor from setLogFileRolloverFrom is in place.
	    synchronized (this.timerRollover)
	    {
	    	this.timerRollover.startRolloverTask(getNextCheckInterval(this.logFileInterval) * 1000L);
	    }
	    if (BCGLogUtils.isInfo())
	    {
			BCGLogUtils.recordLoggingInfo(new String[] {formatName(), " activated."});
	    }
	}
	/**
	 * Rolls over to a new log file and restarts the rollover timer.
	 */
	public void rollOver()
	{
	    if (this.maxFileSize == 0L)
	    	return;
	    if (BCGLogUtils.isInfo())
	    {
	        BCGLogUtils.recordLoggingInfo(new String[] {
	            formatName(), "rolling over count=",
	            String.valueOf(((CountingQuietWriter)this.qw).getCount())
	        });
	    }
		synchronized (this.timerRollover)
		{
			this.timerRollover.stopRolloverTask();
	    	this.doRollOver(BCGLogMessageVerboseLayout.SIZE_ROLLOVER);
			// The timer is realigned from now, so in the unanchored "Start" mode the next timed
			// rollover comes a full interval after this one.
			this.timerRollover.startRolloverTask(getNextCheckInterval(this.logFileInterval) * 1000L);
		}
	}
	/**
	 * Reads the bean directly, so a bean must be set; a limit of 0 turns record rollover off.
	 */
	protected void rollOverRecords()
	{
	    if (this.configObj.getLogFileMaxRecords() == 0)
	    	return;
	    if (BCGLogUtils.isInfo())
	    {
	        BCGLogUtils.recordLoggingInfo(new String[] {
	            formatName(), "rolling over record count=",
	            String.valueOf(this.configObj.getLogFileMaxRecords())
	        });
	    }
		synchronized (this.timerRollover)
		{
			this.timerRollover.stopRolloverTask();
	    	this.doRollOver(BCGLogMessageVerboseLayout.RECORDS_ROLLOVER);
			this.timerRollover.startRolloverTask(getNextCheckInterval(this.logFileInterval) * 1000L);
		}
	}	
	/**
	 * Writes the footer, closes the file, and records the reason in the verbose layout before the
	 * new file is opened under a freshly stamped name.
	 */
	protected void doRollOver(int reason)
	{	
	    // Before any file is opened there is nothing to roll.
	    if (this.qw==null)
	    	return;
	    synchronized (this.qw)
	    {
	    	this.writeFooter();
	    	this.closeFile(); // This will also close the QW.

	    	// Pointing fileName at the same object as rawFileName is what makes setFile stamp a
	    	// new name.
	    	this.fileName = this.rawFileName;
		    try
		    {
	    		if (this.layout instanceof BCGLogMessageVerboseLayout)
	    			((BCGLogMessageVerboseLayout)this.layout).setRolloverReason(reason);
	    	    // append is true, so a file whose name the date pattern repeats is never truncated.
	    	    // The byte count then restarts from its on-disk length, and the line counter is reset.
	    	    this.setFile(this.fileName, true, this.bufferedIO, this.bufferSize);
	    	    File f = new File(this.fileName);
	    	    ((CountingQuietWriter)this.qw).setCount(f.length());
				if (this.qw instanceof LineCountingQuietWriter)
				((LineCountingQuietWriter)this.qw).resetCurrentLineCount();
		    }
		    catch (IOException e)
		    {
	    		if (BCGLogUtils.isFailure())
	    	    BCGLogUtils.recordLoggingFailure(
	    	        new String[] {formatName(), "doRollOver failed:"}, e);
		    }
	    } 
 	}
	/**
	 * Immediately do rollover (close the current log file,
	 * and then open a new log file for appending).
	 */
	public synchronized void archiveNow()
	{
		if (BCGLogUtils.isInfo())
    			BCGLogUtils.recordLoggingInfo(new String[] {formatName(), "archiving now"});
		synchronized (this.timerRollover)
		{
			this.timerRollover.stopRolloverTask();
			this.doRollOver(BCGLogMessageVerboseLayout.MANUAL_ROLLOVER);
			this.timerRollover.startRolloverTask(getNextCheckInterval(this.logFileInterval) * 1000L);
  		}
	}
	/**
	 * @see org.apache.log4j.WriterAppender#close()
	 */
	public synchronized void close()
	{
		if (this.closed)
		{
    		if (BCGLogUtils.isTrace())
    	    BCGLogUtils.recordLoggingTrace(new String[] {formatName(), "already closed."});
			return;
		}
		if (removeClient()<=0)
		{
			super.close();
			// Cancelling the Timer ends its thread, so no further timed rollovers are scheduled.
			this.timerRollover.cancel();
			if (BCGLogUtils.isInfo())
			BCGLogUtils.recordLoggingInfo(new String[]{formatName(), " closed."});
		}
	}
	/**
	 * Activates the underlying file writer on the first logging call
	 * if it has not been opened yet.
	 */
	protected boolean checkEntryConditions()
	{
	    // This class's activateOptions only applies settings and starts the timer; the writer
	    // itself is opened here by log4j's activateOptions on the first event. The activated flag
	    // then lets later interval and rollover-from changes roll the file.
	    if (!this.activated && this.qw==null)
	    {
	    	super.activateOptions();
	    	this.activated = true;
	    }
		return super.checkEntryConditions();
	}
	/**
	 * Does nothing; getAlarmLevel always reads the level from the bean, so a new level takes
	 * effect once the bean holds it.
	 */
	public void setAlarmLevel(String level) throws Exception
	{
		// ignored
	}
	public String getAlarmLevel()
	{
		if (this.configObj==null)
		return String.valueOf(BCGLogConfigInterface.DEFAULT_ALARM_LEVEL);
		return this.configObj.getAlarmLevel();
	}
	/**
	 * An event raises a level alarm when its level is at or above the configured alarm level and
	 * below NOTIFICATION, so notification-level events never alarm; an OFF alarm level turns level
	 * alarms off.
	 */
	protected boolean isLogAlarm(Level logLevel)
	{
		BCGLevel alarmLevel = BCGLevel.toBCGLevel(getAlarmLevel());
		if (alarmLevel.equals(BCGLevel.OFF))
		return false;

		BCGLevel bcgLogLevel = BCGLevel.toBCGLevel(logLevel.toInt());
		if ((bcgLogLevel.isGreaterOrEqual(alarmLevel)) 
		 && (bcgLogLevel.toInt() < BCGLevel.NOTIFICATION.toInt()))
		{
		    return true;
		}
		return false;
	}
	/**
	 * Returns how far time exceeds the limit, or a value of zero or less. The credit-card limit
	 * applies only when requested and positive; otherwise the general limit is used when it is 0
	 * or more, and 0 is returned when it is negative. Example: a time of 130 against a general
	 * limit of 100 gives 30.
	 */
	float checkTransTime(int time, boolean isCreditCard)
	{
		float diff = 0;
		if (isCreditCard && getCreditCardTransactionTimeLimit()>0)
		{
			diff = time - getCreditCardTransactionTimeLimit();
		}
		else
		if (getTransactionTimeLimit() >= 0)
		{
			diff = time - getTransactionTimeLimit();
		}
		return diff;
	}
	private void sendAlarm(String loggerName, BCGAlarmMessageObject alarmObject)
	{
		// The alarm is logged as an event through the logger named like the source event, so it
		// follows that logger's appenders.
		BCGLogger.getBCGLogger(loggerName).logEvent(alarmObject, null);
	}
	/**
	 * Like the other bean setters, writes only into an unset (-1) bean field; the getter reads the
	 * bean on every call.
	 */
	public void setCreditCardTransactionTimeLimit(long limit)
	{
		if (this.configObj!=null 
		&&  this.configObj.getCreditCardTransactionTimeLimit()==-1L)
		this.configObj.setCreditCardTransactionTimeLimit(limit);
	}
	public long getCreditCardTransactionTimeLimit()
	{
		if (this.configObj==null) return -1L;
		return this.configObj.getCreditCardTransactionTimeLimit();
	}
	public void setTransactionTimeLimit(long limit)
	{
		if (this.configObj!=null
		&&  this.configObj.getTransactionTimeLimit()==-1L)
		this.configObj.setTransactionTimeLimit(limit);
	}
	public long getTransactionTimeLimit()
	{
		if (this.configObj==null) return -1L;
		return this.configObj.getTransactionTimeLimit();
	}
	protected ArrayList getRules()
	{
		if (this.configObj==null) return null;
		return this.configObj.getRules();
	}
	/**
	 * Rules reach the appender's first filter only when it is a BCGFilter; otherwise they are
	 * dropped.
	 */
	protected void setRules(ArrayList rules)
	{
		Filter filter = getFilter();
		if (filter!=null && filter instanceof BCGFilter)
		((BCGFilter)filter).setFilterRules(rules);
	}
	/**
	 * Lists nine attributes. With a bean, each is mapped to the bean's alias, so notifications
	 * that carry aliases pass the filter; without one, the plain names are used.
	 */
	private Vector getAttributeNames()
	{
		Vector attrs = new Vector();
		if (this.configObj!=null)
		{
			attrs.add(this.configObj.getAttributeAlias("alarmLevel"));
			attrs.add(this.configObj.getAttributeAlias("transactionTimeLimit"));
			attrs.add(this.configObj.getAttributeAlias("creditCardTransactionTimeLimit"));
			attrs.add(this.configObj.getAttributeAlias("flushLineCount"));
			attrs.add(this.configObj.getAttributeAlias("enable"));
		    attrs.add(this.configObj.getAttributeAlias("logFileInterval"));
			attrs.add(this.configObj.getAttributeAlias("logFileMaxSize"));
		    attrs.add(this.configObj.getAttributeAlias("logFileName"));
		    attrs.add(this.configObj.getAttributeAlias("logFileMaxRecords"));
		}
		else
		{
			attrs.add("alarmLevel");
			attrs.add("transactionTimeLimit");
			attrs.add("creditCardTransactionTimeLimit");
			attrs.add("flushLineCount");
			attrs.add("enable");
		    attrs.add("logFileInterval");
			attrs.add("logFileMaxSize");
		    attrs.add("logFileName");
		    attrs.add("logFileMaxRecords");
		}
		return attrs;
	}
	/**
	 * Starts with every attribute disabled, then enables only those named by getAttributeNames.
	 */
	public AttributeChangeNotificationFilter getAttributeChangeNotificationFilter()
	{
		AttributeChangeNotificationFilter filter = new AttributeChangeNotificationFilter();
		filter.disableAllAttributes();
		Enumeration attrs = getAttributeNames().elements();
		while (attrs.hasMoreElements())
		filter.enableAttribute((String)attrs.nextElement());
		return filter;
	}
	public void handleNotification(Notification notification, Object handback)
	{
	    BCGLogUtils.recordNotification(notification, handback, formatName());
	    if (notification instanceof AttributeChangeNotification)
	    {
	        AttributeChangeNotification attrNotification =
	            (AttributeChangeNotification)notification;
	        // The new value must be non-null; a null old value, as on a first setting, counts as a
	        // change.
	        String newValue=attrNotification.getNewValue().toString();
	        String oldValue=(attrNotification.getOldValue()==null)
	                        ? null : attrNotification.getOldValue().toString();
	        if (!newValue.equalsIgnoreCase(oldValue))
	        {
		    String attr = null;
		    // The alias is mapped back to a property name, which PropertySetter turns into a
		    // setter call with the value converted from text; e.g. "logFileMaxSize" reaches
		    // setLogFileMaxSize as a long. For logFileInterval the setter reads the new value from
		    // the bean, not from this text.
		    if (this.configObj!=null)
		    attr = this.configObj.getAttributeName(attrNotification.getAttributeName());
	    	else attr = attrNotification.getAttributeName();
		    // "enable" is skipped because subAppend reads it from the bean on each event.
		    if (!attr.equals("enable"))
	         new PropertySetter(this).setProperty(attr, newValue);
	        }
	    }
	}
	/**
	 * Writes the layout footer (or header) and flushes the writer.
	 */
	protected void writeFooter()
	{
	    if(this.qw != null)
	    {
			String f = null;
			if(layout != null) f = layout.getFooter();
			synchronized (this.qw)
			{
				if(f != null) this.qw.write(f);
				this.qw.flush();
			}
	    }
	}
	/**
	 * log4j's FileAppender.setFile calls this after installing the writer, so each new file,
	 * rollovers included, starts with the layout header, flushed at once.
	 */
	protected void writeHeader()
	{
		if (this.qw != null)
		{
			String h = null;
			if (layout != null) h = layout.getHeader();
			synchronized (this.qw)
			{
				if (h != null) this.qw.write(h);
				this.qw.flush();
			}
	    }
	}
	/**
	 * Counts the users sharing this appender in the bean; without a bean it returns 0 and counts
	 * nothing, so the first close shuts the appender down.
	 */
	public int addClient()
	{
		int n = 0;
		if (this.configObj==null) return n;
		synchronized(this.configObj)
		{
			n = this.configObj.addClient();
		}
	    return n;
	}
	public int removeClient()
	{
		int n = 0;
		if (this.configObj!=null)
		synchronized(this.configObj)
		{
			n = this.configObj.removeClient();
		}
		return n;
	}
	protected int getClients()
	{
		int n = 0;
		if (this.configObj!=null)
		synchronized(this.configObj)
		{
			n = this.configObj.getClients();
		}
		return n;
	}
	public int getFlushLineCount()
	{
		if (this.configObj==null)
		return 0;
		return this.configObj.getFlushLineCount();
	}
	/**
	 * Stores the value in the bean and applies it at once if a line-counting writer is open; later
	 * writers pick it up in setQWForFiles.
	 */
	public void setFlushLineCount(int value)
	{
		if (this.configObj!=null)
		this.configObj.setFlushLineCount(value);
		if (this.qw==null || !(this.qw instanceof LineCountingQuietWriter))
		return;
	    synchronized(this.qw)
	    {
			((LineCountingQuietWriter)this.qw).setLineCount(value);
	    }
	}
	/**
	 * Add an appender if it is not already contained
	 */
	public void addAppender(Appender newAppender)
	{
        // An appender that is already attached is not added again.
        if(!this.aai.isAttached(newAppender))
            this.aai.addAppender(newAppender);
	}
	/**
	 * Gets all of the appenders currently available to this appender
	 */
	public Enumeration getAllAppenders()
	{
		synchronized (this.aai)
		{
			return this.aai.getAllAppenders();
		}
	}
	/**
	 * Gets the appender with the given name.
	 */
	public Appender getAppender(String name)
	{
		synchronized (this.aai)
		{
			return this.aai.getAppender(name);
		}
	}
	/**
	 * Returns true if the specified appender is available to this
	 * appender, false otherwise.
	 */
	public boolean isAttached(Appender appender)
	{
		synchronized (this.aai)
		{
			return this.aai.isAttached(appender);
		}
	}
	/**
	 * Removes all of the appenders
	 */
	public void removeAllAppenders()
	{
		synchronized (this.aai)
		{
			this.aai.removeAllAppenders();
		}
	}	
	public void removeAppender(Appender appender)
	{
		synchronized (this.aai)
		{
			this.aai.removeAppender(appender);	
		}
	}
	public void removeAppender(String name)
	{
		synchronized (this.aai)
		{
			this.aai.removeAppender(name);
		}
	}
	/**
	 * Override WriterAppender.append() method.
	 */
	public void append(LoggingEvent event)
	{
		super.append(event);
		synchronized(this.aai)
		{
        	this.aai.appendLoopOnAppenders(event);
		}
	}
	//--------------------------- EVENT LOG FILE Methods ---------------
	public synchronized void setLogFileMaxRecords(long records)
	{
	    if (this.configObj!=null
	    && this.configObj.getLogFileMaxRecords()==-1L)
	    this.configObj.setLogFileMaxRecords(records);
	    if (this.qw==null)
	    	return;
	    synchronized (this.qw)
	    {
			if (this.fileName != null && this.qw instanceof LineCountingQuietWriter)
			{
				if (((LineCountingQuietWriter)this.qw).isMaxRecordsExceeded(
					getLogFileMaxRecords()))
				this.rollOverRecords();
			}
	    }
	}
	public long getLogFileMaxRecords()
	{
        if (this.configObj==null)
		return DEFAULT_MAX_LOGFILE_RECORDS;
		return this.configObj.getLogFileMaxRecords();
	}
	public String getLogFileRolloverFrom()
	{
		if (this.configObj==null)
		return this.logFileRolloverFrom;
		return this.configObj.getLogFileRolloverFrom();
	}
	/**
	 * With a bean, the argument is ignored and the bean's parsed value is used; without one, the
	 * text is parsed directly. Same early return and activation rule as setLogFileInterval.
	 */
	public synchronized void setLogFileRolloverFrom(String value) throws Exception
	{
		int newRolloverFromInt;
		if (this.configObj!=null)
		newRolloverFromInt = this.configObj.getRolloverFromInt();
		else
		newRolloverFromInt = BCGConfigLogBean.getRolloverFromInt(value);
	
		if (newRolloverFromInt == this.logFileRolloverFromInt)
		return;
	
		this.logFileRolloverFromInt = newRolloverFromInt;
	
		if (!this.activated) return;
	
		try
		{
			synchronized (this.timerRollover)
			{
				this.timerRollover.stopRolloverTask();
		    	this.doRollOver(BCGLogMessageVerboseLayout.TIMER_CHANGED_ROLLOVER);
				this.timerRollover.startRolloverTask(getNextCheckInterval(this.logFileInterval) * 1000L);
			}
		}
		catch (Exception e)
		{
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure(
					new String[] { formatName(),
			    	" unable to set [RolloverFrom]: "}, e);
			}
			throw e;
		}
	}
	/**
	 * Get number of seconds TimerTask() should delay
	 * for next log file rollover
	 * @param interval
	 */
	protected long getNextCheckInterval(long interval)
	{
	    // An interval of 0 ("Never") gives -1, so the timer is only cancelled. A value of -1 means
	    // rollover is not aligned to any clock boundary, so the full interval is returned
	    // unchanged. The result is in seconds; callers multiply it by 1000 for the timer.
	    if (interval==0L)
	    return -1L;
	    if (this.logFileRolloverFromInt==BCGConfigLogBean.RF_TOP_START)
	    return interval;
	    // Both calendars use the default time zone and locale, so anchors follow local midnight
	    // and the locale's first day of the week.
	    GregorianCalendar now = (GregorianCalendar)GregorianCalendar.getInstance();
	    GregorianCalendar start = (GregorianCalendar) now.clone();
	    // A value that matches no case leaves start at now; after the interval is added, diff is
	    // exactly minus one interval, the modulo gives 0, and the full interval is returned.
	    switch (this.logFileRolloverFromInt)
	    {
	        case BCGConfigLogBean.RF_TOP_OF_MINUTE :
	        start.set(Calendar.SECOND, 0);
	        start.set(Calendar.MILLISECOND, 0);
	        break;
	    	
	        case BCGConfigLogBean.RF_TOP_OF_HOUR :
	        start.set(Calendar.MINUTE, 0);
	        start.set(Calendar.SECOND, 0);
	        start.set(Calendar.MILLISECOND, 0);
	        break;
	    	
	        case BCGConfigLogBean.RF_HALF_DAY :
	        // HOUR is the 12-hour field, so this anchors at the latest midnight or noon; at 15:40,
	        // for example, the anchor is 12:00.
	        start.set(Calendar.HOUR, 0);
	        start.set(Calendar.MINUTE, 0);
	        start.set(Calendar.SECOND, 0);
	        start.set(Calendar.MILLISECOND, 0);
	        break;
	    	
	        case BCGConfigLogBean.RF_TOP_OF_DAY :
	        start.set(Calendar.HOUR_OF_DAY, 0);
	        start.set(Calendar.MINUTE, 0);
	        start.set(Calendar.SECOND, 0);
	        start.set(Calendar.MILLISECOND, 0);
	        break;
	    	
	        case BCGConfigLogBean.RF_TOP_OF_WEEK :
	        start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
	        start.set(Calendar.HOUR_OF_DAY, 0);
	        start.set(Calendar.MINUTE, 0);
	        start.set(Calendar.SECOND, 0);
	        start.set(Calendar.MILLISECOND, 0);
	        break;
	
	        case BCGConfigLogBean.RF_TOP_OF_MONTH :
	        start.set(Calendar.DATE, 1);
	        start.set(Calendar.HOUR_OF_DAY, 0);
	        start.set(Calendar.MINUTE, 0);
	        start.set(Calendar.SECOND, 0);
	        start.set(Calendar.MILLISECOND, 0);
	        break;
	    }
	    // The interval is split into hours, minutes and seconds, which are added to the anchor;
	    // e.g. 5430 seconds adds 1 hour, 30 minutes and 30 seconds. The int cast applies before
	    // the divisions, so the interval has to fit in an int.
	    int hours = (int)interval / 60 / 60;
	    if (hours > 0)
	        start.add(Calendar.HOUR_OF_DAY, hours);
	    int minutes = (int)((interval / 60) % 60);
	    if (minutes > 0)
	        start.add(Calendar.MINUTE, minutes);
	    int  seconds = (int)(interval % 60);
	    if (seconds > 0)
	        start.add(Calendar.SECOND, seconds);   
	    // The result is the seconds left until the next multiple of interval, counted from the
	    // anchor. For example, with an hour anchor, interval 900 and the time 10:20:00, the anchor
	    // moves to 10:15:00, diff is 300 and the result is 600, so rollover lands at 10:30:00. At
	    // 10:05:00 diff is -600; the floor modulo keeps it at 300, so rollover lands at 10:15:00.
	    long diff = now.getTimeInMillis() - start.getTimeInMillis();
	    return interval - Math.floorMod(diff, interval * 1000L) / 1000;
	}
    private String              fileDatePattern; // file name date pattern
    private SimpleDateFormat    dateFormat;
    /**
     * Rollover period in seconds; 0 means no timed rollover, because getNextCheckInterval returns
     * -1 for it.
     */
    private long                logFileInterval;
    /**
     * Settings bean; null until setConfigBean is called, and while it is null most getters fall
     * back to defaults.
     */
    private BCGConfigLogBean	configObj;
    private Date                now;
    /**
     * Unstamped file name; the four-argument setFile compares it by reference to decide whether to
     * stamp.
     */
    private String              rawFileName;
    private String				fileExt;
    /**
     * Set once checkEntryConditions opens the writer; until then, interval and rollover-from
     * changes do not roll the file.
     */
    private boolean			    activated;
    protected String            logFileRolloverFrom = "Start";
    /**
     * Parsed anchor mode; RF_TOP_START counts timed rollovers from the last rollover instead of
     * aligning them to the clock.
     */
    protected int               logFileRolloverFromInt = BCGConfigLogBean.RF_TOP_START;
	/**
	 * Also the lock around each stop, roll and restart sequence, so two triggers cannot interleave
	 * their timer changes.
	 */
	private RolloverTimer 		timerRollover;
    /**
     * Holds the appenders that receive every event after this appender writes it.
     */
    private AppenderAttachableImpl 	aai;
}
