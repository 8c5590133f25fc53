/*
 * Static helpers for the monitor's own diagnostics and naming. The recordLogging* methods prefix a
 * timestamp from one shared DatetimeFormatter and print to BCGLoggerConfig's errorStream or
 * traceStream, each gated by that config's quiet, debug or info mode. The isTrace/isInfo/isFailure
 * checks let callers skip building message arrays when output would be suppressed. Other helpers
 * convert between milliseconds or seconds and display strings, expand %-tags in log file names and
 * group IDs, search a directory tree for a file, walk dotted logger names upward, and decrypt
 * selected properties in place.
 */
package net.belsania.common.jmon.monitor;

import java.io.File;
import java.net.UnknownHostException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;

import net.belsania.common.util.Crypto;
import net.belsania.common.util.DatetimeFormatter;
import net.belsania.common.util.Utilities;

public class BCGLogUtils {
    // xml
    static final String DEFAULT_CONFIG_PATH = "properties";
    static final String APPMONITOR_LOG4J_FILE = "AppMonitorConfig.xml";
    static final String APPMONITOR_DESCRIPTOR_FILE = "appmonitor-descriptor.xml";
    static final String APPMONITOR_DEFAULT_CONFIG_FILE = "ApplicationConfig.xml";
    // log file name
    static final String APPMONITOR_LOG_FILE = "yyyy-MM-dd-HH-mm-ss-SSS'-AppMonitor.log'";
    // layout
    static final String MDC_MODULE_NAME = "ModuleName";
    static final String DEFAULT_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss.SSS";
    static final String OUTPUT_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss.SSS' AppMonitor:'";
    static final String DEFAULT_CONVERSION_PATTERN = "%m";
    // replace params
    static final String SERVICE_PARAM = "%ServiceId";
    static final String APP_PARAM = "%AppId";
    static final String MODULE_PARAM = "%ModuleId";
    static final String MACHINE_PARAM = "%MachineId";
    static final String TIMESTAMP_PARAM = "%Timestamp";
    static final String FILEINDEX_PARAM = "%FileIndex";
    
    public static final String STR_UNKNOWN = "Unknown";
    static final String STR_EMPTY = "";
    static final String STR_DOT = ".";
    static final String STR_TAB = "\t";
    static final String STR_FORWARD_SLASH = "/";
    static final String STR_SPACE = " ";
    static final String STR_COLON = ":";
    static final String STR_SEMICOLON = ";";
    static final String STR_TRUE = "true";
    static final String STR_FALSE = "false";
    static final String STR_COMPLETE_IN = "Complete in";
    // interval strings
    static final String STR_SECOND = "second";
    static final String STR_SECONDS = "seconds";
    static final String STR_MINUTE = "minute";
    static final String STR_MINUTES = "minutes";
    static final String STR_HOUR = "hour";
    static final String STR_HOURS = "hours";
    // carrier code
    static final String STR_CARRIER_CODE = "CarrierCode ";
    
    // appender type, used by util methods
    static final int NON_BCG_APPENDER_INT = 0;
    static final int BCG_LOG_APPENDER_INT = 1;
    static final int BCG_EVENT_APPENDER_INT = 2;
    static final int BCG_ALARM_APPENDER_INT = 3;
    static final int BCG_TRANS_APPENDER_INT = 4;
    
    // default carrier code
    static final String DEFAULT_CARRIER_CODE = "00000";
    
    // alarm logger messages
    static final String GENERATED_ALARM_LOG_MESSAGE = "Alarm [%1$s] generated for [%2$s]";
    static final String TIME_EXCEEDED_LOG_MESSAGE = ". Exceeded by %.3f seconds.";
    
    static final long NO_TRANS_TIME_LIMIT = -1;
    
    /**
     * One formatter instance is shared by all four recordLogging* methods, so every diagnostic
     * line starts with a timestamp written by the same formatter.
     */
    private static DatetimeFormatter datetimeFormatter = new DatetimeFormatter();
    
