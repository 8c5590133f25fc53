/*
 * Keeps one shared PersistingXmlAppConfigMgr, plus an optional second JMX connector, in static
 * volatile fields, and routes the adding, registering, persisting and removing of managed objects
 * through that manager. initConfigMgr has to succeed first. Every other method checks that the
 * manager is non-null and initialized, and otherwise does nothing or returns false or null. When
 * app config is off, initConfigMgr creates no manager; it reads a Spring XML file and returns a
 * copy of its "PersistingBeanMap" bean instead. changeSettingBase and addEventLimit follow the
 * same order: add without registering, then registerManagedObjects, then persistEntry for
 * persistent storage.
 */
package net.belsania.common.jmon.monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.AttributeChangeNotificationFilter;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import net.belsania.common.appconfig.configmgr.AppConfigMgr;
import net.belsania.common.appconfig.xmlconfigmgr.PersistingXmlAppConfigMgr;
import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jmon.eventconfig.BCGEventLimit;
import net.belsania.common.jreutil.JreUtilities;

import org.apache.log4j.Appender;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

public class ManagedObjects {

	/**
	 * Read by every static method. Volatile so that a manager set or cleared on one thread is seen
	 * by others. It is null before initConfigMgr succeeds and again after termAppConfigMgr.
	 */
	private static volatile PersistingXmlAppConfigMgr configMgr = null; // App config mgr.
	/**
	 * Set only when the second connector is started; termAppConfigMgr passes it back to
	 * JreUtilities.stopJMXConnectorServer.
	 */
	private static volatile Object connector = null; // jmx connector.

    /**
     * Null until initConfigMgr has built a manager in app-config mode, and null again after
     * termAppConfigMgr.
     */
    static PersistingXmlAppConfigMgr getConfigMgr(){
    	return configMgr;
    }

    // Initialize the AppConfigMgr once only.
    protected static HashMap initConfigMgr(String configFile) {

    	// Two modes: app config builds the shared manager, otherwise a Spring bean file is read
    	// and no manager is created.
    	if (BCGLoggerConfig.isUseAppConfig()) {
    		// Once a manager exists, a repeat call skips this block and reaches the final return
    		// null rather than returning the earlier map.
    		if (configMgr == null) {
    	    	String filePathName = BCGLoggerConfig.getConfigFilePathName("appmonitor-descriptor.xml");
    	    	// Without a descriptor path no manager is built, so configMgr stays null and the
    	    	// other methods become no-ops.
    	    	if (filePathName == null) {
    	    		return null;
    	    	}

    	    	// Debug mode sets the manager's default level to DEBUG; otherwise it is ERROR.
    	    	AppConfigMgr.setDefaultLogLevel(BCGLoggerConfig.isDebugMode() ? BCGLevel.DEBUG : BCGLevel.ERROR);
                try {
                    // The HTTP connection key is passed without its domain, i.e.
                    // ":Settings=HttpAdaptor,ConfigObj=httpConnectionSettings".
                    configMgr = new PersistingXmlAppConfigMgr(null,
                    		configFile,
                    		filePathName,
                    		PersistingXmlAppConfigMgr.ADAPTOR_ONLY_FROM_CONFIG,
                    		ManagedObjectKey.getHttpConnectionKeyNoDomain());

                    // The server name and RMI registry port are set on the manager before init()
                    // is called.
                    configMgr.setMbeanServerName(BCGLog.getMbeanServerName());
                    configMgr.setRmiRegistryPort(BCGLog.getRmiRegistryPort());

                    // The map produced by init() is what the caller receives.
                    HashMap map = (HashMap) configMgr.init();

                    // Start a second JMX connector only when both ports are configured.
                    if ((configMgr.getMbeanServer() != null) && (BCGLog.getRmiConnection2Port() > 0) && (BCGLog.getRmiRegistry2Port() > 0)) {
                    	// Kept in connector so that termAppConfigMgr can stop this connector
                    	// separately from the primary one.
                    	connector = JreUtilities.startJMXConnectorServer(configMgr.getMbeanServer(),
                                                                         BCGLog.getRmiConnection2Port(),
                                                                         BCGLog.getRmiRegistry2Port());
                    }

                    return map;
                }
                catch (Exception e) {
                	// The exception is logged only when failure logging is on, and is never
                	// rethrown; the caller just sees null.
                	if (BCGLogUtils.isFailure()) {
                		BCGLogUtils.recordLoggingFailure(new String[]{"Unable to instantiate PersistingXmlAppConfigMgr:"}, e);
                	}
                    return null;
                }
    		}
    	}
    	else {
            // Non-app-config path: the file is read as a Spring XML bean definition file.
            ListableBeanFactory beanFactory = null;
            try {
            	beanFactory = new XmlBeanFactory(new FileSystemResource(configFile));
            }
            catch (Exception e) {
            	// A load failure is reported on standard error rather than through BCGLogUtils,
            	// and null is returned.
            	String msg = new StringBuffer("ImportFromXML failure. File name: ").append(configFile).append(". ").append(e).toString();
            	System.err.println(msg);
            	return null;
            }

            // The bean must be a HashMap; a bean of any other type throws ClassCastException to
            // the caller.
            HashMap objMap = (HashMap)beanFactory.getBean("PersistingBeanMap");
            if (objMap != null) {
                // Entries are copied into a fresh map with new String keys, so the caller gets a
                // map separate from the bean factory's instance.
                HashMap tempMap = new HashMap (objMap.size());

                Set set = objMap.keySet();
                Iterator iter = set.iterator();
                while (iter.hasNext()) {
                    String sKey = new String((String)iter.next());
                    Object obj = objMap.get(sKey);
                    tempMap.put(sKey, obj);
                }

            	return tempMap;
            }
    	}

        // Reached when a manager already exists in app-config mode, or when the bean map is null.
        return null;
    }

