/*
 * Base configuration bean holding a managed key, a display name, an attached instance, an enable
 * flag that defaults to true, and a persistent storage name.
 */
package net.belsania.common.jmon.monitor;

public class BCGConfigBean {

	private String	managedKey;
	private String	name;
	private Object	instance;
	boolean			enable;
	private String	persistentStorage;

	public BCGConfigBean() {
		this.name       = "";
		this.managedKey = "";
		this.instance   = null;
		this.enable		= true;
		this.persistentStorage = null;
	}

	protected void setManagedKey(String key) {
		managedKey = key;
	}

	public String getManagedKey() {
		return managedKey;
	}

	boolean isName() {
		return name == null || name.length() == 0 ? false : true;
	}

	/**
	 * When no name is set, derives the name from the text after the last = in the managed key and
	 * caches it; for example, the key a=b,type=x gives x. With no = in the key, the whole key is
	 * used.
	 */
	public String getName() {
		if (!isName() && managedKey.length() > 0) {
			name = managedKey.substring(managedKey.lastIndexOf("=") + 1);
		}

		return name;
	}

	/**
	 * Null or empty names are rejected with an exception; setting the current name again changes
	 * nothing.
	 */
	public void setName(String name) throws Exception {
		if (name == null || name.length() == 0) {
			throw new Exception("Invalid name value.");
		}
		if (this.name.equals(name)) {
			return;
		}
		this.name = name;
	}

	Object getInstance() {
		return instance;
	}

	void setInstance(Object obj) {
		instance = obj;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}


	protected void setPersistentStorage(String name) {
		this.persistentStorage = name;
	}
	
	protected String getPersistentStorage() {
		return persistentStorage;
	}
}
