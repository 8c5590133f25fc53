package net.belsania.common.appconfig.configmgr;

/**
 * 
 * This state class is used to keep state information about the registration state of ConfigObject.
 * 
 * A Config Object can be one of following state
 * 
 * 1. Registered with ConfigMgr.
 * 2. UnRegistered. When Application wants to remove some Config Object.
 * 3. Not Registered. Default state when instance of ConfigObject is created.
 *
 */
public class RegistrationState {
	
	/**
	 * Unlike the other two constants, this one has package access only, so code outside this
	 * package checks for the default state through isStateNotRegistered().
	 */
	static final int NOT_REGISTERED = 0;
	public static final int REGISTERED = 1;
	public static final int UNREGISTERED = 2;

	// Default value means Not Registered
	private int state;

	/**
	 * Creates a RegistrationState object 
	 */
	public RegistrationState() {
		// Set explicitly rather than relying on the int default of 0, so the default stays correct
		// if the constant's value changes.
		state = NOT_REGISTERED;
	}

	/**
	 * Get the current registration state 
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return true if registration state is REGISTERED
	 */
	public boolean isStateRegistered() {
		if (REGISTERED == state) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if registration state is UNREGISTERED
	 */
	public boolean isStateUnRegistered() {
		if (UNREGISTERED == state) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if registration state is NOT_REGISTERED
	 */
	public boolean isStateNotRegistered() {
		if (state == NOT_REGISTERED) {
			return true;
		}
		return false;
	}

	/**
	 * Change registration state to REGISTERED
	 */
	public void changeStateToRegistered() {
		// No transition is checked, so any state can move to any other, including from
		// UNREGISTERED back to REGISTERED.
		state = REGISTERED;
	}

	/**
	 * Change registration state to NOT_REGISTERED
	 */
	public void changeStateToNotRegistered() {
		state = NOT_REGISTERED;
	}

	/**
	 * Change registration state to UNREGISTERED
	 */
	public void changeStateToUnRegistered() {
		state = UNREGISTERED;
	}

	/**
	 * The state field only ever holds one of the three constants, so the default branch is not
	 * reached by this class's own setters.
	 */
	public String toString() {
		switch (state) {
		case NOT_REGISTERED:
			return super.toString() + " NotRegistered";

		case REGISTERED:
			return super.toString() + " Registered";

		case UNREGISTERED:
			return super.toString() + " UnRegistered";

		default:
			return super.toString() + " Invalid RegistrationState";
		}
	}
}
