package net.belsania.common.jmon.monitor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;

import net.belsania.common.appconfig.xmlconfigmgr.PersistingXmlAppConfigMgr;
import net.belsania.common.exception.ErrorException;

import org.apache.log4j.helpers.OptionConverter;

/**
 * Static side holds the shared lifecycle state and user count; each instance only wraps one
 * BCGLogger looked up by name.
 */
public class BCGLog {

	/**
	 * State is compared with ==, so it must only ever hold one of these three instances, never an
	 * equal Integer made elsewhere.
	 */
	private static final Integer BCGLOG_NOT_READY = new Integer(-1);
    private static final Integer BCGLOG_INITIALIZING = new Integer(0);
    private static final Integer BCGLOG_READY = new Integer(1);
    private static Integer state = BCGLOG_NOT_READY;
    /**
     * Guards state; state itself is reassigned, so it cannot serve as the lock.
     */
    private static final Object stateLock = new Object();
    /**
     * Raised by every initializeBCGLog call, including calls that find the log already up or that
     * throw.
     */
    private static int userCount = 0;	// A count of user applications

    private BCGLogger bcgLogger = null;

    /**
     * Names of system properties read lazily by the getters below.
     */
    private static String USE_APPCONFIG = "useappconfig";
    private static boolean useAppConfig = true;

    private static String MBEANSERVER_NAME = "mbeanservername";
    private static String mbeanServerName = null;

    private static String RMIREGISTRY_PORT = "rmiregistryport";
    private static String RMICONNECTION2_PORT = "rmiconnection2port";
    private static String RMIREGISTRY2_PORT = "rmiregistry2port";

    /**
     * Zero means not resolved yet; while a port stays zero its getter re-reads the system property
     * on every call.
     */
    private static int registryPort = 0;
    private static int connection2Port = 0;
    private static int registry2Port = 0;

    private static String CONSOLE_THRESHOLD = "consolethreshold";
    private static String consoleThreshold = null;
    
    /**
     * Constructor requires logger name
     *@param loggerName	The logger name
     */
    public BCGLog(String loggerName) {
        this.bcgLogger = BCGLogger.getBCGLogger(loggerName);
    }

    /**
     * Constructor with logger name and file name
     * @param loggerName The logger name
     * @param filename	The file name for the logger
     */
    public BCGLog(String loggerName, String filename) {
        this.bcgLogger = BCGLogger.getBCGLogger(loggerName, filename);
    }

    /**
     * Initialize BCGLog and set the configuration path of application
     * @param configPath Configuration path
     */
    public static void InitializeBCGLog(String configPath) {
        // Only records the path; it neither counts a user nor changes state.
        BCGLoggerConfig.setConfigurationPath(configPath);
    }

    /**
     * Return the BCG logger state
     * @return	The state of BCG logger.
     * <br>-1 - BCGLog not ready, 0 - BCGLog is initializing, 1 - BCGLog is ready 
     */
    private static Integer getState() {
    	Integer ret = BCGLOG_NOT_READY;
        synchronized(stateLock) {
        	ret = BCGLog.state;
        }
        return ret;
    }

    /**
     * Set the state of BCG log
     * @param value Value of state
     */
    private static void setState(Integer value) {
        synchronized(stateLock) {
        	BCGLog.state = value;
        }
    }

    /**
     * Check if BCGLog is initialized or not
     * @return	Return true if BCGLog is initialized
     */
    protected static boolean isInitialized() {
    	// Counts INITIALIZING as initialized; only NOT_READY returns false.
    	boolean ret = true;
	    synchronized(stateLock) {
	    	if (BCGLog.state == BCGLOG_NOT_READY) {
	    		ret = false;
	    	}
	    }
	    return ret;
    }

    /**
     * Check if BCG log is ready
     * @return <code>true</code> if BCGLog is ready, else false.
     */
    public static boolean isReady() {
    	boolean ret = false;
	    synchronized(stateLock) {
	        if (BCGLog.state == BCGLOG_READY) {
	        	ret = true;
	        }
	    }
	    return ret;
    }