    private BCGLogUtils() {}
    
    /**
     * Prints only when quiet mode is off. A null message array still prints the timestamp and any
     * exception text; the stack trace is added only in debug mode.
     */
    public static void recordLoggingFailure(String[] strs, Exception e) {
        if (!BCGLoggerConfig.isQuietMode()) {
           StringBuffer sbuf = new StringBuffer();
           datetimeFormatter.formatDatetime(System.currentTimeMillis(), sbuf);
           sbuf.append(STR_SPACE);
           if (strs != null) {
              for (int i = 0; i < strs.length; i++) {
                sbuf.append(strs[i]);    
              }
           }
           if (e != null) {
              sbuf.append(STR_SPACE);
              sbuf.append(e);
           }
           BCGLoggerConfig.errorStream.println(sbuf.toString());
           if (e != null && BCGLoggerConfig.isDebugMode())
           		e.printStackTrace(BCGLoggerConfig.errorStream);  
        }
    }
    
    /**
     * Unlike the two-argument overload, a null array prints nothing at all, not even the
     * timestamp.
     */
    public static void recordLoggingFailure(String[] strs) {
        if (!BCGLoggerConfig.isQuietMode()) {
          if (strs != null) {
            StringBuffer sbuf = new StringBuffer();
            datetimeFormatter.formatDatetime(System.currentTimeMillis(), sbuf);
            sbuf.append(STR_SPACE);
            for (int i = 0; i < strs.length; i++) {
                sbuf.append(strs[i]);
            }
            BCGLoggerConfig.errorStream.println(sbuf.toString());
          }
        }
    }
    
    public static boolean isTrace() {
        return BCGLoggerConfig.isDebugMode();
    }
    
    public static boolean isInfo() {
        return BCGLoggerConfig.isInfoMode();
    }
    
    /**
     * True whenever quiet mode is off. Callers test it before building message arrays so nothing
     * is allocated when failures are suppressed.
     */
    public static boolean isFailure() {
        return (!BCGLoggerConfig.isQuietMode());
    }
    
    /**
     * Debug-mode output goes to traceStream, not errorStream; a null array prints nothing.
     */
    public static void recordLoggingTrace(String[] strs) {
        if (BCGLoggerConfig.isDebugMode()) {
          if (strs != null) {
           StringBuffer sbuf = new StringBuffer();
           datetimeFormatter.formatDatetime(System.currentTimeMillis(), sbuf);
           sbuf.append(STR_SPACE);
           for (int i = 0; i < strs.length; i++) {
              sbuf.append(strs[i]);
           }
           BCGLoggerConfig.traceStream.println(sbuf.toString());
          }
        }
    }
    
    /**
     * Info-mode output shares traceStream with trace output, so both kinds of line appear
     * interleaved in one stream.
     */
    public static void recordLoggingInfo(String[] strs) {
        if (BCGLoggerConfig.isInfoMode()) {
          if (strs != null) {
               StringBuffer sbuf = new StringBuffer();
               datetimeFormatter.formatDatetime(System.currentTimeMillis(), sbuf);
               sbuf.append(STR_SPACE);
               for (int i = 0; i < strs.length; i++) {
                  sbuf.append(strs[i]);
               }
              BCGLoggerConfig.traceStream.println(sbuf.toString());
          }
        }
    }
    
    /**
     * Formats time interval (in milliseconds) as seconds.
     * @param ms time interval in milli sec
     * @return time interval in seconds with 3-digit precision
     */
    static String formatAsSeconds(int ms) {
        // Each fraction digit is computed on its own so leading zeros survive: 12345 gives "12" +
        // "." + 3 + 4 + 5 = "12.345", and 1005 gives "1.005".
        StringBuffer buf = new StringBuffer();
        buf.append(ms / 1000);
        buf.append(STR_DOT);
        buf.append((ms % 1000) / 100);
        buf.append((ms % 100) / 10);
        buf.append((ms % 10) / 1);
        return buf.toString();
    }
    
