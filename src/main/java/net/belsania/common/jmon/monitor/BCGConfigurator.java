package net.belsania.common.jmon.monitor;

import java.beans.Introspector;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.belsania.common.exception.ErrorException;
import net.belsania.common.jmon.transaction.TransactionAppender;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.config.PropertyGetter;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.OptionHandler;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the log4j XML file (AppMonitorConfig.xml) into logger and appender descriptions held by
 * BCGLoggerConfig, and builds BCGLoggers from them and the module configuration beans. Appenders
 * are created here, not by log4j, because several of them have non-public constructors and need
 * their configuration bean before activation.
 */
public class BCGConfigurator extends DOMConfigurator {

	/** The watchdog started by configure, and the file it watches. */
	static BCGWatchdog watchdog = null;
	private static String watchedFile = null;

	public BCGConfigurator() {
	}

	/**
	 * Parses the file and keeps watching it, so that an edited file is parsed again.
	 * @param configFilename the log4j XML configuration file; parse errors are recorded
	 */
	public static synchronized void configure(String configFilename) {
		if (watchdog != null && configFilename.equals(watchedFile)) {
			// already watched: descriptions may have been cleared by a shutdown, read them again
			new BCGConfigurator().doConfigure(configFilename, LogManager.getLoggerRepository());
			return;
		}
		watchedFile = configFilename;
		// the watchdog parses the file at once
		watchdog = new BCGWatchdog(configFilename);
		watchdog.start();
	}

	/**
	 * Registers every logger and appender description of the document.
	 */
	protected void parse(Element element) {
		Enumeration children = childElements(element);
		while (children.hasMoreElements()) {
			Element child = (Element) children.nextElement();
			String tagName = child.getTagName();
			if (tagName.equals("logger") || tagName.equals("category")) {
				parseConfiguredLogger(child);
			} else if (tagName.equals("appender")) {
				parseConfiguredAppender(child);
			} else if (tagName.equals("renderer")) {
				parseRenderer(child);
			}
		}
	}

	private void parseConfiguredLogger(Element element) {
		String name = subst(element.getAttribute("name"));
		BCGConfiguredLogger logger = new BCGConfiguredLogger(name, subst(element.getAttribute("class")));
		logger.setAdditivity(OptionConverter.toBoolean(subst(element.getAttribute("additivity")), true));
		Enumeration children = childElements(element);
		while (children.hasMoreElements()) {
			Element child = (Element) children.nextElement();
			String tagName = child.getTagName();
			if (tagName.equals("param")) {
				addParam(logger.getLoggerProps(), child);
			} else if (tagName.equals("level") || tagName.equals("priority")) {
				logger.setLevel(subst(child.getAttribute("value")), subst(child.getAttribute("class")));
			} else if (tagName.equals("appender-ref")) {
				logger.addAppender(subst(child.getAttribute("ref")));
			}
		}
		BCGLoggerConfig.addConfiguredLogger(name, logger);
	}

	private void parseConfiguredAppender(Element element) {
		String name = subst(element.getAttribute("name"));
		BCGConfiguredAppender appender = new BCGConfiguredAppender(name, subst(element.getAttribute("class")));
		Enumeration children = childElements(element);
		while (children.hasMoreElements()) {
			Element child = (Element) children.nextElement();
			String tagName = child.getTagName();
			if (tagName.equals("param")) {
				addParam(appender.getAppProps(), child);
			} else if (tagName.equals("layout")) {
				appender.setLayoutClass(subst(child.getAttribute("class")));
				addParams(appender.getLayoutProps(), child);
			} else if (tagName.equals("filter")) {
				Hashtable filterProps = new Hashtable();
				addParams(filterProps, child);
				appender.getFilters().put(subst(child.getAttribute("class")), filterProps);
			} else if (tagName.equals("errorHandler")) {
				appender.setErrorHandlerClass(subst(child.getAttribute("class")));
				Enumeration refs = childElements(child);
				while (refs.hasMoreElements()) {
					Element ref = (Element) refs.nextElement();
					if (ref.getTagName().equals("param")) {
						addParam(appender.getErrorHandlerProps(), ref);
					} else if (ref.getTagName().equals("appender-ref")) {
						appender.getErrorHandlerAppRef().add(subst(ref.getAttribute("ref")));
					} else if (ref.getTagName().equals("logger-ref")) {
						appender.getErrorHandlerLoggerRef().add(subst(ref.getAttribute("ref")));
					}
				}
			} else if (tagName.equals("appender-ref")) {
				appender.addAttachedAppender(subst(child.getAttribute("ref")));
			}
		}
		BCGLoggerConfig.addConfiguredAppender(name, appender);
		if (BCGLogUtils.isTrace()) {
			BCGLogUtils.recordLoggingTrace(new String[]{"Configured appender [", name, "]."});
		}
	}

