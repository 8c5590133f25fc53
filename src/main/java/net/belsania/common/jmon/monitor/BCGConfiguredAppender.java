/*
 * Collects the log4j configuration for one appender: its class, property tables for the appender,
 * layout, filters and error handler, the names of attached appenders, and the Appender built from
 * it. addAppenderInterfaceProperties inspects the appender class and picks the first of the log,
 * event or alarm configuration interfaces that it implements. It then records each setter/getter
 * pair declared there as a property name mapped to the getter name. The tables are handed out by
 * reference, so callers fill them in place.
 */
package net.belsania.common.jmon.monitor;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import net.belsania.common.exception.ErrorException;

import org.apache.log4j.Appender;
import org.apache.log4j.helpers.Loader;

/**
 * Class to hold log4j configuration data for an Appender.
 */
class BCGConfiguredAppender {
	private String name;
	private String className;
	private Properties interfaceProperties;
	private Hashtable appProps;

	private String layoutClass;
	private Hashtable layoutProps;

	private Hashtable filters;

	private String errorHandlerClass;
	private Hashtable errorHandlerProps;
	private Vector errorHandlerAppRefs;
	private Vector errorHandlerLoggerRefs;

	private Vector appenders;
	private Appender appender;  // the appender object created from its BCGConfiguredAppender
	
	/**
	 * The three interface Class objects are loaded on first use and shared by all instances.
	 */
	static Class logConfigInterfaceClass;
	static Class eventConfigInterfaceClass;
	static Class alarmConfigInterfaceClass;

	protected BCGConfiguredAppender(String name, String className) {
		this.className = className;
		this.name = name;
		interfaceProperties = new Properties();
		appProps = new Hashtable();
		
		// String fields start empty, and the setters below ignore null, so layoutClass and
		// errorHandlerClass are never null.
		layoutClass = "";
		layoutProps = new Hashtable();

		filters = new Hashtable();

		errorHandlerClass = "";
		errorHandlerProps = new Hashtable();
		errorHandlerAppRefs = new Vector();
		errorHandlerLoggerRefs = new Vector();
		
		appenders = new Vector();
		appender = null;
	}

	protected String getClassName() {
		return className;
	}

	protected String getName() {
		return name;
	}

	protected void setLayoutClass(String className) {
		if (className != null) {
			this.layoutClass = className;
		}
	}

	protected String getLayoutClass() {
		return layoutClass;
	}

	protected void setErrorHandlerClass(String className) {
		if (className != null) {
			this.errorHandlerClass = className;
		}
	}

	protected String getErrorHandlerClass() {
		return errorHandlerClass;
	}

	protected Hashtable getErrorHandlerProps() {
		return errorHandlerProps;
	}

	protected Vector getErrorHandlerAppRef() {
		return errorHandlerAppRefs;
	}

	protected Vector getErrorHandlerLoggerRef() {
		return errorHandlerLoggerRefs;
	}

	protected Hashtable getFilters() {
		return filters;
	}

	protected Hashtable getLayoutProps() {
		return layoutProps;
	}

	protected Hashtable getAppProps() {
		return appProps;
	}

	protected Properties getInterfaceProperties() {
		return interfaceProperties;
	}

