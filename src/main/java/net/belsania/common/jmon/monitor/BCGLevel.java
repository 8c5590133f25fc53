/*
 * Defines a log4j level set that adds NOTIFICATION, FINE and FINEST to the standard levels and
 * converts between level objects, their int values, names and one-letter codes. Each lookup
 * resolves to one shared static BCGLevel instance, so callers can compare results with ==, as
 * toString(BCGLevel) does. Int lookups switch on log4j's inherited *_INT constants, and unknown
 * ints or names fall back to DEBUG unless a default is supplied.
 */
package net.belsania.common.jmon.monitor;

import org.apache.log4j.Level;

public class BCGLevel extends Level
{



    private static final long serialVersionUID = 1L;
    
    
    
    /**
     * These values slot into log4j's scale: NOTIFICATION at 50010 sits just above FATAL (50000),
     * and FINE at 4500 and FINEST at 4000 sit below TRACE (5000) and above ALL, so FINE is enabled
     * whenever FINEST is.
     */
    public static final int  NOTIFICATION_INT = 50010;
    public static final int  FINE_INT         =  4500;
    public static final int  FINEST_INT       =  4000;
    

    /**
     * Every constant here hides the log4j one of the same name, so OFF, FATAL, ALL and the rest
     * resolve to these BCGLevel objects.
     */
    public static final BCGLevel OFF          = new BCGLevel(Integer.MAX_VALUE,"OFF",0);
    /**
     * The third argument is the syslog equivalent handed to log4j; NOTIFICATION, FATAL, OFF, FINE
     * and FINEST all get 0.
     */
    public static final BCGLevel NOTIFICATION = new BCGLevel(NOTIFICATION_INT,"NOTIFICATION",0);
    public static final BCGLevel FATAL        = new BCGLevel(FATAL_INT,"FATAL",0);
    public static final BCGLevel ERROR        = new BCGLevel(ERROR_INT,"ERROR",3);
    public static final BCGLevel WARN         = new BCGLevel(WARN_INT,"WARN",4);
    public static final BCGLevel INFO         = new BCGLevel(INFO_INT,"INFO",6);
    public static final BCGLevel DEBUG        = new BCGLevel(DEBUG_INT,"DEBUG",7);
    public static final BCGLevel TRACE        = new BCGLevel(TRACE_INT,"TRACE",7);
    public static final BCGLevel FINE         = new BCGLevel(FINE_INT,"FINE",0);
    public static final BCGLevel FINEST       = new BCGLevel(FINEST_INT,"FINEST",0);
    public static final BCGLevel ALL          = new BCGLevel(ALL_INT,"ALL",7);
    
    
    
    
    /**
     * Public, so other code can build levels, but a new instance is never == to the constants and
     * toString(BCGLevel) gives "" for it.
     */
    public BCGLevel(int level,String levelStr,int syslogEquivalent) {
    	super(level,levelStr,syslogEquivalent);
    }



 /**
  * Switch labels must be distinct constants, so a new level needs an int that differs from every
  * existing one. Any unmatched value falls to DEBUG, e.g. toLevel(12345) returns DEBUG.
  */
 public static Level toLevel(int val) {
    switch(val) {
      case ALL_INT: return ALL;
      case NOTIFICATION_INT:return NOTIFICATION;
      case DEBUG_INT: return DEBUG;
      case INFO_INT:  return INFO;
      case WARN_INT:  return WARN;
      case ERROR_INT: return ERROR;
      case FATAL_INT: return FATAL;
      case OFF_INT  : return OFF;
      case TRACE_INT: return TRACE;
      case FINE_INT: return FINE;
      case FINEST_INT: return FINEST;
      default: return DEBUG;
    }
  }



