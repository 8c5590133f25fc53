package net.belsania.common.jmon.monitor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.belsania.common.jmon.logfilter.FilterRule;
import net.belsania.common.util.Utilities;

/**
 * BCGConfigLogBean - Monitor configuration log bean object. 
 * 
 */
public class BCGConfigLogBean extends BCGConfigSettingsBean implements BCGLogConfigInterface, FilterRulesInterface
{
	
	public static final String RF_TOP_START_STR = "Start";
	public static final String RF_TOP_OF_MINUTE_STR = "Minute";
	public static final String RF_TOP_OF_HOUR_STR = "Hour";
	public static final String RF_HALF_DAY_STR = "HalfDay";
	public static final String RF_TOP_OF_DAY_STR = "Day";
	public static final String RF_TOP_OF_WEEK_STR = "Week";
	public static final String RF_TOP_OF_MONTH_STR = "Month";
	/**
	 * The order must follow the int codes: a name's index equals its code + 1. For example, "Hour"
	 * sits at index 2 and its code RF_TOP_OF_HOUR is 1. getAllRolloverFrom lists the names in this
	 * order.
	 */
	static final String ROLLOVER_FROMS[] = {
	    RF_TOP_START_STR, RF_TOP_OF_MINUTE_STR, RF_TOP_OF_HOUR_STR,
	    RF_HALF_DAY_STR, RF_TOP_OF_DAY_STR, RF_TOP_OF_WEEK_STR,
	    RF_TOP_OF_MONTH_STR
	};
	/**
	 * -1 is both the "Start" setting and the fallback that getRolloverFromInt returns for null or
	 * unknown strings.
	 */
	public static final int RF_TOP_START = 	-1;
	public static final int RF_TOP_OF_MINUTE = 0;
	public static final int RF_TOP_OF_HOUR = 1;
	public static final int RF_HALF_DAY = 2;
	public static final int RF_TOP_OF_DAY = 3;
	public static final int RF_TOP_OF_WEEK = 4;
	public static final int RF_TOP_OF_MONTH = 5;
	
	private String moduleName;
	private long creditCardTransactionTimeLimit;
	private long transactionTimeLimit;
	private String alarmLevel;	
	private long   logFileInterval;
	private long   logFileMaxSize;
	private long   logFileMaxRecords;
	private String logFileName;
	boolean additivity;
	private String loggingLevel;
	private String logFileRolloverFrom;
	private FilterRulesImpl filterRules;
	private int flushLineCount;

	/** Creates a new instance of BCGConfigLogBean */
	public BCGConfigLogBean()
	{
		setAppenderId("bcgLogAppender");
		
		moduleName = "Default";
		creditCardTransactionTimeLimit = BCGLogUtils.NO_TRANS_TIME_LIMIT;
		transactionTimeLimit = BCGLogUtils.NO_TRANS_TIME_LIMIT;
		alarmLevel = DEFAULT_ALARM_LEVEL;
			
		logFileInterval 	= DEFAULT_LOG_FILE_INTERVAL;
	    logFileMaxSize  	= DEFAULT_MAX_LOGFILE_SIZE;
		// Empty means getLogFileName builds a default name. setLogFileName ignores empty input, so
		// once a name is set it cannot be cleared back to the default.
		logFileName = "";
	    additivity = false;
	    loggingLevel = "DEBUG";
	    filterRules = new FilterRulesImpl();
      
        flushLineCount = 0;
        logFileMaxRecords=DEFAULT_MAX_LOGFILE_RECORDS;
        logFileRolloverFrom = RF_TOP_START_STR;		
	}
	
    void setModuleName(String name)
    {
    	 moduleName = name;
    }
	
    String getModuleName()
    {
    	return moduleName;
    }
	
	public void setLogFileName(String fileName)
	{
		if( fileName == null || fileName.length() == 0 )
			return;
			
		if( logFileName.equalsIgnoreCase(fileName) )  //string has not changed
			return;		
		logFileName = new String(fileName);	
	}

