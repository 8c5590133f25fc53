/*
 * Holds process-wide static state for the monitoring loggers: the configuration directory, service
 * and application names, the diagnostic output streams and verbosity flags, registries of
 * configured loggers and appenders, event and appender configuration beans, the SNMP bean, and the
 * list of live BCGLogger objects. initBCGManagedObjects drives setup in a fixed order. It sorts
 * the loaded beans, attaches event limits and filter rules to them, builds the default logger,
 * then template loggers, then module loggers, and registers the result. clear tears all of this
 * down so that a later initialization rebuilds it. The scan methods walk the logger list to map
 * appenders back to logger names. setConfigurationPath has to be called before the init methods if
 * the default directory is not wanted, because file lookup is based on that path.
 */
package net.belsania.common.jmon.monitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.belsania.common.appconfig.xmlconfigmgr.PersistingXmlAppConfigMgr;
import net.belsania.common.exception.ErrorException;
import net.belsania.common.exception.FailureException;
import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jmon.eventconfig.BCGEventLimit;
import net.belsania.common.jmon.logfilter.FilterRule;
import net.belsania.common.util.Utilities;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.AppenderAttachable;

/**
 * Holds no instance state: every field and method is static, so all callers within one class
 * loader share a single configuration.
 */
public class BCGLoggerConfig {

  /**
   * Display strings for the rollover choices of event files: twelve entries, ordered from shortest
   * to longest and ending with Never.
   */
  static final String[] EVENT_FILE_INTERVALS =
    new String[]{"15 minutes", "30 minutes", "45 minutes", "1 hour", "2 hours", "3 hours", "4 hours",
                "6 hours", "8 hours", "12 hours", "24 hours", "Never"};
  /**
   * Log-file choices: ten entries, which leave out the 45 minutes and 3 hours offered for event
   * files.
   */
  static final String[] LOG_FILE_INTERVALS =
    new String[]{"15 minutes", "30 minutes", "1 hour", "2 hours", "4 hours",
                "6 hours", "8 hours", "12 hours", "24 hours", "Never"};

  /**
   * isDefaultModuleName matches this ignoring case, and it also treats null or empty names as the
   * default module.
   */
  static final String DEFAULT_MODULE_NAME = "Default";

  /**
   * Stored without a trailing separator; getConfigurationPath adds one back, so the default value
   * yields properties plus the separator, a path relative to the working directory.
   */
  private static String configFilePath = "properties";
  private static String serviceName = "";
  private static String appName = "";

  /**
   * Null means diagnostics go to the standard streams; an empty string means files are written in
   * the working directory.
   */
  private static String outputFilePath = null;

  /**
   * The three flags are combined in isInfoMode and isDebugMode, where quietMode overrides the
   * other two.
   */
  private static boolean debugMode = false;
  private static boolean infoMode = false;
  private static boolean quietMode = false;
  /**
   * setOutput points both diagnostic streams at one file stream, and closeOutput closes them only
   * when they differ from the standard streams.
   */
  protected static PrintStream traceStream = System.out;
  protected static PrintStream errorStream = System.err;

  /**
   * Name-to-object registries filled through addConfiguredLogger and addConfiguredAppender and
   * emptied by clear.
   */
  private static Hashtable configuredLoggers = new Hashtable();
  private static Hashtable configuredAppenders = new Hashtable();
  private static BCGLogger defaultBCGLogger = null;
  /**
   * Cache of the first registry entry found marked default; it is filled lazily and reset by
   * clear.
   */
  private static BCGConfiguredLogger defaultConfiguredLogger = null;
  /**
   * Keyed by managed-object key and guarded by synchronizing on the map itself. The first pass of
   * initBCGManagedObjects fills it with non-reference module beans so that filter rules can later
   * be matched to them by key prefix.
   */
  private static HashMap appenderConfigObjs = new HashMap();
  /**
   * Each BCGEvent is stored wrapped in a BCGEventEx, and event limits are matched to these keys by
   * prefix.
   */
  static HashMap eventConfigObjs = new HashMap();

  private static BCGConfigSNMPBean snmpConfig = null;
  /**
   * Each logger built by initDefaultBCGLogger or the module-bean initBCGLogger is registered here;
   * clear and the appender scans walk this list.
   */
  private static Vector bcgLoggers = new Vector();
  /**
   * When true, appMonitorReady notifies PersistingXmlAppConfigMgr.
   */
  private static boolean useAppConfig = true;
  
  /**
   * Class objects loaded on first need in initBCGManagedObjects and reused on later calls, so
   * Class.forName is skipped once they are set.
   */
  static Class bcgConfigLogBeanClass = null;
  static Class bcgConfigRefLogBeanClass = null;
  

  /**
   * There are no instance members; the constructor only makes subclassing possible.
   */
  protected BCGLoggerConfig() {

  }

  static void setUseAppConfig(boolean use) {
    useAppConfig = use;
  }
  static boolean isUseAppConfig() {
    return useAppConfig;
  }

  /**
   * Resets everything that initialization builds so that a following initBCGManagedObjects starts
   * empty. Loggers are closed and stripped of their appenders; the registries, bean maps, default
   * logger and cache, and SNMP bean are dropped; the diagnostic streams return to System.out and
   * System.err.
   */
  protected static void clear() {
    // close appenders and remove loggers
    while (bcgLoggers.size() > 0) {
      BCGLogger logger = (BCGLogger) bcgLoggers.elementAt(0);
      logger.close();
      // detached, so that a new initialization builds the logger again
      logger.removeAllAppenders();
    }

    configuredAppenders.clear();
    configuredLoggers.clear();
    eventConfigObjs.clear();
    appenderConfigObjs.clear();

    defaultBCGLogger = null;
    defaultConfiguredLogger = null;

    snmpConfig = null;

    // Passing true closes any file streams and then restores the standard streams.
    closeOutput(true);
    bcgLoggers.clear();
  }

