package net.belsania.common.jmon.monitor;

import org.apache.log4j.TTCCLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The BCGTTCCLayout class is a customized layout based on the TTCCLayout 
 * (Time Thread Category Context Layout), which can print a sequence-number 
 * and allows control over the thread and category printing. 
 * 
 * <br style="page-break-before: always"/>
 * <hr/>
 */
public class BCGTTCCLayout extends TTCCLayout
{
	/** The Sequence Number */
	private int seqNo = 0;

	/**
	 * Constructor.
	 * 
	 * <br style="page-break-before: always"/>
	 */
	public BCGTTCCLayout()
	{
		// SimpleDateFormat's "HH" is the 24-hour clock, so 01:00 and 13:00 print apart.
		super("MM/dd/yyyy HH:mm:ss.SSS");
		setCategoryPrefixing(true);
		setContextPrinting(false);
		setThreadPrinting(true);

		// Initialize the sequence number . . . 
		seqNo = 1;
	}

	/**
	 * Constructor.
	 *
	 * <br style="page-break-before: always"/>
	 * @param dateFormatType The pattern string for formatting the date of a log entry
	 */
	public BCGTTCCLayout(String dateFormatType)
	{
		// This constructor leaves seqNo at 0, so numbering starts at 0 here but at 1 with the
		// default constructor.
		super(dateFormatType);
		setCategoryPrefixing(true);
		setContextPrinting(false);
		setThreadPrinting(true);
	}

	/**
	 * Format a log entry whose message is a BCGMessageObject; other messages yield null.
	 *
	 * <br style="page-break-before: always"/>
	 * @param event The value to be inserted into a log file
	 * @return a formatted String of the event message
	 */
	@Override
	public String format(LoggingEvent event)
	{
		// Get the message from the logged event . . . 
		Object message = event.getMessage();

		// Any message that is not a BCGMessageObject gives null, so the appender using this layout
		// must accept a null result.
		if (message instanceof BCGMessageObject)
		{
			StringBuffer sbuf = new StringBuffer();

			// Build the message . . .
			// Sequence Number . . .
			sbuf.append(String.valueOf(seqNo++));
			sbuf.append(":");

			if (getThreadPrinting())
			{
				sbuf.append(event.getThreadName());
				sbuf.append(":");
			}

			sbuf.append(event.getLevel().toString());
			sbuf.append(":");

			// Format the date element . . . 
			dateFormat(sbuf, event);
			sbuf.append(":");

			if (getCategoryPrefixing())
			{
				sbuf.append(event.getLoggerName());
				sbuf.append(":");
			}

			// Get the module name from the context . . .
			String sModuleName = (String) event.getMDC("ModuleName");

			// With no "ModuleName" in the MDC, the literal text "null" is written.
			sbuf.append(sModuleName);
			sbuf.append(":");

			sbuf.append(event.getRenderedMessage());
			sbuf.append(LINE_SEP);

			// Return the message . . .
			return (sbuf.toString());
		}
		else
		{
			return (null);
		}
	}
}
