package net.belsania.common.jmon.monitor;

import java.util.TimeZone;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.util.DatetimeFormatter;
import net.belsania.common.util.SequenceObj;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout that numbers each line through a shared SequenceObj and, when a new log file is opened
 * after a rollover, writes a header line naming the reason for the archive.
 */
public class BCGLogMessageVerboseLayout extends PatternLayout {
    
    /**
     * Rollover reason codes read by getHeader. INIT_ROLLOVER gives the plain PatternLayout header;
     * any code not listed in getHeader gives the archive line with no reason suffix.
     */
    static final int INIT_ROLLOVER = 1;
    static final int TIMER_ROLLOVER = 2;
    static final int SIZE_ROLLOVER = 3;
    static final int TIMER_CHANGED_ROLLOVER = 4;
    static final int NAME_CHANGED_ROLLOVER = 5;
    static final int MANUAL_ROLLOVER = 6;
    static final int RECORDS_ROLLOVER = 7;
    
    /**
     * A time zone equal to this constant selects the JVM default zone instead of a named one.
     */
    static final String DEFAULT_TIME_ZONE = BCGLogUtils.STR_EMPTY;
    
    // log seq number
    protected SequenceObj seqNo = new SequenceObj();
    
    // reason of the latest log file rollover
    private int rolloverReason;
    // format date-time
    private DatetimeFormatter datetimeFormatter;
    /**
     * Field initializers run before the constructor body, so a new layout always starts with this
     * zone until setTimeZone changes it.
     */
    private String timeZone = "GMT";
    
    protected BCGLogMessageVerboseLayout() {
        super();
        rolloverReason = INIT_ROLLOVER;
        TimeZone tz;
        if (timeZone.equalsIgnoreCase(DEFAULT_TIME_ZONE)) {
            tz = TimeZone.getDefault();
        } else {
            tz = TimeZone.getTimeZone(timeZone);
        }
        datetimeFormatter = new DatetimeFormatter(tz);
        // Must follow the formatter assignment. Setting the pattern rebuilds the parser through
        // createPatternParser, which reads datetimeFormatter and seqNo. The parser built inside
        // super() ran before this class's fields were initialized.
        setConversionPattern(BCGLogUtils.DEFAULT_CONVERSION_PATTERN);
    }
    
    /**
     * Specifies whether the layout handles throwable information itself.
     * 
     * @return false - the conversion pattern prints the throwable (%E), true otherwise
     */
    public boolean ignoresThrowable() {
        // Returning false tells log4j appenders that this layout renders the throwable itself, so
        // they do not print the stack trace again. Only the %E converter renders it.
        return getConversionPattern().indexOf("%E") < 0;
    }
    
