/*
 * Extends the log4j pattern parser with five extra conversion characters: P for severity, S for a
 * sequence number, D for the date and time, T for the thread, and E for a stack trace. The base
 * parser walks the pattern and calls finalizeConverter for each conversion character. This class
 * builds one of its own converters for those five characters and passes every other character to
 * log4j. The formatter, verbose flag and sequence object given to the constructor are handed to
 * the converters they configure.
 */
package net.belsania.common.jmon.monitor;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jreutil.JreUtilities;
import net.belsania.common.util.DatetimeFormatter;
import net.belsania.common.util.SequenceObj;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class BCGPatternParser extends PatternParser {

    /**
     * The one-argument constructor leaves the formatter and sequence object null, so D and S need
     * the four-argument constructor.
     */
    private DatetimeFormatter datetimeFormatter = null;
    private boolean verboseMode = true;
    private SequenceObj seqObj = null;
    
    public BCGPatternParser(String pattern)
    {
        super(pattern);
    }

    public BCGPatternParser(String pattern, DatetimeFormatter formatter, boolean verboseMode, SequenceObj seq)
    {
        super(pattern);
        datetimeFormatter = formatter;
        this.verboseMode = verboseMode;
        this.seqObj = seq;
    }

    /**
     * Characters other than P, S, D, T and E go to the base parser, so standard ones such as %m
     * keep working.
     */
    protected void finalizeConverter(char c) {
        PatternConverter pc = null;

        switch (c) {
        case 'P':
            pc = new BCGLevelConverter(verboseMode);
            // Clears the collected pattern text, as the base parser does after it builds a
            // converter, so that text is not written out later as a literal.
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'S':
            pc = new BCGSequenceConverter(seqObj);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'D':
                pc = new BCGDatetimeConverter(datetimeFormatter);
                currentLiteral.setLength(0);
                addConverter(pc);
                break;
        case 'T':
            pc = new BCGThreadConverter(verboseMode);
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        case 'E':
            pc = new BCGThrowableConverter();
            currentLiteral.setLength(0);
            addConverter(pc);
            break;
        default:
            super.finalizeConverter(c);
        }
    }

    /**
     * Passes the event's timestamp in milliseconds to the shared DatetimeFormatter and returns
     * what it appends.
     */
    private static class BCGDatetimeConverter extends PatternConverter {
        DatetimeFormatter datetimeFormatter = null;

        public BCGDatetimeConverter (DatetimeFormatter formatter) {
            this.datetimeFormatter = formatter;
        }

        protected String convert(LoggingEvent event) {
            StringBuffer sbuf = new StringBuffer();
            datetimeFormatter.formatDatetime(event.timeStamp, sbuf);
            return sbuf.toString();
        }
    }

    /**
     * Verbose mode prints the full severity name. Short mode prints one character. For event
     * messages that carry a BCGEvent, that event's severity takes precedence over the log4j level.
     */
    private static class BCGLevelConverter extends PatternConverter {
        private boolean verboseMode = true;

        public BCGLevelConverter (boolean verboseMode) {
            this.verboseMode = verboseMode;
        }

        protected String convert(LoggingEvent event) {
            if (verboseMode) {
                // event messages carry their own severity
                Object obj = event.getMessage();
                if (obj instanceof BCGEventMessageObject) {
                    BCGEvent bcgEvent = ((BCGEventMessageObject)obj).getBCGEvent();
                    if (bcgEvent != null)
                        return bcgEvent.getSeverity();
                }
                return event.getLevel().toString();
            } else {
                StringBuffer buf = new StringBuffer();
                Object obj = event.getMessage();
                if (obj instanceof BCGEventMessageObject) {
                    BCGEvent bcgEvent = ((BCGEventMessageObject)obj).getBCGEvent();
                    if (bcgEvent != null) {
                        String level = bcgEvent.getSeverity();
                        // For example, severity "WARNING" prints 'W'. A severity that starts with
                        // 'F' must be at least two characters long for the next check.
                        char ch = level.charAt(0);
                        // "FA..." severities are shown as 'E'
                        if ((ch == 'F') && (level.charAt(1) == 'A')) {
                            buf.append('E');
                        }
                        else {
                            buf.append(ch);
                        }
                    }
                    else {
                        buf.append(BCGLevel.getLevelChar(event.getLevel()));
                    }
                }
                else {
                    buf.append(BCGLevel.getLevelChar(event.getLevel()));
                }
                return buf.toString();
            }
        }
    }

    private static class BCGThreadConverter extends PatternConverter {
        private boolean verboseMode = true;

        public BCGThreadConverter (boolean verboseMode) {
            this.verboseMode = verboseMode;
        }

        /**
         * Reads the thread that runs convert, not the thread name stored in the event. Short mode
         * prints the thread id from JreUtilities instead of the name.
         */
        protected String convert(LoggingEvent event) {
            if (verboseMode) {
                return Thread.currentThread().getName();
            } else {
                return JreUtilities.getThreadId(Thread.currentThread(), true);
            }
        }
    }

    private static class BCGThrowableConverter extends PatternConverter {
        public BCGThrowableConverter() {
        }

        /**
         * Writes each line of the event's stack trace followed by Layout.LINE_SEP; the result is
         * empty when the event has no throwable.
         */
        protected String convert(LoggingEvent event) {
            StringBuffer sbuf = new StringBuffer();
            if (event.getThrowableInformation() != null) {
                String[] strs = event.getThrowableStrRep();
                for (int i = 0; i < strs.length; i++) {
                    sbuf.append(strs[i]);
                    sbuf.append(Layout.LINE_SEP);
                }
            }
            return sbuf.toString();
        }
    }

    private static class BCGSequenceConverter extends PatternConverter {
        SequenceObj seqNo = null;
        
        public BCGSequenceConverter(SequenceObj seqObj) {
            seqNo = seqObj;
        }

        /**
         * Each formatted event takes the next value from the shared SequenceObj, so parsers given
         * the same object draw from one counter.
         */
        protected String convert(LoggingEvent event) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(seqNo.incrSeqNo());
            return sbuf.toString();
        }
    }
}
