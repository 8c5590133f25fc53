/*
 * Wraps an optional cause and prefixes its message with caller text; constructors without a logged
 * argument pass false.
 */
package net.belsania.common.exception;

public class ErrorException extends BaseException {

	private static final long serialVersionUID = 2829562329805850819L;

	private String message;

	public ErrorException(Exception e) {
		super(e, false);
		message = "";
	}

	public ErrorException(Exception e, boolean logged) {
		super(e, logged);
		message = "";
	}

	public ErrorException(String msg, Exception e, boolean logged) {
		super(e, logged);
		message = msg;
	}

	public ErrorException(String msg, Exception e) {
		super(e, false);
		message = msg;
	}

	public ErrorException(String msg) {
		super(null, false);
		message = msg;
	}

	public ErrorException(String msg, boolean logged) {
		super(null, logged);
		message = msg;
	}

	public String getMessage() {
		if (message == null || message.length() == 0)
			return super.getMessage();
		// With text but no cause the base message is empty, so ErrorException("Disk full") yields
		// "Disk full: ". With a cause whose message is "timeout" it yields "Disk full: timeout".
		return message + ": " + super.getMessage();
	}

	public void setErrorMessage(String msg) {
		message = msg;
	}

}