    /**
 * Locates file in the directory and its subdirectories.
 * @param strDirName directory
 * @param strFileName file name
 * @return directory and file full name or empty string
 */
    static String findFile(String strDirName, String strFileName) {
        // Depth-first search that returns the canonical path of the first file whose name matches,
        // checking subdirectories in the order listFiles returns them. It returns the empty string
        // when nothing matches.
        String strFilePath = STR_EMPTY;
        try {
            File dir = new File(strDirName);
            strDirName = dir.getCanonicalPath();
            // listFiles returns null when the path is not a readable directory, so such a path
            // yields the empty result instead of an error.
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String strCanonicalPath = files[i].getCanonicalPath();
                    if (files[i].isDirectory()) {
                        // search child directories
                        strFilePath = findFile(strCanonicalPath, strFileName);
                        if (strFilePath != STR_EMPTY) {
                            return strFilePath;
                        }
                    } else {
                        // check files
                        if (files[i].getName().compareToIgnoreCase(strFileName) == 0) {
                            strFilePath = strCanonicalPath;                         
                            if (BCGLogUtils.isTrace()) {
                               BCGLogUtils.recordLoggingTrace(new String[]{ "Found file [", strFileName, "] in [", strDirName, "]"});
                            }
                            return strFilePath;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an IOException from getCanonicalPath, ends the whole search
            // and returns empty, even if a later entry would have matched.
            if (isFailure()) {
                recordLoggingFailure(new String[]{ "Failed to find file [", strFileName, "]:"}, e);
            }
            return STR_EMPTY;
        }
        return strFilePath;
    }
    
    /**
     * Takes the default zone's offset at that instant in minutes and splits it into hours and
     * minutes, for example 330 becomes 5 and 30. It builds a "GMT"-prefixed zone ID from these
     * parts and formats with DEFAULT_DATETIME_FORMAT in that zone.
     */
    static String formatTimeAsUTC(long timeStamp) {
        Date d = new Date(timeStamp);
        StringBuffer empty = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat(BCGLogUtils.DEFAULT_DATETIME_FORMAT);
        TimeZone tz = sdf.getTimeZone();
        int iMinutes = tz.getOffset(d.getTime()) / (1000 * 60);
        int iHours = iMinutes / 60;
        iMinutes = iMinutes % 60;
        StringBuffer buf = new StringBuffer();
        buf.append("GMT");
        buf.append(iHours);
        buf.append(BCGLogUtils.STR_COLON);
        buf.append(iMinutes);
        tz = TimeZone.getTimeZone(buf.toString());
        sdf.setTimeZone(tz);
        FieldPosition pos = new FieldPosition(0);
        // format(Date, StringBuffer, FieldPosition) appends to the fresh buffer. The FieldPosition
        // is only required by the signature.
        return sdf.format(d, empty, pos).toString();
    }
    
    /**
     * Uses the JVM default zone and the fixed DEFAULT_DATETIME_FORMAT pattern.
     */
    static String formatTimeAsLocal(long timeStamp) {
        Date d = new Date(timeStamp);
        StringBuffer empty = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat(BCGLogUtils.DEFAULT_DATETIME_FORMAT);
        FieldPosition pos = new FieldPosition(0);
        return sdf.format(d, empty, pos).toString();
    }    
    
    /**
     * The SimpleDateFormat constructor throws IllegalArgumentException for an invalid pattern, and
     * this method does not catch it.
     */
    static String formatTimeAsLocal(long timeStamp, String datePattern)
    {
        Date d = new Date(timeStamp);
        StringBuffer empty = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        FieldPosition pos = new FieldPosition(0);
        return sdf.format(d, empty, pos).toString();
    }    
    
    /**
     * True only for the four BCG appender codes 1 to 4; NON_BCG_APPENDER_INT (0) and any other
     * value give false.
     */
    static boolean isBCGAppender(int nType) {
        if (nType != BCG_LOG_APPENDER_INT && nType != BCG_EVENT_APPENDER_INT 
            && nType != BCG_ALARM_APPENDER_INT && nType != BCG_TRANS_APPENDER_INT) {
            return false;
        }
        return true;
    }
    
    /*
     * Logs attribute change notification information to the trace stream.
     * @param notification 
     * @param object
     * @param name
     */
    static void recordNotification(Notification notification, Object object, String name) {
        // Other notification types are ignored. String.valueOf turns a null old or new value into
        // "null" rather than failing.
        if (notification instanceof AttributeChangeNotification) {
            AttributeChangeNotification attrNotification = (AttributeChangeNotification)notification;
            String attrName = attrNotification.getAttributeName();
            String newValue = String.valueOf(attrNotification.getNewValue());
            String oldValue = String.valueOf(attrNotification.getOldValue());
            if (isTrace()) {
                recordLoggingTrace(new String[]{ name, " notification from [", attrNotification.getSource().toString(),
                                    "] : attr[",   attrName, 
                                    "], old[",     oldValue,
                                    "], new[",     newValue,
                                    "]"});
            }
       }

    }
    
    /**
     * Converts interval in seconds as a predefined string
     * @param seconds interval in seconds
     * @return interval as a string
     */
    static String secondsToStringInterval(long seconds) {
        // Zero maps to "Never". Values are truncated to the largest whole unit: 45 gives "45
        // seconds", 90 gives "1 minute", and 7260 (121 minutes) gives "2 hours". The seconds are
        // cast to int before the division.
        if (seconds == 0) {
            return "Never";
        }
        StringBuffer buf = new StringBuffer();
        if (seconds < 60) {
            buf.append(seconds);
            buf.append(STR_SPACE);
            if (seconds == 1) {
                buf.append(STR_SECOND);
            } else {
                buf.append(STR_SECONDS);
            }
            return buf.toString();
        }
        int minutes = (int)seconds / 60;
        if (minutes < 60) {
            buf.append(minutes);
            buf.append(STR_SPACE);
            if (minutes == 1) {
                buf.append(STR_MINUTE);
            } else {
                buf.append(STR_MINUTES);
            }
            return buf.toString();
        }
        int hours = minutes / 60;
        buf.append(hours);
        buf.append(STR_SPACE);
        if (hours == 1) {
            buf.append(STR_HOUR);
        } else {
            buf.append(STR_HOURS);
        }
        return buf.toString(); 
    } 
    
    /**
     * Converts predefined string for interval to seconds.
     * @param values predefined interval strings
     * @param interval interval as a string
     * @return interval in seconds
     * @throws Exception if interval is invalid
     */
    static long stringIntervalToSeconds(String interval, String[] values) throws Exception {
        // never
        if (interval.equalsIgnoreCase("Never")) {
            // "Never" matches ignoring case and means 0. A null interval throws
            // NullPointerException here.
            return 0; 
        }
        String str = new String(interval);
        // predefined values
        if (values != null && values.length > 0) {
            // When a list of allowed values is given, the interval must equal one of them,
            // ignoring case, or an exception is thrown. A match is still parsed below to get the
            // number.
            int i = -1;
            while( (++i < values.length) && (!values[i].equalsIgnoreCase(str))) { }
            if (i == values.length) {
                throw new Exception("Invalid interval");  
            }    
        }
        // extract numeric part
        String[] parts = str.split(STR_SPACE);
        // The value must be exactly "<number> <unit>" with a single space. "5  seconds" splits
        // into three parts and falls through to the exception.
        if (parts.length == 2) {
            // check seconds
            if (parts[1].equalsIgnoreCase(STR_SECOND) || parts[1].equalsIgnoreCase(STR_SECONDS)) {
                // Seconds must be 1 to 59. A non-numeric part throws NumberFormatException, which
                // propagates through the declared Exception.
                int num =  Integer.parseInt(parts[0]);
                if (num > 0 && num < 60) {
                    return num;
                }
            } else 
                // check minutes
                if (parts[1].startsWith(STR_MINUTE) || parts[1].startsWith(STR_MINUTES)) {
                    int num = Integer.parseInt(parts[0]);
                    if (num > 0 && num < 60) {
                        return num * 60;
                    }
                    // check hours
                } else 
                    if (parts[1].startsWith(STR_HOUR) || parts[1].startsWith(STR_HOURS)) {
                        // Hours have no upper bound: "2 hours" returns 7200.
                        int num = Integer.parseInt(parts[0]);
                        if (num > 0) {
                            return num * 60 * 60;
                        }
                    }
        }
        // Reached by a wrong part count, an unknown unit, or an out-of-range number such as "60
        // seconds" or "0 minutes".
        throw new Exception("Invalid interval");  
    }
    
    /**
     * Formats complete transaction time as string
     * @param transTime transaction time
     * @return string of complete transaction time
     */
    static String formatCompleteTransTime(int transTime) {
        // A non-positive time returns empty so callers can append the result unconditionally. 1500
        // gives ". Complete in 1.500 second", because 1500 / 1000 is 1 and picks the singular.
        if (transTime > 0) {
            StringBuffer buf = new StringBuffer();
            buf.append(". ");
            buf.append(STR_COMPLETE_IN);
            buf.append(STR_SPACE);
            buf.append(formatAsSeconds(transTime));
            buf.append(STR_SPACE);
            buf.append((transTime / 1000) == 1 ? STR_SECOND : STR_SECONDS);
            return buf.toString();
        } else {
            return STR_EMPTY;
        }
    }

    /**
     * Forms log file name depending on elements set in config file.
     * The name can contain timestamp. If it's not found it's added.
     * The name can contain a tag FILEINDEX_PARAM, replaced by the file index.
     * 
     * @param fileName file name
     * @param fileExt file extension
     * @param timestamp timestamp to put into the name
     * @param fileSeqNo file index, not used if not positive
     * @return log file name or null if fileName is null
     */
    static String formatFileName(String fileName, String fileExt, String timestamp, int fileSeqNo) {
        // The tags are expanded in a fixed order: service, application, machine, file index, then
        // timestamp. After that, the extension decides where a generated timestamp goes.
        String file = null;
        if (fileName != null) {
            String temp = fileName;
            String tempTS = STR_EMPTY;       
            // check service param
            int n;
            if (temp.indexOf(SERVICE_PARAM) != -1) {
                temp = temp.replaceAll(SERVICE_PARAM, BCGLoggerConfig.getServiceName());
            }
            // check app param
            if (temp.indexOf(APP_PARAM) != -1) {
                temp = temp.replaceAll(APP_PARAM, BCGLoggerConfig.getApplicationName());
            }
            // check machine param
            if (temp.indexOf(MACHINE_PARAM) != -1) {
                String machName = STR_UNKNOWN;
                try {
                    // If the host lookup fails, the name stays "Unknown" and the file name is
                    // still produced.
                    machName = Utilities.getMachineName(true);
                } catch (UnknownHostException e) {
                    // do nothing, machine name is already set as Unknown
                }
                temp = temp.replaceAll(MACHINE_PARAM, machName);
            }
            if (temp.indexOf(FILEINDEX_PARAM) != -1) {
                // add sequence of files
                if (fileSeqNo > 0) {
                   // The index is zero-padded to three digits: 7 becomes "007", 42 becomes "042",
                   // and 123 stays as is. Values above 999 are written in full, and a non-positive
                   // index just removes the tag.
                   StringBuffer buf = new StringBuffer();
                   if (fileSeqNo < 100) {
                       buf.append(0);
                   }
                   if (fileSeqNo < 10) {
                       buf.append(0);
                   }
                   buf.append(fileSeqNo);
                    temp = temp.replaceAll(FILEINDEX_PARAM, buf.toString());
                } else {
                    temp = temp.replaceAll(FILEINDEX_PARAM, STR_EMPTY);
                }
            }
            // check timestamp param
            if (temp.indexOf(TIMESTAMP_PARAM) != -1) {
                // timestamp is provided in config file
                temp = temp.replaceAll(TIMESTAMP_PARAM, new String(timestamp));
            } else {
                // timestamp is attached to the file name
                StringBuffer buf = new StringBuffer();
                buf.append("-");
                buf.append(timestamp);
                tempTS = buf.toString();
            }
            // add timestamp to the file name
            n = temp.lastIndexOf(fileExt);
            // lastIndexOf finds the extension anywhere, not only at the end. For example "app.log"
            // with ".log" and timestamp "T1" becomes "app-T1.log". Without the extension, "app"
            // becomes "app-T1.log" too, because the extension is appended.
            if (n != -1) {
                StringBuffer buf = new StringBuffer();
                buf.append(temp.substring(0, n));
                buf.append(tempTS);
                buf.append(fileExt);
                file = buf.toString();
            } else {
                StringBuffer buf = new StringBuffer();
                buf.append(temp);
                buf.append(tempTS);
                buf.append(fileExt);
                file = buf.toString();
            }
        }
        return file;
    }
    
    /**
     * Substitutes group ID path:
     * %ServiceId.%AppId.%ModuleId
     * 
     * @param strGroupFormat format
     * @param moduleName
     * @return fully qualified group ID passable
     * to log4j APIs
     */
    static String formatGroupId(String strGroupFormat, String moduleName) {
        // Each of the three tags is replaced in turn, taking the service and application names
        // from BCGLoggerConfig and the module from the caller.
        String strGroupId = new String(strGroupFormat);
        strGroupId = Utilities.replaceString(strGroupId, SERVICE_PARAM, BCGLoggerConfig.getServiceName());
        strGroupId = Utilities.replaceString(strGroupId, APP_PARAM, BCGLoggerConfig.getApplicationName());
        strGroupId = Utilities.replaceString(strGroupId, MODULE_PARAM, moduleName);
        return strGroupId;
    }
    
    /** 
     * Check for parent name
     * @param parent parent name to put result in
     * @return true - there is parent, false - no
     */
    static boolean isParentExists(StringBuffer parent) {
        // Changes the caller's buffer in place: "a.b.c" becomes "a.b" and returns true, while "a"
        // stays unchanged and returns false. Calling it repeatedly walks up a dotted name to the
        // root.
        String name = parent.toString();
        int index = name.lastIndexOf(STR_DOT);
        if (index == -1) {
            return false;
        }
        parent.delete(index, name.length());
        return true;
    }
    
    /**
     * Decrypts property.
     * @param properties loaded properties
     * @param nameSubstring substring specifying property to decrypt
     * @param key decryption key
     * @throws Exception failed decryption
     */
		public static void decryptProperty(Properties properties, String nameSubstring, String key) throws Exception
		{
		String str;
		String strValue;
		
		// Does nothing when properties, the substring or the key is null or empty.
		if ((properties == null) || (properties.isEmpty()) || (nameSubstring == null) || (nameSubstring.length() == 0) || (key == null) || (key.length() == 0))
			return;
			Enumeration keys = properties.keys();
			while (keys.hasMoreElements()) {
			str = (String)keys.nextElement();
			// Every property whose name contains the substring is decrypted in place, with a new
			// Crypto per match. If a decryption throws, earlier matches are already replaced and
			// later ones are left as they were.
			if (str.indexOf(nameSubstring) != -1) {
			     Crypto crypt = new Crypto(key);
			     strValue = crypt.decryptString(properties.getProperty(str)); 
			     properties.setProperty(str, strValue);
			}
		}
	}
		
	
    public static String getAppenderLoggerName(String appName)
     {
	// The result is the AppMonitor logger name plus "." plus the application name, which places it
	// as a child in log4j's dot-separated logger hierarchy.
	StringBuffer buf = new StringBuffer(BCGLoggerConfig.getAppMonitorLoggerName());
	buf.append(".");
	buf.append(appName);
	return buf.toString();
     }

}
