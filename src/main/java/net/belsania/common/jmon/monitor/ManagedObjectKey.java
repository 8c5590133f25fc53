package net.belsania.common.jmon.monitor;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.util.Utilities;

// This class manages the spring bean object naming.
class ManagedObjectKey {

    /**
     * Keys built here are JMX ObjectName strings: "AppMonitor Settings" is the domain, and the
     * rest is a comma-separated list of key=value properties.
     */
    private static final String APPMONITOR_DEFAULT_DOMAIN = "AppMonitor Settings";
    private static final String APPMONITOR_SETTINGS = ":Settings=";
    /**
     * Gives "AppMonitor Settings:Settings=". isModuleConfigBean matches against it.
     */
    private static final String APPMONITOR_SETTINGS_SUBKEY = APPMONITOR_DEFAULT_DOMAIN + APPMONITOR_SETTINGS;
    private static final String APPMONITOR_CONFIGURED_EVENTS = ":ConfiguredEvents=Events";
    private static final String MODULE_ID = "Module=";
    private static final String REFMODULE_ID = "loggers=Loggers,RefModule=";
    private static final String EVENT_ID = "Event=";
    private static final String LIMIT_ID = "Limit=";

    private static final String LOG_SETTINGS = "Log Settings";
    private static final String EVENT_LOG_SETTINGS = "Event Log Settings";
    private static final String ALARM_SETTINGS = "Alarm Settings";

    private static final String APPRULE_KEY_FORMAT = ",Filter=Filter Rules,FilterRules=";
    private static String HTTP_CONNECTION_KEY = "HttpAdaptor,ConfigObj=httpConnectionSettings";

    static String getAppRuleKeyFormat() {
        return APPRULE_KEY_FORMAT;
    }

    /**
     * Example: ("Log Settings", "App") gives "AppMonitor Settings:Settings=Log
     * Settings,Module=App". A null argument leaves that property value empty, as in
     * ":Settings=,Module=".
     */
    static String formatSettingKey(String settings, String moduleName) {
        StringBuffer buf = new StringBuffer();
        buf.append(APPMONITOR_DEFAULT_DOMAIN);
        buf.append(APPMONITOR_SETTINGS);
        if (settings != null) {
        	buf.append(settings);
        }
        buf.append(",");
        buf.append(MODULE_ID);
        if (moduleName != null) {
        	buf.append(moduleName);
        }

        return buf.toString();
    }

    static String formatLogSettingKey(String moduleName) {
    	return formatSettingKey(LOG_SETTINGS, moduleName);
    }

    static String formatEventLogSettingKey(String moduleName) {
    	return formatSettingKey(EVENT_LOG_SETTINGS, moduleName);
    }

    static String formatAlarmSettingKey(String moduleName) {
    	return formatSettingKey(ALARM_SETTINGS, moduleName);
    }

    /**
     * Example: "App" gives ",loggers=Loggers,RefModule=App". The leading comma lets it be appended
     * to a base key, and getBaseConfigBeanKey drops that comma again.
     */
    static String formatRefModule(String moduleName) {
        StringBuffer buf = new StringBuffer();
        buf.append(",");
        buf.append(REFMODULE_ID);
        if (moduleName != null) {
        	buf.append(moduleName);
        }

        return buf.toString();
    }

    static String getModuleId() {
    	return MODULE_ID;
    }

    /**
     * Both checks are plain substring tests. "Module=" also matches inside "RefModule=". A null
     * key throws NullPointerException.
     */
    static boolean isModuleConfigBean(String key) {
    	// Check if key is :Settings=
    	if ((key.indexOf(APPMONITOR_SETTINGS_SUBKEY) != -1) &&
    	      // Check if key is Module=
    	      (key.indexOf(MODULE_ID) != -1)) {
    		return true;
    	}
    	return false;
    }

    // If the loggers=Loggers,RefModule= pattern is not found
    //   then this config bean is the base config bean.
    // Otherwise the pattern is found and therefore this config bean is the ref config bean.
    // If key is null or empty, "" will be returned.
    // If the pattern is not found within the key,
    //  a new String of the key is returned, it is not a null.
    static String getBaseConfigBeanKey(String key) {

    	if (key == null || key.length()==0)
    		return "";

    	int n = key.lastIndexOf(REFMODULE_ID);
    	// The test is n > 0, so a key that starts with the pattern has no separator before it and
    	// is returned whole.
    	if (n > 0) {
    		// loggers=Loggers,RefModule=Default,Category=IUA(IUAServer)
    		// Everything before the pattern is returned, without the
    		//   separator that precedes it.
    		return new String(key.substring(0, n-1));
    	}
    	else {
    		return new String(key);
    	}
    }

    /**
     * Gives "AppMonitor Settings:Settings=HttpAdaptor,ConfigObj=httpConnectionSettings".
     */
    static String getHttpConnectionKey() {
        StringBuffer buf = new StringBuffer();
        buf.append(APPMONITOR_DEFAULT_DOMAIN);
        buf.append(APPMONITOR_SETTINGS);
        buf.append(HTTP_CONNECTION_KEY);

        return buf.toString();
    }

    // this is used in managed beans list
    static String getHttpConnectionKeyNoDomain() {
        // Same key without the domain, starting at ":Settings=". This form is handed to the
        // PersistingXmlAppConfigMgr constructor.
        StringBuffer buf = new StringBuffer();
        buf.append(APPMONITOR_SETTINGS);
        buf.append(HTTP_CONNECTION_KEY);

        return buf.toString();
    }

