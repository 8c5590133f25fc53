/*
 * Holds the settings of a reference appender tied to a base module. Construction fixes the
 * appender id and the persistence flag. setManagedKey later derives the base module name and the
 * base object key from the managed key. When no persistent storage is set locally,
 * getPersistentStorage borrows it from the base module's logger, so the base module name must be
 * set before that call.
 */
package net.belsania.common.jmon.monitor;

public class BCGConfigRefBean extends BCGConfigSettingsBean {
    private String baseModuleName;
    private String baseObjectKey;
	private boolean persist;
	
	public BCGConfigRefBean(){
		super();
		setAppenderId("bcgRefAppender");
		persist = true;
		baseModuleName = "";
		baseObjectKey = "";
	}

	protected BCGConfigRefBean(boolean isPersist, String baseModuleName, String moduleName){
		super();
		setAppenderId("bcgRefAppender");
		this.persist = isPersist;
		this.baseModuleName = baseModuleName;
		baseObjectKey = "";
	}
	
	public String getBaseModuleName() {
		return baseModuleName;
	}

	public void setBaseModuleName(String moduleName) {
		this.baseModuleName = moduleName;
	}

	/**
	 * Changes the BCG LOG Settings for this ref appender to the base specified
	 *	by the passed in module name
	 * 
	 * @param moduleName
	 * @throws Exception
	 */
	public void changeSettingBase(String moduleName) throws Exception {
		// The local base name changes only when ManagedObjects reports a change, so a refused or
		// no-op switch leaves it as it was.
		boolean changed = ManagedObjects.changeSettingBase(this, moduleName);
		if (changed){
			baseModuleName = moduleName;
		}
	}

	public boolean isPersist() {
		return persist;
	}
	
	public void setPersist(boolean isPersist) {
		persist = isPersist;
	}

	public String getPersistentStorage() {
		String persistStore =  super.getPersistentStorage();
		if (persistStore == null || persistStore.length() == 0){
			BCGLogger logger = BCGLogger.getBCGLogger(baseModuleName);
			BCGConfigModuleBean moduleBean = logger.getConfigModuleBean();
			persistStore = moduleBean.getPersistentStorage();
			// Stored on the parent so that a non-empty result skips this lookup on later calls.
			super.setPersistentStorage(persistStore);
		}
		return persistStore;
	}

    protected void setManagedKey(String key){
        super.setManagedKey(key);
        // The base object key is derived from the key as the parent stores it, so it is read only
        // after the parent's setter has run.
        this.setBaseModuleName(ManagedObjectKey.getBaseModuleName(key));
        this.setBaseObjectKey(ManagedObjectKey.getBaseConfigBeanKey(getManagedKey()));
    }

    public String getBaseObjectKey() {
        return baseObjectKey;
    }

    private void setBaseObjectKey(String baseObjectKey) {
        this.baseObjectKey = baseObjectKey;
    }
}
