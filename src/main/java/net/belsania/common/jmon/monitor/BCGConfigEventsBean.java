package net.belsania.common.jmon.monitor;

/**
 * BCGConfigEventsBean - Adds and removes managed events of a module.
 */
public class BCGConfigEventsBean extends BCGConfigBean
{
	
	/**
	 * Adds an event for the given module, using the storage of the nearest
	 * configured event log settings (module, its parents, then the default).
	 * @param name
	 * @param moduleName
	 */
	public synchronized void addEvent(String name, String moduleName) throws Exception
	{
		String key = ManagedObjectKey.formatEventKey(name, moduleName);	
		BCGConfigBean configBean = BCGLoggerConfig.getAppenderConfigObj(ManagedObjectKey.formatEventLogSettingKey(moduleName));
		String fileName = null;
		if (configBean != null)
		{
			fileName = configBean.getPersistentStorage();
		}
		
		StringBuffer parentBuf = new StringBuffer(moduleName);
		// Climbs the module's parents only while no non-empty storage has been found. The first
		// ancestor whose settings bean has storage wins.
		while (((fileName == null) || (fileName.length() == 0)) && (BCGLogUtils.isParentExists(parentBuf)==true))
		{
			configBean = BCGLoggerConfig.getAppenderConfigObj(ManagedObjectKey.formatEventLogSettingKey(parentBuf.toString()));
			if (configBean != null)
			{
				fileName = configBean.getPersistentStorage();
			}
		}

		if ((fileName == null) || (fileName.length() == 0))
		{
			// "Default" settings are the last resort. fileName may still be empty here, and the
			// event is then registered without storage.
			configBean = BCGLoggerConfig.getAppenderConfigObj(ManagedObjectKey.formatEventLogSettingKey("Default"));
			if (configBean != null)
			{
				fileName = configBean.getPersistentStorage();
			}
		}
		// configBean is the bean that supplied the file name or, failing that, the last one looked
		// up. If that lookup found nothing, the event keeps its own default severity.
		String severity = null;
		if ((configBean != null) && (configBean instanceof BCGConfigEventBean)) {
			severity = ((BCGConfigEventBean)configBean).getEventDefaultSeverity();
		}
	
		if( BCGConfigEvents.addAndRegisterEvent(key, name, fileName, severity) == null )
		{
			throw new java.lang.Exception("Unable to add event");
		}
	}
	
	/**
	 * Removes an event of the given module.
	 * @param name
	 * @param moduleName
	 */
	public synchronized void removeEvent(String name, String moduleName) throws java.lang.Exception
	{	
		// Built the same way as in addEvent, so only events added for this name and module pair
		// are found.
		String key = ManagedObjectKey.formatEventKey(name, moduleName);	
		if( !BCGConfigEvents.removeEvent(key) )
		{
			throw new java.lang.Exception("Unable to remove event");
		}
	}
}
