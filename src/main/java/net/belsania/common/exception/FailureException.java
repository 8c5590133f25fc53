/*
 * Wraps an optional cause plus caller text, and defaults the logged flag to false wherever no
 * argument supplies it.
 */
package net.belsania.common.exception;

public class FailureException extends BaseException {
	
	
	private static final long serialVersionUID = -1402373238810783481L;

	private String message;

	public FailureException(Exception e) {
		super(e, false);
		message = "";
	}

	public FailureException(Exception e, boolean logged) {
		super(e, logged);
		message = "";
	}

	public FailureException(String msg, Exception e, boolean logged) {
		super(e, logged);
		message = msg;
	}

	public FailureException(String msg, Exception e) {
		super(e, false);
		message = msg;
	}

	public FailureException(String msg) {
		super(null, false);
		message = msg;
	}

	public FailureException(String msg, boolean logged) {
		super(null, logged);
		message = msg;
	}

	/**
	 * Null or empty text falls back to the wrapped message alone. Otherwise the text "Read failed"
	 * over a cause reading "EOF" gives "Read failed: EOF".
	 */
	public String getMessage() {
		if (message == null || message.length() == 0)
			return super.getMessage();
		return message + ": " + super.getMessage();
	}

	public void setFailureMessage(String msg) {
		message = msg;
	}

}
