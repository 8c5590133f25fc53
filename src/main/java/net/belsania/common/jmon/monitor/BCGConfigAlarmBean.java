/*
 * Settings bean for the alarm appender, holding the local and host IP addresses and ports. The
 * setters ignore null, empty or zero input and any value equal to the current one, so once a field
 * is set it can't be cleared back to its default. Addresses are checked with
 * Utilities.isIPAddress, and an invalid one is rejected with an exception.
 */
package net.belsania.common.jmon.monitor;

import net.belsania.common.util.Utilities;

public class BCGConfigAlarmBean extends BCGConfigSettingsBean implements BCGAlarmConfigInterface {

	private String	alarmLocalIPAddress;
	private int		alarmLocalSendPort;
	private String	alarmHostIPAddress;
	private int		alarmHostListenPort;

	public BCGConfigAlarmBean() {
		// The address fields start empty and the ports start at zero, values the setters
		// themselves never accept.
		setAppenderId("bcgAlarmAppender");
		alarmLocalIPAddress = "";
		alarmLocalSendPort = 0;
		alarmHostIPAddress = "";
		alarmHostListenPort = 0;
	}
	
	public String getAlarmLocalIPAddress() {
		return alarmLocalIPAddress;
	}

	public int getAlarmLocalSendPort() {
		return alarmLocalSendPort;
	}

	public String getAlarmHostIPAddress() {
		return alarmHostIPAddress;
	}

	public int getAlarmHostListenPort() {
		return alarmHostListenPort;
	}

	public void setAlarmLocalIPAddress(String ipAddress) throws Exception {
		if (ipAddress == null || ipAddress.length() == 0
				|| alarmLocalIPAddress.equalsIgnoreCase(ipAddress)) {
			return;
		}
		if (Utilities.isIPAddress(ipAddress)) {
			alarmLocalIPAddress = new String(ipAddress);
		} else {
			throw new Exception("Invalid IP Address");
		}
	}

	public void setAlarmLocalSendPort(int localSendPort) {
		// Only zero and the current value are skipped; any other int, negative ones included, is
		// stored as given.
		if (alarmLocalSendPort == localSendPort || localSendPort == 0) {
			return;
		}
		alarmLocalSendPort = localSendPort;
	}

	public void setAlarmHostIPAddress(String ipAddress) throws Exception {
		if (ipAddress == null || ipAddress.length() == 0
				|| alarmHostIPAddress.equalsIgnoreCase(ipAddress)) {
			return;
		}
		if (Utilities.isIPAddress(ipAddress)) {
			alarmHostIPAddress = ipAddress;
		} else {
			throw new Exception("Invalid IP Address");
		}
	}

	public void setAlarmHostListenPort(int listenPort) {
		if (alarmHostListenPort == listenPort || listenPort == 0) {
			return;
		}
		alarmHostListenPort = listenPort;
	}

}
