/*
 * Wraps a log4j counting writer so that each write call counts as one line. It flushes after every
 * lineCount writes, and keeps a running total that isMaxRecordsExceeded compares against a record
 * limit.
 */
package net.belsania.common.jmon.monitor;

import java.io.Writer;

import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.spi.ErrorHandler;

/**
 *   Counting writer that counts number of lines in the text 
 * written.
 */
public class LineCountingQuietWriter extends CountingQuietWriter 
{
	private int lineCount;
	private int currentLineCount;
	private long totalLineCount = 0;
	
    public LineCountingQuietWriter(Writer writer, ErrorHandler eh)
    {
    	super(writer, eh);

        currentLineCount = 0;
        lineCount = 0;
    }
    
	/** Sets number of lines between flushes */
	public 
	void setLineCount(int count)
	{
	   int prev = lineCount;
	   lineCount = count;

	   if (lineCount == 0)
	   {
		   // flush if switch
		   if ((prev > 0)&&
		       (currentLineCount > 0))
		   {
		      flush();
		      currentLineCount = 0;
		   }
	   }
	   else 
	   	  if (currentLineCount >= lineCount)
	   	  {
              flush();
	          currentLineCount = 0;
	   	  }
	}
	
	/**
	 * Extend the write() to count lines.
	 */
	public void write(String string)
	{
		super.write(string);
		totalLineCount++;
		
		// When lineCount is 0 this test is always true, so every write flushes. When lineCount is
		// 3, the third write flushes and resets the counter.
		if (++currentLineCount >= lineCount)
		{
			flush();
			currentLineCount = 0;
		}
	}
	
	public
	void resetCurrentLineCount()
	{
		currentLineCount = 0;
	}
	
	protected
	int getCurrentLineCount()
	{
		return currentLineCount;
	}
	
	public
	boolean isMaxRecordsExceeded(long maxRecords)
	{
       // A limit of zero or less turns the check off. totalLineCount is never reset, so it counts
       // every write since construction.
       if ((maxRecords > 0)&&
    		  (totalLineCount >= maxRecords))
       {
    	   return true;
       }
    	   
       return false;
	}
}
