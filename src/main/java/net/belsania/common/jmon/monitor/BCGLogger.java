package net.belsania.common.jmon.monitor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.Notification;

import net.belsania.common.exception.ErrorException;
import net.belsania.common.jmon.transaction.BCGTransactionObject;
import net.belsania.common.jmon.transaction.TransactionObjectWrapper;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.NullEnumeration;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class extends the standard Log4j Logger class.
 */


public class BCGLogger extends Logger implements BCGLoggerInterface
{

    /**
     * Created in the static block before any getLogger call can use it.
     */
    static private BCGLoggerFactory BCGFactory;

    /**
     * Null until getBcgAppender or addAppender sets it; removeAllAppenders resets it.
     */
    private BCGAppender bcgAppender = null;
    private boolean     defaultLogger = false;
    private BCGConfigModuleBean mbeanObj = null;


    /**
     * Runs once when the class loads. It creates the factory that getLogger depends on and loads
     * ApplicationConfig.xml unless BCGLog is already initialized. Any exception is only recorded,
     * so loading the class never fails because of it.
     */
    static
    { 
        BCGFactory = new BCGLoggerFactory();
        try
        {
            if (!BCGLog.isInitialized())
            {
            	BCGLog.initializeBCGLog("properties","ApplicationConfig.xml");
            }
        }
        catch (Exception ex)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{"Unable to initialize BCGLog: "}, ex);
        }

    }

    /**
     *
     * @return The Logging Factory
     */

    protected static BCGLoggerFactory getBCGFactory() 
    { 
        return BCGFactory; 
    }

    /**
     * Formats the name of the logger for formating with the message.
     *
     * @return The name of the Logger
     */

    protected String formatName() 
    { 
        // Example: name "app.db" with hash code 0x1a2b gives "BCGLogger[app.db #1a2b] ". The
        // trailing space separates it from the text that follows.
        StringBuffer buf = new StringBuffer();
        buf.append("BCGLogger["); 
        buf.append(getName());
        buf.append(" #");
        buf.append(Integer.toHexString(hashCode()));
        buf.append("] ");
        return buf.toString(); 
    }

    /**
     * Protected, because instances come from BCGLoggerFactory through the log4j repository, which
     * holds one logger per name.
     */
    protected BCGLogger(String name)
    {
        super(name);
        if (BCGLogUtils.isTrace()) BCGLogUtils.recordLoggingTrace(new String[]{formatName(),"initialized."});
    }
    

	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#setBCGLoggerMBean(net.belsania.common.jmon.monitor.BCGConfigModuleBean)
	 */
    public void setBCGLoggerMBean(BCGConfigModuleBean mbeanObj)
    {
        this.mbeanObj=mbeanObj;
    }
    
    protected BCGConfigModuleBean getConfigModuleBean()
    {
        return mbeanObj;
    }
    
    
	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#setName(java.lang.String)
	 */
    public void setName(String name)
    {
    }
    
    
	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#getAppName()
	 */
    public String getAppName()
    {
        return BCGLoggerConfig.getApplicationName();
    }
    
    
	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#setLoggingLevel(java.lang.String)
	 */ 
    public void setLoggingLevel(String level) throws Exception
    {
        // Only names that BCGLevel accepts are applied. Anything else throws and leaves the level
        // unchanged.
        if (BCGLevel.isBCGLevel(level))
        {
            setLevel(BCGLevel.toLevel(level));
        }
        else
        {
            throw new Exception("Invalid level");
        }
    }

	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#getLoggingLevel()
	 */  
    public String getLoggingLevel()
    {
        // A logger with no level of its own gives the level it inherits.
        return BCGLevel.toString(getEffectiveLevel().toInt());
    }

    /**
     * 
     * @param defaultLogger True if this is the DefaultLogger, False if not.
     */
    
    public void setDefaultLogger(boolean defaultLogger)
    {
        this.defaultLogger=defaultLogger;
    }

    /**
     * 
     * @return True if this is the DefaultLogger, False if not.
     */
    
    public boolean getDefaultLogger()
    {
        return defaultLogger;
    }
    
    /*
       Override static getLogger so that loggers are created as BCGLogger through the BCG factory
    */

    public static Logger getLogger(String loggerName)
    {
        // Hides Logger.getLogger(String), so callers going through this class get a BCGLogger made
        // by BCGFactory.
        BCGLogger bcgLogger = findLogger(loggerName);
        if (bcgLogger == null)
            bcgLogger= (BCGLogger)Logger.getLogger(loggerName, BCGFactory);
        return bcgLogger;
    }

    public static BCGLogger getBCGLogger(String loggerName, String filename)
    {
        // A logger that exists but no longer has its BCGAppender attached is treated as missing,
        // and the whole configuration file is loaded again.
        BCGLogger bcgLogger = findLogger(loggerName);
        if (bcgLogger == null || !bcgLogger.isBcgAppenderAttached())
        {
            if (BCGLogUtils.isTrace()) BCGLogUtils.recordLoggingTrace(new String[] {"Logger for loggerConfigObject [",loggerName,"] was not found."});
            try
            {
                 BCGLoggerConfig.initBCGManagedObjects(filename);
            }
                catch (BCGInvalidConfigurationException e)
            {
                if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[] {"Unable to initialize loggers: "}, e);
            }
                catch (ErrorException e) 
            {
                if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[] {"Unable to initialize logger [",loggerName,"]: "}, e);
            }
            catch (Throwable t) 
            {
                if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[] {"Unable to initialize logger [",loggerName,"]: ", t.getMessage()});
            }
            // Failures above are only recorded. Control always reaches the single-argument lookup,
            // which builds a fallback logger if the file did not define this one.
            bcgLogger = getBCGLogger(loggerName);

        }
        return bcgLogger;
    }
    
    public static BCGLogger getBCGLogger(String loggerName)
    {
        // Builds the logger from the default configuration when it is absent or has lost its
        // BCGAppender. As a last resort it creates one with no appenders. The result can still be
        // null.
        BCGLogger bcgLogger = findLogger(loggerName);
        if (bcgLogger == null || !bcgLogger.isBcgAppenderAttached())
        { 
        	if (BCGLogUtils.isInfo())  BCGLogUtils.recordLoggingInfo(new String[] {"Logger for loggerConfigObject [",loggerName,"] is not defined: initializing logger from default."});
        try
                {
                    BCGLoggerConfig.initBCGLogger(loggerName);
                }
        catch (BCGInvalidConfigurationException e)
                {
                    if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[] {"Unable to initialize logger [",loggerName,"]: "}, e);
                }
        catch (ErrorException e) 
                {
                    if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[] {"Unable to initialize logger [",loggerName,"]: "}, e);
                }
            catch (Throwable t) 
                {
                    if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[] {"Unable to initialize logger [",loggerName,"]: ", t.getMessage()});
                }
            // initBCGLogger returns nothing, so the logger is looked up again. It may be null
            // here, and that case is handled below.
            bcgLogger = findLogger(loggerName);
            BCGLoggerConfig.addBCGLogger(bcgLogger);
        }
        if (bcgLogger == null)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{"Initializing logger [",loggerName,"] with no appenders."});
            // Last resort: a logger with no configuration. getBcgAppender makes sure a BCGAppender
            // is attached before the logger is registered.
            bcgLogger = BCGConfigurator.initBCGLogger(loggerName, null);
            if (bcgLogger != null)
            {
                bcgLogger.getBcgAppender();
                BCGLoggerConfig.addBCGLogger(bcgLogger);
            }
        }
        return bcgLogger;
    }

    /*
     * Search for the BCGLogger that is registered.
     */

    protected static BCGLogger findLogger(String loggerName)
    {
        // The default module name never reaches the repository scan; it maps to the logger held by
        // BCGLoggerConfig. Other names need an exact, case-sensitive match in a linear scan of all
        // current loggers.
        if (BCGLoggerConfig.isDefaultModuleName(loggerName)) return BCGLoggerConfig.getDefaultBCGLogger();
        Enumeration loggers = LogManager.getLoggerRepository().getCurrentLoggers();
        if (loggers != null)
        {
            Object obj = null;
            while (loggers.hasMoreElements())
            {
                obj = loggers.nextElement();
                if (obj instanceof BCGLogger)
                {
                    if (loggerName.equals(((BCGLogger)obj).getName()))
                        return (BCGLogger)obj;
                }
            }
        }
        return null;
    }

    /*
     * Search for the registered logger whose logger id (or name) matches.
     */

    protected static Logger findLoggerByTemplate(String loggerName)
    {
        // Scans the loggers registered in BCGLoggerConfig, not the log4j repository. A BCGLogger
        // matches on its config bean's logger id, any other logger on its name. The first match
        // wins.
        Enumeration loggers = BCGLoggerConfig.getBcgLoggers();
        if (loggers != null)
        {
            Object obj = null;
            while (loggers.hasMoreElements())
            {
                obj = loggers.nextElement();
                if (obj instanceof BCGLogger)
                {
                    // Precondition: every registered BCGLogger has had setBCGLoggerMBean called,
                    // or getConfigModuleBean returns null here.
                    if (loggerName.equals(((BCGLogger)obj).getConfigModuleBean().getLoggerId()))
                        return (Logger)obj;
                }
                else
                {
                    if (loggerName.equals(((Logger)obj).getName()))
                        return (Logger)obj;
                }
            }
        }
        return null;
    }

    /*
     * Closes the chained appenders attached to this
     * BCGLogger and unregisters it.
     */

    void close()
    {
        // Only appenders that hold other appenders, such as a chaining BCGAppender, are closed;
        // appenders attached directly stay open. No appender is detached. The logger is then
        // dropped from the BCGLoggerConfig registry.
        Enumeration enumeration = getAllAppenders();
        if (enumeration != null)
        {
            while(enumeration.hasMoreElements())
            {
                Appender a = (Appender) enumeration.nextElement();
                if (a instanceof AppenderAttachable)
                    a.close();
            }
        }
        if (BCGLogUtils.isInfo()) BCGLogUtils.recordLoggingInfo(new String[]{formatName(),"closed."});
        BCGLoggerConfig.removeBCGLogger(this);
    }

    /**
     *
     * @return True if the bcgAppender is attached to this logger
     */

    protected boolean isBcgAppenderAttached()
    {
        // True only when the field is set and the appender is still attached; base-class calls can
        // detach it while the field stays set.
        if (bcgAppender != null && super.isAttached(bcgAppender))
            return true;
        return false;
    }

    /**
     *
     * @return The BCGAppender for this BCGLogger.
     */

    protected BCGAppender getBcgAppender()
    {
        // Creates the BCGAppender on first use and attaches it again if it was detached, so
        // callers always get an attached instance. activateOptions runs on every attach.
        if (bcgAppender == null)
        {
            bcgAppender = new BCGAppender(this);
        }
        if (!super.isAttached(bcgAppender))
        {
            bcgAppender.activateOptions();
            super.addAppender(bcgAppender);
        }
        return bcgAppender;
    }

    /**
     * @return True if the appender implements one of the BCG config interfaces
     */

    protected boolean isBcgAppender(Appender appender)
    {
        boolean bRes = false;
        try
        {
            if ((appender instanceof BCGLogConfigInterface) || (appender instanceof BCGEventConfigInterface) || (appender instanceof BCGAlarmConfigInterface))
                bRes=true;
        }
        catch (Exception e)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "failed to get appender [", appender.getName(), "] interface:"}, e);
        }
        return bRes;
    }

    /**
     * Adds an Appender: a BCGAppender becomes this logger's BCG appender,
     * other BCG appenders are chained to the BCGAppender and all
     * remaining appenders are attached directly.
     */

    public synchronized void addAppender(Appender newAppender)
    {
        if (newAppender == null)
            return;
        if (newAppender instanceof BCGAppender)
        {
            bcgAppender = (BCGAppender)newAppender;
            super.addAppender(bcgAppender);
        }
        else if (newAppender instanceof BCGAppenderInterface)
        {
            // BCG appenders that are not a BCGAppender are never attached to the logger directly.
            // They are chained under the BCGAppender, created if needed, and receive events
            // through it.
            getBcgAppender().addAppender(newAppender);
        }
        else
        {
            super.addAppender(newAppender);
        }
    }

    /**
     * Removes all the Appenders
     */

    public synchronized void removeAllAppenders()
    {
        if (BCGLogUtils.isTrace()) BCGLogUtils.recordLoggingTrace(new String[]{formatName(), "removeAllAppenders invoked."});
        try
        {
            // Order matters. getBcgAppender may first create and attach a BCGAppender. Its chained
            // appenders are cleared, then the logger's own list, and the field is reset so the
            // next call builds a fresh one. Errors are recorded, not rethrown.
            getBcgAppender().removeAllAppenders();
            super.removeAllAppenders();
            bcgAppender = null;
        }
        catch (Throwable t)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "removeAllAppenders failed: ", t.getMessage()});
        }
    }

    /**
     * Returns the flag if the Appender with the predefined appender type is attached
     * to this logger.
     * @return TRUE if the Appender is attached to a logger
     */

    private synchronized boolean isAppenderAttached(int type)
    {
        // Looks only at appenders chained under the BCGAppender, not at those attached directly.
        if (bcgAppender != null && bcgAppender.isAppenderAttached(type))
            return true;
        return false;
    }

    /**
     * Walk the logger list to see if any logger has appender associated with the appender type.
     * @return TRUE if the Appender is attached to a logger
     */

    protected synchronized boolean isAppenderAvailable(int type)
    {
        // Follows the same path as callAppenders. It stops after the first logger with additivity
        // false, once that logger has been checked. Loggers that are not BCGLoggers are passed
        // over but still end the walk when non-additive.
        Category c = this;
        for (;c != null;c=c.getParent())
        {
            if (c instanceof BCGLogger && ((BCGLogger)c).isAppenderAttached(type))
                    return true;
            if (!c.getAdditivity())
                break;
        }
        return false;
    }

    protected boolean isAppenderAttached(Appender appender)
    {
        Appender app = null;
        Enumeration en;
        // Chained appenders are checked first, then those attached directly.
        if (bcgAppender != null && bcgAppender.isAppenderAttached(appender))
            return true;
        en = getAllAppenders();
        while (en.hasMoreElements())
        {
            app = (Appender)en.nextElement();
            if (appender.hashCode() == app.hashCode())
                return true;
        }
        return false;
    }

    /*
     * Call the appenders in the hierachy starting at
     * this.
     *
     * @param event the event to log
     */

    public void callAppenders(LoggingEvent event)
    {
        // Replaces the log4j walk up the hierarchy. The MDC key "ModuleName" holds the event's
        // logger name while the appenders run, so layouts can print it, and gets its previous
        // value back after the walk (a line logged while an appender writes is nested here). The
        // lock on this logger is held throughout and each ancestor is locked in turn, so locks are
        // always taken child before parent.
        synchronized(this)
        {
            Object moduleName = MDC.get("ModuleName");
            // MDC used to invoke the correct Layout pattern
            MDC.put("ModuleName", event.getLoggerName());
            
            // This is for chaining appenders
            Category c = this;
            for (;c != null;c=c.getParent())
            {
                synchronized(c)
                {
                    Enumeration appenders = c.getAllAppenders();
                    // NullEnumeration is the shared empty enumeration log4j returns when a logger
                    // has no appenders; the identity test skips it.
                    if (appenders != NullEnumeration.getInstance())
                    {
                        while (appenders.hasMoreElements())
                        {
                            Appender a = (Appender)appenders.nextElement();
                            a.doAppend(event);
                        }
                    }
                    // Additivity is checked only after this logger's own appenders have run, so a
                    // non-additive logger still writes its own output.
                    if (!c.getAdditivity())
                        break;
                }
            }
            if (moduleName == null)
                MDC.remove("ModuleName");
            else
                MDC.put("ModuleName", moduleName);
        }
    }


    /*
     *   Internal BCG level log
     */

    protected void logMessage(BCGLevel level, BCGMessageObject logObject, Throwable t)
    {
        // A failure while logging is recorded and never reaches the caller.
        try
        {
            if (t == null)
                log(level,logObject);
            else
                log(level,logObject,t);
        }
        catch (Throwable th)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "logMessage failed: ", th.getMessage()});
        }
    }

    protected void logEvent(BCGEventMessageObject logObject, Throwable t)
    {
        try
        {
            // Events always go out at BCGLevel.OFF, the same level logTransaction uses.
            if (t == null)
                log(BCGLevel.OFF,logObject);
            else
                log(BCGLevel.OFF,logObject,t);
        }
        catch (Throwable th)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "logEvent failed: ", th.getMessage()});
        }
    }


    /**
     * This method provides a simple way to log a message.
     *
     * @param level   The severity level of this log message
     * @param message A simple message to log
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param tags Any array of tag words
     * @param values The values matching the tag words
     */

    public void log(BCGLevel level, String message, int transTime, String carrierCode, String[] tags, String[] values)
    {
        log(level, message, transTime, carrierCode, tags, values, null);
    }

    /**
     * This method provides a simple way to log a message.
     *
     * @param level   The severity level of this log message
     * @param message A simple message to log
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param tags Any array of tag words
     * @param values The values matching the tag words
     * @param t The throwable to log, may be null
     */

    public void log(BCGLevel level, String message, int transTime, String carrierCode, String[] tags, String[] values, Throwable t)
    {
        BCGMessageObject logObject = null;
        try
        {
            // If the message object cannot be built, the failure is recorded and nothing is
            // logged.
            logObject = new BCGMessageObject(message, transTime, carrierCode, tags, values);
        }
        catch (java.lang.InstantiationException e)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "log failed to instantiate BCGMessageObject: "}, e);
            return;
        }
        catch (Throwable th)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "log failed to instantiate BCGMessageObject: : ", th.getMessage()});
            return;
        }
        logMessage(level, logObject, t);
    }

    /**
     * This method provides a simple way to log a message.
     *
     * @param level   The severity level of this log message
     * @param message A simple message to log
     * @param transTime The transaction time
     */

    public void log(BCGLevel level, String message, int transTime)
    {
        // These message overloads pass an empty carrier code, while the logEvent overloads without
        // a carrier code pass null.
        log(level, message, transTime, "", null, null, null);
    }

    /**
     * This method provides a simple way to log a message.
     *
     * @param level   The severity level of this log message
     * @param message A simple message to log
     * @param transTime The transaction time
     * @param t The throwable to log, may be null
     */

    public void log(BCGLevel level, String message, int transTime, Throwable t)
    {
        log(level, message, transTime, "", null, null, t);
    }


    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     */

    public void logEvent(String event, int transTime, String carrierCode)
    {
        logEvent(event, null, transTime, carrierCode, null, null, null);
    }


    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param t The throwable to log, may be null
     */

    public void logEvent(String event, int transTime, String carrierCode, Throwable t)
    {
        logEvent(event, null, transTime, carrierCode, null, null, t);
    }

    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param msg  A simple message to log
     * @param transTime The transaction time
     */

    public void logEvent(String event, String msg, int transTime)
    {
        logEvent(event, msg, transTime, null, null, null, null);
    }

    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param msg  A simple message to log
     * @param transTime The transaction time
     * @param t The throwable to log, may be null
     */

    public void logEvent(String event, String msg, int transTime, Throwable t)
    {
        logEvent(event, msg, transTime, null, null, null, t);
    }


    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param msg  A simple message to log
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param tags Any array of tag words to be matched with objects in the message
     * @param values Any array of values matching the tag words
     */

    public void logEvent(String event, String msg, int transTime, String carrierCode, String[] tags, String[] values)
    {
        logEvent(event, msg, transTime, carrierCode, tags, values, null);
    }

    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param msg  A simple message to log
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param tags Any array of tag words to be matched with objects in the message
     * @param values Any array of values matching the tag words
     * @param t The throwable to log, may be null
     */

    public void logEvent(String event, String msg, int transTime, String carrierCode, String[] tags, String[] values, Throwable t)
    {
        BCGEventMessageObject eventObject = null;
        try
        {
            eventObject = new BCGEventMessageObject(event, msg, transTime, carrierCode, tags, values);
        }
        catch (java.lang.InstantiationException e)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "logEvent failed to instantiate BCGEventMessageObject: "}, e);
            return;
        }
        catch (Throwable th)
        {
            if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "logEvent failed to instantiate BCGEventMessageObject: ", th.getMessage()});
            return;
        }
        logEvent(eventObject, t);
    }


    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param msg  A simple message to log
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param filterKeys A HashMap of filter tags and values to be matched with objects in the message
     */

    public void logEvent(String event, String msg, int transTime, String carrierCode, HashMap filterKeys)
    {
        logEvent(event, msg, transTime, carrierCode, filterKeys, null);
    }

    /**
     * This method provides a high level interface
     * to log an event.
     *
     * @param event    The key part of the event to identify the appropriate action.
     * @param msg  A simple message to log
     * @param transTime The transaction time
     * @param carrierCode The carrier code
     * @param filterKeys A HashMap of filter tags and values to be matched with objects in the message
     * @param t The throwable to log, may be null
     */

    public void logEvent(String event, String msg, int transTime, String carrierCode, HashMap filterKeys, Throwable t)
    {
        // Turns the map into parallel arrays. keySet and values of the same unchanged HashMap
        // iterate in the same order, so index i of both arrays comes from one entry. Example:
        // {"acct"->"42"} gives tags ["acct"] and values ["42"]. A null or empty map leaves both
        // arrays null.
        String[] strTags = null;
        String[] strValues = null;
        if (filterKeys != null && !filterKeys.isEmpty())
        {
            try
            {
                int size = filterKeys.size();
                Object[] keys = filterKeys.keySet().toArray();
                Object[] values = filterKeys.values().toArray();

                strTags = new String[size];
                strValues = new String[size];
                for (int i=0; i < size; i++)
                {
                    strTags[i] = (String)keys[i];
                    strValues[i] = (String)values[i];
                }
             }
             catch (Exception e)
            {
                if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "logEvent failed to instantiate BCGEventMessageObject(filterKeys map): "}, e);
                strTags = null;
                strValues = null;
            }
            catch (Throwable th)
            {
                if (BCGLogUtils.isFailure()) BCGLogUtils.recordLoggingFailure(new String[]{formatName(), "logEvent failed to instantiate BCGEventMessageObject(filterKeys map): ", th.getMessage()});
                strTags = null;
                strValues = null;
            }
        }
        logEvent(event, msg, transTime,  carrierCode, strTags, strValues, t);
    }

    /**
     * The archiveLogNow method asks the BCGAppender
     * to archive its logs now.
     */

    public void archiveLogNow()
    {
        if (BCGLogUtils.isTrace()) BCGLogUtils.recordLoggingTrace(new String[]{formatName(), "archiving logs"});
        // Creates or re-attaches the BCGAppender if needed before delegating.
        getBcgAppender().archiveLogNow();
    }

	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#getAttributeChangeNotificationFilter()
	 */
    public AttributeChangeNotificationFilter getAttributeChangeNotificationFilter()
    {
        // Only "loggingLevel" and "additivity" changes pass. These names must match the ones
        // handleNotification compares against.
        AttributeChangeNotificationFilter filter = new AttributeChangeNotificationFilter();
        filter.disableAllAttributes();
        filter.enableAttribute("loggingLevel");
        filter.enableAttribute("additivity");
        return filter;
    }

	/* (non-Javadoc)
	 * @see net.belsania.common.jmon.monitor.BCGLoggerInterface#handleNotification(javax.management.Notification, java.lang.Object)
	 */
    public void handleNotification(Notification notification, Object object)
    {
        // Every notification is recorded, whatever its type.
        BCGLogUtils.recordNotification(notification, object, formatName());
        if (notification instanceof AttributeChangeNotification)
        {
            AttributeChangeNotification attrNotification = (AttributeChangeNotification)notification;
            String attrName = attrNotification.getAttributeName();
            // Precondition: the new value is non-null; a null old value, as on a first setting,
            // reads as "null". They are compared by their String form, ignoring case.
            String newValue = attrNotification.getNewValue().toString();
            String oldValue = String.valueOf(attrNotification.getOldValue());
            if (attrName.equals("additivity"))
            {
                // Applied only when the value text changes and differs from the current
                // additivity. The change is then passed across the config beans chained under the
                // BCGAppender: a change from the log bean updates the event beans, and one from an
                // event bean updates the log beans. The != guards make a repeated notification
                // with the same value a no-op.
                if (!oldValue.equalsIgnoreCase(newValue))
                {
                    // Only the text "true" or "false" in any case is recognised; anything else
                    // becomes false.
                    boolean bNew = OptionConverter.toBoolean(newValue, false);
                    if (getAdditivity() != bNew)
                    {
                        setAdditivity(bNew);
                        if (object instanceof BCGConfigLogBean)
                        {
                            Object obj=null;
                            Enumeration enumeration = getBcgAppender().getAllAppenders();
                            while(enumeration.hasMoreElements())
                            {
                                obj = enumeration.nextElement();
                                if (obj instanceof BCGAppenderInterface)
                                {
                                    BCGConfigSettingsBean configObj = ((BCGAppenderInterface)obj).getConfigBean();
                                    if (configObj instanceof BCGConfigEventBean && ((BCGConfigEventBean)configObj).getAdditivity() != bNew)
                                        ((BCGConfigEventBean)configObj).setAdditivity(bNew);
                                }
                            }
                        }
                        else if (object instanceof BCGConfigEventBean)
                        {
                            Object obj=null;
                            Enumeration enumeration = getBcgAppender().getAllAppenders();
                            while(enumeration.hasMoreElements())
                            {
                                obj = enumeration.nextElement();
                                if (obj instanceof BCGAppenderInterface)
                                {
                                    BCGConfigSettingsBean configObj = ((BCGAppenderInterface)obj).getConfigBean();
                                    if (configObj instanceof BCGConfigLogBean && ((BCGConfigLogBean)configObj).getAdditivity() != bNew)
                                        ((BCGConfigLogBean)configObj).setAdditivity(bNew);
                                }
                            }
                        }
                    }
                }
            }
            else if (attrName.equals("loggingLevel"))
            {
                // Skipped when the text is unchanged or the level already matches. A level name
                // that BCGLevel rejects is dropped without notice and the current level stays.
                if (!oldValue.equalsIgnoreCase(newValue) && !getLoggingLevel().equalsIgnoreCase(newValue))
                {
                    try{setLoggingLevel(newValue);} catch (Exception e){}
                }
            }
        }
    }

    /**
     * Sets the level of this logger.
     *
     * @param level The new level.
     */


    public void setLevel(Level level)
    {
        super.setLevel(level);
    }

    protected synchronized Hashtable getAppenders(int type)
    {
        // getBcgAppender creates and attaches the BCGAppender if it is absent.
        return getBcgAppender().getAppenders(type);
    }

    /**
     * Walk the logger list to see if any logger has an Event Appender associated
     * that was defined to log the specified event.
     * @return TRUE if the Event is enabled to a logger
     */

    public boolean isLoggingEnabledForEvent(String eventName)
    {
        // Event lookup order: this module's name, then each name BCGLogUtils.isParentExists leaves
        // in parentBuf, then "Default". The first configured match wins.
        String moduleName = getName();
        String key = ManagedObjectKey.formatEventKey(eventName, moduleName);
        BCGEventEx event = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(key);
        if (event == null)
        {
            StringBuffer parentBuf = new StringBuffer(moduleName);
            while(BCGLogUtils.isParentExists(parentBuf))
            {
                key = ManagedObjectKey.formatEventKey(eventName, parentBuf.toString());
                event = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(key);
                if (event != null)
                    break;
            }
            if (event == null)
            {
                key = ManagedObjectKey.formatEventKey(eventName, "Default");
                event = (BCGEventEx) BCGLoggerConfig.eventConfigObjs.get(key);
            }
        }
        // No event is configured for the name. It is enabled if at least one event appender's
        // default severity is at or above this logger's effective level. With no event appenders
        // it returns false.
        if (event == null)
        {
            BCGEventConfigInterface app;
            String severity;
            Hashtable map;
            Enumeration en;
            boolean res = false;
            // appender type 2: event appenders
            map = getBcgAppender().getAppenders(BCGLogUtils.BCG_EVENT_APPENDER_INT);
            en = map.elements();
            while (en.hasMoreElements())
            {
                app=(BCGEventConfigInterface)en.nextElement();
                severity = app.getEventDefaultSeverity();
                // getEffectiveLevel falls back to the nearest ancestor that has a level set.
                if (BCGLevel.toBCGLevel(severity).isGreaterOrEqual(getEffectiveLevel()))
                    res=true;
            }
            return res;
        }
        String severity = event.getSeverity();
        return BCGLevel.toBCGLevel(severity).isGreaterOrEqual(getEffectiveLevel());
    }
    
    public void logTransaction(Object obj)
    {
        // A null object is ignored. Other objects are wrapped, so appenders receive either a
        // BCGTransactionObject or a TransactionObjectWrapper.
        if (obj != null)
        {
            if (obj instanceof BCGTransactionObject)
                log(BCGLevel.OFF, obj);
            else
                log(BCGLevel.OFF, new TransactionObjectWrapper(obj));
        }
    }
}
