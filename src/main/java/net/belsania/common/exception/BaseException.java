/*
 * Wraps a caught exception, a logged flag and the text of its stack trace, all captured by init at
 * construction. getMessage and the printStackTrace overloads report that wrapped exception rather
 * than this one, and subclasses prefix their own text onto getMessage.
 */
package net.belsania.common.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

abstract class BaseException extends java.lang.Exception {	

	private static final long serialVersionUID = -8887748338105248794L;

	private Exception origException;
	/**
	 * Filled once in init. It stays the empty string when no exception was wrapped, so printing
	 * then shows only the class name.
	 */
	private String origStackTrace;
	private boolean origExceptionLogged;

	private String bcgEvent;



	public BaseException(Exception e, boolean logged) {
		super();
		init(e, logged);
	}

	protected void init(Exception e, boolean logged) {
		setOrigException(e);
		setOrigExceptionLogged(logged);
		StringWriter sw = new StringWriter();
		if (e != null)
			e.printStackTrace(new PrintWriter(sw));
		origStackTrace = sw.toString();
		bcgEvent = null;
	}

	protected void setOrigException(Exception e) {
		origException = e;
	}

	public Exception getOrigException() {
		return origException;
	}

	public boolean isOrigExceptionLogged() {
		return origExceptionLogged;
	}

	public void setOrigExceptionLogged(boolean logged) {
		origExceptionLogged = logged;
	}

	public String getOrigStackTrace() {
		return origStackTrace;
	}



	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps the class-name prefix and the captured trace together when
		// other writers lock the same stream.
		synchronized (s) {
			s.print(this.getClass().getName() + ": ");
			s.print(origStackTrace);
		}
	}

	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			s.print(this.getClass().getName() + ": ");
			s.print(origStackTrace);
		}
	}

	public String getMessage() {
		Exception e = getOrigException();
		if (e == null)
			return "";
		// This may still be null when the wrapped exception carries no message.
		return getOrigException().getMessage();
	}

	public String getBcgEvent() {
		return bcgEvent;
	}
	
	public void setBcgEvent(String bcgEvent) {
		this.bcgEvent = bcgEvent;
	}

}