	/**
	 * @return the configured log file name, or "&lt;module&gt;-&lt;machine&gt;.txt" if none is set
	 */
	public String getLogFileName()
	{				
		// Builds "<module>-<machine>.txt", e.g. module "Default" on host "host1" gives
		// "Default-host1.txt". If the host lookup throws UnknownHostException, "Unknown" stands in
		// for the machine.
		if( (logFileName == null) || (logFileName.length() == 0) )
		{
			String machineName = "Unknown";
			try
			{
				machineName = Utilities.getMachineName(true);
			} catch( UnknownHostException e )
			{
			}
			StringBuffer buf = new StringBuffer();	
			buf.append(getModuleName());
			buf.append("-");
			buf.append(machineName);
			buf.append(".txt");
			return new String(buf.toString());
		}

		return logFileName;		
	}
	
	public void setLogFileMaxSize(long fileSize)
	{
		if( logFileMaxSize == fileSize )  //value has not changed
			return;
		logFileMaxSize = fileSize;	
	}

	public long getLogFileMaxSize()
	{
		return logFileMaxSize;
	}

	public void setLogFileInterval(String interval) throws java.lang.Exception
	{
		long newInterval = BCGLogUtils.stringIntervalToSeconds(interval, null);

		if(logFileInterval == newInterval)
			return;
		
		logFileInterval = newInterval;				
		
	}
	
	public String getLogFileInterval()
	{
		return BCGLogUtils.secondsToStringInterval(logFileInterval);
	}	
	
	long getLogFileIntervalSeconds()
	{
		return logFileInterval;
	}
	
	public void setCreditCardTransactionTimeLimit(long limit) {
		if( creditCardTransactionTimeLimit == limit )
			return;
		creditCardTransactionTimeLimit = limit;
	}
	
	public long getCreditCardTransactionTimeLimit() {
		return creditCardTransactionTimeLimit;		
	} 
	
	public void setTransactionTimeLimit(long limit) {
		if( transactionTimeLimit == limit )
			return;
		transactionTimeLimit = limit;
	}
	
	public long getTransactionTimeLimit() {
		return transactionTimeLimit;		
	} 
	
	public void setAlarmLevel(String level) throws java.lang.Exception
	{		
		if( (level == null) || (level.length() == 0))
			return;
		
		// The equality check runs before validation and ignores case, so "warn" against a stored
		// "WARN" returns unchanged. Valid levels are stored as the caller wrote them.
		if (alarmLevel.equalsIgnoreCase(level))
			return;
					
		if( isAlarmLevel(level) )
		{		
			alarmLevel = new String(level);
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Invalid Alarm Level. Valid values are:");
			buf.append(getAlarmLevels());
			throw new java.lang.Exception(buf.toString());
		}
	}

	public String getAlarmLevel()
	{
		return alarmLevel;			
	}

