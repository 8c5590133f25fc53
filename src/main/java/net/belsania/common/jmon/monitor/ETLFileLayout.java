package net.belsania.common.jmon.monitor;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 *    This class provides abstract layout for other various ETL
 *  file layout.
 */
public
class ETLFileLayout extends PatternLayout 
{
   /**
    * Written into the first header line after "Format version".
    */
   private final static String etlFormatVersion = "1";
   
   private final static char DEFAULT_SEPARATOR = ':';
   
   /** Default ETL file name prefix. Note that in legacy ETL format file 
   name is a prefixed with fixed phrase "ETL01_D". */
   private final static String ETL_PREFIX = "ETL-";
   
   /** ETL counters line template */
   private final static String ETL_COUNTERS = "%1$d%4$s%2$d%4$s%3$s";
   
   /** Default ETL file extension. */
   private final static String DEFAULT_ETL_FILE_EXT = ".txt";
   
   /** ETL file path for logging. */  
   private String etlPathName;

   /** ETL file name for logging. The same name is used for
   rollover. */  
   private String etlFileName;

   /** ETL file extension. */   
   private String etlFileExt;

   /** String that separates ETL record fields. */
   private String etlFieldSeparator;
   
   /** Date and time when current lot of stats is created. */
   private long startDatetime;
   
   /** File sequence number used to create multiple files
   for the same start time. */
   private int fileSeqNo = 0;
   
   /** Calendar helper */
   protected Calendar calendar;

   /**
    * Defaults: ":" separator, ".txt" extension, empty path and name, start time 0.
    */
   public
   ETLFileLayout() 
   {
      super();
      
      this.etlFieldSeparator = String.valueOf(DEFAULT_SEPARATOR);
      this.startDatetime = 0;
      this.etlFileExt = DEFAULT_ETL_FILE_EXT;
      this.etlFileName = "";
      this.etlPathName = "";

      // local machine clock   
      this.calendar = Calendar.getInstance(); 
   }
   
   /**
    * Returning false tells log4j appenders that this layout handles throwable output itself.
    */
   public
   boolean ignoresThrowable() 
   {
	  return false;
   }
   
   /** Returns ETL file extension. */
   String getEtlFileExt() { return etlFileExt; }

   /** Returns ETL file pathname. */      
   String getEtlPathName() { return etlPathName; }

   /** Returns ETL field separator. */      
   String getEtlFieldSeparator() { return etlFieldSeparator; }

   /** Returns start date/time of stats data capture. */      
   long getStartDatetime() { return startDatetime; }

   /** Increments file sequence number. */
   protected void incrementFileSeqNo() { fileSeqNo++; }
   
   /** Re-sets file sequence number. */      
   protected void resetFileSeqNo() { fileSeqNo = 0; }
   
   /** Returns file sequence number. */      
   protected int getFileSeqNo() { return fileSeqNo; }

   /** Sets start date/time of stats data capture. 
   @param datetime - timestamp in miliseconds. */      
   protected void setStartDatetime(long datetime) { startDatetime = datetime; }

   /** Sets field separator for ETL file records.
   @param sep - separator string, e.g. ",". */      
   protected void setFieldSeparator(String sep)
   {
	   // A null or empty separator is ignored and the previous one is kept.
	   if ((sep == null)||
   	       (sep.length() == 0))
        {
   	   return;
        }
   	   
   	   etlFieldSeparator = sep;
   }
   
   /** Returns field separator for this formatter.
   @return Separator string */      
   protected String getFieldSeparator() { return etlFieldSeparator; }
   
   /** Sets new ETL file name. 
   @param name - file name. */      
   protected void setEtlFileName(String name)
   {
      File file;
      
      file = new File(name);
      // getParent is null for a bare file name. The path then stays empty; otherwise it gets a
      // trailing separator so it can be concatenated directly.
      etlPathName = file.getParent();

      if (etlPathName != null)
      {
   	   StringBuffer buf = new StringBuffer();
   	   buf.append(etlPathName);
   	   buf.append(File.separator);
   	   etlPathName = buf.toString();
         etlFileName = file.getName();
      }
      else
      {
   	   etlPathName = "";
   	   etlFileName = file.getName();
      }
     
      // The extension keeps its leading dot, e.g. ".txt".
      int n = etlFileName.lastIndexOf(".");
      if (n != -1)
      {
   	   etlFileExt = new String(etlFileName.substring(n));
   	   etlFileName = new String(etlFileName.substring(0, n));
      }
      else
     	   etlFileName = new String(etlFileName);
   }
   
   /** Returns name of the file for logging. Note that
   actual log file name can be different after roll-over 
   because of appended datetime string.
   @return File pathname */      
   protected String getEtlFileName()
   {
      StringBuffer buf = new StringBuffer();
      buf.append(etlFileName);
      buf.append(etlFileExt);

      return (buf.toString());
   }
 
