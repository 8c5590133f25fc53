package net.belsania.common.jmon.monitor;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jreutil.JreUtilities;

import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A default layout for BCGLog: 
 * logging information format 'thread_number:logging_level:['date_time']:['logging_method']:'log_message'.
 */
public class BCGLogMessageLayout extends BCGLogMessageVerboseLayout {

	/**
	 * <code>Layout</code> forces the format of new logging information according 
	 * format 'thread_number:logging_level:['date_time']:['logging_method']:'log_message''.
	 * An example for such format is like:
	 * <br>01a321a:I
	 * <br>[2006/05/05 15:38:35.890]
	 * <br>[net.bcgi26.ifiles.filedown.IFilesXXHandler->load-Ln-99]
	 * <br>Argument:a b cd e
	 * @param event the event to be formated for logging
	 * @return The formatted string
	 */
	protected String formatThreadLevel(LoggingEvent event) {
		// The size is only a starting capacity; the buffer grows to fit longer thread IDs.
		StringBuffer sbuf = new StringBuffer(7);	// Initial capacity for 'threadId:L:'
		sbuf.append(JreUtilities.getThreadId(Thread.currentThread(), true));
		sbuf.append(":");
		// Log level
		Object obj = event.getMessage();
		if (obj instanceof BCGEventMessageObject) {
		    // Try if log level is defined for error logger
		    BCGEvent bcgEvent = ((BCGEventMessageObject)obj).getBCGEvent();
		    if (bcgEvent != null) {
		        String level = bcgEvent.getSeverity();
		        // Severity must be non-empty, and at least two characters long when it starts with
		        // 'F'.
		        char ch = level.charAt(0);
		        // Only severities starting with "FA" become 'E'; any other 'F' severity keeps its
		        // own letter.
		        if (ch == 'F' && level.charAt(1) == 'A') {
		            sbuf.append('E');   // Fatal is changed to error
		        } else {
		            sbuf.append(ch);
		        }
		    } else {
		        sbuf.append(BCGLevel.getLevelChar(event.getLevel()));
		    }
		} else {
			// BCG level
		    sbuf.append(BCGLevel.getLevelChar(event.getLevel()));
		}
		sbuf.append(":");
		return sbuf.toString();
	}

    /**
     * <code>Layout</code> forces the format of new logging information according 
     * format 'thread_number:logging_level'.
     * An example for such format is like:
     * <br>00001:D
     * @return The formatted string
     */
    protected String getThreadLevel() {
        StringBuffer sbuf = new StringBuffer();
		sbuf.append(JreUtilities.getThreadId(Thread.currentThread(), true));
        sbuf.append(":");
        // Always reports the debug letter, whatever the level of the event.
        sbuf.append(BCGLevel.DEBUG.toString().substring(0,1));
        sbuf.append(":");
        return sbuf.toString();
    }

	/**
	 * Formats the lowest four hexadecimal digits of a thread ID.
	 * @param threadId The thread ID
	 * @return The four hex digits
	 */
	protected StringBuffer formatThreadId(long threadId) {
		String digit = "0";
		// Only the low 32 bits are used. A negative value gives negative remainders, which fall to
		// the default "0".
		int res = (int) threadId;
		int rem = 0;
		StringBuffer bufThreadId = new StringBuffer(4);
		// Keeps only the lowest four hex digits and pads with zeros, e.g. 107187 (0x1A2B3) gives
		// "a2b3" and 26 gives "001a".
		for (int i=0; i<4; i++) {	// 4 digits
			rem = res % 16;	// Radix used is 16
			if (rem < 10) {
				digit = String.valueOf(rem);
			} else {
				switch (rem) {
				case 10:
					digit = "a";
					break;
				case 11:
					digit = "b";
					break;
				case 12:
					digit = "c";
					break;
				case 13:
					digit = "d";
					break;
				case 14:
					digit = "e";
					break;
				case 15:
					digit = "f";
					break;
				 default:
					digit = "0";
					break;
				}
			}
			bufThreadId.append(digit);
			res = res / 16; // Radix used is 16
		}
		// Digits were appended lowest first, so the buffer is reversed.
		return bufThreadId.reverse();
	}

	/**
	 * Creates a new PatternParser used to parse the conversion string. Subclasses
	 * may override this to return a subclass of PatternParser which recognize
	 * custom conversion characters.
	 * @param pattern The pattern
	 */
	protected PatternParser createPatternParser(String pattern) {
		return new BCGPatternParser(pattern, getDatetimeFormatter(), false, seqNo);
	}

}
