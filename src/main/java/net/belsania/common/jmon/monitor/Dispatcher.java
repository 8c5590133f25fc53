package net.belsania.common.jmon.monitor;

import org.apache.log4j.helpers.BoundedFIFO;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A class that is used by BCGSNMPAlarmAsyncAppender to asynchronously 
 * log SNMP events.
 */
class Dispatcher extends Thread
{
   /**
    * bf is both the queue and the lock and condition shared with the producer side.
    */
   BoundedFIFO bf;
   boolean interrupted = false;
   BCGSNMPAlarmAsyncAppender container;
  
   Dispatcher(BoundedFIFO bf, BCGSNMPAlarmAsyncAppender container)
   {
     this.bf = bf;
     this.container = container;
     // As a daemon thread it does not keep the JVM alive.
     setDaemon(true);
     setPriority(Thread.MIN_PRIORITY);
     setName("Dispatcher-"+container.getName());
   }

   void close() 
   {
      // After this the loop still drains queued events before exiting. A wake-up is only needed
      // when it may be idle on an empty queue.
      synchronized (bf) 
      {
         interrupted = true;
         // wake up the waiting dispatcher so it can exit
         if (bf.length() == 0)
  	        bf.notify();
      }
   }
   
   public 
   void run() 
   {
      LoggingEvent event;
      while (true) 
      {
         synchronized(bf) 
         { 
            if (bf.length() == 0) 
            {  
               // Exit loop if interrupted but only if fifo is empty
               if (interrupted) 
                  break;
               try 
               {
                  // The timed wait rechecks the interrupted flag at least once a second.
                  bf.wait(1000);
               } 
               catch(InterruptedException ie) 
               {
                  if (BCGLogUtils.isFailure())
                     BCGLogUtils.recordLoggingFailure(new String[] { getName(), "The dispatcher should not be interrupted." } );
                  // should not be interrupted
                  return;
               }
              continue;
            } 
            else
            {
               event = bf.get();
               // A producer may be blocked on a full queue; one slot is now free.
               if(bf.wasFull()) 
                  bf.notify();
            }
         }
         // Appending happens outside the lock so producers are not held up by slow output.
         if(event != null)
            container.subAppend(event);
      }
   }
}