	public void setLoggingLevel(String level) throws java.lang.Exception
	{		
		if( (level == null) || (level.length() == 0))
			return;
		
		if ( loggingLevel.equalsIgnoreCase(level) )
			return;
					
		// Same rules as setAlarmLevel, but validated against BCGLevel instead of ALARM_LEVELS.
		if( BCGLevel.isBCGLevel(level) )
		{		
			loggingLevel = new String(level);
		}
		else
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Invalid Logging Level. Valid values are:");
			buf.append(BCGLevel.getAllBCGLevels());
			throw new java.lang.Exception(buf.toString());
		}
	}

	public String getLoggingLevel()
	{
		return loggingLevel;			
	}	

	public void setAdditivity(boolean additive)
	{
		 this.additivity = additive;
	}

	public boolean getAdditivity()
	{
		 return this.additivity;
	}
	
	private boolean isAlarmLevel(String level)
	{
		for( int index = 0; index < ALARM_LEVELS.length; ++index )
		{
			if( level.equalsIgnoreCase(ALARM_LEVELS[index]) )
			{
				return true;
			}
		}
		return false;		
	}

	private String getAlarmLevels()
	{
		StringBuffer buf = new StringBuffer();
		for( int index = 0; index < ALARM_LEVELS.length; ++index )
		{
			buf.append(", ");
			buf.append(ALARM_LEVELS[index]);
		}
		String str = buf.toString();
		// Drops the leading separator: {"A","B"} builds ", A, B" and returns "A, B". replaceFirst
		// takes a regex, and ", " holds no special characters.
		return str.replaceFirst(", ", "");
	}
	
	/**
	 * For the FilterRulesInterface implementation
	 */
	public void addFilterRule(String ruleName, int index, String param, String pattern, String operation) throws Exception
	{
		// The rule is added to filterRules first, so if that throws nothing is registered. The
		// managed key is this bean's key + the rule key format + ruleName, the same key that
		// removeFilterRule(String) builds.
		FilterRule rule = filterRules.addFilterRule(ruleName, index, param, pattern, operation);
		StringBuffer buf = new StringBuffer();
		buf.append(getManagedKey());
		buf.append(ManagedObjectKey.getAppRuleKeyFormat());
		buf.append(ruleName);
		ManagedObjects.addAndRegisterManagedObject(buf.toString(), rule, getPersistentStorage());
	}
	
	/**
	 * For the FilterRulesInterface implementation
	 */
	public void removeFilterRule(String ruleName) throws Exception
	{
		StringBuffer buf = new StringBuffer();
		buf.append(getManagedKey());
		buf.append(ManagedObjectKey.getAppRuleKeyFormat());
		buf.append(ruleName);
		// Unregisters first and then drops the rule from filterRules. If that fails, the
		// registration is restored, so the two stay in step. Only a FilterRule result is passed to
		// filterRules.
		Object obj = ManagedObjects.removeManagedObject(buf.toString(), getPersistentStorage());
		if( (obj != null)  && (obj instanceof FilterRule) )
		{
			try
			{
				filterRules.removeFilterRule((FilterRule)obj);
			} catch (Exception e)
			{
				// restore the managed object before rethrowing
				ManagedObjects.addAndRegisterManagedObject(buf.toString(), obj, getPersistentStorage());
				throw e;
			}
		}
	} 

    /**
     * Unlike the String overloads, these two touch only filterRules and do not register or
     * unregister any managed object.
     */
    public void removeFilterRule(FilterRule rule) throws Exception
    {
        filterRules.removeFilterRule(rule);
    }
    
    public void addFilterRule(FilterRule rule) throws Exception
    {
        filterRules.addFilterRule(rule);
    }
    
    public boolean checkFilterRules()
	{
		return filterRules.checkFilterRules();    	
    }
	
	/**
	 * Get a list of all Filtering rules.
	 */
	public ArrayList getRules()
	{
		return filterRules.getRules();
	}
		
	/**
	 * Archives the log of the appender this bean configures.
	 * @throws java.lang.Exception if no such appender is found
	 */
	public void archiveLog() throws java.lang.Exception
	{		
		HashMap map = BCGLoggerConfig.getAllLogAppenders();
		Iterator iter = map.keySet().iterator();
		while( iter.hasNext() )
		{
			// The keys of this map are the appenders. Only the first whose name equals
			// getAppenderName() is archived; if none matches, the method throws.
			BCGRollingFileAppender app = (BCGRollingFileAppender)iter.next();
			if( (app.getName().equals(getAppenderName())) )
			{
				app.archiveNow();
				return;
			}
		}
		
		throw new java.lang.Exception("Unable to archive log");
	}
                                                                                
    /**
     * 
     * @return The number of lines required to be written before the file is flushed
     */
                                                                                
    public int getFlushLineCount()
    {
        return this.flushLineCount;
    }
                                                                                
    /**
     * Set the number of lines written before the file is flushed.
     * @param flushLineCount The number of lines written before the file is flushed.
     */
                                                                                
    public void setFlushLineCount(int flushLineCount)
    {
        this.flushLineCount = flushLineCount;
    }
	
	/**
	 * Checks the stored field, unlike getLogFileName, which substitutes a default name and so
	 * never returns an empty one.
	 */
	protected boolean isLogFileNameEmpty()
	{
		if( (logFileName == null) || (logFileName.length() == 0 ) )
		{
			return true;
		}
      return false;
	}
	
	/**
	* Sets the max number of lines to write to a log file.
	* @param records number of log lines
	*/
	public void setLogFileMaxRecords(long records)
	{
	    if( logFileMaxRecords != records )
	    {
	        logFileMaxRecords = records;	
	    }
	}
	                                                                                
	/**
	* @return The max number of lines to write to a log file. 
	*/
	public long getLogFileMaxRecords()
	{
	    return logFileMaxRecords;
	}

	/**
	 * method to translate parameter name if necessary
	 * 
	 * @param str parameter name from calling code
	 * @return actual attribute name to operate on
	 */
	protected String getAttributeName(String str) {
		return str;
	}
	
	/**
	 * method to translate parameter name
	 * 
	 * @param str real attribute name
	 * @return friendly name to display to user
	 */
	protected String getAttributeAlias(String str) {
		return str;
	}
	
  /**
   * @see BCGLogConfigInterface
   */
  public String getLogFileRolloverFrom()
  {
	return logFileRolloverFrom;
  }
     
  /**
   * @see BCGLogConfigInterface
   */
  public void setLogFileRolloverFrom(String value) throws java.lang.Exception
  {
	// The check ignores case and the value is stored as given. A null value throws
	// NullPointerException here, although getRolloverFromInt accepts null.
	if ( isValidRolloverFrom(value) )
	{
		logFileRolloverFrom = new String(value);
	}
	else
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Invalid RolloverFrom value. Valid values are:");
		buf.append(getAllRolloverFrom());
		throw new java.lang.Exception(buf.toString());
	}  
  }
                                                                                
  /**
   * Get the RolloverFrom integer equivalent to the string attribute value logFileRolloverFrom.
   * @return the RolloverFrom integer equivalent.
   */
  public int getRolloverFromInt()
  {
     return getRolloverFromInt(logFileRolloverFrom);
  }
                                                                                
  /**
   * Validate the RolloverFrom string.
   * @param value RolloverFrom string
   * @return true if the value is valid; otherwise false.
   */
  public static boolean isValidRolloverFrom(String value)
  {
    for( int index=0; index< ROLLOVER_FROMS.length; ++index ) {
      if(value.equalsIgnoreCase(ROLLOVER_FROMS[index])) {
        return true;
      }
    }
    return false;
  }
                                                                                
  /**
   * Get the allowed RolloverFrom string values.  The string values are used for configuration.
   * @return the allowed RolloverFrom string values.
   */
  public static String getAllRolloverFrom()
  {
    StringBuffer buf = new StringBuffer();
    for( int index=0; index< ROLLOVER_FROMS.length; ++index ) {
      buf.append(", ");
      buf.append(ROLLOVER_FROMS[index]);
    }
    String str = buf.toString();
    return str.replaceFirst(", ", "");
  }
                                                                                
  /**
   * Convert the specified RolloverFrom string to its integer equivalent.
   * @param value the string to be converted
   * @return The integer equivalent of the specified string value,
   *         or -1 if the specified RolloverFrom string value is invalid.
   */
  public static int getRolloverFromInt(String value) 
  {
    if ( (value==null) || value.equalsIgnoreCase(RF_TOP_START_STR) ) {
      return RF_TOP_START;
    } else if ( value.equalsIgnoreCase(RF_TOP_OF_MINUTE_STR) ) {
      return RF_TOP_OF_MINUTE;
    } else if ( value.equalsIgnoreCase(RF_TOP_OF_HOUR_STR) ) {
      return RF_TOP_OF_HOUR;
    } else if ( value.equalsIgnoreCase(RF_HALF_DAY_STR) ) {
      return RF_HALF_DAY;
    } else if ( value.equalsIgnoreCase(RF_TOP_OF_DAY_STR) ) {
      return RF_TOP_OF_DAY;
    } else if ( value.equalsIgnoreCase(RF_TOP_OF_WEEK_STR) ) {
      return RF_TOP_OF_WEEK;
    } else if ( value.equalsIgnoreCase(RF_TOP_OF_MONTH_STR) ) {
      return RF_TOP_OF_MONTH;
    } else {
      // Unknown strings fall back to RF_TOP_START. The failure is recorded only when
      // BCGLogUtils.isFailure() returns true.
      if( BCGLogUtils.isFailure() )
      	BCGLogUtils.recordLoggingFailure(new String[] {"Invalid RolloverFrom value ", value});
      return RF_TOP_START;
    }
  }
}