  /**
   * Example: with the default value properties the result is properties followed by
   * File.separator; with an empty value the empty string is returned, so callers prepend nothing
   * and resolve against the working directory.
   */
  protected static String getConfigurationPath() {
    if (configFilePath.length() > 0) {
      StringBuffer buf = new StringBuffer();
      buf.append(configFilePath);
      buf.append(File.separator);
      return (buf.toString());
    } else {
      // empty string means current directory
      return configFilePath;
    }
  }
  /**
   * Stores the path without a trailing separator. Example where the separator is /: conf/ becomes
   * conf, a lone / becomes the empty string (the working directory), and null restores properties.
   */
  protected static void setConfigurationPath(String strConfigFilePath){
    if (strConfigFilePath == null) {
      // revert to default one
      configFilePath = "properties";
    } else {
      if ((strConfigFilePath.length() > 0)
          && (strConfigFilePath.endsWith(File.separator))) {
        // remove ending File.separator
        configFilePath = strConfigFilePath.substring(0, strConfigFilePath.length() - File.separator.length());
      } else {
        // leave it as it is
        configFilePath = strConfigFilePath;
      }
    }
  }
  
  protected static String getServiceName(){
    return serviceName;
  }
  
  /**
   * Null and empty both store the empty string, so getServiceName never returns null.
   */
  protected static void setServiceName(String strServiceName){
    if ((strServiceName == null)
        || (strServiceName.length() == 0)) {
      // revert to default one
      serviceName = "";
    } else {
      serviceName = strServiceName;
    }    
  }
  
  protected static String getApplicationName(){
    return appName;    
  }
  
  /**
   * Same rule as setServiceName, so getApplicationName never returns null either.
   */
  protected static void setApplicationName(String strAppName){
    if ((strAppName == null)
        || (strAppName.length() == 0)) {
      // revert to default one
      appName = "";
    } else {
      appName = strAppName;
    }        
  }

