// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpParameters, written
// for this project: the library is served by no registry. The community and SNMP version
// (0 = v1, 1 = v2c) a SnmpPeer is addressed with.
package org.opennms.protocols.snmp;

/**
 * Session parameters of a peer: community "public" and version v1 by default.
 */
public class SnmpParameters
{
	private String readCommunity = "public";
	private int version = 0;

	public SnmpParameters()
	{
	}

	public void setReadCommunity(String community)
	{
		readCommunity = community;
	}

	/** @param version 0 for SNMP v1, 1 for SNMP v2c */
	public void setVersion(int version)
	{
		this.version = version;
	}

	String getReadCommunity()
	{
		return readCommunity;
	}

	int getVersion()
	{
		return version;
	}
}
