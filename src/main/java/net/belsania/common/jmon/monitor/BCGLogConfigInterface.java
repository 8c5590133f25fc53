package net.belsania.common.jmon.monitor;

/**
 * BCGLogConfigInterface is an interface that defines constants and APIs used
 * to configure BCG Application.
 */
public interface BCGLogConfigInterface {

    // Constants used to specify when a new log file for write
    public static final int TOP_OF_TROUBLE = -1; // Archive now
    /**
     * Values rise with the period length, from minute to month; TOP_OF_TROUBLE lies below them
     * all.
     */
    public static final int TOP_OF_MINUTE = 0;
    public static final int TOP_OF_HOUR = 1;
    /**
     * Handled through the hour of day, as a 12-hour period.
     */
    public static final int HALF_DAY = 2; // Determine by hour of day for it is 12 hours
    public static final int TOP_OF_DAY = 3;
    public static final int TOP_OF_WEEK = 4;
    public static final int TOP_OF_MONTH = 5;
    public static final String TOP_OF_MINUTE_STR = "Every minute";
    public static final String TOP_OF_HOUR_STR = "Every hour";
    public static final String HALF_DAY_STR = "Every 12 hours";
    public static final String TOP_OF_DAY_STR = "Every day";
    public static final String TOP_OF_WEEK_STR = "Every week";
    public static final String TOP_OF_MONTH_STR = "Every month";

    // Default values
    public static final String DEFAULT_LOGFILE_NAME = "%s-%s-%s-%s-%s.txt";
    /**
     * Fields run from year down to millisecond at fixed widths, so file names in this pattern sort
     * in time order.
     */
    public static final String DEFAULT_FILENAME_DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss-SSS";
    /**
     * Measured in seconds.
     */
    public static final long DEFAULT_LOG_FILE_INTERVAL = 3600; // 1 hour
    /**
     * Order of the levels offered; the default below is the first entry.
     */
    public static final String[] ALARM_LEVELS = {
        BCGLevel.toString(BCGLevel.ERROR),
        BCGLevel.toString(BCGLevel.WARN),
        BCGLevel.toString(BCGLevel.OFF)};
    public static final String DEFAULT_ALARM_LEVEL = BCGLevel.toString(BCGLevel.ERROR);
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final long DEFAULT_MAX_LOGFILE_SIZE = 1024 * 1024; // One megabyte (byte)
    public static final long DEFAULT_MAX_LOGFILE_RECORDS = -1;

    /**
     * Set the log file name
     * @param name the name of log file
     */
    public void setLogFileName(String name);
    
    /**
     * Return the name of log file
     * @return	the name of log file
     */
    public String getLogFileName();
    
    /**
     * Set the max size of the log file
     * @param size the max size of file in bytes
     */
    public void setLogFileMaxSize(long size);
    
    /**
     * Return the max size of log file in bytes
     * @return	long value for file size
     */
    public long getLogFileMaxSize();
    
    /**
     * Set the interval of logging
     * @param interval the interval of logging
     * @throws Exception interval is invalid
     */
    public void setLogFileInterval(String interval) throws Exception;

    /**
     * Return the log file interval.
     * @return	The interval of logging
     */
    public String getLogFileInterval();

    /**
     * Set the credit card transaction time limit.
     * @param limit	a long value of time limit
     */
    public void setCreditCardTransactionTimeLimit(long limit);

    /**
     * Return the credit card transaction time limit.
     * @return a long value of time limit
     */
    public long getCreditCardTransactionTimeLimit();

    /**
     * Set the transaction time limit.
     * @param limit	a long value of time limit
     */
    public void setTransactionTimeLimit(long limit);

    /**
     * Return the time limit of a transaction.
     * @return a long value of time limit
     */
    public long getTransactionTimeLimit();

    /**
     * Set the alarm level
     * @param level BCGLevel for alarm
     * @throws Exception error
     */
    public void setAlarmLevel(String level) throws Exception;

    /**
     * Return BCGLevel of alarm level
     * @return BCG level
     */
    public String getAlarmLevel();

    /**
     * Set the maximum number of records in log file
     * @param maxRecords a long value for the number of records
     */
    public void setLogFileMaxRecords(long maxRecords);
    
    /**
     * Return the maximum number of records in log file
     * @return	A long value for the number of records
     */
    public long getLogFileMaxRecords();

}