    /**
     * The connectors are stopped first and their errors are ignored, so that terminateManagement
     * still runs and stops the web console. Clearing configMgr lets initConfigMgr build a new manager.
     */
    protected static void termAppConfigMgr() {
    	// With no manager this is a no-op, and connector is left untouched.
    	if (configMgr != null) {
    		// Close the jmx connector of the MBeanServer (-Drmiregistryport), found by server name.
    		try {
    			// The primary connector is located by the MBean server's default domain. Any
    			// error, including a null server, is ignored.
    			JreUtilities.stopJMXConnectorServer(configMgr.getMbeanServer().getDefaultDomain());
    		}
    		catch(Exception e) {}
    		if (connector != null) {
    			// Close the second jmx connector.
    			try {
    				JreUtilities.stopJMXConnectorServer(connector);
    			}
    			catch(Exception e) {}
    		}

    		// Runs after both connector stops, whatever they threw.
    		configMgr.terminateManagement(false);
    	    AppConfigMgr.appMonitorTerminated();
    	    // Cleared last, so that a later initConfigMgr builds a new manager.
    	    configMgr = null;
    	}
    }

    /**
     * Returns null when there is no initialized manager. An import failure is logged and rethrown
     * instead.
     */
    @SuppressWarnings("unchecked")
	static HashMap initManagedObjectsMap(String configFile) throws Exception {

    	HashMap map = null;
    	if (configMgr != null && configMgr.isInitialized()) {
            try {
            	map = (HashMap) configMgr.importFromXML(configFile);
            }
            catch(Exception e) {
            	if (BCGLogUtils.isFailure()) {
            		BCGLogUtils.recordLoggingFailure(new String[]{"Unable to register beans from file[", configFile, "]:"}, e);
            	}
            	throw e;
            }
    	}

    	return map;
    }

    /**
     * Only the keys of objectMap are used; each key is unregistered and the values are ignored.
     * Unlike the add methods, this does not lock the manager.
     */
    protected static void removeManagedObjects(Map objectMap) {
    	if (configMgr != null && configMgr.isInitialized()) {
    		Iterator iter = objectMap.keySet().iterator();
    		while(iter.hasNext()) {
		    	String key = (String)iter.next();

		    	configMgr.unRegisterManagedObject(key);
    		}
    	}
    }

