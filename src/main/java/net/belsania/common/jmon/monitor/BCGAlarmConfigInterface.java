package net.belsania.common.jmon.monitor;

/**
 * Declares get and set pairs for an alarm's remote host address and listen port and its local
 * address and send port; both address setters may throw.
 */
interface BCGAlarmConfigInterface {
	
	public void 	setAlarmHostIPAddress		(String ipAddress) throws Exception;
	public String 	getAlarmHostIPAddress		();
	
	public void 	setAlarmHostListenPort		(int listenPort);
	public int 		getAlarmHostListenPort		();
	
	public void 	setAlarmLocalIPAddress		(String ipAddress) throws Exception;
	public String 	getAlarmLocalIPAddress		();
	
	public void 	setAlarmLocalSendPort		(int localSendPort);
	public int 		getAlarmLocalSendPort		();
}
