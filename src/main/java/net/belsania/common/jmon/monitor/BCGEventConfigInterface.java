package net.belsania.common.jmon.monitor;

/**
 * Interface consisting of all configurable settors exposed by an event
 * manager appender.
 */
interface BCGEventConfigInterface {

	/** number of seconds between each analyze progress event  */
	public static long DEFAULT_ANALYZE_INTERVAL = 60; //1 minute

	/** number of seconds between each current transaction count event  */
	public static long DEFAULT_CURRENT_INTERVAL = 300; //5 minutes

	/** number of seconds between each write to etl file event  */
	public static long DEFAULT_WRITE_ETL_INTERVAL = 1800; //30 minutes

	/** hour of day writing etl data to file  */
	public static int DEFAULT_WRITE_ETL_TIME = 8;

	public static String DEFAULT_ETL_NAME = "Default";
	public static String DEFAULT_ETL_SEP = ":";
	public static String DEFAULT_ETL_LAYOUT = "net.belsania.common.jmon.monitor.ETLFileLayout";
	/**
	 * Group-by templates join the %ServiceId, %AppId and %ModuleId tokens with colons.
	 * ETL_GROUPBY_DEFAULT equals the module-only form.
	 */
	public static String ETL_GROUPBY_MODULE = "%ModuleId";
	public static String ETL_GROUPBY_APP_MODULE = "%AppId:%ModuleId";
	public static String ETL_GROUPBY_SERVICE_APP_MODULE = "%ServiceId:%AppId:%ModuleId";
	public static String ETL_GROUPBY_SERVICE_APP = "%ServiceId:%AppId";
	public static String ETL_GROUPBY_APP = "%AppId";
	public static String ETL_GROUPBY_DEFAULT = "%ModuleId";



	/**
	 * Sets the event_layout colon, seconds & minute property value.
	 */
	public void setEventLayout(String eventLayout) throws Exception;
	/**
	 * Gets the event_layout colon, seconds & minute property value.
	 */
	public String getEventLayout() throws Exception;
	/**
	 * Sets the eventlog_group_by colon, seconds & minute property value.
	 */
	public void setGroupEventsBy(String groupEventsBy) throws Exception;
	/**
	 * Gets the eventlog_group_by colon, seconds & minute property value.
	 */
	public String getGroupEventsBy();
	/**
	 * Sets the eventlog_file_interval colon, seconds & minute property value.
	 */
	public void setEventLogFileInterval(String eventLogFileInterval) throws Exception;
	/**
	 * Gets the eventlog_file_interval colon, seconds & minute property value.
	 */
	public String getEventLogFileInterval();
	/**
	 * Sets the eventlog_write_time colon, seconds & minute property value.
	 */
	public void setEventLogFileWriteTime(int eventLogWriteTime) throws Exception;
	/**
	 * Gets the eventlog_write_time colon, seconds & minute property value.
	 */
	public int getEventLogFileWriteTime();
	/**
	 * Sets the event_current_interval colon, seconds & minute property value.
	 */
	public void setEventCurrentPegCountInterval(String eventCurrentPegCountInterval) throws Exception;
	/**
	 * Gets the event_current_interval colon, seconds & minute property value.
	 */
	public String getEventCurrentPegCountInterval();
	/**
	 * Sets the event_analyze_interval colon, seconds & minute property value.
	 */
	public void setEventAnalyzeInterval(String eventAnalyzeInterval) throws Exception;
	/**
	 * Gets the event_analyze_interval colon, seconds & minute property value.
	 */
	public String getEventAnalyzeInterval();
	/**
	 * Sets the eventlog_file_name colon, seconds & minute property value.
	 */
	public void setEventLogFileName(String eventLogFileName);
	/**
	 * Gets the eventlog_file_name colon, seconds & minute property value.
	 */
	public String getEventLogFileName();
	/**
	 * Sets the eventlog_file_separator colon, seconds & minute property value.
	 */
	public void setEventLogFileSeparator(String eventLogFileSeperator);
	/**
	 * Gets the evenetlog_file_separator colon, seconds & minute property value.
	 */
	public String getEventLogFileSeparator();

	/**
	 * BCGConfiguredAppender exposes every set/get pair declared here as an interface property, for
	 * example "transactionTimeLimit". A setter whose getter name does not match exactly is
	 * skipped. Unlike the interval setters above, these declare no checked exceptions.
	 */
	public void setTransactionTimeLimit(long p_transactionTimeLimit);
	
	public long getTransactionTimeLimit();
	
	public String getEventDefaultSeverity();
	
	public void setEventDefaultSeverity(String p_defaultSeverity);

}