	private static Enumeration childElements(Element element) {
		Vector elements = new Vector();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add(children.item(i));
			}
		}
		return elements.elements();
	}

	private void addParams(Hashtable props, Element element) {
		NodeList params = element.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++) {
			addParam(props, (Element) params.item(i));
		}
	}

	/**
	 * A name given more than once keeps all its values in a Vector.
	 */
	private void addParam(Hashtable props, Element param) {
		String name = subst(param.getAttribute("name"));
		String value = subst(OptionConverter.convertSpecialChars(param.getAttribute("value")));
		Object old = props.get(name);
		if (old == null) {
			props.put(name, value);
		} else if (old instanceof Vector) {
			((Vector) old).add(value);
		} else {
			Vector values = new Vector();
			values.add(old);
			values.add(value);
			props.put(name, values);
		}
	}

	/**
	 * Builds the logger for a module from its configured logger description.
	 * @param loggerObj configured logger
	 * @param module module bean, giving the level and the appender settings
	 * @param name logger name; null takes the configured logger's name
	 * @return the logger, or null without a configured logger
	 * @throws ErrorException an appender could not be created
	 */
	static BCGLogger initLogger(BCGConfiguredLogger loggerObj, BCGConfigModuleBean module, String name)
			throws ErrorException {
		if (loggerObj == null) {
			return null;
		}
		Level level = null;
		if (loggerObj.getLevel() != null) {
			level = BCGLevel.toLevel(loggerObj.getLevel());
		}
		return buildLogger(getRepositoryLogger(name != null ? name : loggerObj.getName()), loggerObj,
				module, null, level, loggerObj.isAdditive());
	}

	/**
	 * Builds the logger of a module from a template logger: the module's own appender settings
	 * come first, the template module's settings fill the rest.
	 * @param loggerObj configured logger
	 * @param template template logger, giving level, additivity and shared appenders
	 * @param module module bean
	 * @return the logger, or null without a configured logger or template
	 * @throws ErrorException an appender could not be created
	 */
	static BCGLogger initLogger(BCGConfiguredLogger loggerObj, BCGLogger template, BCGConfigModuleBean module)
			throws ErrorException {
		if (loggerObj == null || template == null || module == null) {
			return null;
		}
		return buildLogger(getRepositoryLogger(module.getName()), loggerObj, module,
				template.getConfigModuleBean(), template.getLevel(), template.getAdditivity());
	}

	/**
	 * Builds the default configured logger from the log4j file alone, once.
	 * @return the logger, or null when no default logger is configured
	 * @throws ErrorException an appender could not be created
	 */
	static BCGLogger initLog4jDefaultLogger() throws ErrorException {
		BCGConfiguredLogger loggerObj = BCGLoggerConfig.getDefaultConfiguredLogger();
		if (loggerObj == null) {
			return null;
		}
		BCGLogger logger = BCGLogger.findLogger(loggerObj.getName());
		if (logger != null && logger.isBcgAppenderAttached()) {
			return logger;
		}
		try {
			return initLogger(loggerObj, new BCGConfigModuleBean(BCGLoggerConfig.DEFAULT_MODULE_NAME), null);
		} catch (ErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new ErrorException(e.getMessage(), e);
		}
	}

	/**
	 * A child logger writes through the appenders of its parent (additivity) at the parent's level.
	 * @param name child logger name
	 * @param parent nearest existing ancestor
	 * @return the child logger
	 */
	static BCGLogger initChildLogger(String name, BCGLogger parent) {
		BCGLogger logger = getRepositoryLogger(name);
		logger.setLevel(parent.getEffectiveLevel());
		logger.setAdditivity(true);
		logger.setBCGLoggerMBean(parent.getConfigModuleBean());
		logger.getBcgAppender();
		return logger;
	}

	/**
	 * @param name logger name
	 * @param module module bean, may be null
	 * @return the repository logger with no appenders
	 */
	static BCGLogger initBCGLogger(String name, BCGConfigModuleBean module) {
		BCGLogger logger = getRepositoryLogger(name);
		if (logger.getLevel() == null) {
			logger.setLevel(logger.getEffectiveLevel());
		}
		logger.setBCGLoggerMBean(module);
		return logger;
	}

	private static BCGLogger getRepositoryLogger(String name) {
		return (BCGLogger) LogManager.getLoggerRepository().getLogger(name, BCGLogger.getBCGFactory());
	}

	private static BCGLogger buildLogger(BCGLogger logger, BCGConfiguredLogger loggerObj,
			BCGConfigModuleBean module, BCGConfigModuleBean templateModule, Level level,
			boolean additivity) throws ErrorException {
		logger.removeAllAppenders();
		if (module != null && module.getLoggingLevel() != null) {
			logger.setLevel(BCGLevel.toLevel(module.getLoggingLevel()));
		} else if (level != null) {
			logger.setLevel(level);
		} else {
			logger.setLevel(logger.getEffectiveLevel());
		}
		logger.setAdditivity(additivity);
		logger.setBCGLoggerMBean(module);

		Enumeration refs = loggerObj.getAppenders();
		while (refs.hasMoreElements()) {
			Appender app = getAppender((String) refs.nextElement(), module, templateModule);
			if (app instanceof TransactionAppender) {
				logger.getBcgAppender().addAppender(app);
			} else if (app != null) {
				logger.addAppender(app);
			}
		}
		logger.getBcgAppender();
		if (module != null) {
			addLoggerListeners(logger, module);
		}
		return logger;
	}

	/**
	 * The logger follows the level and additivity of its module's log and event settings.
	 */
	private static void addLoggerListeners(BCGLogger logger, BCGConfigModuleBean module) {
		Hashtable settings = module.getConfigSettings();
		Enumeration keys = settings.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object bean = settings.get(key);
			if ((bean instanceof BCGConfigLogBean || bean instanceof BCGConfigEventBean)
					&& module.getName().equals(ManagedObjectKey.getModuleName(key))) {
				ManagedObjects.addMBeanListener(key, logger, logger.getAttributeChangeNotificationFilter(), bean);
			}
		}
		Enumeration refKeys = module.getConfigRefKeys().elements();
		while (refKeys.hasMoreElements()) {
			ManagedObjects.addMBeanListener((String) refKeys.nextElement(), logger,
					logger.getAttributeChangeNotificationFilter(), null);
		}
	}

	/**
	 * Module settings whose appender id is the appender's name; reference settings give the bean
	 * of their base module.
	 */
	private static BCGConfigSettingsBean findConfigBean(BCGConfigModuleBean module, String appenderName) {
		if (module == null) {
			return null;
		}
		Enumeration beans = module.getConfigSettings().elements();
		while (beans.hasMoreElements()) {
			Object bean = beans.nextElement();
			if (bean instanceof BCGConfigSettingsBean && !(bean instanceof BCGConfigRefBean)
					&& appenderName.equals(((BCGConfigSettingsBean) bean).getAppenderId())) {
				return (BCGConfigSettingsBean) bean;
			}
		}
		return null;
	}

	/**
	 * Returns the appender for a reference: one shared instance of a plain appender, and one
	 * instance per settings bean of a BCG appender.
	 */
	private static Appender getAppender(String name, BCGConfigModuleBean module,
			BCGConfigModuleBean templateModule) throws ErrorException {
		BCGConfiguredAppender appObj = BCGLoggerConfig.getConfiguredAppender(name);
		if (appObj == null) {
			if (BCGLogUtils.isFailure()) {
				BCGLogUtils.recordLoggingFailure(new String[]{"Appender [", name, "] is not configured."}, null);
			}
			return null;
		}
		Class appClass = loadClass(appObj.getClassName());
		if (!BCGAppenderInterface.class.isAssignableFrom(appClass)) {
			if (appObj.getAppender() == null) {
				setUpAppender(appObj, (Appender) newInstance(appClass), name, null, module);
			}
			return appObj.getAppender();
		}

		BCGConfigSettingsBean bean = findConfigBean(module, name);
		if (bean == null) {
			bean = findConfigBean(templateModule, name);
		}
		if (bean != null && bean.getInstance() != null) {
			return (Appender) bean.getInstance();
		}
		boolean managed = (bean != null);
		if (!managed) {
			bean = newConfigBean(appClass, appObj);
		}
		Appender app = (Appender) newInstance(appClass);
		StringBuffer appName = new StringBuffer(name);
		appName.append("#");
		appName.append(Integer.toHexString(app.hashCode()));
		setUpAppender(appObj, app, appName.toString(), bean, module);
		bean.setInstance(app);
		if (managed) {
			BCGAppenderInterface listener = (BCGAppenderInterface) app;
			ManagedObjects.addMBeanListener(bean.getManagedKey(), listener,
					listener.getAttributeChangeNotificationFilter(), bean);
		}
		return app;
	}

	/**
	 * Settings with default values for a BCG appender that no module configures; a log file
	 * appender keeps its configured file.
	 */
	private static BCGConfigSettingsBean newConfigBean(Class appClass, BCGConfiguredAppender appObj)
			throws ErrorException {
		try {
			if (BCGLogConfigInterface.class.isAssignableFrom(appClass)) {
				BCGConfigLogBean bean = new BCGConfigLogBean();
				Object file = appObj.getAppProps().get("File");
				if (file instanceof String) {
					bean.setLogFileName((String) file);
				}
				return bean;
			} else if (BCGEventConfigInterface.class.isAssignableFrom(appClass)) {
				return new BCGConfigEventBean();
			}
			return new BCGConfigAlarmBean();
		} catch (Exception e) {
			throw new ErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Names the appender, hands it its settings, sets its options, layout, filters, error handler
	 * and attached appenders, then activates it.
	 */
	private static void setUpAppender(BCGConfiguredAppender appObj, Appender app, String name,
			BCGConfigSettingsBean bean, BCGConfigModuleBean module) throws ErrorException {
		app.setName(name);
		if (bean != null) {
			((BCGAppenderInterface) app).setConfigBean(bean);
		}
		setProperties(app, appObj.getAppProps());
		if (appObj.getLayoutClass().length() > 0) {
			Layout layout = (Layout) newInstance(loadClass(appObj.getLayoutClass()));
			setProperties(layout, appObj.getLayoutProps());
			layout.activateOptions();
			app.setLayout(layout);
		}
		Enumeration filterClasses = appObj.getFilters().keys();
		while (filterClasses.hasMoreElements()) {
			String filterClass = (String) filterClasses.nextElement();
			Filter filter = (Filter) newInstance(loadClass(filterClass));
			setProperties(filter, (Hashtable) appObj.getFilters().get(filterClass));
			filter.activateOptions();
			app.addFilter(filter);
		}
		if (appObj.getErrorHandlerClass().length() > 0) {
			ErrorHandler handler = (ErrorHandler) newInstance(loadClass(appObj.getErrorHandlerClass()));
			setProperties(handler, appObj.getErrorHandlerProps());
			handler.setAppender(app);
			Enumeration refs = appObj.getErrorHandlerAppRef().elements();
			while (refs.hasMoreElements()) {
				handler.setBackupAppender(getAppender((String) refs.nextElement(), module, null));
			}
			refs = appObj.getErrorHandlerLoggerRef().elements();
			while (refs.hasMoreElements()) {
				handler.setLogger(BCGLogger.getLogger((String) refs.nextElement()));
			}
			handler.activateOptions();
			app.setErrorHandler(handler);
		}
		if (app instanceof AppenderAttachable) {
			Enumeration attached = appObj.getAttachedAppenders();
			while (attached.hasMoreElements()) {
				Appender child = getAppender((String) attached.nextElement(), module, null);
				if (child != null) {
					((AppenderAttachable) app).addAppender(child);
				}
			}
		}
		if (app instanceof OptionHandler) {
			((OptionHandler) app).activateOptions();
		}
		if (appObj.getAppender() == null) {
			appObj.setAppender(app);
			appObj.addAppenderInterfaceProperties(appObj.getClassName());
		}
		checkProperties(app, appObj.getAppProps());
	}

	private static void setProperties(Object obj, Hashtable props) {
		PropertySetter setter = new PropertySetter(obj);
		Enumeration names = props.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = props.get(name);
			if (value instanceof Vector) {
				Enumeration values = ((Vector) value).elements();
				while (values.hasMoreElements()) {
					setter.setProperty(name, (String) values.nextElement());
				}
			} else {
				setter.setProperty(name, (String) value);
			}
		}
	}

	/**
	 * Records the options whose value in the activated appender differs from the configured one.
	 */
	private static void checkProperties(Appender app, Hashtable props) {
		if (!BCGLogUtils.isInfo()) {
			return;
		}
		Hashtable values = new Hashtable();
		Enumeration names = props.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = props.get(name);
			if (value instanceof String) {
				values.put(Introspector.decapitalize(name), new BCGValueObject((String) value));
			}
		}
		PropertyGetter.getProperties(app, new BCGPropertyCallback(values), "");
		names = values.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			BCGValueObject value = (BCGValueObject) values.get(name);
			if (value.isValueDiff()) {
				BCGLogUtils.recordLoggingInfo(new String[]{"Appender [", app.getName(), "] property [", name,
						"] configured as [", value.getValueConfig(), "] is [", value.getValueSet(), "]."});
			}
		}
	}

	private static Class loadClass(String className) throws ErrorException {
		try {
			return Loader.loadClass(className);
		} catch (ClassNotFoundException e) {
			throw failure("Unable to load [", className, e);
		}
	}

	/**
	 * Creates from this package, so classes with non-public constructors can be configured.
	 */
	private static Object newInstance(Class cls) throws ErrorException {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw failure("Unable to create [", cls.getName(), e);
		}
	}

	private static ErrorException failure(String text, String className, Exception e) {
		StringBuffer buf = new StringBuffer(text);
		buf.append(className);
		buf.append("]: ");
		buf.append(e);
		if (BCGLogUtils.isFailure()) {
			BCGLogUtils.recordLoggingFailure(new String[]{buf.toString()});
		}
		return new ErrorException(buf.toString(), e);
	}
}
