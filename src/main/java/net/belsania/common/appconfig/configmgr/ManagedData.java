package net.belsania.common.appconfig.configmgr;

import javax.management.modelmbean.ModelMBean;

/**
 * This class is used to encapsulate the managed MBeans
 * 
 * 
 */
public class ManagedData extends RegistrationState {

	/**
	 * The actual object the MBean is representing.
	 * 
	 */
	protected Object managedObject = null;

	/**
	 * The persist destination for the object.
	 * 
	 */
	protected java.lang.Object persistDestination = null;

	/**
	 * The activity settings.
	 * 
	 */
	protected ActivitySettings activitySettings = null;

	/**
	 * The modelmbean associated with this managed data.
	 */
	protected ModelMBean modelmbean = null;

	/**
     * Default constructor.
     * 
     */
	public ManagedData() {
		// Both constructors create activitySettings, so it is never null, and it starts as
		// NO_ACTIVITY_SETTINGS here.
		activitySettings = new ActivitySettings();
	}

	/**
     * Constructor for ManagedData.
     * 
     * @param settings
     *            int represeting the activity settings
     * @param persistDestination
     *            Object presisance destination
     * @param object
     *            Object that the MBean represents
     */
	public ManagedData(int settings, Object persistDestination,
			Object object) {
		activitySettings = new ActivitySettings();
		activitySettings.setActivity(settings);
		this.persistDestination = persistDestination;
		managedObject = object;
	}

	/**
     * @return Returns the activitySettings.
     */
	public synchronized int getActivitySettings() {
		return activitySettings.getActivity();
	}

	/**
     * @param settings
     *            The activity settings to check
     * @return boolean
     */
	public synchronized boolean isAllActivityEnabled(int settings) {
		// True only if every requested bit is set. With activity 6, settings 6 gives true and
		// settings 7 gives false. Passing 0 always gives true.
		if ((activitySettings.getActivity() & settings) == settings) {
			return true;
		}
		return false;
	}

	/**
     * @param settings
     *            The activity settings to check
     * @return boolean
     */
	public synchronized boolean isAnyActivityEnabled(int settings) {
		// True if any requested bit is set. Passing 0 always gives false.
		if ((activitySettings.getActivity() & settings) != 0) {
			return true;
		}
		return false;
	}

	/**
     * @param settings
     *            the settings to be enabled.
     */
    public synchronized void enableActivitySettings(int settings) {
        // OR adds the given flags and keeps the others. For example, 2 | 8 gives 10.
        activitySettings.setActivity(
                activitySettings.getActivity() | settings);
    }

	/**
     * @param settings
     *            the settings to be disabled.
     */
    public synchronized void disableActivitySettings(int settings) {
        // AND NOT clears only the given flags. For example, 10 & ~2 gives 8.
        activitySettings.setActivity(
                activitySettings.getActivity() & ~settings);
    }

	/**
     * @return Returns the managedObject.
     */
	public synchronized java.lang.Object getManagedObject() {
		return managedObject;
	}

	/**
     * @param managedObject
     *            The managedObject to set.
     */
	public synchronized void setManagedObject(Object managedObject) {
		this.managedObject = managedObject;
	}

	/**
     * @return Returns the persistDestination.
     */
	public synchronized java.lang.Object getPersistDestination() {
		return persistDestination;
	}

	/**
     * @param persistDestination
     *            The persistDestination to set.
     */
	public synchronized void setPersistDestination(
			java.lang.Object persistDestination) {
		this.persistDestination = persistDestination;
	}

	/**
	 * @return the associated modelmbean
	 */
	public ModelMBean getModelMBean() {
		// Unlike the other accessors, the modelmbean getter and setter are not synchronized.
		return modelmbean;
	}

	/**
	 * @param modelmbean
	 */
	public void setModelMBean(ModelMBean modelmbean) {
		this.modelmbean = modelmbean;
	}

}