    /**
     * Initialize log file (Logger).
     *@param serviceName Service Name
     *@param appName	Application Name
     *@param configPath	Path of configuration file
     *@param configFile	Configration xml file name
     *@throws BCGInvalidConfigurationException	exception
     */
	static void init(
			String serviceName,
			String appName,
			String configPath,
			String configFile)
			throws BCGInvalidConfigurationException {
	    // Set before any work, in one step with the check, so only one of several callers that
	    // saw NOT_READY runs the steps below; the others return as they do while INITIALIZING. If
	    // a step below throws, the state goes back to NOT_READY so a later call can try again.
	    synchronized(stateLock) {
	    	if (BCGLog.state != BCGLOG_NOT_READY) {
	    		return;
	    	}
	    	BCGLog.state = BCGLOG_INITIALIZING;
	    }

        BCGLoggerConfig.setUseAppConfig(isUseAppConfig());

	    // Blank or null names leave the previously configured values in place.
	    if (serviceName != null && serviceName.trim().length() > 0) {
			BCGLoggerConfig.setServiceName(serviceName);
	    }
	    if (appName != null && appName.trim().length() > 0) {
			BCGLoggerConfig.setApplicationName(appName);
	    }
	    // substVars expands ${...} references, with values taken from system properties since no
	    // Properties object is passed.
	    if (configPath != null) {
			BCGLoggerConfig.setConfigurationPath(
				OptionConverter.substVars(configPath, null));
	    }

        // log4j must be configured before the check below and before the application config is
        // loaded, which needs the default logger.
        try {
			initLog4j();
		} catch (ErrorException e) {
			setState(BCGLOG_NOT_READY);
			throw new BCGInvalidConfigurationException(e.getMessage());
		} catch (Throwable t) {
			setState(BCGLOG_NOT_READY);
			throw new BCGInvalidConfigurationException(t);
		}
		
		if (BCGLoggerConfig.getDefaultConfiguredLogger() == null) {
			// Default(log4j) loggers must be configured
			setState(BCGLOG_NOT_READY);
			throw new BCGInvalidConfigurationException(
				"Default(log4j) logger is not configured.");
		}

	    // Null or blank falls back to the default name; a given name is trimmed.
	    String configFileName;
	    if (configFile != null && configFile.trim().length() > 0) {
	    	configFileName = configFile.trim();
	    } else {
	    	configFileName = "ApplicationConfig.xml";
	    }

		// Resolved against the configuration path set above, so that path must be in place first.
		String configFilePathName = BCGLoggerConfig.
			getConfigFilePathName(configFileName);
	    // Initialize AppConfigMgr
        try {
        	HashMap managedObjects = ManagedObjects.initConfigMgr(configFilePathName);
	        BCGLoggerConfig.initBCGManagedObjects(
				managedObjects, configFilePathName);
		} catch (ErrorException e) {
			setState(BCGLOG_NOT_READY);
        	throw new BCGInvalidConfigurationException(e.getMessage());
		} catch (Throwable t) {
			setState(BCGLOG_NOT_READY);
			throw new BCGInvalidConfigurationException(t);
		}
		
        // READY is set before the listeners are told, so they see isReady() as true.
        setState(BCGLOG_READY);
        BCGLoggerConfig.appMonitorReady();
	}

    /**
     * Just initialize BCGLog
     * @throws BCGInvalidConfigurationException exception
     */
    public static void initializeBCGLog() throws BCGInvalidConfigurationException { 
	    // The user is counted before the state check, so every call needs a matching
	    // removeAppMonitorUser even when it did not initialize.
	    addAppMonitorUser();
		if (getState() == BCGLOG_NOT_READY) {
			// Unlike the other overloads, this one returns quietly when the log is already READY.
			init(null, null, null, "ApplicationConfig.xml");
		}
    }

    /**
     * Initialize BCG Log
     * @param configPath Path of configuration file
     * @throws Exception	exception
     */
    public static void initializeBCGLog(String configPath) throws Exception {
	    addAppMonitorUser();
		if (getState() == BCGLOG_NOT_READY) {
			init(null, null, configPath, "ApplicationConfig.xml");
		} else if (getState() == BCGLOG_READY) {
			// Throws only when READY; while INITIALIZING it returns quietly. The user count was
			// already raised either way.
			throw new Exception("BCGLog already initialized");
		}
    }

    /**
     * Initialize BCG Log
     * @param configPath Path of configuration folder
     * @param applicationConfigFile	Name of configuration xml
     * @throws Exception exception
     */
    public static void initializeBCGLog(String configPath,
    	String applicationConfigFile) throws Exception {
	    addAppMonitorUser();
		if (getState() == BCGLOG_NOT_READY) {
			init(null, null, configPath, applicationConfigFile);
		} else if (getState() == BCGLOG_READY) {
			throw new Exception("BCGLog already initialized");
		}
    }

