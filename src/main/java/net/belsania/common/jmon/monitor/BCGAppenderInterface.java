package net.belsania.common.jmon.monitor;

import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * A JMX notification listener for child appenders, with an attribute-change notification filter, a
 * settings bean, and addClient and removeClient methods that return ints; BCGAppender calls
 * addClient whenever it attaches one.
 */
public interface BCGAppenderInterface extends NotificationListener{
	
	public AttributeChangeNotificationFilter getAttributeChangeNotificationFilter();
	
	public void handleNotification(Notification notification, Object handback);
	
	public void setConfigBean(BCGConfigSettingsBean configBean);
	
	public BCGConfigSettingsBean getConfigBean();
	
	public int addClient();
	
	public int removeClient();
}
