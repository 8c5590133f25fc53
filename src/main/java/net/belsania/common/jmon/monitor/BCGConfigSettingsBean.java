/*
 * Adds appender identity, a client count, a logger id and a map of appenders to the base
 * configuration bean.
 */
package net.belsania.common.jmon.monitor;

import java.util.HashMap;

public class BCGConfigSettingsBean extends BCGConfigBean {

	private String appenderName;
	private String appenderId;
	/**
	 * Stays null until setAppenders is called; the map passed in is kept as given.
	 */
	private HashMap appenders = null;


	private int clients;
	private String loggerId;

	public BCGConfigSettingsBean() {
		super();
		appenderId = "";
		appenderName = "";
		clients = 0;
		loggerId = null;
	}

	public String getAppenderName() {
		return appenderName;
	}

	public void setAppenderName(String appenderName) {
		this.appenderName = appenderName;
	}

	public String getAppenderId() {
		return appenderId;
	}

	public void setAppenderId(String id) {
		this.appenderId = id;
	}

	/**
	 * Both client methods return the count after the change, starting from zero.
	 */
	public int addClient(){
		return ++clients;
	}
	
	public int removeClient(){
		return --clients;
	}

	protected int getClients(){
		return clients;
	}

	public String getLoggerId() {
		return loggerId;
	}

	public void setLoggerId(String id) {
		loggerId = id;
	}

	public HashMap getAppenders() {
		return appenders;
	}

	public void setAppenders(HashMap appenders) {
		this.appenders = appenders;
	}
}