    /**
     * Adds the object and registers everything inside one lock on the manager. Failures are logged
     * and swallowed, so the caller cannot tell whether the object was added.
     */
    static void addAndRegisterManagedObject(String key, Object obj) {
    	PersistingXmlAppConfigMgr mgr = configMgr; // read once: termAppConfigMgr may clear it
    	if (mgr != null && mgr.isInitialized()) {
            synchronized(mgr) {
	    		try {
	    			mgr.addObjectToManagedData(key, obj);
	       			mgr.registerAll();
	        	}
	        	catch (Exception e) {
	        		if (BCGLogUtils.isFailure()) {
	        			BCGLogUtils.recordLoggingFailure(new String[]{"Unable to register managed object [", key, "]: "}, e);
	        		}
	        	}
            }
        }
    }

    /**
     * Like the two-argument form, but ties the key to a storage file and, after registering,
     * persists that entry. The order is add, register, persist.
     */
    static void addAndRegisterManagedObject(String key,
                                            Object obj,
                                            String filePathAndName) {
    	PersistingXmlAppConfigMgr mgr = configMgr; // read once: termAppConfigMgr may clear it
    	if (mgr != null && mgr.isInitialized()) {
            synchronized(mgr) {
	    		try {
	    			mgr.addObjectToManagedData(key, obj, filePathAndName);
	       			mgr.registerAll();
	       			mgr.persistEntry(key);
	        	}
	        	catch (Exception e) {
	        		if (BCGLogUtils.isFailure()) {
	        			BCGLogUtils.recordLoggingFailure(new String[]{"Unable to register beans from map:"}, e);
	        		}
	        	}
            }
    	}
    }

    /**
     * Adds without registering. Callers follow up with registerManagedObjects, as
     * changeSettingBase and addEventLimit do. A failure is logged and rethrown.
     */
    static void addManagedObject(String key, Object obj) throws Exception {
    	PersistingXmlAppConfigMgr mgr = configMgr; // read once: termAppConfigMgr may clear it
    	if (mgr != null && mgr.isInitialized()) {
            synchronized(mgr) {
	    		try {
	    			mgr.addObjectToManagedData(key, obj);
	        	}
	        	catch (Exception e) {
	        		if (BCGLogUtils.isFailure()) {
	        			BCGLogUtils.recordLoggingFailure(new String[]{String.valueOf(System.currentTimeMillis()),
	        			                                              " ", JreUtilities.getThreadId(Thread.currentThread(), false),
	        			                                              " Unable to register managed object [", key, "]: "}, e);
	        		}
	        		throw e;
	        	}
            }
    	}
    }

    /**
     * Records the storage file but neither registers nor persists; callers run
     * registerManagedObjects and then persistEntry themselves.
     */
    static void addManagedObject(String key,
                                 Object obj,
                                 String filePathAndName) throws Exception {
    	PersistingXmlAppConfigMgr mgr = configMgr; // read once: termAppConfigMgr may clear it
    	if (mgr != null && mgr.isInitialized()) {
            synchronized(mgr) {
	    		try {
	    			mgr.addObjectToManagedData(key, obj, filePathAndName);
	        	}
	        	catch (Exception e) {
	        		if (BCGLogUtils.isFailure()) {
	        			BCGLogUtils.recordLoggingFailure(new String[]{"Unable to register beans from map:"}, e);
	        		}
	        		throw e;
	        	}
            }
    	}
    }

    /**
     * Lets callers register once after several adds; errors are logged with a timestamp and thread
     * id, and are not rethrown.
     */
    static void registerManagedObjects() {
    	PersistingXmlAppConfigMgr mgr = configMgr; // read once: termAppConfigMgr may clear it
    	if (mgr != null && mgr.isInitialized()) {
            synchronized(mgr) {
	    		try {
	       			mgr.registerAll();
	        	}
	        	catch (Exception e) {
	        		if (BCGLogUtils.isFailure()) {
	        			BCGLogUtils.recordLoggingFailure(new String[]{String.valueOf(System.currentTimeMillis()),
	        			                                              " ", JreUtilities.getThreadId(Thread.currentThread(), false),
	        			                                              " Unable to register managed objects: "}, e);
	        		}
	        	}
            }
    	}
    }