  /**
   * The name is upper-cased before matching, so "fine" gives FINE. Null and unrecognised names
   * both give DEBUG.
   */
  public  static Level toLevel(String sArg) {

    if(sArg == null)
       return DEBUG;

    String s = sArg.toUpperCase();
    if (s.equals("ALL")) return ALL;
    if (s.equals("DEBUG")) return DEBUG;
    if (s.equals("INFO")) return INFO;
    if (s.equals("WARN")) return WARN;
    // "WARNING" is accepted as an alias that yields the same WARN instance.
    if (s.equals("WARNING")) return WARN;
    if (s.equals("ERROR")) return ERROR;
    if (s.equals("FATAL")) return FATAL;
    if (s.equals("OFF")) return OFF;
    if (s.equals("TRACE")) return TRACE;
    if (s.equals("NOTIFICATION")) return NOTIFICATION;
    if (s.equals("FINE")) return FINE;
    if (s.equals("FINEST")) return FINEST;

    return DEBUG;
  }



  /**
   * Same matching as toLevel(String), except that null and unknown names return defaultLevel,
   * which may itself be null.
   */
  public static   Level toLevel(String sArg, Level defaultLevel) {

	    if(sArg == null)
	       return defaultLevel;

	    String s = sArg.toUpperCase();
	    if (s.equals("ALL")) return ALL;
	    if (s.equals("DEBUG")) return DEBUG;
	    if (s.equals("INFO")) return INFO;
	    if (s.equals("WARN")) return WARN;
	    if (s.equals("WARNING")) return WARN;
	    if (s.equals("ERROR")) return ERROR;
	    if (s.equals("FATAL")) return FATAL;
	    if (s.equals("OFF")) return OFF;
	    if (s.equals("TRACE")) return TRACE;
	    if (s.equals("NOTIFICATION")) return NOTIFICATION;
	    if (s.equals("FINE")) return FINE;
	    if (s.equals("FINEST")) return FINEST;

	    return defaultLevel;
  }

  
  
  
  /**
   * Compares int values only, e.g. NOTIFICATION (50010) against FATAL (50000) returns true; the
   * argument must not be null.
   */
  public  boolean isGreaterOrEqual(BCGLevel level) {
	  if( this.toInt() >= level.toInt() ) return true; else return false;
  }
    
  
  
  
  /**
   * Accepts the same names as the parsers, ignoring case, so it can check input before calling
   * toBCGLevel; the argument must not be null.
   */
  public   static boolean isBCGLevel(String level) {

	    if( level.equalsIgnoreCase("ALL")) return true;
	    if( level.equalsIgnoreCase("DEBUG")) return true;
	    if( level.equalsIgnoreCase("INFO")) return true;
	    if( level.equalsIgnoreCase("WARN")) return true;
	    if( level.equalsIgnoreCase("WARNING")) return true;
	    if( level.equalsIgnoreCase("ERROR")) return true;
	    if( level.equalsIgnoreCase("FATAL")) return true;
	    if( level.equalsIgnoreCase("OFF")) return true;
	    if( level.equalsIgnoreCase("TRACE") ) return true;
	    if( level.equalsIgnoreCase("NOTIFICATION") ) return true;
	    if( level.equalsIgnoreCase("FINE")) return true;
	    if( level.equalsIgnoreCase("FINEST")) return true;

	    return false;
  }	
	
	
  /**
   * Names run from the highest int value (OFF) down to the lowest (ALL).
   */
  public   static String getAllBCGLevels() {
	   return new String("OFF, NOTIFICATION, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, FINE, FINEST, ALL");
 }

 
 
