package net.belsania.common.appconfig.exceptions;

/**
 * This exception is thrown when duplicate attempt is made to register a concrete ConfigObject
 * with the same name which is already registered.
 * 
 */
public class DuplicateObjectNameException extends Exception {

	/**
	 * A fixed value keeps serialized instances readable across recompiles.
	 */
	private static final long serialVersionUID = -6155216754548813895L;

	public DuplicateObjectNameException() {
		super();
	}

	public DuplicateObjectNameException(String message) {
		super(message);
	}

	public DuplicateObjectNameException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString() when the cause is non-null.
	 */
	public DuplicateObjectNameException(Throwable cause) {
		super(cause);
	}

}