    /**
     * Removes the object, then rewrites the whole given file through exportToXML. Returns the
     * removed object, or null when there is no manager or the call fails.
     */
    public static Object removeManagedObject(String key,
                                             String filePathAndName) {

    	Object obj = null;
    	if (configMgr != null && configMgr.isInitialized()) {
    		try {
    			obj = configMgr.removeManagedObject(key);
    			configMgr.exportToXML(filePathAndName);
        	}
        	catch (Exception e) {
        		if (BCGLogUtils.isFailure()) {
        			BCGLogUtils.recordLoggingFailure(new String[]{"Unable to unregister beans from map:"}, e);
        		}
        	}
    	}

    	return obj;
    }

    // Moves a reference bean from its current base setting to the base
    // setting of newModuleName and updates the logger's appender to match.
    static boolean changeSettingBase(BCGConfigRefBean refBean,
                                     String newModuleName) throws Exception {

    	// Returns false without a manager rather than throwing, unlike the validation failures
    	// below.
    	if (configMgr == null || !configMgr.isInitialized()) {
            return false;
    	}

    	BCGConfigBean configObj;
    	// Copied because refBean's managed key is overwritten later; the original is needed to
    	// build the new key.
    	String oldKey = new String(refBean.getManagedKey());
    	String oldModuleName = refBean.getBaseModuleName();

    	if (oldModuleName == null) {
           	throw new Exception("Invalid configuration (base setting name is null)");
    	}

    	// Only the base module value, right after the first "Module=", changes. Example:
    	// ",Module=A,loggers=Loggers,RefModule=R" with A->B becomes
    	// ",Module=B,loggers=Loggers,RefModule=R". The old name stays wherever else it appears
    	// in the key.
    	int n = oldKey.indexOf(ManagedObjectKey.getModuleId()) + ManagedObjectKey.getModuleId().length();
    	// n points just past the first "Module=". Example: oldKey "S,Module=A,R" gives indexOf 2
    	// plus length 7, so n=9; "S,Module=" + "B" + substring(10) ",R" yields "S,Module=B,R".
    	// This assumes the old module name starts exactly at n.
    	String newKey = oldKey.substring(0, n) + newModuleName + oldKey.substring(n + oldModuleName.length());

    	// Get the base setting bean.
    	String baseKey = ManagedObjectKey.getBaseConfigBeanKey(newKey);

    	// Cutting newKey at ",loggers=Loggers,RefModule=" gives the key of the new module's base
    	// setting bean, which is looked up among the appender configs.
    	configObj = BCGLoggerConfig.getAppenderConfigObj(baseKey);
    	if (configObj == null) {
    	   	throw new Exception("Invalid configuration (appender not found)");
    	}

    	// Only log references carry a logging level to reapply to the logger.
    	String loggingLevel = null;
    	// The configObj must be the same type as the ref bean.
    	if (refBean instanceof BCGConfigRefLogBean) {
    		// Each reference type must land on a base bean of the matching type.
    		if (!(configObj instanceof BCGConfigLogBean)) {
    			throw new Exception("Invalid configuration (not BCGConfigLogBean)");
    		}
    		loggingLevel = ((BCGConfigRefLogBean)refBean).getLoggingLevel();
    	}
    	else if (refBean instanceof BCGConfigRefEventBean) {
    		if (!(configObj instanceof BCGConfigEventBean)) {
    			throw new Exception("Invalid configuration (not BCGConfigEventBean)");
    		}
    	}
    	else if (refBean instanceof BCGConfigRefAlarmBean) {
    		if (!(configObj instanceof BCGConfigAlarmBean)) {
    			throw new Exception("Invalid configuration (not BCGConfigAlarmBean)");
    		}
    	}
    	else {
    			// All validation happens before the synchronized block, so any exception thrown so
    			// far leaves the logger and the managed data unchanged.
    			throw new Exception("Invalid configuration (invalid refBean type)");
    	}

    	// getModuleName reads the text after "RefModule=" up to the next comma. For example,
    	// ",Module=B,loggers=Loggers,RefModule=R,Category=X" yields "R", so the logger is the
    	// referencing module's, which the move does not change.
    	String moduleName = ManagedObjectKey.getModuleName(newKey);
    	BCGLogger logger = BCGLogger.findLogger(moduleName);

    	if (logger == null) {
        	StringBuffer buf = new StringBuffer();
    		buf.append("Invalid configuration (logger for [");
    		buf.append(moduleName);
    		buf.append("] not found)");
           	throw new Exception(buf.toString());
    	}

     	// In info mode the logger's level and appenders are logged both before and after the
     	// change, for comparison.
     	if (BCGLoggerConfig.isInfoMode()) {
    		StringBuffer sbuf = new StringBuffer("Logger for module [");
    		sbuf.append(logger.getName());
    		sbuf.append("] with level [");
    		sbuf.append(logger.getLevel().toString());
    		sbuf.append("]:");
        	sbuf.append(BCGLoggerConfig.printAppenders("\t", logger.getAllAppenders()));
    		BCGLogUtils.recordLoggingInfo(new String[]{sbuf.toString()});
    	}

    	// Holding the logger lock, the old appender and managed object are dropped before the new
    	// base appender is added under the new key.
    	synchronized(logger) {
        	// Remove the appender and add the new one under the new name.
        	BCGLoggerConfig.removeAppender(logger, refBean);

        	// Remove unused ref managed bean.
        	configMgr.removeManagedObject(refBean.getManagedKey());

    		// Add to the logger the new location's base configuration object.
    		logger.addAppender((Appender)configObj.getInstance());

        	// A null or empty level leaves the logger's current level as it is.
        	if (loggingLevel != null && (loggingLevel.length() > 0)) {
        		logger.setLoggingLevel(loggingLevel);
        	}

        	// Must come before persistEntry and addMBeanListener, which both read the key back
        	// from refBean.
        	refBean.setManagedKey(newKey);

        	// Persistent beans are added with their storage file and written after registration;
        	// all others live only in memory.
        	if (refBean.isPersist()) {
            	addManagedObject(newKey,
            			         refBean,
            			         refBean.getPersistentStorage());
        	}
        	else {
	    	   	addManagedObject(newKey, refBean);
        	}

        	// Do not disconnect and reconnect logger.
        	// Only update the managed mbean set.
        	registerManagedObjects();

        	if (refBean.isPersist()) {
	           	configMgr.persistEntry(refBean.getManagedKey());
        	}

    		// Rebinds the logger as listener on the MBean under the new key, using the logger's
    		// own filter. Nothing happens if that MBean is not registered.
    		addMBeanListener(refBean.getManagedKey(), logger, logger.getAttributeChangeNotificationFilter(), null);
    	}

    	if (BCGLoggerConfig.isInfoMode()) {
    		StringBuffer sbuf = new StringBuffer("Successfully updated Logger for module [");
    		sbuf.append(logger.getName());
    		sbuf.append("] with level [");
    		sbuf.append(logger.getLevel().toString());
    		sbuf.append("]:");
        	sbuf.append(BCGLoggerConfig.printAppenders("\t", logger.getAllAppenders()));
    		BCGLogUtils.recordLoggingInfo(new String[]{sbuf.toString()});
    	}
        // True only when every step above completed without an exception.
        return true;
    }

