/*
 * Holds the settings for the event appender "bcgEventAppender": layout, event grouping, three
 * intervals, log file name and separator, write hour, additivity, transaction time limit and
 * default severity. The constructor reads the layout from the configured appender, and that layout
 * decides whether the file name starts empty. Intervals are stored as seconds and exchanged as
 * strings through BCGLogUtils; the package-private *Seconds getters give the raw values.
 * writeETLFile finds the live appender whose name matches this bean's appender name and asks it to
 * write its events at once.
 */
package net.belsania.common.jmon.monitor;

import java.util.HashMap;
import java.util.Iterator;

import javax.management.MBeanException;
import javax.management.RuntimeOperationsException;

/**
 * BCGConfigEventBean - Monitor configuration event bean object. 
 * 
 */
public class BCGConfigEventBean extends BCGConfigSettingsBean implements BCGEventConfigInterface
{
	/**
	 * Taken from the configured appender when the bean is built; no setter changes it.
	 */
	private String eventLayout;
	private String groupEventsBy;
	private long   eventAnalyzeInterval;
	private long   eventCurrentPegCountInterval;
	private long   eventLogFileInterval;
	/**
	 * Starts at 0, because the constructor does not set it; setEventLogFileWriteTime only accepts
	 * 1 to 24.
	 */
	private int    eventLogFileWriteTime;
	private String eventLogFileName;
	private String eventLogFileSeparator;
	private boolean additivity;
	/**
	 * Starts at -1 and is stored without any range check.
	 */
	private long transactionTimeLimit;
	private String eventDefaultSeverity;

	/**
	 * Creates a new instance of BCGConfigEventBean
	 * @throws MBeanException
	 * @throws RuntimeOperationsException
	 */
	public BCGConfigEventBean()
		throws RuntimeOperationsException, MBeanException 
	{
		// Must run before the lookup below, since getConfiguredAppender is called with
		// getAppenderId().
		setAppenderId("bcgEventAppender");

		eventLayout = "Unknown";
		BCGConfiguredAppender app = BCGLoggerConfig.getConfiguredAppender(getAppenderId());			
		// If no appender is configured under that id, the layout stays "Unknown", so the file name
		// below becomes "Default".
		if( app != null ) 
		{
			eventLayout = app.getLayoutClass();
		}
		
		groupEventsBy				   = "%ModuleId";

		eventAnalyzeInterval   		   = DEFAULT_ANALYZE_INTERVAL;
		eventCurrentPegCountInterval   = DEFAULT_CURRENT_INTERVAL;
		eventLogFileInterval   		   = DEFAULT_WRITE_ETL_INTERVAL;
	   
		// No name with the ETL layout: getEventLogFileName gives the ETL token pattern.
		eventLogFileName = "net.belsania.common.jmon.monitor.ETLFileLayout".equals(eventLayout) ? "" : "Default";
		eventLogFileSeparator  	   	   = ":";

		transactionTimeLimit = -1;

		// Stored as the level's string form, which is the form setEventDefaultSeverity takes with
		// no check.
		eventDefaultSeverity = BCGLevel.WARN.toString();
	}
	