   /** Starts "pegged" counters timer. All the data from the past "pegged" 
   counters will be lost and a new set will be created. 
   @param startDate - timestamp in miliseconds. */   
   protected void startPegCount(long startDate)
   {
      // if start is set to 0 then use current system time
      if (startDate == 0)
         startDate = System.currentTimeMillis();

      // see if the file is renewed by schedule
      if ((startDatetime != 0) && (startDatetime == startDate))
         // time matches - increment file sequence number
         incrementFileSeqNo();
      else
         // time doesn't match - re-set the file sequence number
         resetFileSeqNo();
 
      // re-set interval starting timestamp
      setStartDatetime(startDate);
   }
   
   /** Returns header for startup and rollover. First line is 
   the descriptive text for data lines. Second line is the 
   data format template.
   @return Header string */   
   public 
   String getHeader()
   {
      // The first line has start and end stamps, the second the column names. The shared calendar
      // is reset before each pair of format calls, because those calls read whatever it holds.
      long currentTime = System.currentTimeMillis();

      String nl = System.getProperty("line.separator");
      StringBuffer buffer = new StringBuffer();
      buffer.append("Format version ");
      buffer.append(etlFormatVersion);
      buffer.append("  Start ");
      // A start time of 0 gives the epoch in local time.
      calendar.setTimeInMillis(startDatetime);
      buffer.append(formatDate2DigitYear());
      buffer.append(" ");
      buffer.append(formatTime());
      buffer.append("  End ");
      calendar.setTimeInMillis(currentTime);
      buffer.append(formatDate2DigitYear());
      buffer.append(" ");
      buffer.append(formatTime());
      buffer.append(nl);

      buffer.append("AppName");
      buffer.append(etlFieldSeparator);
      buffer.append("CarrierCode");
      buffer.append(etlFieldSeparator);
      buffer.append("EventName");
      buffer.append(etlFieldSeparator);
      buffer.append("CurrentPegCount");
      buffer.append(etlFieldSeparator);
      buffer.append("PegCount");
      buffer.append(etlFieldSeparator);
      buffer.append("AvgTransactionTime");
      buffer.append(nl);

      return (buffer.toString());
   }
   
   public 
   String format(LoggingEvent event)
   {
      // This layout renders no per-event text. Record lines come from formatFileLine.
      return null;
   }

   /** Returns ETL file name built from the path, the name,
   the start timestamp and the file sequence number.
   @return File name */
   protected String formatETLFileName()
   {
      StringBuffer buf;
      // The prefix test ignores case: "stats" becomes "ETL-stats", while "etl-stats" is kept as it
      // is.
      String temp = new String(etlFileName.trim());
      if (!temp.toUpperCase().startsWith(ETL_PREFIX))
         temp = new String(ETL_PREFIX).concat(temp);
      
      buf = new StringBuffer();
      buf.append(etlPathName.trim());
      // calendar will be used for adding sequence number
      // to the file name
      calendar.setTimeInMillis(startDatetime);
      // formatTimestamp reads the calendar, so it must hold startDatetime here. fileSeqNo tells
      // apart files with the same start time.
      buf.append(BCGLogUtils.formatFileName(temp, 
         			     		            etlFileExt, 
         			     		            formatTimestamp(), 
         			     		            fileSeqNo 
         			     		           ));
      
      return (buf.toString());
   }
 
   /**
    * Writes current count, total count and average time. Times 100 and 300 plus one zero-time
    * event give total 3 and average 400/2 = 200.
    */
   protected synchronized String formatCounters(CountersObject values, String format, String sep)
   {
	   StringBuffer buf = new StringBuffer();
	   buf.append(values.getCurrentCount());
	   buf.append(sep);
	   buf.append(values.getTotalCount());
	   buf.append(sep);
	   // With no timed transactions the average is 0, which also avoids dividing by zero.
	   if (values.getTotalCountTT() == 0)
		   buf.append(BCGLogUtils.formatAsSeconds(0));
	   else
 	      buf.append(BCGLogUtils.formatAsSeconds((int)(values.getTotalTransactionTime()/values.getTotalCountTT())));
	   return buf.toString();
   }

   /** Returns ETL event line. For more information see
    * reference to formatCounter method above.
    */
   protected String formatFileLine(String eventName, String groupId, String carrierCode, CountersObject values)
   {
	  // Null values give a null line.
	  if (values == null) return null;
	  
      StringBuffer buf = new StringBuffer();

      buf.append(groupId);
      buf.append(etlFieldSeparator);
      buf.append(carrierCode);
      buf.append(etlFieldSeparator);
      // note that event name is used as a counter name!!!
      buf.append(eventName);
      buf.append(etlFieldSeparator);
      buf.append(formatCounters(values, ETL_COUNTERS, etlFieldSeparator));
      
      return (buf.toString());
   }

   // Hand-written date formatters.
   