    /**
     * Initialize BCG Log
     * @param configPath Path of configuration folder
     * @param applicationConfigFile	Name of configuration xml file
     * @param appName Name of application
     * @throws Exception	exception
     */
    public static void initializeBCGLog(
    	String configPath, String applicationConfigFile, String appName)
    	throws Exception {
	    addAppMonitorUser();
		if (getState() == BCGLOG_NOT_READY) {
			init(null, appName, configPath, applicationConfigFile);
		} else if (getState() == BCGLOG_READY) {
			throw new Exception("BCGLog already initialized");
		}
    }

    /**
     * Initialize BCG Log
     * @param configPath Path of configuration folder
     * @param applicationConfigFile	Name of configuration xml file
     * @param appName Name of application
     * @param serviceName Service Name of application
     * @throws Exception exception
     */
    public static void initializeBCGLog(
    	String configPath, String applicationConfigFile,
        String appName, String serviceName) throws Exception {
	    addAppMonitorUser();
		if (getState() == BCGLOG_NOT_READY) {
			init(serviceName, appName, configPath, applicationConfigFile);
		} else if (getState() == BCGLOG_READY) {
			throw new Exception("BCGLog already initialized");
		}
    }

    /**
     * Initialize log configuration(Configure log4j for BCGLogger)
     * @throws ErrorException	exception
     */
	private static void initLog4j() throws ErrorException {
		try {
			// Plain concatenation, so the configuration path must end with a separator, e.g.
			// "conf/" gives "conf/AppMonitorConfig.xml".
			StringBuffer buf = new StringBuffer();
			buf.append(BCGLoggerConfig.getConfigurationPath());
			buf.append("AppMonitorConfig.xml");

			BCGConfigurator.configure(buf.toString());
		} catch (FactoryConfigurationError e) {
			StringBuffer buf = new StringBuffer();
			buf.append("FactoryConfigurationError");
			buf.append(": ");
			buf.append(e.getMessage());
			throw new ErrorException(buf.toString());
		} catch (NoClassDefFoundError e) {
			StringBuffer buf = new StringBuffer();
			buf.append("NoClassDefFoundError");
			buf.append(" [");
			buf.append(e.getMessage());
			buf.append("]");
			throw new ErrorException(buf.toString());
		}
    }

    /**
     * Shutdown BCGLog
     */
    public static void shutdownBCGLog() {
    	// The shutdown line is written only if a default logger exists, and before the loggers are
    	// cleared below.
    	if (BCGLoggerConfig.getDefaultBCGLogger() != null) {
    		BCGLogger.getBCGLogger(BCGLoggerConfig.getAppMonitorLoggerName())
    			.info("Shutting down...");    		
    	}

	    // Terminate AppConfigMgr
	    ManagedObjects.termAppConfigMgr();

	    // Clean up BCG Loggers
	    BCGLoggerConfig.clear();

	    // Resets the count whatever users are still outstanding.
	    userCount = 0;
	    setState(BCGLOG_NOT_READY);
    }

    /**
     * Set info mode for BCGLogger
     * @param info if <code>true</code> then information mode for BCGLogger
     */
    public static void setInfoMode(boolean info) {
		BCGLoggerConfig.setInfoMode(info);
    }

    /**
     * Set quiet mode for BCGLogger
     * @param quiet if <code>true</code> then quiet mode for BCGLogger
     */
    public static void setQuietMode(boolean quiet) {
		BCGLoggerConfig.setQuietMode(quiet);
    }