    // Registers listener on the MBean named by key, if that MBean is registered.
    public static void addMBeanListener(String key,
                                        NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback) {

    	// A no-op without an initialized manager.
    	if (configMgr != null && configMgr.isInitialized()) {

	    	StringBuffer buffer = new StringBuffer();
    		// The trace text is built only in debug mode and is logged only after the listener has
    		// actually been added.
    		if (BCGLoggerConfig.isDebugMode()) {
    	       	buffer.append("Adding mbean[");
	    		buffer.append(key);
	    		buffer.append("] listener");
	    		if (listener instanceof BCGLogger) {
	            	buffer.append(" BCGLogger[");
	            	buffer.append(((BCGLogger)listener).formatName());
	            	buffer.append("].");
	    		}
	    		else if (listener instanceof BCGRollingFileAppender) {
	            	buffer.append(" BCGRollingFileAppender[");
	            	buffer.append(((BCGRollingFileAppender)listener).getName());
	            	buffer.append("].");
	    		}
	    		else if (listener instanceof BCGEventAppender) {
	            	buffer.append(" BCGEventAppender[");
	            	buffer.append(((BCGEventAppender)listener).getName());
	            	buffer.append("].");
	    		}
	    		else if (listener instanceof BCGSNMPAlarmAppender) {
	            	buffer.append(" BCGSNMPAlarmAppender[");
	            	buffer.append(((BCGSNMPAlarmAppender)listener).getName());
	            	buffer.append("].");
	    		}
	    		else {
	            	buffer.append(".");
	    		}

	    		// Each enabled attribute name is followed by a comma; for example, one attribute
	    		// "level" gives "Attributes:level,".
	    		if (filter != null && filter instanceof AttributeChangeNotificationFilter) {
		    		AttributeChangeNotificationFilter attrFilter = (AttributeChangeNotificationFilter)filter;
		    		Vector attrs = attrFilter.getEnabledAttributes();
		    		buffer.append("Attributes:");
		    		for (int i=0; i<attrs.size(); i++) {
		    			buffer.append(attrs.elementAt(i).toString());
		    			buffer.append(",");
		    		}
	    		}
    		}

			try {
		    	// A null server, or a null key passed to ObjectName, ends in the
		    	// NullPointerException handler below.
		    	MBeanServer server = configMgr.getMbeanServer();
				// for example:
				// org.apache.log4j:type=logger,name=Default(Default,PagingAudit,PagingRecovery)
				ObjectName objName = new ObjectName(key);
				// Skip keys that have no registered MBean.
				if (server.isRegistered(objName)) {
					// Reached only for an MBean that is already registered.
					server.addNotificationListener(objName, listener, filter, handback);

		    		if (BCGLoggerConfig.isDebugMode()) {
		            	BCGLogUtils.recordLoggingTrace(new String[]{buffer.toString()});
		    		}
				}
			}
			catch(MalformedObjectNameException e) {
	        	// All three handlers only log. Other runtime exceptions propagate to the caller.
	        	if (BCGLogUtils.isFailure()) {
	        		BCGLogUtils.recordLoggingFailure(new String[]{"Unable to add MBean listener"}, e);
	        	}
			}
			catch (NullPointerException e) {
	        	if (BCGLogUtils.isFailure()) {
	        		BCGLogUtils.recordLoggingFailure(new String[]{"Unable to add MBean listener"}, e);
	        	}
			}
			catch(InstanceNotFoundException e) {
	        	if (BCGLogUtils.isFailure()) {
	        		BCGLogUtils.recordLoggingFailure(new String[]{"Unable to add MBean listener"}, e);
	        	}
			}
    	}
    }