	public String getEventLayout()
	{
		return eventLayout;
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public String getEventAnalyzeInterval()
	{
		return BCGLogUtils.secondsToStringInterval(eventAnalyzeInterval);
	}
	
	long getEventAnalyzeIntervalSeconds()
	{
		return eventAnalyzeInterval;
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public String getEventCurrentPegCountInterval()
	{
		return BCGLogUtils.secondsToStringInterval(eventCurrentPegCountInterval);
	}
	
	long getEventCurrentPegCountIntervalSeconds()
	{
		return eventCurrentPegCountInterval;
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public String getEventLogFileName()
	{
		// The token pattern is only built, never stored. With the ETL layout and an empty name
		// this returns "ETL-%ServiceId-%AppId-%MachineId-%Timestamp.txt". With any other layout an
		// empty name is returned as it is.
		if( ((eventLogFileName == null) || (eventLogFileName.length() == 0)) 
			&& (eventLayout.equals("net.belsania.common.jmon.monitor.ETLFileLayout")) )
		{
			// Default ETL file name pattern built from tokens
			StringBuffer buf = new StringBuffer();	
			buf.append("ETL-");	
			buf.append("%ServiceId");
			buf.append("-");
			buf.append("%AppId");
			buf.append("-");
			buf.append("%MachineId");
			buf.append("-");
			buf.append("%Timestamp");
			buf.append(".txt");
			return new String(buf.toString());
		}
		return eventLogFileName;
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public String getEventLogFileSeparator()
	{
		return eventLogFileSeparator;
	}	

	/**
	 * @See BCGEventConfigInterface
	 */	
	public String getEventLogFileInterval()
	{
		return BCGLogUtils.secondsToStringInterval(eventLogFileInterval);
	}

	long getEventLogFileIntervalSeconds()
	{
		return eventLogFileInterval;
	}


	/**
	 * @See BCGEventConfigInterface
	 */	
	public int getEventLogFileWriteTime()
	{
		return eventLogFileWriteTime;
	}	

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventLayout(String className) throws java.lang.Exception
	{
		// Not used.
	}	

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventAnalyzeInterval(String interval) throws java.lang.Exception
	{
		// Both the string-to-seconds and the seconds-to-string conversion are done by BCGLogUtils.
		// The equality check only skips a write that would change nothing.
		long newInterval = BCGLogUtils.stringIntervalToSeconds(interval, null);
		if(eventAnalyzeInterval == newInterval)
			return;
		
		eventAnalyzeInterval = newInterval;
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventCurrentPegCountInterval(String interval) throws java.lang.Exception
	{
		long newInterval = BCGLogUtils.stringIntervalToSeconds(interval, null);
		if(eventCurrentPegCountInterval == newInterval)
			return;
		
		eventCurrentPegCountInterval = newInterval;
	}
	
	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventLogFileName(String name)
	{
		// Null and empty names are ignored, so once a name is set the ETL token pattern cannot
		// come back through this setter.
		if( name == null || name.length() == 0 )
			return;
	
		// The comparison ignores case, so with "Default" stored, setting "default" keeps
		// "Default".
		if( eventLogFileName.equalsIgnoreCase(name) )  //string has not changed
			return;
					
		eventLogFileName = new String(name);	
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventLogFileSeparator(String sep)
	{
		if( sep == null || sep.length() == 0 )
			return;
	
		// As with the file name, a separator that differs only in case leaves the stored spelling
		// unchanged.
		if( eventLogFileSeparator.equalsIgnoreCase(sep) )  //string has not changed
			return;
					
		eventLogFileSeparator = new String(sep);
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventLogFileInterval(String interval) throws java.lang.Exception
	{
		long newInterval = BCGLogUtils.stringIntervalToSeconds(interval, null );

		if(eventLogFileInterval == newInterval)
			return;
		
		eventLogFileInterval = newInterval;		
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setEventLogFileWriteTime(int time) throws java.lang.Exception
	{
		// Range check comes first, so 0 or 25 throws even when it equals the stored value.
		if( (time < 1) || (time > 24) )
			throw new java.lang.Exception("Invalid time. Valid values are 1-24.");
			
		if(eventLogFileWriteTime == time)
			return;
		
		eventLogFileWriteTime = time;		
	}
	
	public void setAdditivity(boolean additive) {
		additivity = additive;
	}
	
	public boolean getAdditivity() {
		return additivity;
	}

	public void setTransactionTimeLimit(long limit) {
		if( transactionTimeLimit == limit )
			return;
		transactionTimeLimit = limit;
	}
	
	public long getTransactionTimeLimit() {
		return transactionTimeLimit;		
	} 

	/**
	 * @See BCGEventConfigInterface
	 */	
	public void setGroupEventsBy(String name) throws Exception
	{		
		// The five accepted patterns are compared without case, and the value is stored as given.
		// For example, "%appid" passes and is stored in lower case.
		if( !(name.equalsIgnoreCase("%AppId")) 
			&& !(name.equalsIgnoreCase("%ModuleId")) 
			&& !(name.equalsIgnoreCase("%AppId:%ModuleId"))
			&& !(name.equalsIgnoreCase("%ServiceId:%AppId:%ModuleId"))
			&& !(name.equalsIgnoreCase("%ServiceId:%AppId")) )
		{				
			StringBuffer errBuf = new StringBuffer();
			errBuf.append("Invalid [groupEventBy] value. (Valid values are ");
			errBuf.append("%AppId");
			errBuf.append(", ");
			errBuf.append("%ModuleId");
			errBuf.append(", ");
			errBuf.append("%AppId:%ModuleId");
			errBuf.append(", ");
			errBuf.append("%ServiceId:%AppId:%ModuleId");
			errBuf.append(",");
			errBuf.append("%ServiceId:%AppId");
			errBuf.append(")");
			throw new Exception(errBuf.toString());
		}
		groupEventsBy = name;
	}

	/**
	 * @See BCGEventConfigInterface
	 */	
	public String getGroupEventsBy()
	{
		return groupEventsBy;
	}

	/**
	 * @See BCGEventConfigInterface
	 */
	public void writeETLFile() throws java.lang.Exception
	{		
		// Each key of the returned map is cast to BCGEventAppender and matched by name against
		// getAppenderName(). The first match writes and returns. An empty map, or no matching
		// name, ends in the exception.
		HashMap map = BCGLoggerConfig.getAllEventAppenders();

		Iterator iter = map.keySet().iterator();
		while( iter.hasNext() )
		{
			BCGEventAppender app = (BCGEventAppender)iter.next();
			if( (app.getName().equals(getAppenderName())) )
			{
				app.writeEventsNow();
				return;
			}
		}
		
		throw new java.lang.Exception("Unable to write ETL file");
	}
	
	public String getEventDefaultSeverity() {
		return eventDefaultSeverity;
	}
	
	public void setEventDefaultSeverity(String eventDefaultSeverity) {
		this.eventDefaultSeverity = eventDefaultSeverity;
	}
	
}