   protected String formatDate2DigitYear()
   {
      // Gives MM/DD/YY from the calendar, which callers must set first. A four-digit year keeps
      // its last two digits.
      StringBuffer buffer = new StringBuffer();
      String month;

      // month - all months are 2 char long
      switch (calendar.get(Calendar.MONTH))
      {
      case Calendar.JANUARY: month = "01/"; break;
      case Calendar.FEBRUARY: month = "02/"; break;
      case Calendar.MARCH: month = "03/"; break;
      case Calendar.APRIL: month = "04/"; break;
      case Calendar.MAY: month = "05/"; break;
      case Calendar.JUNE: month = "06/"; break;
      case Calendar.JULY: month = "07/"; break;
      case Calendar.AUGUST: month = "08/"; break;
      case Calendar.SEPTEMBER: month = "09/"; break;
      case Calendar.OCTOBER: month = "10/"; break;
      case Calendar.NOVEMBER: month = "11/"; break;
      case Calendar.DECEMBER: month = "12/"; break;
      default: month = "NA/"; break;
      }
      buffer.append(month);

      int day = calendar.get(Calendar.DAY_OF_MONTH);
      if (day < 10)
         buffer.append('0');
      buffer.append(day);
      buffer.append("/");

      String year = String.valueOf(calendar.get(Calendar.YEAR));
      if (year.length() > 2)
         buffer.append(year.substring(2,year.length()));
      else
         buffer.append(year);

      return buffer.toString();
   }

   /**
    * Gives YYYY-MM-DD from the calendar, which callers must set first.
    */
   protected String formatDate4DigitYear()
   {
      StringBuffer buffer = new StringBuffer();
      String month;

      int year = calendar.get(Calendar.YEAR);
      buffer.append(year);

      // month - all months are 2 char long
      switch (calendar.get(Calendar.MONTH))
      {
      case Calendar.JANUARY: month = "-01-"; break;
      case Calendar.FEBRUARY: month = "-02-"; break;
      case Calendar.MARCH: month = "-03-"; break;
      case Calendar.APRIL: month = "-04-"; break;
      case Calendar.MAY: month = "-05-"; break;
      case Calendar.JUNE: month = "-06-"; break;
      case Calendar.JULY: month = "-07-"; break;
      case Calendar.AUGUST: month = "-08-"; break;
      case Calendar.SEPTEMBER: month = "-09-"; break;
      case Calendar.OCTOBER: month = "-10-"; break;
      case Calendar.NOVEMBER: month = "-11-"; break;
      case Calendar.DECEMBER: month = "-12-"; break;
      default: month = "-NA-"; break;
      }
      buffer.append(month);

      int day = calendar.get(Calendar.DAY_OF_MONTH);
      if (day < 10)
         buffer.append('0');
      buffer.append(day);

      return buffer.toString();
   }

   /**
    * Gives HH:MM:SS on a 24-hour clock.
    */
   protected String formatTime()
   {
      StringBuffer buffer = new StringBuffer();

      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      if (hour < 10)
         buffer.append('0');
      buffer.append(hour);
      buffer.append(':');

      int mins = calendar.get(Calendar.MINUTE);
      if (mins < 10)
         buffer.append('0');
      buffer.append(mins);
      buffer.append(':');

      int secs = calendar.get(Calendar.SECOND);
      if (secs < 10)
         buffer.append('0');
      buffer.append(secs);

      return buffer.toString();
   }

   /**
    * Gives YYYY-MM-DD-HH-MM-SS-mmm. Milliseconds are padded to three digits, so 7 becomes "007".
    */
   protected String formatTimestamp()
   {
      StringBuffer buffer = new StringBuffer();
      String month;

      int year = calendar.get(Calendar.YEAR);
      buffer.append(year);

      // month - all months are 2 char long
      switch (calendar.get(Calendar.MONTH))
      {
      case Calendar.JANUARY: month = "-01-"; break;
      case Calendar.FEBRUARY: month = "-02-"; break;
      case Calendar.MARCH: month = "-03-"; break;
      case Calendar.APRIL: month = "-04-"; break;
      case Calendar.MAY: month = "-05-"; break;
      case Calendar.JUNE: month = "-06-"; break;
      case Calendar.JULY: month = "-07-"; break;
      case Calendar.AUGUST: month = "-08-"; break;
      case Calendar.SEPTEMBER: month = "-09-"; break;
      case Calendar.OCTOBER: month = "-10-"; break;
      case Calendar.NOVEMBER: month = "-11-"; break;
      case Calendar.DECEMBER: month = "-12-"; break;
      default: month = "-NA-"; break;
      }
      buffer.append(month);

      int date = calendar.get(Calendar.DAY_OF_MONTH);
      if (date < 10)
         buffer.append('0');
      buffer.append(date);
      buffer.append("-");

      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      if (hour < 10)
         buffer.append('0');
      buffer.append(hour);
      buffer.append("-");

      int mins = calendar.get(Calendar.MINUTE);
      if (mins < 10)
         buffer.append('0');
      buffer.append(mins);
      buffer.append("-");

      int secs = calendar.get(Calendar.SECOND);
      if (secs < 10)
         buffer.append('0');
      buffer.append(secs);
      buffer.append("-");

      int ms = calendar.get(Calendar.MILLISECOND);
      if (ms < 100)
         buffer.append('0');
      if (ms < 10)
         buffer.append('0');
      buffer.append(ms);

      return buffer.toString();
   }
}