    /**
     * Formats the event as:
     *   seq:thread:LEVEL:datetime:loggerName: message
     * followed by the output of the conversion pattern and
     * the throwable lines, if any.
     */
    public String format_unused(LoggingEvent event) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(BCGLogUtils.STR_EMPTY + seqNo.incrSeqNo());
        sbuf.append(BCGLogUtils.STR_COLON);
        // thread and level
        sbuf.append(formatThreadLevel(event));
        // when
        datetimeFormatter.formatDatetime(event.timeStamp, sbuf);
        sbuf.append(BCGLogUtils.STR_COLON);
        // what
        sbuf.append(event.getLoggerName());
        sbuf.append(BCGLogUtils.STR_COLON);
        sbuf.append(BCGLogUtils.STR_SPACE);
        sbuf.append(event.getRenderedMessage());
        // output of the conversion pattern
        sbuf.append(LINE_SEP);
        sbuf.append(super.format(event));
        sbuf.append(LINE_SEP);
        if (event.getThrowableInformation() != null) {
            String[] strs = event.getThrowableStrRep();
            for (int i = 0; i < strs.length; i++) {
                sbuf.append(strs[i]);
                sbuf.append(LINE_SEP);
            }
        }
        return sbuf.toString();
    }
    
    /**
     * Displays the log file header to reflect new circumstances.
     * 
     * @return log file header string
     */
    public String getHeader() {
        // log file seq no
        seqNo.setSeqNo(1);
        // The first file opened gets no archive line, only the standard header.
        if (rolloverReason == INIT_ROLLOVER) {
            return super.getHeader();
        }
        // new log file header
        StringBuffer sbuf = new StringBuffer();
        // setSeqNo(1) above restarts numbering for every new file, and the header line itself
        // takes the next number from that fresh sequence.
        sbuf.append(BCGLogUtils.STR_EMPTY + seqNo.incrSeqNo());
        sbuf.append(BCGLogUtils.STR_COLON);
        // A header has no LoggingEvent, so thread and level come from getThreadLevel with a fixed
        // DEBUG level.
        sbuf.append(getThreadLevel());
        // when 
        datetimeFormatter.formatDatetime(System.currentTimeMillis(), sbuf);
        sbuf.append(BCGLogUtils.STR_COLON);
        // what
        sbuf.append("AppMonitor");
        sbuf.append(BCGLogUtils.STR_COLON);
        sbuf.append(BCGLogUtils.STR_SPACE);
        sbuf.append("Log file was archived");
        switch (rolloverReason) {
            case TIMER_ROLLOVER:
                sbuf.append(" on timer request.");
                break;
            case SIZE_ROLLOVER:
                sbuf.append(" on file size request.");
                break;
            case TIMER_CHANGED_ROLLOVER:
                sbuf.append(" on timer changed request.");
                break;
            case NAME_CHANGED_ROLLOVER:
                sbuf.append(" on file name changed request.");
                break;
            case MANUAL_ROLLOVER:
                sbuf.append(" on manual request.");
                break;
            case RECORDS_ROLLOVER:
                sbuf.append(" on record count request.");
                break;
            default:
                break;
        }
        sbuf.append(LINE_SEP);
        return sbuf.toString();
    }
    
    /**
     * Formats [Thread:Level] part of the logging message
     * 
     * @param event
     *            for the logged object (String or BCGEventMessageObject)
     * @return thread and level information
     */
    protected String formatThreadLevel(LoggingEvent event) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Thread.currentThread().getName());
        sbuf.append(BCGLogUtils.STR_COLON);
        Object obj = event.getMessage();
        // A BCG event's own severity replaces the log4j level. A wrapper without an event falls
        // back to the level.
        if (obj instanceof BCGEventMessageObject) {
            BCGEvent bcgEvent = ((BCGEventMessageObject) obj).getBCGEvent();
            if (bcgEvent != null) {
                sbuf.append(bcgEvent.getSeverity());
            } else {
                sbuf.append(event.getLevel().toString());
            }
        } else {
            sbuf.append(event.getLevel().toString());
        }
        sbuf.append(BCGLogUtils.STR_COLON);
        return sbuf.toString();
    }
    
    /**
     * Sets rollover reason.
     * @param reason
     *          rollover reason
     */
    protected void setRolloverReason(int reason) {
        // Must be set before the appender asks for the header of the new file, because getHeader
        // reads it then.
        rolloverReason = reason;
    }
    
    /**
     * Returns [Thread:Level] with the DEBUG level.
     */
    protected String getThreadLevel() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Thread.currentThread().getName());
        sbuf.append(BCGLogUtils.STR_COLON);
        sbuf.append(BCGLevel.DEBUG.toString());
        sbuf.append(BCGLogUtils.STR_COLON);
        return sbuf.toString();
    }
    
    // ----------setters/getters
    
    /**
     * Gets time zone used to format date-time.
     *			        
     * @return time zone set
     */
    public String getTimeZone() {
        return timeZone;
    }
    
    /**
     * Sets time zone to format date-time in.
     * 
     * @param value
     *            time zone
     */
    public void setTimeZone(String value) {
        // default time zone
        if (value.equalsIgnoreCase(DEFAULT_TIME_ZONE)) {
            timeZone = DEFAULT_TIME_ZONE;
            datetimeFormatter = new DatetimeFormatter(TimeZone.getDefault());
            // Re-setting the same pattern rebuilds the parser so it gets the new formatter.
            setConversionPattern(getConversionPattern());
            return;
        }
        String[] zones = TimeZone.getAvailableIDs();
        for (int i = 0; i < zones.length; i++) {
            if (value.equalsIgnoreCase(zones[i])) {
                // Keeps the caller's spelling rather than the matching ID from the list.
                timeZone = value;
                datetimeFormatter = new DatetimeFormatter(timeZone);
                setConversionPattern(getConversionPattern());
                return;
            }
        }
        // invalid time zone
        if (BCGLogUtils.isFailure()) {
            String[] message = { "Invalid timeZone [",
                                 value, 
                                "] for logging. Will use current [",
                                 timeZone,
                                 "]."};
            BCGLogUtils.recordLoggingFailure(message);
        }
    }
    
    /**
     * Sets pattern of how to log data.
     * 
     * @param conversionPattern
     *            the conversion pattern for display in the log messages
     */
    public void setConversionPattern(String conversionPattern) {
        super.setConversionPattern(conversionPattern);
    }
    /**
     * Gets date formatter associated with the layout.
     * @return date formatter
     */
    protected DatetimeFormatter getDatetimeFormatter() {
        return datetimeFormatter;
    }

    /**
     * Creates my own pattern parser.
     * 
     * @param pattern
     * @return pattern parser
     */
     protected PatternParser createPatternParser(String pattern) {
         // The parser shares seqNo with getHeader, so a header's reset is seen by numbers the
         // pattern produces.
         return new BCGPatternParser(pattern, getDatetimeFormatter(), true, seqNo);
    }
}
