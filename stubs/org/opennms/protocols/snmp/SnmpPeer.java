// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpPeer, written for this
// project: the library is served by no registry. The remote host, UDP port and parameters a trap
// is sent to.
package org.opennms.protocols.snmp;

import java.net.InetAddress;

/**
 * A remote SNMP entity (port 162 and default parameters until set).
 */
public class SnmpPeer
{
	private final InetAddress peer;
	private int port = 162;
	private SnmpParameters parameters = new SnmpParameters();

	public SnmpPeer(InetAddress peer)
	{
		this.peer = peer;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setParameters(SnmpParameters parameters)
	{
		this.parameters = parameters;
	}

	InetAddress getPeer()
	{
		return peer;
	}

	int getPort()
	{
		return port;
	}

	SnmpParameters getParameters()
	{
		return parameters;
	}
}
