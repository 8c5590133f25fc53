/*
 * Declares a logger's management view as a JMX notification listener; in BCGLogger,
 * attribute-change notifications for loggingLevel and additivity update the logger through these
 * setters.
 */
package net.belsania.common.jmon.monitor;

import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Management interface of the BCGLogger.
 */

public interface BCGLoggerInterface extends NotificationListener {
    
    /**
     * BCGLogger's filter passes only the loggingLevel and additivity attributes.
     */
    public AttributeChangeNotificationFilter getAttributeChangeNotificationFilter();
    
    public void handleNotification(Notification notification, Object object);

    public void setBCGLoggerMBean(BCGConfigModuleBean mbeanObj);
    
    /**
     * BCGLogger ignores this call, so the name stays the one given at creation.
     */
    public void setName(String name) throws Exception;
    
    public String getName();
    
    public String getAppName();
    
    public void setAdditivity(boolean additivity);
    
    public boolean getAdditivity();
    
    /**
     * BCGLogger throws for any name BCGLevel does not recognize.
     */
    public void setLoggingLevel(String level) throws Exception;
    
    /**
     * Reports the inherited level when the logger has none of its own.
     */
    public String getLoggingLevel();

}
