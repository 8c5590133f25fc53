package net.belsania.common.appconfig.xmlconfigmgr;

/**
 * Host and port of the web console (HttpAdaptor), read from the managed object stored under the
 * http connection key of the configuration file.
 */
public class httpConnectionSettings {

	private String httpHost = "localhost";

	private int httpPort = 8082;

	public httpConnectionSettings() {
	}

	public String getHttpHost() {
		return httpHost;
	}

	public void setHttpHost(String httpHost) {
		this.httpHost = httpHost;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
}
