package net.belsania.common.appconfig.configmgr;

/**
 * This class is used to hold the activity settings for a specific MBean.
 */
public class ActivitySettings {

	/**
	 * -1 has every bit set in two's complement, so it matches any flag, including ones added
	 * later.
	 */
	public static final int ALL_ACTIVITY_SETTINGS = -1; //All bits on

	public static final int NO_ACTIVITY_SETTINGS = 0; //All bits off

	public static final int DO_NOT_REGISTER = 1;

	public static final int PERSIST_ON_UPDATE = 2;

	public static final int PERSIST_ON_UNREGISTER = 4;

	public static final int PERSIST_ON_MANAGEMENT_ENDED = 8;

	private int activity = 0;

	/**
	 * Default Constructor //No operations need to be performed here at this time
	 */
	public ActivitySettings() {
	}

	/**
	 * @return Returns the activity.
	 */
	public int getActivity() {
		return activity;
	}

	/**
	 * @param activity
	 *					int representing the activity settings
	 */
	public void setActivity(int activity) {
		this.activity = activity;
	}

	/**
	 * @param activityToCheck
	 *					int representing the activity setting to check
	 * @return boolean true if any of the given settings is enabled
	 */
	public boolean areAnyEnabled(int activityToCheck) {
		// True when at least one requested bit is set. For example, activity 6 checked against 4
		// gives 4, so true. Checking NO_ACTIVITY_SETTINGS always returns false.
		if ((activity & activityToCheck) != NO_ACTIVITY_SETTINGS)
			return true;
		return false;
	}

}
