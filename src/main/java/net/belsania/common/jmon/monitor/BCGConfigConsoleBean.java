/*
 * Settings bean that adds a logging level string to the inherited settings, stored exactly as
 * given.
 */
package net.belsania.common.jmon.monitor;

public class BCGConfigConsoleBean extends BCGConfigSettingsBean {

	private String loggingLevel;
 
	public String getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}	
}