    // Returns null if eventKey is null or empty.
    static String formatEventKey(String eventKey, String appName) {
    	if (eventKey == null || eventKey.length() == 0) {
    		return null;
    	}

        // Example: ("E1", "App") gives "AppMonitor
        // Settings:ConfiguredEvents=Events,Module=App,Event=E1".
        StringBuffer buf = new StringBuffer();
        buf.append(APPMONITOR_DEFAULT_DOMAIN);
        buf.append(APPMONITOR_CONFIGURED_EVENTS);
        buf.append(",");
        buf.append(MODULE_ID);
        if (appName != null) {
        	buf.append(formatEventKeyModuleName(appName));
        }
        buf.append(",");
        buf.append(EVENT_ID);
        if (eventKey != null) {
        	buf.append(eventKey);
        }

        return buf.toString();
    }

    // Avoid passing in null as module name
    static String formatEventKeyModule(String moduleName) {
    	// If default then keep the Module section of key as Default.
    	if (BCGLoggerConfig.isDefaultModuleName(moduleName)) {
    		moduleName = "Default";
    	}
    	moduleName = formatEventKeyModuleName(moduleName);
        // The result ends with ",", so it works as a prefix for every event key of one module. The
        // comma stops "Module=A," from matching "Module=AB".
        StringBuffer buf = new StringBuffer();
        buf.append(APPMONITOR_DEFAULT_DOMAIN);
        buf.append(APPMONITOR_CONFIGURED_EVENTS);
        buf.append(",");
        buf.append(MODULE_ID);
        if (moduleName != null) {
        	buf.append(moduleName);
        }
        buf.append(",");

        return buf.toString();
    }

    // The default module's logger is named in AppMonitorConfig.xml; its events are keyed under
    // Default, as the event settings of the default module are.
    private static String formatEventKeyModuleName(String loggerName) {
    	BCGLogger defaultLogger = BCGLoggerConfig.getDefaultBCGLogger();
    	if (defaultLogger != null && defaultLogger.getName().equals(loggerName)) {
    		return "Default";
    	}
    	return loggerName;
    }

    // Returns null if no event key is found or limitTime is null.
    static String formatEventLimitKey(BCGEvent eventObj, String limitTime) {
    	String eventKey = BCGConfigEvents.getEventKey(eventObj);
    	if (eventKey == null || limitTime == null) {
    		return null;
    	}

    	// Replace the ':' char in the time string
        // as it is included within the ObjectName part
    	// which does not allow this char to be used.
    	String limitName = Utilities.replaceString(limitTime, ":", "_");

        // Example: limit time "10:30" appends ",Limit=10_30" to the event key.
        StringBuffer buf = new StringBuffer();
        buf.append(eventKey);
        buf.append(",");
        buf.append(LIMIT_ID);
        buf.append(limitName);

        return buf.toString();
    }

    // key string is assumed to be not null and not empty.
    static String getModuleName(String key) {

    	// replaceAll takes a regex, but both patterns hold only letters, '=' and ',' so they match
    	// literally. Every occurrence is removed, not just the first.
    	String temp = "";

        // .../Category=Name....loggers=Loggers,RefModule=loggers.paging(pagingFAPiServer)
        if (key.indexOf(REFMODULE_ID) != -1) {
            // Move beyond "loggers=Loggers,RefModule=":
            temp = key.substring(key.indexOf(REFMODULE_ID));
            temp = temp.replaceAll(REFMODULE_ID, "");
        }
        // Looking for "Module=Default,Category=MSUtil":
        else {
            // If the key has neither pattern, indexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException.
            temp = key.substring(key.indexOf(MODULE_ID));
            temp = temp.replaceAll(MODULE_ID, "");
        }
        // 'Name' module expected as per example.
        int index = temp.indexOf(",");

        String moduleName;
        // With no comma, the module value runs to the end of the key.
        if (index < 0) {
        	moduleName = temp;
        }
        else {
        	moduleName = temp.substring(0, index);
        }

    	return moduleName;
    }

    // key string is assumed to be not null and not empty.
    static String getBaseModuleName(String key) {

        // Looking for loggers=Loggers,RefModule=loggers.paging(pagingFAPiServer),Filter=Filter Rules,Name=priorityFilter, on 'Name' module.
    	// "Module=" must stand before the reference marker, not inside it.
    	if ((key.indexOf(REFMODULE_ID) != -1) && (key.indexOf(MODULE_ID) < key.indexOf(REFMODULE_ID))) {

    		// Move beyond "Module=":
    		// "Module=Default,loggers=Loggers,RefModule=loggers.paging(pagingFAPiServer)"
    		String temp = new String(key.substring(key.indexOf(MODULE_ID)));

    		// Looking for "Module=Default,Category=MSUtil":
            // Remove last comma.
    		temp = temp.substring(0, temp.indexOf(REFMODULE_ID)-1);
    		// Example: "Module=Default,loggers=Loggers,RefModule=X" is cut to "Module=Default",
    		// which becomes "Default".
    		temp = temp.replaceAll(MODULE_ID, "");

        	// 'Name' module expected as per example.
            int index = temp.indexOf(",");

            String moduleName;
            if (index < 0) {
            	moduleName = temp;
            }
            else {
            	moduleName = temp.substring(0, index);
            }

            return moduleName;
    	}

    	// Returned when the key lacks "RefModule=" or has no "Module=" before it.
    	return null;
    }
}