	/**
	 * Returns the methods declared directly on the first matching interface, checked in the order
	 * log, event, alarm. Returns null when the class implements none of them. A class that
	 * implements several is seen only through the first match.
	 */
	private Method[] getInterfaceMethods(String className) throws ErrorException {
		Method[] methods = null;
		try {
			Class cls = Loader.loadClass(className);
			Class configInterface = null;

			if (logConfigInterfaceClass == null){
				try {
					// BCGLogConfigInterface is implemented by appenders that support logs
					logConfigInterfaceClass = Class.forName("net.belsania.common.jmon.monitor.BCGLogConfigInterface");
				}
				catch (ClassNotFoundException cnfe){
					// Rethrown as an Error so that it bypasses the ClassNotFoundException handler
					// below and reaches the NoClassDefFoundError handler, which records it and
					// rethrows it unwrapped.
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
			}

			// The interface is looked up by name through Class.forName on each call, even after it
			// is cached.
			configInterface = Class.forName(logConfigInterfaceClass.getName());
			
			if (configInterface.isAssignableFrom(cls)) {
				methods = configInterface.getDeclaredMethods();
			}
			
			if ( methods == null){
				
				if (eventConfigInterfaceClass == null){
					try {
						// 	BCGEventConfigInterface is implemented by appenders that support events
						eventConfigInterfaceClass = Class.forName("net.belsania.common.jmon.monitor.BCGEventConfigInterface");
					}
					catch (ClassNotFoundException cnfe){
						throw new NoClassDefFoundError(cnfe.getMessage());
					}
				}
				configInterface = Class.forName(eventConfigInterfaceClass.getName());
				if (configInterface.isAssignableFrom(cls)) {
					methods = configInterface.getDeclaredMethods();
				}
				
			}
			
			if ( methods == null){
				
				if (alarmConfigInterfaceClass == null){
					try {
						// 	BCGAlarmConfigInterface is implemented by appenders that support alarms
						alarmConfigInterfaceClass = Class.forName("net.belsania.common.jmon.monitor.BCGAlarmConfigInterface");
					}
					catch (ClassNotFoundException cnfe){
						throw new NoClassDefFoundError(cnfe.getMessage());
					}
				}
				configInterface = Class.forName(alarmConfigInterfaceClass.getName());
				if (configInterface.isAssignableFrom(cls)) {
					methods = configInterface.getDeclaredMethods();
				}
				
			}


		} catch (ClassNotFoundException e) {
			StringBuffer sMsg = new StringBuffer();
			sMsg.append("ClassNotFoundException");
			sMsg.append(" [");
			sMsg.append(className);
			sMsg.append("]:");
			
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(new String[]{
					sMsg.toString(), e.getMessage()});
			}
			throw new ErrorException(sMsg.toString(),e);
		} catch (NoClassDefFoundError e) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(new String[]{
					"NoClassDefFoundError", " [", className, "]:",
						e.getMessage()});
			}
			//do not log further error messages
			throw e;
		} catch (Exception e) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(new String[]{
						"Failed to get interface methods for class [",
						className, "]:"}, e);

			}
			StringBuffer sMsg = new StringBuffer();
			sMsg.append("Failed to get interface methods for class [");
			sMsg.append(className);
			sMsg.append("]:");
			throw new ErrorException(sMsg.toString(), e);
		}
		return methods;
	}

	/**
	 * For each setter, scans the same array for a getter with the same suffix. For example,
	 * setEventLayout and getEventLayout yield the property eventLayout mapped to "getEventLayout".
	 * Setters without a matching get-prefixed getter, including those paired with boolean
	 * is-getters, are skipped.
	 */
	protected void addAppenderInterfaceProperties(String className) throws ErrorException {
		Method[] methods = getInterfaceMethods(className);

		if ( (methods != null) && (methods.length > 0) ) {
			int size = methods.length;
			try {
				for (int methodCnt = 0; methodCnt < size; methodCnt++) {
					String methodName = methods[methodCnt].getName();
					if ( methodName.startsWith("set") ) {
						String name = methodName.substring(3);
						// Introspector.decapitalize lowers only the first letter, and it leaves
						// names that start with two capitals unchanged, such as URL.
						String propName = Introspector.decapitalize(name);

						//we have a setter, now find corresponding getter
						for (int getterCnt = 0; getterCnt<size; getterCnt++){
							methodName = methods[getterCnt].getName();
							StringBuffer getterName = new StringBuffer();
							getterName.append("get");
							getterName.append(name);
							
							if (methodName.equals(getterName.toString()) ){
								if (BCGLogUtils.isTrace()){
									BCGLogUtils.recordLoggingTrace(new String[]{
										"Adding appender interface property getter[",
											methodName, "]"
									});
								}
								interfaceProperties.setProperty(propName, methodName);
								break;
							}

						}
					}
				}
				
			} catch (Exception e){
				if (BCGLogUtils.isFailure()) {
					BCGLogUtils.recordLoggingFailure(new String[]{
							"Failed to get interface 'properties' for appender [",
							appender.getName(), "]:"}, e);
				}				
			}
		}
	}

	/**
	 * Names are kept in insertion order, duplicates included, and are read back through
	 * getAttachedAppenders.
	 */
	protected void addAttachedAppender(String name) {
		appenders.add(name);
	}

	protected Enumeration getAttachedAppenders() {
		return appenders.elements();
	}

	protected void setAppender(Appender appender) {
		this.appender = appender;
	}

	protected Appender getAppender(){
		return appender;
	}

}
