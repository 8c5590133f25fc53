package net.belsania.common.jmon.monitor;

import java.util.Vector;

import net.belsania.common.jmon.eventconfig.BCGEventLimit;

/**
 * Counters object. It contain two counters: current counter and 
 * total count counter.
 */
class CountersObject
{
   // counters
   private int currentCount;
   private int totalCountTT;         // transactions with valid transaction time
   private int totalCountNoTT;       // transactions with zero transaction time
   private long totalTransactionTime;
   private boolean violationRecorded;
   private int totalViolations;
   /**
    * Holds one Long event time per increment since the last resetCurrentTimes. Its size is the
    * count that method returns.
    */
   private Vector currentTimes;
   
   /**
    * Creates empty counters.
    */
   CountersObject()
   {
      currentCount = 0;
      totalCountTT = 0;
      totalCountNoTT = 0;
      totalTransactionTime = 0;
      violationRecorded = false;
      totalViolations = 0;
      currentTimes = new Vector();
   }
   
   /**
    * Get current counter value.
    */
   synchronized int getCurrentCount()
   {
	   return currentCount;
   }

   /**
    * Get total counter value.
    */
   synchronized int getTotalCount()
   {
	   // Zero-time transactions count toward this total but not toward the count used for the
	   // average time.
	   return totalCountTT + totalCountNoTT;
   }

   /**
    * Get count of transactions with a transaction time.
    */
   synchronized int getTotalCountTT()
   {
	   return totalCountTT;
   }
   
   /**
    * Get total transaction time in miliseconds.
    */
   synchronized long getTotalTransactionTime()
   {
	   return totalTransactionTime;
   }

   /**
    * Reset current counter value.
    */
   synchronized void resetCurrentCounter()
   {
      // Clearing the flag re-arms recordViolation, so the next violation in the new period is
      // counted and logged. currentTimes is not touched.
      currentCount = 0;
      violationRecorded = false;
   }
   
   /**
    * Clear counters.
    */
   synchronized void resetCounters()
   {
	   // totalViolations and currentTimes survive this reset.
	   resetCurrentCounter();
	   totalCountTT = 0;
	   totalCountNoTT = 0;
	   totalTransactionTime = 0;
   }
   
   /**
    * Increment counters. 
    */
   synchronized void increment(long eventTime, int transTime)
   {
      currentCount++;
      // A transTime of 0 marks a transaction without a time. It still adds 0 to the time sum.
      if (transTime == 0)
    	 totalCountNoTT++;
      else
    	 totalCountTT++;
      totalTransactionTime += transTime;
      currentTimes.add(new Long(eventTime));
   }
   
   /**
    * Add counters.
    * 
    * @param counters - counters object.
    */
   synchronized void add(CountersObject counters)
   {
	   // Only the counts, the time sum and the event times are merged. The violation flag and
	   // totalViolations stay as they were.
	   currentCount += counters.currentCount;
	   totalCountTT += counters.totalCountTT;
	   totalCountNoTT += counters.totalCountNoTT;
	   totalTransactionTime += counters.totalTransactionTime;
	   for (int i = 0; i < counters.currentTimes.size(); i++)
		   currentTimes.add(counters.currentTimes.elementAt(i));
   }

   /**
    * Record rate violation. Only first one per 
    * rule-based period is recorded.
    */
   void recordViolation(String name, BCGEventLimit limit)
   {
      // Only the first call after a reset counts. Later calls do nothing until resetCurrentCounter
      // or resetCurrentTimes clears the flag.
      // The flag is tested and set under the lock; the message is logged outside it.
      boolean first;
      synchronized (this)
      {
      	first = !violationRecorded;
      	violationRecorded = true;
      	// The violation is counted even when the logging check below returns early.
      	if (first)
      	   totalViolations++;
      }
      if (first)
      {

      	// if not enabled do not even try to write
        // logging-based events.
        if ((BCGLoggerConfig.getDefaultBCGLogger() == null || 
             !BCGLogger.getBCGLogger(BCGLoggerConfig.getAppMonitorLoggerName()).
                                              isEnabledFor(BCGLevel.TRACE)) && 
            !BCGLogUtils.isInfo())
      	   return;

        // build message
        StringBuffer buf;
        
        buf = new StringBuffer();
        buf.append("Counter [");
        buf.append(name);
        buf.append("] is violated.");

        // With a null limit the message holds only the counter name.
        if (limit != null)
        {
     	   buf.append(" Start time is ");
     	   buf.append(limit.getLimitTime());
           buf.append(". ");
           buf.append("Count=");
           buf.append(getCurrentCount());
           buf.append(", limit=");
           buf.append(limit.getPegLimit());
        }

        // log event          
        if (BCGLoggerConfig.getDefaultBCGLogger() != null)
     	   BCGLogger.getBCGLogger(BCGLoggerConfig.getAppMonitorLoggerName()).trace(buf.toString());
        else if (BCGLogUtils.isInfo())
     	   BCGLogUtils.recordLoggingInfo(new String[]{ buf.toString() });
      }
   }

   /**
    * Returns the number of events since the last call and re-arms violation recording.
    * currentCount is left unchanged.
    */
   synchronized int resetCurrentTimes()
   {
	   int n = currentTimes.size();
	   currentTimes.removeAllElements();
	   violationRecorded = false;
	   return n; // number of current events
   }
}