    // Validate the trapOID.
    public static boolean validateTrapOID(String trapOID) {
    	// When no SNMP config exists, every OID is accepted.
    	BCGConfigSNMPBean snmpObj = BCGLoggerConfig.getSnmpConfig();

    	if (snmpObj == null) {
    		return true;
    	}
    	else {
    		return snmpObj.isValidTrapOID(trapOID);
    	}
    }

    public static void addEventLimit(BCGEvent eventObj,
                                     BCGEventLimit limitObj) throws Exception {
    	// Returns silently without a manager; changeSettingBase returns false in the same case.
    	if (configMgr == null || !configMgr.isInitialized()) {
            return;
    	}

    	// The key is the event's key plus ",Limit=" and the limit time with ':' replaced by '_'.
    	// For example, "10:30" gives ",Limit=10_30". It is null when the event has no key or the
    	// limit time is null.
    	String key = ManagedObjectKey.formatEventLimitKey(eventObj, limitObj.getLimitTime());
    	if (key == null) {
    		throw new Exception("Unable to add event limit.");
    	}

    	// Taken from the event, so the limit is stored in the same file as its event.
    	String storage = eventObj.getPersistentStorage();
    	// kept on the limit, so removeLimit finds its managed object and file
    	limitObj.setManagedKey(key);
    	limitObj.setPersistentStorage(storage);
    	// With no storage the limit is kept only in memory and is never persisted.
    	if (storage == null) {
    		addManagedObject(key, limitObj);
    	}
    	else {
    		addManagedObject(key, limitObj, storage);
    	}

		// Do not disconnect and reconnect logger.
		// Only update the managed mbean set.
		registerManagedObjects();

		// Persisted only after registration, the same order that changeSettingBase uses.
		if (storage != null) {
			configMgr.persistEntry(key);
		}
    }

}
