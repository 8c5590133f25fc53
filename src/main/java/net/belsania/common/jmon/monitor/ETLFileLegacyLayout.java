package net.belsania.common.jmon.monitor;

import java.net.UnknownHostException;
import java.util.Calendar;

import net.belsania.common.util.Utilities;

/**
 *    This class provides the legacy, most compact format
 * for ETL files.
 */
class ETLFileLegacyLayout extends ETLFileLayout
{
   /** Legacy ETL file format header */
   private final static String ETL_HEADER_1 = 
      "SeqNo EventName\t\tCurrValue\tTotalValue\tAvgTransactionTime";
   
   /**
    * Underline printed below the column titles.
    */
   private final static String ETL_HEADER_2 = 
      "=====================================================================================================================";
   
   /** Legacy ETL file format line template */
   private final static String ETL_COUNTERS = "%d\t%d\t%.3f";

   /** Sequence number. It is used differently than in the 
   other formats - it is simply a line counter. */   
   private int seqNo;
  
   /**
    * The empty separator is ignored by setFieldSeparator, so ":" stays. The lines here use literal
    * ":" and tab anyway.
    */
   public 
   ETLFileLegacyLayout() 
   {
      seqNo = 0;
      setFieldSeparator("");
   }

   protected 
   void startPegCount(long startDate)
   {
      // if start is set to 0 then use current system time
      if (startDate == 0)
         startDate = System.currentTimeMillis();

      // see if the file is renewed by schedule
      if (getStartDatetime() != 0)
      {
         // Starts are compared to the whole second, so starts differing only in milliseconds count
         // as one period. With no earlier start the sequence number is left unchanged.
         Calendar prev = Calendar.getInstance();
         prev.setTimeInMillis(getStartDatetime());
         prev.set(Calendar.MILLISECOND, 0);
  
         Calendar start = Calendar.getInstance();
         start.setTimeInMillis(startDate);
         start.set(Calendar.MILLISECOND, 0);
               
         // see if time period is the same as last recorded time
         if (prev.getTimeInMillis() == start.getTimeInMillis())
            // time matches - increment file sequence number
            incrementFileSeqNo();
         else
            // time doesn't match - re-set the file sequence number
            resetFileSeqNo();
      }
 
      // re-set interval starting timestamp
      setStartDatetime(startDate);
   }

   /**
    * Name is path, "ETL01_D", YYYYMMDD, "_T", HHMMSS, "_", three-digit sequence, "_", machine
    * name, extension. Sequence 7 gives "007". The machine name is "Unknown" if lookup fails.
    */
   public 
   String formatETLFileName()
   {
      String machineName = "Unknown";
      try
      {
         machineName = Utilities.getMachineName(true);
      }
      catch (UnknownHostException e) // ignore
      {
      }
      
      StringBuffer buffer = new StringBuffer();
      String month;

      // all file names should be prefixed with ETL01_D
      buffer.append(getEtlPathName());
      buffer.append("ETL01_D");

      // The date fields must come from the period start, not from whatever the calendar held last.
      calendar.setTimeInMillis(getStartDatetime());
      int year = calendar.get(Calendar.YEAR);
      buffer.append(year);

      // month - all months are 2 char long
      switch (calendar.get(Calendar.MONTH))
      {
      case Calendar.JANUARY: month = "01"; break;
      case Calendar.FEBRUARY: month = "02"; break;
      case Calendar.MARCH: month = "03"; break;
      case Calendar.APRIL: month = "04"; break;
      case Calendar.MAY: month = "05"; break;
      case Calendar.JUNE: month = "06"; break;
      case Calendar.JULY: month = "07"; break;
      case Calendar.AUGUST: month = "08"; break;
      case Calendar.SEPTEMBER: month = "09"; break;
      case Calendar.OCTOBER: month = "10"; break;
      case Calendar.NOVEMBER: month = "11"; break;
      case Calendar.DECEMBER: month = "12"; break;
      default: month = "00"; break;
      }
      buffer.append(month);

      int day = calendar.get(Calendar.DAY_OF_MONTH);
      if (day < 10)
         buffer.append('0');
      buffer.append(day);
      buffer.append("_T");
      
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      if (hour < 10)
         buffer.append('0');
      buffer.append(hour);

      int mins = calendar.get(Calendar.MINUTE);
      if (mins < 10)
         buffer.append('0');
      buffer.append(mins);

      int secs = calendar.get(Calendar.SECOND);
      if (secs < 10)
         buffer.append('0');
      buffer.append(secs);
      buffer.append("_");

      // add sequence number
      if (getFileSeqNo() < 100)
         buffer.append('0');
      if (getFileSeqNo() < 10)
         buffer.append('0');
      buffer.append(getFileSeqNo());
      buffer.append("_");
      buffer.append(machineName);

      // add file extension
      buffer.append(getEtlFileExt());
      
      return (buffer.toString());
   }

   public 
   String getHeader()
   {
      // Each new file numbers its lines from 1. The header stamp is the current time, not the
      // period start.
      seqNo = 1;

      StringBuffer buffer = new StringBuffer();
      calendar.setTimeInMillis(System.currentTimeMillis());
      buffer.append(formatDate4DigitYear());
      buffer.append(" ");
      buffer.append(formatTime());

      String nl = System.getProperty("line.separator");
      buffer.append(nl);
      buffer.append(ETL_HEADER_1);
      buffer.append(nl);
      buffer.append(ETL_HEADER_2);
      buffer.append(nl);

      return (buffer.toString());
   }

   protected 
   String formatFileLine(String eventName, String groupId, String carrierCode, CountersObject values)
   {
	  if (values == null) return null;
	  
      StringBuffer buf = new StringBuffer();

      // sequence number is added first
      buf.append(seqNo++);
      buf.append(" ");
      buf.append(groupId);
      buf.append(":");
      buf.append(carrierCode);
      buf.append(":");
      buf.append(eventName);
      buf.append("\t");
      buf.append(formatCounters(values, ETL_COUNTERS, "\t"));
      
      return (buf.toString());
   }

}