    /**
     * Close BCGLogger
     */
    public void close() {
    	if (this.bcgLogger != null) {
    		this.bcgLogger.close();
    	}
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     * @param carrierCode Carrier code
     * @param transTime	Transaction time
     * @param tags tags to locate values in log message
     * @param values values to put in log message
     */
    public void log(BCGLevel level,
    	String message, int transTime, String carrierCode,
		String[] tags, String[] values) {
    	log(level, message, transTime, carrierCode, tags, values, null);
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     * @param carrierCode Carrier code
     * @param transTime	Transaction time
     * @param tags tags to locate values in log message
     * @param values values to put in log message
     * @param t	the throwable message
     */
    public void log(BCGLevel level, String message,
		int transTime, String carrierCode, String[] tags, String[] values, Throwable t) {

        // Creation failures are never thrown to the caller: the message is dropped and only
        // recorded when failure recording is on.
        BCGMessageObject logObject = null;
    	
    	try {
		    logObject = new BCGMessageObject(message, transTime, carrierCode, tags, values);
		} catch (InstantiationException e) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(
					new String[]{"BCGLog.log failed to instantiate BCGMessageObject: "}, e);
			}
			return;
		} catch (Throwable th) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(
					new String[]{"BCGLog.log failed to instantiate BCGMessageObject: ",
								th.getMessage()});
			}
			return;
		}
		this.bcgLogger.logMessage(level, logObject, t);
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     * @param carrierCode Carrier code
     * @param transTime	Transaction time
     */
    public void log(BCGLevel level, String message, int transTime, String carrierCode) {
    	log(level, message, transTime, carrierCode, null, null);
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     * @param carrierCode Carrier code
     * @param transTime	Transaction time
     * @param t	the throwable message
     */
    public void log(BCGLevel level, String message, int transTime, String carrierCode, Throwable t) {
        log(level, message, transTime, carrierCode, null, null, t);
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     * @param transTime	Transaction time
     */
    public void log(BCGLevel level, String message, int transTime) {
    	// Plain log overloads pass "" as carrier code, while the event overloads pass null.
    	log(level, message, transTime, "", null, null);
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     * @param transTime	Transaction time
     * @param t	the throwable message
     */
    public void log(BCGLevel level, String message, int transTime, Throwable t) {
    	log(level, message, transTime, "", null, null, t);
    }

    /**
     * Log method writer.
     * @param level BCGLevel
     * @param message message to write to log
     */
    public void log(BCGLevel level, String message) {
    	log(level, message, 0, "", null, null);
    }

    /**
     * Write to error log.
     * @param event		The event
     * @param transTime	Transaction time
     * @param carrierCode Carrier code
     */
    public void event(String event, int transTime, String carrierCode) {
        event(event, transTime, carrierCode, null);
    }

    /**
     * Write to error log.
     * @param event		The event
     * @param transTime	Transaction time
     * @param carrierCode Carrier code
     * @param t	the throwable message
     */
    public void event(String event, int transTime, String carrierCode, Throwable t) {
    	BCGEventMessageObject eventObject = null;
    	try {
			// Plain events carry no message, tags or values.
			eventObject = new BCGEventMessageObject(event, null, transTime, carrierCode, null, null);
		} catch (InstantiationException e) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(
					new String[]{"BCGLog.event failed to instantiate BCGEventMessageObject: "}, e);
			}
			return;
		} catch (Throwable th) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(
					new String[]{"BCGLog.event failed to instantiate BCGEventMessageObject: ",
					th.getMessage()});
			}
			return;
		}
        this.bcgLogger.logEvent(eventObject, t);
    }

    /**
     * Write to error log.
     * @param event		The event
     * @param transTime	Transaction time
     */
    public void event(String event, int transTime) {
        event(event, transTime, null, null);
    }

    /**
     * Write to error log.
     * @param event		The event
     * @param transTime	Transaction time
     * @param t	the throwable message
     */
    public void event(String event, int transTime, Throwable t) {
        event(event, transTime, null, t);
    }
    /**
     * Write to error log.
     * @param event		The event
     */
    public void event(String event) {
        // The null literal resolves to event(String, Throwable), the only two-argument overload
        // taking an object.
        event(event, null);
    }
    
    /**
     * Write to error log.
     * @param event		The event
     * @param t	the throwable message
     */
    public void event(String event, Throwable t) {
        event(event, 0, null, t);
    }

    /**
     * Write to error log.
     * @param event	The event
     * @param msg Message that pass with event
     * @param transTime Transaction time
     * @param carrierCode	Carrier code
     * @param tags tags to locate values in log message
     * @param values values to put in log message
     */
    public void logEvent(String event, String msg,
		int transTime, String carrierCode,
		String[] tags, String[] values) {
        logEvent(event, msg, transTime, carrierCode, tags, values, null);
    }

    /**
     * Write to error log.
     * @param event	The event
     * @param msg Message that pass with event
     * @param transTime Transaction time
     * @param carrierCode	Carrier code
     * @param tags tags to locate values in log message
     * @param values values to put in log message
     * @param t	the throwable message
     */
    public void logEvent(String event, String msg,
		int transTime, String carrierCode,
		String[] tags, String[] values, Throwable t) {
        BCGEventMessageObject eventObject = null;
    	try {
			eventObject = new BCGEventMessageObject(event, msg, transTime, carrierCode, tags, values);
		} catch (InstantiationException e) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(
					new String[]{"BCGLog.logEvent failed to instantiate BCGEventMessageObject: "}, e);
			}
			return;
		} catch (Throwable th) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(
					new String[]{"BCGLog.logEvent failed to instantiate BCGEventMessageObject: "
								, th.getMessage()});
			}
			return;
		}
		this.bcgLogger.logEvent(eventObject, t);
    }

    /**
     * Write to error log.
     * @param event	The event
     * @param msg Message that pass with event
     * @param transTime Transaction time
     * @param carrierCode	Carrier code
     */
    public void logEvent(String event, String msg,
    	int transTime, String carrierCode) {
        logEvent(event, msg, transTime, carrierCode, null, null);
    }

    /**
     * Write to error log.
     * @param event	The event
     * @param msg Message that pass with event
     * @param transTime Transaction time
     */
    public void logEvent(String event, String msg, int transTime) {
        logEvent(event, msg, transTime, "", null, null);
    }

    /**
     * Write to error log.
     * @param event	The event
     * @param msg Message that pass with event
     */
    public void logEvent(String event, String msg) {
        logEvent(event, msg, 0, "", null, null);
    }

    /**
     * Write to error log.
     * @param level	The BCGLevel
     * @param object The log object
     */
    public void logObject(BCGLevel level, Object object) {
        this.bcgLogger.log(level, object);
    }

    /**
     * Archive log file now.
     */
    public void archiveLogNow() {
        this.bcgLogger.archiveLogNow();
    }

    /**
     * Add a user of BCGLog
     */
    public static synchronized void addAppMonitorUser() {
        userCount++;
    }

    /**
     * Remove a user of BCGLog. Negate the effect of <code>addAppMonitorUser()</code>
     */
    public static synchronized void removeAppMonitorUser() {
        // Pre-decrement: shutdown runs only when the count reaches exactly zero.
        if (--userCount == 0) {
            shutdownBCGLog();
        }
    }

    /**
     * Write the errors.
     * @param names name of errors
     */
    protected static void writeEvents(String[] names) {
        // Names are logger-name prefixes, e.g. "Err" matches "ErrorLog" and "ErrEvents".
        Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
        if (loggers != null) {
            Vector eventAppenders = new Vector();
            while (loggers.hasMoreElements()) {
                Object obj = loggers.nextElement();
                if (obj instanceof BCGLogger) {
                    BCGLogger bcgLogger = (BCGLogger) obj;
                    for (int i=0; i<names.length; i++) {
                        if (bcgLogger.getName().startsWith(names[i])) {
                            Hashtable table = bcgLogger.getAppenders(BCGLogUtils.BCG_EVENT_APPENDER_INT);
                            Enumeration apps = table.elements();
                            while (apps.hasMoreElements()) {
                                Object app = apps.nextElement();
                                // Loggers can share an appender, so each one is collected once and
                                // written once.
                                if (!eventAppenders.contains(app)) {
                                    eventAppenders.add(app);
                                    if (BCGLogUtils.isTrace()) {
                                        BCGLogUtils.recordLoggingTrace(
                                            new String[]{"Found event appender in logger[",
                                                         bcgLogger.getName(),
                                                         "] for writing events..."});
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Enumeration apps = eventAppenders.elements();
            while (apps.hasMoreElements()) {
                // Every collected appender must be a BCGEventAppender, or this cast throws
                // ClassCastException.
                BCGEventAppender app = (BCGEventAppender) apps.nextElement();
                app.writeEventsNow();
            }
            eventAppenders.clear();
        }
    }

    /**
     * Returns whether application configuration is used or not.
     * @return true if application configuration is used
     */
    public static boolean isUseAppConfig() {
        // The property can only switch this off: any value other than "true" in any case, e.g.
        // "no", gives false. Once false it stays false until setUseAppConfig(true).
        if (BCGLog.useAppConfig == true) {
            String strVal = System.getProperty(USE_APPCONFIG);
            if (strVal != null && Boolean.valueOf(strVal).equals(Boolean.FALSE)) {
                BCGLog.useAppConfig = false;
            }
        }
        return BCGLog.useAppConfig;
    }

    /**
     * Set whether application configuration will be used or not.
     * @param useAppConfig use application configuration if set to <code>true</code>, else do not use application configuration
     */
    public static void setUseAppConfig(boolean useAppConfig) {
        BCGLog.useAppConfig = useAppConfig;
    }

    /**
     * Return MBean server name.
     * @return	The MBean name
     */
    public static String getMbeanServerName() {
        // Cached after the first non-empty property value; an empty property leaves it null and it
        // is re-read next time.
        if (BCGLog.mbeanServerName == null) {
            String strVal = System.getProperty(MBEANSERVER_NAME);
            if (strVal != null && strVal.length() > 0) {
                BCGLog.mbeanServerName = strVal;
            }
        }
        return BCGLog.mbeanServerName;
    }

    /**
     * Set the name of MBean Server
     * @param name The MBean server name
     */
    public static void setMbeanServerName(String name) {
        BCGLog.mbeanServerName = name;
    }

    /**
     * Return the name of application MBean server
     * @return The name of application MBean server
     */
    public static String getAppConfigMBeanServerName() {
        // Null when application config is off or no manager or MBean server is available yet.
        if (isUseAppConfig()) {
            PersistingXmlAppConfigMgr mgr = ManagedObjects.getConfigMgr();
            if (mgr != null && mgr.getMbeanServer() != null) {
                return mgr.getMbeanServer().getDefaultDomain();
            }
        }
        return null;
    }

    /**
     * Return the RMI port number.
     * @return	The number for the port
     */
    public static int getRmiRegistryPort() {
        // A non-numeric property makes parseInt throw NumberFormatException; zero or negative
        // values are ignored. Setting 0 through the setter turns property lookup back on.
        if (BCGLog.registryPort == 0) {
            String strVal = System.getProperty(RMIREGISTRY_PORT);
            if (strVal != null && strVal.length() > 0) {
                int intVal = Integer.parseInt(strVal);
                if (intVal > 0) {
                    BCGLog.registryPort = intVal;
                }
            }
        }
        return BCGLog.registryPort;
    }

    /**
     * Set the number of RMI port
     * @param rmiPort The port number
     */
    public static void setRmiRegistryPort(int rmiPort) {
        BCGLog.registryPort = rmiPort;
    }

    /**
     * Return the RMI connection2 port number
     * @return The connection port number
     */
    public static int getRmiConnection2Port() {
        if (BCGLog.connection2Port == 0) {
            String strVal = System.getProperty(RMICONNECTION2_PORT);
            if (strVal != null && strVal.length() > 0) {
                int intVal = Integer.parseInt(strVal);
                if (intVal > 0) {
                    BCGLog.connection2Port = intVal;
                }
            }
        }
        return BCGLog.connection2Port;
    }

    /**
     * Set the RMI connection2 port number
     * @param port	The port number
     */
    public static void setRmiConnection2Port(int port) {
        BCGLog.connection2Port = port;
    }

    /**
     * Return the port number of rmi registry2 
     * @return The port number of rmi registry 2
     */
    public static int getRmiRegistry2Port() {
        if (BCGLog.registry2Port == 0) {
            String strVal = System.getProperty(RMIREGISTRY2_PORT);
            if (strVal != null && strVal.length() > 0) {
                int intVal = Integer.parseInt(strVal);
                if (intVal > 0) {
                    BCGLog.registry2Port = intVal;
                }
            }
        }
        return BCGLog.registry2Port;
    }

    /**
     * Set the port number of rmi registry2 
     * @param rmiPort The port number of rmi registry 2
     */
    public static void setRmiRegistry2Port(int rmiPort) {
        BCGLog.registry2Port = rmiPort;
    }

    /**
     * Return the default module name
     * @return	The default module name
     */
    public static String getDefaulModuleName() {
        return "Default"; // The default module name
    }

    /**
     * Return the configuration path.
     * @return The configuration path
     */
    public static String getConfigurationPath() {
        return BCGLoggerConfig.getConfigurationPath();
    }

    /**
     * Return the console threshold.
     * @return	The console threshold
     */
    public static String getConsoleThreshold() {
        // Same lazy caching as the MBean server name: the first non-empty property value sticks.
        if (BCGLog.consoleThreshold == null) {
            String strVal = System.getProperty(CONSOLE_THRESHOLD);
            if (strVal != null && strVal.length() > 0) {
                BCGLog.consoleThreshold = strVal;
            }
        }
        return BCGLog.consoleThreshold;
    }

    /**
     * Set the level of console threshold
     * @param consoleThreshold	The threashold level
     */
    public static void setConsoleThreshold(String consoleThreshold) {
        BCGLog.consoleThreshold = consoleThreshold;
    }

    /**
     * Log the transaction information.
     * @param obj The transaction information
     */
    public void logTransaction(Object obj) {
        this.bcgLogger.logTransaction(obj);
    }

}
