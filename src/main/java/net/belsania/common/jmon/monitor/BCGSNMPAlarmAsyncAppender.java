/*
 * Sends SNMP alarm traps like the synchronous alarm appender, but hands events to a background
 * Dispatcher through a log4j BoundedFIFO. append runs on the logging thread and queues each event,
 * blocking while the queue is full; with no live dispatcher it sends directly. subAppend holds the
 * trap logic: a BCGAlarmMessageObject marked as SNMP with a positive trap number is sent.
 * activateOptions needs an attached BCGConfigAlarmBean; it copies the bean's host and ports into
 * the superclass, activates it, then builds a new queue and starts the dispatcher. close stops and
 * joins the dispatcher and drops the queue once the bean's client count reaches zero or below. JMX
 * attribute changes reach the setters through PropertySetter.
 */
package net.belsania.common.jmon.monitor;

import java.util.Enumeration;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;

import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.ext.SNMPTrapAppender;
import org.apache.log4j.helpers.BoundedFIFO;
import org.apache.log4j.spi.LoggingEvent;

public class BCGSNMPAlarmAsyncAppender 
							extends SNMPTrapAppender 
							implements BCGAlarmConfigInterface,
										BCGAppenderInterface	
{
	static final String SYSTEM_OUT = "System.out";
	static final String SYSTEM_ERR = "System.err";
  	/**
  	 * Keeps its previous value when setTarget gets an unrecognized string.
  	 */
  	protected String target = SYSTEM_OUT;

  	/**
  	 * Null until setConfigBean. While null, activateOptions returns early, so no dispatcher is
  	 * started.
  	 */
  	private BCGConfigAlarmBean configObj;

	/**
	 * Starting size of dispatcherBufferSize, so a new queue holds 128 events unless the size is
	 * changed first.
	 */
	static final int DEFAULT_BUFFER_SIZE = 128;
	/**
	 * The queue shared with the dispatcher thread. It is also the monitor that append waits and
	 * notifies on. Null before activation and after close.
	 */
	BoundedFIFO bf = null;
	
	
  	
	/**
	 * Unlike the layout constructors, this one activates nothing. Setup is left to setConfigBean
	 * and activateOptions.
	 */
	public BCGSNMPAlarmAsyncAppender() {
		configObj = null;
  	  	if (BCGLogUtils.isTrace()) {
	  	        BCGLogUtils.recordLoggingTrace(
	                  new String[] {
                              formatName(),
                              "initialized."
			                  });
  	  	}
	}
	
    public BCGSNMPAlarmAsyncAppender(BCGSNMPAlarmPatternLayout layout) {
    	this(layout,SYSTEM_OUT);
  	  	if (BCGLogUtils.isTrace()) {
	  	        BCGLogUtils.recordLoggingTrace(
	                  new String[] {
                              formatName(),
                              "initialized."
			                  });
  	  	}
    }

 	/**
 	 * configObj is still null when activateOptions runs below, so the call returns at once, and no
 	 * dispatcher or queue exists after construction.
 	 */
 	public BCGSNMPAlarmAsyncAppender(BCGSNMPAlarmPatternLayout layout, String target) {
		configObj = null;
    	try {
    		setLayout(layout);
        	setTarget(target);
        	activateOptions();
	  	  	if (BCGLogUtils.isTrace()) {
		  	        BCGLogUtils.recordLoggingTrace(
		                  new String[] {
	                              formatName(),
	                              "initialized."
				                  });
	  	  	}
    	} catch (Exception e) {
  	  	    // Failures are logged and swallowed, and construction goes on to the trace below.
  	  	    if (BCGLogUtils.isFailure()) {
                BCGLogUtils.recordLoggingFailure(
                        new String[] {
                            "Failed to initialize SNMPAlarmAppender: "  
                            },e);
            }
    	}
  	  	if (BCGLogUtils.isTrace()) {
  	        BCGLogUtils.recordLoggingTrace(
  	              new String[] {
                          formatName(),
                          "initialized."
		                  });
  	  	}

	}

	/**
	 * Called only from activateOptions, after the superclass is active. The queue is sized from
	 * dispatcherBufferSize at this moment and is given to the dispatcher, which is then started.
	 */
	private void initDispatcher() {
		bf = new BoundedFIFO(dispatcherBufferSize);
		dispatcher = new Dispatcher(bf,this);
		
        dispatcher.start();
	}

	
    /**
     * Tag for log lines. For example, name "a1" with hash 0x2f gives "BCGSNMPAlarmAsyncAppender[a1
     * #2f] ".
     */
    private String formatName() {
		StringBuffer buf = new StringBuffer();
		if (getName() != null) {
	    	buf.append("BCGSNMPAlarmAsyncAppender[");
	        buf.append(getName())
		    .append(" #").append(Integer.toHexString(this.hashCode()))
	        .append("] ");
		} else {
	    	buf.append("BCGSNMPAlarmAsyncAppender[#");
	        buf.append(Integer.toHexString(this.hashCode()))
	        .append("] ");
		}
		return buf.toString();
    }


	public void close() {  
    	if (closed) {
			if (BCGLogUtils.isTrace()) {
      	  		BCGLogUtils.recordLoggingTrace(
      	  				new String [] {
                              formatName(),
                              "already closed."
      	  				});
    		} 
    		return;
    	}
    	
   		// Without a bean, removeClient returns 0, so the first close tears everything down. With a
   		// bean, teardown waits for a count of zero or below.
   		if (removeClient() <= 0) {
    		
			// The superclass is closed before the dispatcher is stopped and joined.
			super.close();
			// Close the dispatcher.
			if(dispatcher != null) {
		    	    // join blocks the closing thread until the dispatcher thread ends.
		    	    dispatcher.close();
    	  	    try {
                     dispatcher.join();
    	  	    } catch (InterruptedException e) {
	      	  	     if (BCGLogUtils.isFailure()) {
	                     BCGLogUtils.recordLoggingFailure(
	                             new String[] {
	                                 formatName(),
	                                 "InterruptedException while waiting for the dispatcher to finish."
	                             },e);
	             }
    	  	    }
    	  	    // Cleared even when the join was interrupted, so a later append sends on the
    	  	    // calling thread.
    	  	    dispatcher = null;
    	    }
    	    // After this, get/setBufferSize use the size of the next queue until reactivated.
    	    bf = null;
    		
			if (BCGLogUtils.isInfo()) {
	      	 	 BCGLogUtils.recordLoggingInfo(
	      	  			new String[]{
                              formatName(),
                              " closed."	      	  			
	      	  			});
			}
    	}
    }
  	
	/**
	 * Order matters: the bean's values go to the superclass, then the superclass activates, then
	 * the dispatcher starts. A setter exception returns before either activation, leaving no new
	 * dispatcher.
	 */
	public void activateOptions() {
		if (configObj == null) return;
		
		try {
			// Reads each bean value and writes it back. The fill-if-unset setters leave the bean
			// unchanged and pass the value to the superclass.
			setAlarmHostIPAddress(getAlarmHostIPAddress());
			setAlarmHostListenPort(getAlarmHostListenPort());
			setAlarmLocalIPAddress(getAlarmLocalIPAddress());
			setAlarmLocalSendPort(getAlarmLocalSendPort());
		} catch (Exception e) {
	  	     if (BCGLogUtils.isFailure()) {
	                 BCGLogUtils.recordLoggingFailure(
	                         new String[] {
	                             formatName(),
	                             " unable to activate appender: " 
	                             },e);
	         }
	         return;
	     } 
		
		if (BCGLogUtils.isTrace()) {
	        BCGLogUtils.recordLoggingTrace(new String[]{formatName(),
	                "SNMP Host: ",getAlarmHostIPAddress(),", HostListenPort: ",
	                String.valueOf(getAlarmHostListenPort()),
	                ", LocalIP: ",getAlarmLocalIPAddress(),
	                ", LocalSendPort: ",
	                String.valueOf(getAlarmLocalSendPort()),"."});
		}
		super.activateOptions();
		// Each call creates a new queue sized by dispatcherBufferSize and assigns a new dispatcher
		// to the field.
		initDispatcher();

		if (BCGLogUtils.isInfo()) {
	        BCGLogUtils.recordLoggingInfo(new String[]{formatName(), 
	                " activated."});
		}

    }

	// **************************************************************
	// FUNCTIONS RELATED TO ASYNCHRONOUS MESSAGE PROCESSING
	//
	boolean locationInfo = false;
	/**
	 * When true, append captures caller location on the logging thread before queuing.
	 */
	public boolean getLocationInfo() {
			return locationInfo;
	}

	public void setLocationInfo(boolean flag){
			locationInfo = flag;
	}

	public void setBufferSize(int size) {
			// Resizes the live queue. Before activation or after close there is none, and the
			// size is kept for the next queue, as setDispatcherBufferSize does.
			if (bf == null) {
				dispatcherBufferSize = size;
			} else {
				bf.resize(size);
			}
	}
   
	/**
	 * Reports the live queue's capacity if one exists, otherwise the stored size. For example,
	 * after setBufferSize(256) on a live queue this returns 256, while dispatcherBufferSize stays
	 * 128, so the next activation builds 128 again.
	 */
	public int getBufferSize() {
			return (bf == null) ? dispatcherBufferSize : bf.getMaxSize();
	}   

	/**
	 * Set on the first interrupted wait and never reset. The first interrupt logs the exception
	 * message; every later one logs " interrupted again.".
	 */
	boolean interruptedWarningMessage = false;

	public void append(LoggingEvent event) {

		// Without activation there is no dispatcher. Then, or when the thread has ended, the
		// event is sent at once on the calling thread.
		if((dispatcher == null) || !dispatcher.isAlive()) {
			// subAppend runs synchronously here, so the event takes the same trap path it would
			// take from the dispatcher.
			subAppend(event);
			return;
		}
		// Set the NDC and thread name for the calling thread as these
		// LoggingEvent fields were not set at event creation time.
		event.getNDC();
		event.getThreadName();
		// Get a copy of this thread's MDC.
		event.getMDCCopy();
		// Location capture runs only when the flag is on, because it needs the calling thread's
		// stack.
		if(locationInfo) {
			event.getLocationInformation();
		}
		synchronized(bf) {
			// The loop rechecks fullness after every wake-up. The one-second sleep runs while
			// holding bf's monitor. An interrupt ends the wait: the event is dropped and the
			// thread keeps its interrupt status.
			while(bf.isFull()) { 
			try{Thread.sleep(1000);}catch(InterruptedException e){Thread.currentThread().interrupt();}

				try {bf.wait();} catch(InterruptedException e) {
					// Chooses which of the two info messages to log.
					if(!interruptedWarningMessage) {
						interruptedWarningMessage = true;
	      				if (BCGLogUtils.isInfo()) {
                              BCGLogUtils.recordLoggingInfo(
                                      new String[] {
                      					formatName(),
                                          " interrupted.",
                                          e.getMessage()
                                          });
	      				}
					} else {
	      				if (BCGLogUtils.isInfo()) {
                              BCGLogUtils.recordLoggingInfo(
                                      new String[] {
                      					formatName(),
                                          " interrupted again."
                                          });
	      				}
					}
					// Restores the interrupt status that wait cleared before leaving, and the
					// event is not queued.
					Thread.currentThread().interrupt();
					return;
				}
			}
			bf.put(event);
			// wasEmpty is true when this put took the queue from 0 to 1 events. Only then is a
			// thread waiting on bf woken, since it only waits when there was nothing to take.
			if(bf.wasEmpty()) { 
				bf.notify();
			}
        }
	}


	/**
	 * Set by initDispatcher and nulled by close. append checks it, and isAlive, to choose between
	 * queuing and sending directly.
	 */
	Dispatcher dispatcher = null;

	/**
	 * Sizes the queue that initDispatcher builds, so a change applies at the next activation.
	 */
	int dispatcherBufferSize = DEFAULT_BUFFER_SIZE;
	
	// END OF ASYNCHRONOUS CONFIGURATION SPECIFIC CODE 
	// ****************************************************************



    public void subAppend(LoggingEvent event) {
       
    	   // Must be a BCGAlarmMessageObject. The cast is outside the try, so other message types
    	   // throw to whichever thread called subAppend.
    	   BCGAlarmMessageObject alarmObj = 
                    (BCGAlarmMessageObject)event.getMessage();
		   // Events not marked as SNMP alarms, or with a trap number of zero or below, produce no
		   // trap and no log line.
		   if (alarmObj.isAlarmSNMP()) {
		   	   try {
		   	   	     int iTrapNo = alarmObj.getSNMPTrapNumber();
		   	       	 if (iTrapNo > 0) {
                      if (BCGLogUtils.isTrace()) {
		   	               		BCGLogUtils.recordLoggingTrace(
		   	               				new String[]{
                                              formatName(),
		   	               					"(logger ",
                                              event.getLoggerName(),
                                              ") append: ",
		   	               					alarmObj.toString() 
		   	               				});

		   	           	 }
		   	       		 // The trap type is stored on the appender before super.append sends.
		   	       		 setSpecificTrapType(iTrapNo);
				   	      // append event to current appender
					  super.append(event);
		   	       	}
		   	    } catch (Exception e) {
	  	  	       // A failed send is logged at failure level, and the event is not retried.
	  	  	       if (BCGLogUtils.isFailure()) {
	                       BCGLogUtils.recordLoggingFailure(
	                             new String[] {
                                     formatName(),
	                                 " failed to send alarm: " 
	                                 },e);
	               }
		   }
	}
    }
    
    /**
     * Without a bean, returns 0. Otherwise it returns the bean's count, changed under the bean's
     * lock so appenders sharing one bean stay consistent.
     */
    public int addClient() {
      int n = 0;

      if (configObj == null) {
          return n;
      }

      synchronized(configObj) {
        n = configObj.addClient();
      }

      return n;
    }
  
    public int removeClient() {
      int n = 0;

      if (configObj != null) {
         synchronized(configObj) {
            n = configObj.removeClient();
         }
      }

      return n;
    }

	/**
	 * -1 in the bean means the port is unset, and only then does the argument fill the bean. The
	 * superclass always takes the argument.
	 */
	public void setAlarmLocalSendPort(int sendPort) {
		if ((configObj != null) && 
		   (configObj.getAlarmLocalSendPort() == -1)) {
			configObj.setAlarmLocalSendPort(sendPort);
		}
		super.setLocalTrapSendPort(sendPort);
	}
	
	/**
	 * With a bean attached, the bean's host is returned even when the superclass holds another.
	 */
	public String getAlarmHostIPAddress() {
		if (configObj != null) {
			return configObj.getAlarmHostIPAddress();
		} else {
			return super.getManagementHost();
		}
	}

	public void setAlarmHostListenPort(int listenPort) {
		if ((configObj != null) 
		    && (configObj.getAlarmHostListenPort() == -1)) {
			configObj.setAlarmHostListenPort(listenPort);
		}
		super.setManagementHostTrapListenPort(listenPort);
	}

	public int getAlarmHostListenPort() {
		if (configObj != null) {
			return configObj.getAlarmHostListenPort();
		} else {
			return super.getManagementHostTrapListenPort();
		}
	}

	
	public void setAlarmLocalIPAddress(String localIPAddress) 
	     throws Exception {

		if((configObj!= null) 
				&& (configObj.getAlarmLocalIPAddress() == null)) {
		      configObj.setAlarmLocalIPAddress(localIPAddress);
		}

		super.setLocalIPAddress(localIPAddress);
	}

	public String getAlarmLocalIPAddress() {
		if (configObj != null) {
			return configObj.getAlarmLocalIPAddress();
		} else {
			return super.getLocalIPAddress();
		}
	}

	/**
	 * The bean is filled only while its host is null, so an existing bean host survives later
	 * calls and activateOptions.
	 */
	public void setAlarmHostIPAddress(String host) 
	        throws Exception {

		if ((configObj != null) &&
		   (configObj.getAlarmHostIPAddress() == null)) {
		      configObj.setAlarmHostIPAddress(host);
		}
		super.setManagementHost(host);
	}
	
	public int getAlarmLocalSendPort() {
		if (configObj != null) {
			return configObj.getAlarmLocalSendPort();
		} else {
			return super.getLocalTrapSendPort();
		}
	}
	
    /**
     * Accepts a BCGConfigAlarmBean or null, and other types fail the cast. The bean stores
     * getName() as it is now, so name the appender first.
     */
    public void setConfigBean(BCGConfigSettingsBean obj) {
        configObj = (BCGConfigAlarmBean)obj;
        if (obj != null) {
            obj.setAppenderName(getName());
        }
    }
    

    public BCGConfigSettingsBean getConfigBean() {
           return configObj;
    }
  
	public AttributeChangeNotificationFilter 
	                         getAttributeChangeNotificationFilter() {
     AttributeChangeNotificationFilter filter = 
                      new AttributeChangeNotificationFilter();
     // Starts from nothing enabled, so only the four alarm attributes listed below pass.
     filter.disableAllAttributes();
  
     Enumeration attrs = getAttributeNames().elements();
     while(attrs.hasMoreElements()) {
     	filter.enableAttribute((String)attrs.nextElement()); 
     }
     
     return filter;
    }
  
    private Vector getAttributeNames() {
    	Vector attrs = new Vector();

    	attrs.add("alarmLocalIPAddress");
    	attrs.add("alarmLocalSendPort");
    	attrs.add("alarmHostIPAddress");
    	attrs.add("alarmHostListenPort");
    	
    	return attrs;
    }

    public void handleNotification(Notification notification,
			   Object object) {
		// Recorded for every notification, even those that are not attribute changes.
		BCGLogUtils.recordNotification(notification,object,formatName());
	
	if(notification instanceof AttributeChangeNotification) {
	    AttributeChangeNotification attrNotification =
			      (AttributeChangeNotification) notification;
	    String attrName = attrNotification.getAttributeName();
	    // The new value must be non-null; a null old value, as on a first setting, counts as a
	    // change. A change in case alone is ignored.
	    String newValue = attrNotification.getNewValue().toString();
	    String oldValue = (attrNotification.getOldValue() == null)
	                      ? null : attrNotification.getOldValue().toString();
	    if(!newValue.equalsIgnoreCase(oldValue)) {
	        // Maps the attribute name to its setter and converts the text. For example,
	        // "alarmLocalSendPort" with "5000" calls setAlarmLocalSendPort(5000).
	        PropertySetter setter = new PropertySetter(this);
	        setter.setProperty(attrName, newValue);
	    }
	}
    }

	/**
	 * Read from the shared SNMP configuration, not from setApplicationTrapOID.
	 */
	public String getApplicationTrapOID() {
		return BCGLoggerConfig
					.getSnmpConfig().getAppNameOID();
	}
 	
	public void setApplicationTrapOID(String applicationTrapOID) {
		super.setApplicationTrapOID(applicationTrapOID);
	}
	
	/**
	 * Returns the shared configuration's value, not what setCommunityString passed to the
	 * superclass.
	 */
	public String getCommunityString() {
		return BCGLoggerConfig
			.getSnmpConfig().getCommunityString(); 
	}
 	
	public void setCommunityString(String communityString) {
		super.setCommunityString(communityString);
	}
		
	/**
	 * Changes the shared configuration's template, and so every reader of it.
	 */
	public void setAlarmDescriptionTrapOID(String alarmDescriptionTrapOID) {
		BCGLoggerConfig.getSnmpConfig()
						.setAlarmDescrTemplate(alarmDescriptionTrapOID);
	}
	
    /**
       Sets the value of the <b>Target</b> option. Recognized values
       are "System.out" and "System.err". Any other value will be
       ignored.	   
    */
    public void setTarget(String value) {
		// value must be non-null. Matching ignores case and surrounding spaces, so " SYSTEM.OUT"
		// becomes SYSTEM_OUT.
		String v = value.trim();

		if (SYSTEM_OUT.equalsIgnoreCase(v)) {
	  		target = SYSTEM_OUT;
		} else if (SYSTEM_ERR.equalsIgnoreCase(v)) {
	  		target = SYSTEM_ERR;
		} else {
	  		targetWarn(value);
		}
    }

    /**
       Returns the current value of the <b>Target</b> property. The
       default value of the option is "System.out".
       
       See also {@link #setTarget}.  */
    public String getTarget() {
      return target;
    }

    /**
     * Logs only at trace level and leaves target unchanged.
     */
    void targetWarn(String val) {
		if (BCGLogUtils.isTrace()) {
		  	  BCGLogUtils.recordLoggingTrace(
		  			  new String[]{formatName(),
		  			          	":[",val,"] should be System.out or System.err."
		  			  });
		  	  BCGLogUtils.recordLoggingTrace(
		  			  new String[]{formatName(),
		  		  	  	":using previously set target, System.out by default."});
		}
    }

	/**
	 * The size the next initDispatcher will use. This can differ from the live queue's capacity
	 * after setBufferSize.
	 */
	public int getDispatcherBufferSize() {
		return dispatcherBufferSize;
	}
	
	/**
	 * Leaves a live queue unchanged. The new size takes effect when activateOptions next builds a
	 * queue.
	 */
	public void setDispatcherBufferSize(int dispatcherBufferSize) {
		this.dispatcherBufferSize = dispatcherBufferSize;
	}

}
