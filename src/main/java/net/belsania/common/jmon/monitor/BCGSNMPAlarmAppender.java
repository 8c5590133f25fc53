/*
 * Sends alarm log events as SNMP traps through the log4j SNMPTrapAppender it extends, with an
 * optional BCGConfigAlarmBean holding the trap host, ports, enable flag and client count. Each
 * alarm getter prefers the bean's value and falls back to the superclass. Each setter fills the
 * bean only where its value is unset and always passes the value to the superclass.
 * activateOptions does nothing without a bean; with one, it copies the bean's values into the
 * superclass before the superclass activates. JMX attribute-change notifications for the four
 * alarm attributes call the matching setters by name, and close shuts the trap sender only when
 * the bean's client count drops to zero or below.
 */
package net.belsania.common.jmon.monitor;

import java.util.Enumeration;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;

import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.ext.SNMPTrapAppender;
import org.apache.log4j.spi.LoggingEvent;

public class BCGSNMPAlarmAppender extends SNMPTrapAppender 
                             implements BCGAlarmConfigInterface,
                              			BCGAppenderInterface
{
	/**
	 * Spellings that setTarget accepts, compared ignoring case after surrounding spaces are
	 * trimmed.
	 */
	public static final String SYSTEM_OUT = "System.out";
	public static final String SYSTEM_ERR = "System.err";
  	/**
  	 * Keeps its previous value when setTarget gets a string it does not recognize.
  	 */
  	protected String target = SYSTEM_OUT;

  	/**
  	 * Null until setConfigBean is called. Once set, its host, ports, enable flag and client count
  	 * override the superclass's own values.
  	 */
  	private BCGConfigAlarmBean configObj;

	/**
	 * Only the community string is set here. Host and ports stay in the superclass until a bean is
	 * attached and activateOptions runs.
	 */
	public BCGSNMPAlarmAppender() {
  	  	setCommunityString("public");
		configObj = null;
  	  	if (BCGLogUtils.isTrace()) {
	  	    BCGLogUtils.recordLoggingTrace(
	                  new String[] {
                              formatName(),
                              "initialized."
			          });
  	  	}
	}
	
    public BCGSNMPAlarmAppender(BCGSNMPAlarmPatternLayout layout) {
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
 	 * Builds, configures and activates in one step. The layout is typed to
 	 * BCGSNMPAlarmPatternLayout, so only that layout can be given here.
 	 */
 	public BCGSNMPAlarmAppender(BCGSNMPAlarmPatternLayout layout, String target) {
  	  	setCommunityString("public");
    	try {
    		setLayout(layout);
        	setTarget(target);
        	// configObj is still null at this point, so this call returns at once. Real activation
        	// needs setConfigBean followed by another activateOptions.
        	activateOptions();
			if (BCGLogUtils.isTrace()) {
	  	  	    BCGLogUtils.recordLoggingTrace(
		                  new String[] {
	                              formatName(),
	                              "initialized."
	                          });
			}
    	} catch (Exception e) {
  	  	    // A failure in any step is logged and not rethrown, so the object still exists with
  	  	    // whatever steps completed.
  	  	    if (BCGLogUtils.isFailure()) {
                BCGLogUtils.recordLoggingFailure(
                        new String[] {
                            "Failed to initialize SNMPAlarmAppender: " 
                            },e);
            }
    	}
	}
	
    /**
     * The argument must be a BCGConfigAlarmBean or null, or the cast throws. The bean records
     * getName() as it is now, so the appender's name should be set first.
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

    /**
     * Activation order: return at once without a bean; otherwise push the bean's four values to
     * the superclass, then call super.activateOptions. An exception from any setter logs and
     * returns before the superclass activates.
     */
    public void activateOptions() {
		if (configObj == null) return;
		
		try {
			// Each line reads a value and writes it straight back. With a bean, the getter returns
			// the bean's value and the setter leaves the bean alone if that value is set. For
			// example, a host set in the bean goes unchanged to setManagementHost.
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
	         // Leaves the superclass unactivated, so it keeps the settings it had before.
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
		if (BCGLogUtils.isInfo()) {
	        BCGLogUtils.recordLoggingInfo(new String[]{formatName(), 
	                " activated."});
		}

    }
    
    /**
     * Builds the tag for log lines. For example, name "alarm1" and hash 0x1a2b give
     * "BCGSNMPAlarmAppender[alarm1 #1a2b] "; with no name it is "BCGSNMPAlarmAppender[#1a2b] ".
     */
    private String formatName() {
		StringBuffer buf = new StringBuffer();
		if (getName() != null) {
	    	buf.append("BCGSNMPAlarmAppender[");
	        buf.append(getName())
		    .append(" #").append(Integer.toHexString(this.hashCode()))
	        .append("] ");
		} else {
	    	buf.append("BCGSNMPAlarmAppender[#");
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
    	
    	// With no bean, removeClient returns 0, so the first close shuts the sender. With a bean,
    	// the superclass closes only when the bean's returned count is zero or below.
    	if (removeClient() <= 0) {
    		super.close();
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
	 * The bean is written only while its host is null, so a value already in the bean wins over
	 * later calls. The superclass always receives the argument.
	 */
	public void setAlarmHostIPAddress(String host) 
	        throws Exception {

		if ((configObj != null) &&
		   (configObj.getAlarmHostIPAddress() == null)) {
		      configObj.setAlarmHostIPAddress(host);
		}
		super.setManagementHost(host);
	}
    
	/**
	 * When a bean is attached, the superclass's host is not consulted, even if the two differ.
	 */
	public String getAlarmHostIPAddress() {
		if (configObj != null) {
			return configObj.getAlarmHostIPAddress();
		} else {
			return super.getManagementHost();
		}
	}

	/**
	 * -1 in the bean means "no port set". Only then does the argument fill the bean, and the
	 * superclass gets the argument either way.
	 */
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
	 * Same fill-if-unset rule as the listen port, using -1 as the unset marker.
	 */
	public void setAlarmLocalSendPort(int sendPort) {
		if ((configObj != null) && 
		   (configObj.getAlarmLocalSendPort() == -1)) {
			configObj.setAlarmLocalSendPort(sendPort);
		}
		super.setLocalTrapSendPort(sendPort);
	}
	
	public int getAlarmLocalSendPort() {
		if (configObj != null) {
			return configObj.getAlarmLocalSendPort();
		} else {
			return super.getLocalTrapSendPort();
		}
	}
	
    /**
       Sets the value of the <b>Target</b> option. Recognized values
       are "System.out" and "System.err". Any other value will be
       ignored.	   
    */
    public void setTarget(String value) {
		// value must be non-null, since trim is called on it. For example, " system.err " trims
		// and matches, so target becomes SYSTEM_ERR.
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
     * Writes only at trace level and changes nothing, so with tracing off a bad target passes
     * silently.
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
     * Synchronized entry point for logging events; delegates to the
     * superclass implementation.
     */  
    public synchronized void doAppend(LoggingEvent event) {
		super.doAppend(event);
    }

    /**
     * This method called by {@link SNMPTrapAppender#doAppend} method to do
     * the actual logging. 
     *
     * <p>If the configuration is enabled and the alarm is an SNMP alarm with
     * a positive trap number, the event is sent as an SNMP trap.
     *
     * @param event The LoggingEvent.
     */  
    protected void append(LoggingEvent event) {
           // Without a config bean the appender's own host and ports are used. A disabled bean
           // drops every event.
           if ((configObj != null) && !configObj.isEnable()) return;
       
    	   // The event's message must be a BCGAlarmMessageObject. The cast is outside the try
    	   // below, so other message types throw to the caller.
    	   BCGAlarmMessageObject alarmObj = 
                    (BCGAlarmMessageObject)event.getMessage();
		   if (alarmObj.isAlarmSNMP()) {
		   	   try {
		   	   	     int iTrapNo = alarmObj.getSNMPTrapNumber();
		   	       	 // Trap numbers of zero or below mean "no trap", and such events are dropped
		   	       	 // without a log line.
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
		   	       		 // The trap type is held on the appender, so it is set just before
		   	       		 // super.append sends. Calls through the synchronized doAppend keep set
		   	       		 // and send together.
		   	       		 setSpecificTrapType(iTrapNo);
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
     * Each name is a JavaBeans property of this class (alarmHostIPAddress →
     * setAlarmHostIPAddress), which lets PropertySetter reach it in handleNotification.
     */
    private Vector getAttributeNames() {
    	Vector attrs = new Vector();

    	attrs.add("alarmLocalIPAddress");
    	attrs.add("alarmLocalSendPort");
    	attrs.add("alarmHostIPAddress");
    	attrs.add("alarmHostListenPort");
    	
    	return attrs;
    }

	public AttributeChangeNotificationFilter 
	                         getAttributeChangeNotificationFilter() {
     AttributeChangeNotificationFilter filter = 
                      new AttributeChangeNotificationFilter();
     // Disables everything first, so only the four alarm attributes enabled below pass the filter.
     filter.disableAllAttributes();
  
     Enumeration attrs = getAttributeNames().elements();
     while(attrs.hasMoreElements()) {
     	filter.enableAttribute((String)attrs.nextElement()); 
     }
     
     return filter;
    }
	
    public void handleNotification(Notification notification,
			   Object object) {
		// Every notification is recorded, including those that are not attribute changes.
		BCGLogUtils.recordNotification(notification,object,formatName());
	
	if(notification instanceof AttributeChangeNotification) {
	    AttributeChangeNotification attrNotification =
			      (AttributeChangeNotification) notification;
	    String attrName = attrNotification.getAttributeName();
	    // The new value must be non-null; a null old value, as on a first setting, counts as a
	    // change. A change in letter case alone is ignored.
	    String newValue = attrNotification.getNewValue().toString();
	    String oldValue = (attrNotification.getOldValue() == null)
	                      ? null : attrNotification.getOldValue().toString();
	    if(!newValue.equalsIgnoreCase(oldValue)) {
	        // PropertySetter finds the setter by name and converts the string. For example,
	        // attribute "alarmHostListenPort" with new value "1162" calls
	        // setAlarmHostListenPort(1162). A bean port that is not -1 keeps its value, but the
	        // superclass takes 1162.
	        PropertySetter setter = new PropertySetter(this);
	        setter.setProperty(attrName, newValue);
	    }
	}
    }

	/**
	 * Reads the shared SNMP configuration, not a value stored by setApplicationTrapOID.
	 */
	public String getApplicationTrapOID() {
		return BCGLoggerConfig
					.getSnmpConfig().getAppNameOID();
	}
	
	/**
	 * Returns the shared configuration's value, not what setCommunityString passed to the
	 * superclass.
	 */
	public String getCommunityString() {
		return BCGLoggerConfig
			.getSnmpConfig().getCommunityString(); 
	}
 	
	public void setApplicationTrapOID(String applicationTrapOID) {
		super.setApplicationTrapOID(applicationTrapOID);
	}
	
	/**
	 * Writes the template into the shared SNMP configuration, so every reader of that
	 * configuration sees the change.
	 */
	public void setAlarmDescriptionTrapOID(String alarmDescriptionTrapOID) {
		BCGLoggerConfig.getSnmpConfig()
						.setAlarmDescrTemplate(alarmDescriptionTrapOID);
	}
	
	public void setCommunityString(String communityString) {
		super.setCommunityString(communityString);
	}
		
    /**
     * Returns 0 without a bean. Otherwise it returns the bean's result, counted under the bean's
     * lock so appenders sharing one bean do not interleave.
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

    /**
     * close relies on this result. Without a bean, 0 is returned, which lets close proceed at
     * once.
     */
    public int removeClient() {
      int n = 0;

      if (configObj != null) {
         synchronized(configObj) {
            n = configObj.removeClient();
         }
      }

      return n;
    }
}
