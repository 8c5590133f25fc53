/*
 * Holds the log4j configuration read for one logger: its name, class, additivity, level with its
 * level class, a property table, and the names of attached appenders in the order they were added.
 */
package net.belsania.common.jmon.monitor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to hold log4j configuration data for a Logger.
 */
class BCGConfiguredLogger {
    private String name;
    private String className;
    private boolean additivity;
    private String level;
    private String levelClass;
    private Hashtable loggerProps;
    private Vector appenders;
    
    protected BCGConfiguredLogger(String name, String className) {
        this.name = name;
        this.className = className;
        additivity = true;
        // Additivity defaults to true; level and levelClass stay null until setLevel is called.
        loggerProps = new Hashtable();
        appenders = new Vector();
    }

    protected boolean isDefault() {

        boolean isDefault = false;

        // The defaultLogger property may be stored as a String or as a Vector of values, in which
        // case only the first element counts. A missing entry, or any value other than a
        // case-insensitive true (for example "yes"), yields false.
        Object entry = loggerProps.get("defaultLogger");

        String default_value = null;

        if (entry instanceof Vector){

            default_value = (String) ((Vector)entry).get(0);

        } else {

            default_value = (String)entry;

        }

        if ( default_value != null && default_value.equalsIgnoreCase("true")){

            isDefault = true;

        }

        return isDefault;

    }

    protected boolean isAdditive() {
        return additivity;
    }

    protected void setAdditivity(boolean additivity) {
        this.additivity = additivity;
    }

    protected String getLevel() {
        return level;
    }

    protected String getLevelClass() {
        return levelClass;
    }

    protected void setLevel(String levelName, String className) {
        this.level = levelName;
        this.levelClass = className;
    }
    
    protected String getName() {
        return name;
    }

    protected String getClassName() {
        return className;    
    }
    
    /**
     * Returned by reference, so the caller fills the table in place.
     */
    protected Hashtable getLoggerProps() {
        return loggerProps;
    }
    
    protected void addAppender(String appenderName) { 
        appenders.add(appenderName);
    }
    
    protected Enumeration getAppenders() {
        return appenders.elements();
    }
}