 /**
  * Matches by identity against the constants, so null or any other instance gives an empty string,
  * unlike toString(int), which gives "DEBUG".
  */
 public   static String toString(BCGLevel level) {
	 
	    if( level == null ) return "";
	    if( level == ALL ) return "ALL";
	    if( level == DEBUG ) return "DEBUG";
	    if( level == INFO )  return "INFO";
	    if( level == WARN )  return "WARN";
	    if( level == ERROR ) return "ERROR";
	    if( level == FATAL ) return "FATAL";
	    if( level == OFF )   return "OFF";
	    if( level == TRACE )return "TRACE";
	    if( level == NOTIFICATION ) return "NOTIFICATION";
	    if( level == FINE ) return "FINE";
	    if( level == FINEST ) return "FINEST";

	    return "";
	 
 }

 
 /**
  * Unknown ints give "DEBUG", so a result of "DEBUG" does not prove the input was DEBUG_INT.
  */
 public   static String toString(int val) {
	    switch(val) {
	      case ALL_INT: return "ALL";
	      case NOTIFICATION_INT:return "NOTIFICATION";
	      case DEBUG_INT: return "DEBUG";
	      case INFO_INT:  return "INFO";
	      case WARN_INT:  return "WARN";
	      case ERROR_INT: return "ERROR";
	      case FATAL_INT: return "FATAL";
		  case OFF_INT  : return "OFF";
		  case TRACE_INT: return "TRACE";
		  case FINE_INT: return "FINE";
		  case FINEST_INT: return "FINEST";
		  default: return "DEBUG";
	    }
}
 
 
 

 
 /**
  * Like toLevel(String), but typed as BCGLevel so callers can use isGreaterOrEqual without a cast.
  */
 public  static BCGLevel toBCGLevel(String sArg) {

	    if(sArg == null)
	       return DEBUG;

	    String s = sArg.toUpperCase();
	    if (s.equals("ALL")) return ALL;
	    if (s.equals("DEBUG")) return DEBUG;
	    if (s.equals("INFO")) return INFO;
	    if (s.equals("WARN")) return WARN;
	    if (s.equals("WARNING")) return WARN;
	    if (s.equals("ERROR")) return ERROR;
	    if (s.equals("FATAL")) return FATAL;
	    if (s.equals("OFF")) return OFF;
	    if (s.equals("TRACE")) return TRACE;
	    if (s.equals("NOTIFICATION")) return NOTIFICATION;
	    if (s.equals("FINE")) return FINE;
	    if (s.equals("FINEST")) return FINEST;

	    return DEBUG;
 }


 

 /**
  * Same mapping as toLevel(int), with a BCGLevel return type; unmatched values also give DEBUG.
  */
 public static BCGLevel toBCGLevel(int val) {
	    switch(val) {
	      case ALL_INT: return ALL;
	      case NOTIFICATION_INT:return NOTIFICATION;
	      case DEBUG_INT: return DEBUG;
	      case INFO_INT:  return INFO;
	      case WARN_INT:  return WARN;
	      case ERROR_INT: return ERROR;
	      case FATAL_INT: return FATAL;
		  case OFF_INT  : return OFF;
		  case TRACE_INT: return TRACE;
		  case FINE_INT: return FINE;
		  case FINEST_INT: return FINEST;
		  default: return DEBUG;
	    }
}


 
 
 // Single-letter code for a level; 'U' for unknown levels
 public  static char getLevelChar(Level level) {
	  char ch;

	    // Only the int value is used, so a plain log4j Level with a matching value gets a letter
	    // too; the argument must not be null.
	    int iBCGLevel =  level.toInt();
	    switch(iBCGLevel) {
	      case Level.ALL_INT: ch = 'A'; break;
	      case NOTIFICATION_INT:  ch = 'N'; break;
	      case DEBUG_INT: ch = 'D';  break;
	      case INFO_INT:  ch = 'I';  break;
	      case WARN_INT:  ch = 'W';  break;
	      case ERROR_INT: ch = 'E';  break;
	      // FATAL shares 'E' with ERROR, so the letter alone cannot tell them apart.
	      case FATAL_INT: ch = 'E';  break;
		  case OFF_INT  : ch = 'O';  break;
		  case FINE_INT : ch = 'F';  break;
		  // FINE and FINEST both map to 'F'.
		  case FINEST_INT : ch = 'F';  break;
		  case TRACE_INT : ch = 'T';  break;
		  default: ch = 'U';
	    }
	    return ch;
 }  
 
}