  /**
   * Returns null when no output path is set and the empty string for the working directory;
   * otherwise it returns the path plus one separator, ready for a file name to be appended.
   */
  protected static String getOutputPath() {
    if (outputFilePath == null) {
      return null;
    }
    if (outputFilePath.length() == 0) {
      return outputFilePath;
    }
    StringBuffer buf = new StringBuffer();
    buf.append(outputFilePath);
    buf.append(File.separator);
    return (buf.toString());
  }
  /**
   * With null, diagnostics go back to the standard streams without closing a file stream opened
   * earlier. Otherwise the path is stored without a trailing separator and a new timestamped file
   * is opened in it.
   */
  protected static void setOutputPath(String strOutput){
    if (strOutput == null) {
      setDefaultOutput();
    } else {
      if ((strOutput.length() > 0)
          && (strOutput.endsWith(File.separator))) {
        // remove ending File.separator
        outputFilePath = strOutput.substring(0, strOutput.length() - File.separator.length());
      } else {
        // leave it as it is
        outputFilePath = strOutput;
      }
      
      // The pattern gives year, month, day, hour, minute, second and millisecond joined by
      // hyphens, followed by the quoted literal -AppMonitor.log, so calls made in different
      // milliseconds get different file names.
      SimpleDateFormat fileSdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS'-AppMonitor.log'");
      String strFile = fileSdf.format(new Date(System.currentTimeMillis()));
  
      StringBuffer buf = new StringBuffer();
      buf.append(getOutputPath());
      buf.append(strFile);
      
      try {
        File logFile = new File(buf.toString());
        // Autoflush is on, so each println reaches the file despite the BufferedOutputStream
        // underneath.
        PrintStream printStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)),true);
        // setOutput closes the previous file stream before switching. If opening the file fails,
        // the old streams stay in use and only a failure is recorded, while outputFilePath keeps
        // its new value.
        setOutput(printStream);
      } catch (Exception e) {
        if (BCGLogUtils.isFailure()){
          BCGLogUtils.recordLoggingFailure(new String[]{"Unable to redirect output to file: "},e);
        }
      }
    }    
  }
  
  protected static void setDebugMode(boolean debug) {
    // debug includes info
    debugMode = debug;
  }
  /**
   * Example: info false, debug true and quiet false give true; any combination with quiet true
   * gives false.
   */
  protected static boolean isInfoMode() {
    if (quietMode) {
      return false;
    }
    return (infoMode || debugMode)? true: false;
  }
  /**
   * True only when debugMode is set and quietMode is not.
   */
  protected static boolean isDebugMode() {
    if (quietMode) {
      return false;
    }
    return (debugMode)? true: false;
  }
  protected static void setInfoMode(boolean info) {
    // can be info without debug
    infoMode = info;
  }
  protected static void setQuietMode(boolean quiet) {
    // quiet mode suppresses debug and info
    quietMode = quiet;
  }
  protected static boolean isQuietMode() {
    return quietMode;
  }
  /**
   * After this call both fields refer to the same PrintStream; the previous streams are closed
   * first unless they are the standard ones.
   */
  protected static void setOutput(PrintStream outputStream) {
    closeOutput(false);
    traceStream = outputStream;
    errorStream = outputStream;
  }
  /**
   * Does not close the current streams; closeOutput(true) is the call that closes them first and
   * then resets.
   */
  protected static void setDefaultOutput() {
    traceStream = System.out;
    errorStream = System.err;
  }
  /**
   * Streams equal to System.out or System.err are left open. With shutdown false the fields keep
   * pointing at the closed streams, so the caller must assign new ones right afterwards, as
   * setOutput does.
   */
  protected static void closeOutput(boolean shutdown) {
    if (traceStream != System.out) {
      traceStream.flush();
      traceStream.close();
    }
    if (errorStream != System.err) {
      errorStream.flush();
      errorStream.close();
    }
    if (shutdown) {
      setDefaultOutput();
    }
  }

  /**
   * A second put under the same name replaces the earlier entry.
   */
  protected static void addConfiguredLogger(String name, BCGConfiguredLogger loggerObject) {
    configuredLoggers.put(name, loggerObject);
  }
  /**
   * Scans the keys with equals instead of calling get directly, so a null name returns null rather
   * than throwing as Hashtable.get would.
   */
  protected static BCGConfiguredLogger getConfiguredLogger(String name) {
    Enumeration keys = configuredLoggers.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (key.equals(name)) {
        return (BCGConfiguredLogger) configuredLoggers.get(key);
      }
    }
    return null;
  }
  /**
   * Hashtable enumeration order is unspecified, so if several entries report isDefault, this code
   * does not decide which one is cached. While none is marked default it returns null and scans
   * again on every call.
   */
  protected static BCGConfiguredLogger getDefaultConfiguredLogger() {
    if (defaultConfiguredLogger == null) {
      Enumeration elements = configuredLoggers.elements();
      while (elements.hasMoreElements()) {
        BCGConfiguredLogger element = (BCGConfiguredLogger) elements.nextElement();
        if (element.isDefault()) {
          defaultConfiguredLogger = element;
          break;
        }
      }
    }
    return defaultConfiguredLogger;
  }

  protected static void addConfiguredAppender(String name, BCGConfiguredAppender appObject) {
    configuredAppenders.put(name, appObject);
  }
  /**
   * Same key scan as getConfiguredLogger, with the same result for a null name.
   */
  protected static BCGConfiguredAppender getConfiguredAppender(String name) {
    Enumeration keys = configuredAppenders.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (key.equals(name)) {
        return (BCGConfiguredAppender) configuredAppenders.get(key);
      }
    }
    return null;
  }
  
  protected static BCGLogger getDefaultBCGLogger() {
    return defaultBCGLogger;
  }
  
  protected static void setDefaultBCGLogger(BCGLogger logger) {
    defaultBCGLogger = logger;
  }
  
  /**
   * Builds the fixed name AppMonitor, which is used for the monitor's own messages.
   */
  protected static String getAppMonitorLoggerName() {
    StringBuffer loggerName = new StringBuffer();
    loggerName.append("AppMonitor");
    return loggerName.toString();    
  }
  
  /**
   * Called once initialization is complete: it notifies the app configuration manager when that is
   * enabled, and then, only if a default logger exists, logs the version.
   */
  protected static void appMonitorReady() {
    if (isUseAppConfig()) {
      PersistingXmlAppConfigMgr.appMonitorInitialized();
    }
    // default logger has been initialized
    // AppMonitor is ready
    if (defaultBCGLogger != null) {
      BCGLogger bcgLogger = BCGLogger.getBCGLogger(getAppMonitorLoggerName());
      
      // attempt to log about current version
      String version = "UNKNOWN";
      // Class resource used to locate the JAR whose manifest carries Implementation-Version; if
      // reading it fails, a WARN is logged and the version stays UNKNOWN.
      String resource = "/net/belsania/common/jmon/monitor/BCGLog.class";
      try {
        version = Utilities.getClassJARProperty(resource, "Implementation-Version");      
      } catch (FailureException e) {
        bcgLogger.log(BCGLevel.WARN, new StringBuffer("Unable to retrieve version from JAR manifest file. ").append(e.toString()).toString());
      }
      bcgLogger.info(new StringBuffer("Successfully initialized. Version ").append(version).toString());
    }
  }
  
  /**
   * Tries the name as given first and then under getConfigurationPath. Example with the default
   * path: app.xml is checked as app.xml and then as properties plus separator plus app.xml. Null
   * returns false.
   */
  static boolean isConfigurationFileExists(String filename) {
    boolean bExists = false;
    if (filename != null) {
      File file = new File(filename);
      if (file.exists()) {
        bExists = true;
      } else {
        StringBuffer buf = new StringBuffer();
        buf.append(BCGLoggerConfig.getConfigurationPath());
        buf.append(filename);
        file = new File(buf.toString());
        if (file.exists()) {
          bExists = true;
          filename = buf.toString();
        }
      }
    }
    return bExists;
  }

  /**
   * Resolves the file only under the configuration path, and a missing file returns false at once.
   * If loading the managed objects throws, the failure is recorded and null is passed on, which
   * the overload turns into a false result.
   */
  protected static boolean initBCGManagedObjects(String fileName) throws BCGInvalidConfigurationException, ErrorException {
    String filePathName = getConfigFilePathName(fileName);
    if (filePathName == null) {
      return false;
    }

    HashMap managedObjects = null;
    try {
      managedObjects = ManagedObjects.initManagedObjectsMap(filePathName);
    } catch (Exception e) {
      if (BCGLogUtils.isFailure()) {
        BCGLogUtils.recordLoggingFailure(new String[]{"Unable to configured application modules: "}, e);
      }
    }
    return initBCGManagedObjects(managedObjects, filePathName);
  }

  /**
   * Builds loggers from a map of managed-object keys to configuration beans. The steps run in
   * order: collect the modules of loggers already registered, sort every bean, attach event limits
   * and filter rules, validate the default-module count, create the default logger, then template
   * loggers, then module loggers, and finally register the objects. Returns false when the map is
   * null or empty or the default check fails.
   */
  protected static boolean initBCGManagedObjects(HashMap managedObjects, String filePathName) throws BCGInvalidConfigurationException, ErrorException {

    String moduleName;
    BCGConfigModuleBean module;
    boolean defaultModule;
    Class objClass;
    Class logBeanClass;
    Class refObjClass;
    Class refLogBeanClass;

    if ((managedObjects == null)
            || (managedObjects.isEmpty())) {

      if (BCGLogUtils.isInfo()) {
        BCGLogUtils.recordLoggingInfo(new String[]{"Did not configured application modules."});
      }
      // nothing to configure
      return false;
    }

    // Seeded with the module beans of loggers that already exist, keyed by logger name, so a
    // module met again is neither created nor counted twice. The module pass below can then skip
    // loggers that already have appenders.
    HashMap modules = new HashMap();
    Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
    if (loggers != null) {
      while (loggers.hasMoreElements()) {
        Object obj = loggers.nextElement();
        if (obj instanceof BCGLogger) {
          String loggerName = ((BCGLogger) obj).getName();
          BCGConfigModuleBean loggerModule = ((BCGLogger) obj).getConfigModuleBean();
          modules.put(loggerName, loggerModule);
        }
      }
    }

    int defaultCount = 0;
    String defaultKey = null;
    String key;
    Object obj;
    Iterator iter = managedObjects.keySet().iterator();
    while (iter.hasNext()) {
      key = (String) iter.next();
      obj = managedObjects.get(key);

      // Only BCGConfigBean values are handled in this pass; event limits and filter rules are left
      // for the second pass.
      if (obj instanceof BCGConfigBean) {

        // set config database
        ((BCGConfigBean) obj).setPersistentStorage(filePathName);
        // set object key
        ((BCGConfigBean) obj).setManagedKey(key);

        // The SNMP bean is kept on its own and is not assigned to any module.
        if (obj instanceof BCGConfigSNMPBean) {
          // handle special settings for SNMP
          setSnmpConfig((BCGConfigSNMPBean) obj);
        } else if (ManagedObjectKey.isModuleConfigBean(key)
                || obj instanceof BCGConfigSettingsBean) {
          // The module name is derived from the key, so every bean under one module key lands in
          // the same BCGConfigModuleBean.
          moduleName = ManagedObjectKey.getModuleName(key);
          // Reference beans are left out of appenderConfigObjs, so filter rules can attach only to
          // base beans; setAppenderConfigObj keeps the first bean stored for a key.
          if (!(obj instanceof BCGConfigRefBean)) {
            setAppenderConfigObj(key, (BCGConfigBean) obj);
          }

          // defaultCount rises only when a module bean is newly created here for a default name.
          // Null, empty and Default in any case are default names, so beans under both Default and
          // default give a count of 2, and the check below then fails.
          defaultModule = isDefaultModuleName(moduleName);
          if (!modules.containsKey(moduleName)) {
            module = null;
            try {
              module = new BCGConfigModuleBean(moduleName);
            } catch (Exception e) {
              if (BCGLogUtils.isFailure()) {
                BCGLogUtils.recordLoggingFailure(new String[]{"Unable to create BCGConfigModuleBean object."},e);
              }
            }
            // If the module bean could not be created, moduleObj below is null and the bean's key
            // is not tracked.
            if (module != null) {
              modules.put(moduleName, module);
              if (defaultModule) {
                defaultCount++;
                if (defaultKey == null) {
                  defaultKey = moduleName;
                }
              }
            }
          }

          // keep track of all appender and layout objects
          BCGConfigModuleBean moduleObj = (BCGConfigModuleBean) modules.get(moduleName);
          if (moduleObj != null) {
            // A reference bean also records the key of the base bean it points to.
            moduleObj.addConfigSettingsKey(key);
            if (obj instanceof BCGConfigRefBean) {
              String appKey = ManagedObjectKey.getBaseConfigBeanKey(key);
              moduleObj.addConfigSettingsKey(appKey);
            }
          }

          // Example: the first settings bean with logger id L sets the module's id. A later bean
          // with L again is accepted, while one with M throws BCGInvalidConfigurationException and
          // aborts the whole call.
          if (obj instanceof BCGConfigSettingsBean) {
            String loggerId = ((BCGConfigSettingsBean) obj).getLoggerId();
            if (loggerId != null) {
              if (moduleObj != null) {
                // the template logger can be specified only once;
                // a different "logger id" value is rejected
                if ((moduleObj.getLoggerId() == null)
                    || (moduleObj.getLoggerId().length() == 0)) {
                  moduleObj.setLoggerId(loggerId);
                } else if (!moduleObj.getLoggerId().equals(loggerId)) {
                  if (BCGLogUtils.isFailure()) {
                    BCGLogUtils.recordLoggingFailure(new String[]{"Invalid configuration: template logger."},null);
                  }
                  throw new BCGInvalidConfigurationException("Template logger");
                }
              }
            }
          }

          // when BCGConfigLogBean found, remember name (without parent module name prefix)
          objClass = obj.getClass();
          logBeanClass = bcgConfigLogBeanClass;
          if (logBeanClass == null) {
            try {
              logBeanClass = Class.forName("net.belsania.common.jmon.monitor.BCGConfigLogBean");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }
            bcgConfigLogBeanClass = logBeanClass;
          }
          // isAssignableFrom is true when the bean's class is BCGConfigLogBean or one of its
          // supertypes; in that branch the bean is given its module name and the module takes its
          // logging level.
          if (objClass.isAssignableFrom(logBeanClass)) {
            // BCGConfigLogBean
            ((BCGConfigLogBean) obj).setModuleName(moduleName);
            if (moduleObj != null) {
              // always store last logging level
              moduleObj.setLoggingLevel(((BCGConfigLogBean) obj).getLoggingLevel());
            }
          } else {
            // BCGConfigRefLogBean
            refObjClass = obj.getClass();
            refLogBeanClass = bcgConfigRefLogBeanClass;
            if (refLogBeanClass == null) {
              try {
                refLogBeanClass = Class.forName("net.belsania.common.jmon.monitor.BCGConfigRefLogBean");
              } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
              }
              bcgConfigRefLogBeanClass = refLogBeanClass;
            }
            // Same level rule for reference log beans. Beans are visited in HashMap order, so with
            // several beans in one module the level that is kept depends on that order.
            if (refObjClass.isAssignableFrom(refLogBeanClass)
              && (moduleObj != null)) {
              // always store last logging level
              moduleObj.setLoggingLevel(((BCGConfigRefLogBean) obj).getLoggingLevel());
            }
          }
        } else if (obj instanceof BCGEvent) {
          // keep track of event configuration objects
          synchronized (eventConfigObjs) {
            // The first BCGEvent seen for a key is kept; a later load with the same key leaves the
            // existing BCGEventEx in place.
            if (!eventConfigObjs.containsKey(key)) {
              eventConfigObjs.put(key, new BCGEventEx((BCGEvent) obj));
            }
          }
        }
      }
    }

    // assign Event Limits to Events
    // assign Filter Rules to Appenders
    iter = managedObjects.keySet().iterator();
    // This second pass runs after the first has filled eventConfigObjs and appenderConfigObjs,
    // because limits and rules are matched to those maps by key prefix.
    while (iter.hasNext()) {
      key = (String) iter.next();
      obj = managedObjects.get(key);

      if (obj != null) {
        if (obj instanceof BCGEventLimit) {
          addEventLimitObject((BCGEventLimit) obj, key);
        } else if (obj instanceof FilterRule) {
          addFilterRuleObject((FilterRule) obj, key);
        }
      }
    }

    // check default module count
    boolean ret = true;
    // Outcomes: with no default logger yet, one new default module gives true and none gives false
    // with a failure record. With a default logger present, no new default module gives true and
    // one gives false. More than one new default module always gives false.
    if (BCGLoggerConfig.getDefaultBCGLogger() == null) {
      if (defaultCount == 0) {
        if (BCGLogUtils.isFailure()) {
          BCGLogUtils.recordLoggingFailure(new String[]{"Default module is not configured."},null);
        }
        ret = false;
      }
    } else if (defaultCount == 1) {
      // ignore default module key configured while configuring another module
      if (BCGLogUtils.isTrace()) {
        BCGLogUtils.recordLoggingTrace(new String[]{"Default module already configured."});
      }
      ret = false;
    }
    if (defaultCount > 1) {
      if (BCGLogUtils.isFailure()) {
        BCGLogUtils.recordLoggingFailure(new String[]{"More than one Default module configured."},null);
      }
      ret = false;
    }

    // The default logger is built first so that the module loggers created below can be based on
    // it.
    if (ret) {
      // configure default logger
      if (defaultKey != null) {
        obj = modules.get(defaultKey);

        ((BCGConfigModuleBean) obj).setPersistentStorage(filePathName);
        BCGLogger logger = initDefaultBCGLogger((BCGConfigModuleBean) obj);
        BCGLoggerConfig.setDefaultBCGLogger(logger);
        // remove default module
        modules.remove(defaultKey);
      }
      // first pass to create template loggers
      iter = modules.entrySet().iterator();
      // Builds each template logger named by a module's logger id, unless a logger of that name
      // already has its BCG appender attached. An id missing from the configured-logger registry
      // throws, possibly after the default logger has already been created.
      while (iter.hasNext()) {
        obj = ((Map.Entry) iter.next()).getValue();
        if (obj instanceof BCGConfigModuleBean) {
          if (((BCGConfigModuleBean) obj).isLoggerId()) {
            String loggerId = ((BCGConfigModuleBean) obj).getLoggerId();
            BCGConfiguredLogger loggerObj = getConfiguredLogger(loggerId);
            if (loggerObj == null) {
              throw new BCGInvalidConfigurationException(
                      new StringBuffer("Invalid log4j configuration: logger[")
                      .append(loggerId)
                      .append("] is missing.")
                      .toString());
            }
            BCGLogger templateLogger = BCGLogger.findLogger(loggerObj.getName());
            if (templateLogger == null || !templateLogger.isBcgAppenderAttached()) {
              BCGConfigurator.initLogger(loggerObj, (BCGConfigModuleBean)obj, loggerObj.getName());
            }
          }
        }
      }

      // second pass to initalize all loggers
      iter = modules.entrySet().iterator();
      while (iter.hasNext()) {
        obj = ((Map.Entry) iter.next()).getValue();
        if (obj instanceof BCGConfigModuleBean) {
          // Modules whose logger already exists with its appenders are skipped, so loading twice
          // does not rebuild them.
          BCGLogger moduleLogger = BCGLogger.findLogger(((BCGConfigModuleBean) obj).getName());
          // Module beans taken from existing loggers in the seeding step are visited here as well.
          if (moduleLogger == null || !moduleLogger.isBcgAppenderAttached()) {
            ((BCGConfigModuleBean) obj).setPersistentStorage(filePathName);
            initBCGLogger((BCGConfigModuleBean) obj);
          }
        }
      }

    } else {

      // On failure the managed objects are handed to ManagedObjects for removal, and the map is
      // not cleared.
      ManagedObjects.removeManagedObjects(managedObjects);
      return ret;
    }

    // done with managed objects
    managedObjects.clear();
    // register configuration object
    ManagedObjects.registerManagedObjects();

    // Ensures that getSnmpConfig returns an object after every successful run.
    initApplicationSettings();

    return true;
  }

  /**
   * Attaches the limit to the first event whose key is a prefix of the limit key, in HashMap
   * iteration order. Example: with event keys E and E1, a limit key E1x matches both, and this
   * code does not fix which one receives it. A limit matching no event is dropped without a
   * record, and an addLimit failure is recorded without stopping the load.
   */
  private static void addEventLimitObject(BCGEventLimit obj, String key) {
    // assume, that event limit key starts with event key
    BCGEvent event;
    String keyEv;
    synchronized (eventConfigObjs) {
      Iterator iterEv = eventConfigObjs.keySet().iterator();
      while (iterEv.hasNext()) {
        keyEv = (String) iterEv.next();
        if (key.startsWith(keyEv)) {
          event = ((BCGEventEx) eventConfigObjs.get(keyEv)).getManagedEvent();
          try {
            event.addLimit(obj);
          } catch (Exception e) {
            if (BCGLogUtils.isFailure()) {
              BCGLogUtils.recordLoggingFailure(new String[]{"Unable to add event limit [",key,"]."},e);
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Same prefix rule applied against appender config keys. Only BCGConfigLogBean entries accept
   * the rule, so a first match on another bean type ends the search without attaching it.
   */
  private static void addFilterRuleObject(FilterRule obj, String key) {
    // assume, that filter rule key starts with appender config key
    String keyApp;
    synchronized (appenderConfigObjs) {
      Iterator iterApp = appenderConfigObjs.keySet().iterator();
      while (iterApp.hasNext()) {
        keyApp = (String) iterApp.next();
        if (key.startsWith(keyApp)) {
          Object appObj;
          synchronized (appenderConfigObjs) {
            appObj = appenderConfigObjs.get(keyApp);
            if (appObj instanceof BCGConfigLogBean) {
              try {
                ((BCGConfigLogBean) appObj).addFilterRule(obj);
              } catch (Exception e) {
                if (BCGLogUtils.isFailure()) {
                  BCGLogUtils.recordLoggingFailure(new String[]{"Unable to add filter rule [",key,"]."},e);
                }
              }
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Maps each BCGEventAppender to the names of the registered loggers whose BCG appender lists it
   * among its event appenders; an appender shared by two loggers gives one entry that holds both
   * names.
   */
  static HashMap getAllEventAppenders() {
    // find appenders, attached to any logger
    // create list of appenders with loggers to which
    // appender is attached

    HashMap eventAppenders = new HashMap();
    Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
    while (loggers.hasMoreElements()) {
      Object obj = loggers.nextElement();
      if (obj instanceof BCGLogger) {
        BCGLogger bcgLogger = (BCGLogger) obj;
        Hashtable apps = bcgLogger.getBcgAppender().getAppenders(BCGLogUtils.BCG_EVENT_APPENDER_INT);
        Enumeration appEnum = apps.elements();
        while (appEnum.hasMoreElements()) {
          Appender app = (Appender) appEnum.nextElement();
          if (app instanceof BCGEventAppender) {
            if (eventAppenders.containsKey(app)) {
              Vector names = (Vector) eventAppenders.get(app);
              names.add(bcgLogger.getName());
            } else {
              Vector names = new Vector();
              names.add(bcgLogger.getName());
              eventAppenders.put(app, names);
            }
          }
        }
      }
    }
    return eventAppenders;
  }

  /**
   * Compares by identity, so only the exact appender instance matches. A logger that holds the
   * instance under several keys adds its name once for each key.
   */
  static Vector getAppenderLoggers(Appender appender, int type) {
    // find loggers which have appender attached

    Vector names = new Vector();
    Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
    while (loggers.hasMoreElements()) {
      BCGLogger bcgLogger = (BCGLogger) loggers.nextElement();

      Hashtable apps = bcgLogger.getBcgAppender().getAppenders(type);
      Enumeration appEnum = apps.elements();
      while (appEnum.hasMoreElements()) {
        Appender app = (Appender) appEnum.nextElement();
        if (app == appender) {
          names.add(bcgLogger.getName());
        }
      }
    }
    return names;
  }

  /**
   * Same grouping as getAllEventAppenders, applied to log appenders and keeping only
   * BCGRollingFileAppender instances.
   */
  static HashMap getAllLogAppenders() {
    HashMap logAppenders = new HashMap();
    Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
    while (loggers.hasMoreElements()) {
      Object obj = loggers.nextElement();
      if (obj instanceof BCGLogger) {
        BCGLogger bcgLogger = (BCGLogger) obj;
        Hashtable apps = bcgLogger.getBcgAppender().getAppenders(BCGLogUtils.BCG_LOG_APPENDER_INT);
        Enumeration appEnum = apps.elements();
        while (appEnum.hasMoreElements()) {
          Appender app = (Appender) appEnum.nextElement();
          if (app instanceof BCGRollingFileAppender) {
            if (logAppenders.containsKey(app)) {
              Vector names = (Vector) logAppenders.get(app);
              names.add(bcgLogger.getName());
            } else {
              Vector names = new Vector();
              names.add(bcgLogger.getName());
              logAppenders.put(app, names);
            }
          }
        }
      }
    }
    return logAppenders;
  }

  // name based check
  protected static boolean isDefaultModuleName(String name) {
    // Example: null, empty, Default and DEFAULT return true; Default2 returns false.
    if ((name == null)
            || (name.length() == 0)
            || (name.equalsIgnoreCase(DEFAULT_MODULE_NAME))) {
      return true;
    }
    return false;
  }

  /**
   * Builds the default module's logger. Without a logger id it uses the configured logger marked
   * default and flags the result as the default logger; with an id it uses the configured logger
   * of that name and leaves the flag unset. Returns null and records a failure when no configured
   * logger is found.
   */
  private static BCGLogger initDefaultBCGLogger(BCGConfigModuleBean moduleConfigBean) throws ErrorException {
    if (moduleConfigBean == null) {
      return null;
    }
    
    if (BCGLogUtils.isTrace()) {
      BCGLogUtils.recordLoggingTrace(new String[]{"Initializing logger for default module."});
    }

    // perform dictionary lookup of logger object name
    BCGConfiguredLogger loggerObj = null;
    String loggerObjName;
    if (!moduleConfigBean.isLoggerId()) {
      // use default
      loggerObj = BCGLoggerConfig.getDefaultConfiguredLogger();
    } else {
      loggerObjName = moduleConfigBean.getLoggerId();
      loggerObj = BCGLoggerConfig.getConfiguredLogger(loggerObjName);
    }
    if (loggerObj == null) {
      if (BCGLogUtils.isFailure()) {
        if (!moduleConfigBean.isLoggerId()) {
          BCGLogUtils.recordLoggingFailure(new String[]{"Unable to get configuration for default module."},null);
        } else {
          BCGLogUtils.recordLoggingFailure(new String[]{"Unable to get configuration for ",moduleConfigBean.getLoggerId()," module."},null);
        }
      }
      return null;
    }

    BCGLogger logger;
    // No name is passed here, unlike the template pass in initBCGManagedObjects, which passes the
    // configured logger's name.
    logger = BCGConfigurator.initLogger(loggerObj, moduleConfigBean, null);
    if (logger != null) {
      // set default flag
      if (!moduleConfigBean.isLoggerId()) {
        logger.setDefaultLogger(true);
      }
      
      // Registered so that clear and the appender scans see it; addBCGLogger ignores a repeat.
      BCGLoggerConfig.addBCGLogger(logger);

      if (BCGLogUtils.isInfo()) {
        StringBuffer sbuf = new StringBuffer("Successfully created Logger[#");
        sbuf.append(logger.hashCode());
        if (!moduleConfigBean.isLoggerId()) {
          sbuf.append("] for default module with level [");
        } else {
          sbuf.append("] for module [");
          sbuf.append(moduleConfigBean.getLoggerId());
          sbuf.append("] with level [");
        }
        sbuf.append(logger.getLevel().toString());
        sbuf.append("]:");
        String appenders = BCGLoggerConfig.printAppenders("\t", logger.getAllAppenders());
        sbuf.append(appenders);
        BCGLogUtils.recordLoggingInfo(new String[]{sbuf.toString()});
      }
    }
    return logger;
  }

  /**
   * Builds one module's logger. An existing logger with its BCG appender attached is left as it
   * is, while an existing one without it is configured further.
   */
  private static void initBCGLogger(BCGConfigModuleBean loggerConfigObj) throws BCGInvalidConfigurationException, ErrorException {
    if (loggerConfigObj == null) {
      return;
    }

    BCGLogger logger = null;
    String name = loggerConfigObj.getName();

    if (BCGLogUtils.isTrace()) {
      BCGLogUtils.recordLoggingTrace(new String[]{"Initializing logger for module [",name,"]."});
    }

    // logger already configured
    logger = BCGLogger.findLogger(name);
    if (logger != null) {
      if (BCGLogUtils.isTrace()) {
        BCGLogUtils.recordLoggingTrace(new String[]{"Logger for module [",name,"] already exists."});
      }
      if (logger.isBcgAppenderAttached()) {
        // logger already configured
        return;
      }
      // go on with current logger
    }

    // possible situations:
    // 1) a template logger id is specified
    // 2) nothing is specified
    // for #1
    //   configure using the template logger
    // for #2
    //   configure using configuration from "Default" logger

    String templateName = loggerConfigObj.getLoggerId();

    // Template path: a missing configured logger for the template name falls back to the default
    // configured logger, and a missing template logger is created first; the module logger is then
    // derived from the template.
    if ((templateName != null)
            && (templateName.length() != 0)) {
      // initialize template logger

      BCGLogger templateLogger = BCGLogger.findLogger(templateName);
      BCGConfiguredLogger loggerObj = BCGLoggerConfig.getConfiguredLogger(templateName);

      if (loggerObj == null) {
        // use "Default" configuration for template name
        loggerObj = BCGLoggerConfig.getDefaultConfiguredLogger();
      }

      if (templateLogger == null) {
        // create template logger
        templateLogger = BCGConfigurator.initLogger(loggerObj, loggerConfigObj, null);
      }

      // create new logger using loggername
      // configure using template logger and set up logger level
      logger = BCGConfigurator.initLogger(loggerObj, templateLogger, loggerConfigObj);
    } else {
      // configure using default logger and set up logger level
      BCGConfiguredLogger defaultLoggerObj = BCGLoggerConfig.getDefaultConfiguredLogger();
      BCGLogger defaultLogger = BCGLoggerConfig.getDefaultBCGLogger();
      // Without a default BCG logger yet, a logger set up from the log4j configuration alone
      // serves as the base.
      if (defaultLogger == null) {
        // default logger not initialized, yet.
        // configure using only log4j configuration file
        defaultLogger = BCGConfigurator.initLog4jDefaultLogger();
      }

      // create new logger using configured name
      logger = BCGConfigurator.initLogger(defaultLoggerObj, defaultLogger, loggerConfigObj);
    }

    // Module loggers never carry the default flag, and they are registered for the appender scans.
    if (logger != null) {
      logger.setDefaultLogger(false);
      BCGLoggerConfig.addBCGLogger(logger);

      if (BCGLoggerConfig.isInfoMode()) {
        StringBuffer sbuf = new StringBuffer("Successfully created Logger[#");
        sbuf.append(logger.hashCode());
        sbuf.append("] for module [");
        sbuf.append(name);
        sbuf.append("] with level [");
        sbuf.append(logger.getLevel().toString());
        sbuf.append("]:");
        String appenders = BCGLoggerConfig.printAppenders("\t", logger.getAllAppenders());
        sbuf.append(appenders);
        BCGLogUtils.recordLoggingInfo(new String[]{sbuf.toString()});
      }
    }
  }

  /**
   * Creates a logger for any name by inheriting from the nearest parent logger that exists. A
   * parent without its BCG appender is first configured through this same method, recursively;
   * failures there are recorded and the child is still built from that parent.
   */
  protected static void initBCGLogger(String name) throws BCGInvalidConfigurationException, ErrorException {

    BCGLogger logger = null;

    // search for parents testing each one for null logger bean
    StringBuffer parentBuf = new StringBuffer(name);
    BCGLogger parentLogger;
    // parentBuf is handed to isParentExists on each pass and its current content is the name
    // looked up; the loop ends at the first parent that exists.
    while (BCGLogUtils.isParentExists(parentBuf)) {

      parentLogger = BCGLogger.findLogger(parentBuf.toString());
      if (parentLogger == null) {
        // keep looking
        continue;
      }
      if (!parentLogger.isBcgAppenderAttached()) {
        try {
          initBCGLogger(parentLogger.getName());
        } catch (BCGInvalidConfigurationException e) {
          if (BCGLogUtils.isFailure()) {
            BCGLogUtils.recordLoggingFailure(new String[]{"Unable to initialize logger [",parentLogger.getName(),"]: "},e);
          }
        } catch (ErrorException e) {
          if (BCGLogUtils.isFailure()) {
            BCGLogUtils.recordLoggingFailure(new String[]{"Unable to initialize logger [",parentLogger.getName(),"]: "},e);
          }
        }
      }
      // initialize it and return
      logger = BCGConfigurator.initChildLogger(name, parentLogger);
      break;
    }

    // With no existing parent, a module bean named after the logger is created and the logger is
    // built from the default configuration, as in the module case without a template.
    if (logger == null) {
      // reached Root logger or logger was not found before that and
      // create new logger on the base of default bcg logger
      BCGConfiguredLogger defaultLoggerObj = BCGLoggerConfig.getDefaultConfiguredLogger();
      BCGLogger defaultLogger = BCGLoggerConfig.getDefaultBCGLogger();
      if (defaultLogger == null) {
        // default logger not initialized, yet.
        // configure using only log4j configuration file
        defaultLogger = BCGConfigurator.initLog4jDefaultLogger();
      }

      // use default
      try {
        logger = BCGConfigurator.initLogger(defaultLoggerObj, defaultLogger, new BCGConfigModuleBean(name));
      } catch (Exception e) {
        if (BCGLogUtils.isFailure()) {
          BCGLogUtils.recordLoggingFailure(new String[]{"Unable to initialize BCGLogger [",name,"]"},e);
        }
      }
    }

    // Unlike the module-bean overload, this method does not call addBCGLogger itself.
    if (logger != null) {
      logger.setDefaultLogger(false);

      if (BCGLoggerConfig.isInfoMode()) {
        StringBuffer sbuf = new StringBuffer("Successfully created Logger[#");
        sbuf.append(logger.hashCode());
        sbuf.append("] for module [");
        sbuf.append(name);
        sbuf.append("] with level [");
        sbuf.append(logger.getLevel().toString());
        sbuf.append("]:");
        String appenders = BCGLoggerConfig.printAppenders("\t", logger.getAllAppenders());
        sbuf.append(appenders);
        BCGLogUtils.recordLoggingInfo(new String[]{sbuf.toString()});
      }
    }
  }

  /**
   * Renders an appender tree with one appender per line: the line separator, the prefix, the name,
   * a space and hash sign, and the hash code in hex. Attachable appenders recurse with the prefix
   * doubled and add a tab and Attached: before their children when there are any; other appenders
   * end with a semicolon. Example: a prefix of one tab gives children two tabs and grandchildren
   * four.
   */
  protected static String printAppenders(String startLine, Enumeration appenders) {
    // A null enumeration yields the empty string, which also lets the recursive caller leave out
    // the Attached label.
    if (appenders == null) {
      return "";
    }
    StringBuffer sbuf = new StringBuffer();
    Appender appender;
    while (appenders.hasMoreElements()) {
      appender = (Appender) appenders.nextElement();

      sbuf.append(System.getProperty("line.separator"));
      sbuf.append(startLine);
      sbuf.append(appender.getName());
      sbuf.append(" #");
      sbuf.append(Integer.toHexString(appender.hashCode()));

      if (appender instanceof AppenderAttachable) {
        StringBuffer buf = new StringBuffer();
        buf.append(startLine).append(startLine);
        String str = BCGLoggerConfig.printAppenders(buf.toString(), ((AppenderAttachable) appender).getAllAppenders());
        if (str.length() > 0) {
          sbuf.append("\tAttached:");
          sbuf.append(str);
        }
      } else {
        sbuf.append(";");
      }
    }

    return sbuf.toString();
  }

  /**
   * The first bean stored for a key wins; later calls with the same key are ignored.
   */
  static void setAppenderConfigObj(String key, BCGConfigBean obj) {
    synchronized (appenderConfigObjs) {
      if (!appenderConfigObjs.containsKey(key)) {
        appenderConfigObjs.put(key, obj);
      }
    }
  }
  static BCGConfigBean getAppenderConfigObj(String key) {
    BCGConfigBean obj = null;
    synchronized (appenderConfigObjs) {
      obj = (BCGConfigBean) appenderConfigObjs.get(key);
    }
    return obj;
  }

  /**
   * Unlike isConfigurationFileExists, only the name under the configuration path is tried. Null or
   * empty names return null without any record; an existing file returns its path, and anything
   * else returns null after a failure is recorded.
   */
  static String getConfigFilePathName(String fileName) {
    String filePathName = null;
    if ((fileName != null) && (fileName.length() != 0)) {
      StringBuffer buf = new StringBuffer();
      buf.append(BCGLoggerConfig.getConfigurationPath());
      buf.append(fileName);
      // Any exception from the file check leaves filePathName null and falls through to the
      // failure record.
      try {
        File file = new File(buf.toString());
        if (file.exists()) {
          filePathName = file.getPath();
        }
      } catch (Exception e) {
      }

      if ((filePathName == null)
              || (filePathName.length() == 0)) {
        if (BCGLogUtils.isFailure()) {
          BCGLogUtils.recordLoggingFailure(new String[]{"Failed to find configuration file [",fileName,"] in [",BCGLoggerConfig.getConfigurationPath(),"]"},null);
        }
      }
    }
    return filePathName;
  }

  /**
   * Walks the appender tree under parent, descending into BCGAppender children. It removes the BCG
   * appender whose settings bean has the key that the reference bean points to, locking each
   * parent while that parent's appenders are scanned.
   */
  static void removeAppender(AppenderAttachable parent,  final BCGConfigRefBean refBean) {
    synchronized (parent) {
      Enumeration apps = parent.getAllAppenders();
      while (apps.hasMoreElements()) {
        Object obj = apps.nextElement();
        if (obj instanceof BCGAppender) {
          removeAppender((AppenderAttachable) obj, refBean);
        } else if (obj instanceof BCGAppenderInterface) {
          if (obj instanceof Appender) {
            BCGConfigSettingsBean configBean = ((BCGAppenderInterface) obj).getConfigBean();
            if (configBean.getManagedKey().equals(refBean.getBaseObjectKey())) {
              parent.removeAppender((Appender) obj);
              // Ends this level's scan after one removal, so at most one appender is removed from
              // each parent.
              break;
            }
          }
        }
      }
    }
  }

  static BCGConfigSNMPBean getSnmpConfig() {
    return snmpConfig;
  }
  static void setSnmpConfig(BCGConfigSNMPBean config) {
    snmpConfig = config;
  }

  /**
   * Creates an empty SNMP bean when none was loaded, so getSnmpConfig returns an object once this
   * has run.
   */
  static void initApplicationSettings() {
    if (snmpConfig == null) {
      // SNMP support is not configured
      // always create configuration object
      snmpConfig = new BCGConfigSNMPBean();
    }
  }

  /**
   * Null is ignored and a logger already in the list is not added twice; holding the Vector's lock
   * makes the check and the add one step.
   */
  static void addBCGLogger(BCGLogger logger) {
    if (logger == null) {
      return;
    }
    synchronized (bcgLoggers) {
      if (!bcgLoggers.contains(logger)) {
        bcgLoggers.add(logger);
        if (BCGLogUtils.isTrace()) {
          BCGLogUtils.recordLoggingTrace(new String[]{"Added logger ",logger.getName()});
        }
      }
    }
  }

  /**
   * Null loggers and loggers not in the list are ignored.
   */
  static void removeBCGLogger(BCGLogger logger) {
    if (logger == null) {
      return;
    }
    synchronized (bcgLoggers) {
      if (bcgLoggers.contains(logger)) {
        bcgLoggers.remove(logger);
        if (BCGLogUtils.isTrace()) {
          BCGLogUtils.recordLoggingTrace(new String[]{"Removed logger ",logger.getName()});
        }
      }
    }
  }
  
  /**
   * Enumerates the live Vector rather than a snapshot, and the scans in this class iterate it
   * without holding the list lock.
   */
  static Enumeration getBcgLoggers() {
    return bcgLoggers.elements();
  }

  /**
   * Transaction appenders act as containers: their children are inspected, and each
   * BCGRollingFileAppender found is mapped to the names of the loggers that reach it. The put in
   * the existing-entry branch stores the same Vector again.
   */
  public static HashMap getAllTransactionFileAppenders() {

    HashMap fileAppenders = new HashMap();
    Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
    while (loggers.hasMoreElements()) {
      Object obj = loggers.nextElement();
      if (obj instanceof BCGLogger) {
        BCGLogger bcgLogger = (BCGLogger) obj;
        Hashtable parents = bcgLogger.getBcgAppender().getAppenders(BCGLogUtils.BCG_TRANS_APPENDER_INT);
        Enumeration parentsEnum = parents.elements();
        while (parentsEnum.hasMoreElements()) {
          AppenderAttachable parent = (AppenderAttachable) parentsEnum.nextElement();
          Enumeration appEnum = parent.getAllAppenders();
          while (appEnum.hasMoreElements()) {
            Appender app = (Appender) appEnum.nextElement();
            if ((app instanceof BCGRollingFileAppender)) {
              if (fileAppenders.containsKey(app)) {
                Vector names = (Vector) fileAppenders.get(app);
                names.add(bcgLogger.getName());
                fileAppenders.put(app, names);
              } else {
                Vector names = new Vector();
                names.add(bcgLogger.getName());
                fileAppenders.put(app, names);
              }
            }
          }
        }
      }
    }
    return fileAppenders;
  }
}
