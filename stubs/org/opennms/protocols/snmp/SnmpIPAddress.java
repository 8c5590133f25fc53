// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpIPAddress, written for
// this project: the library is served by no registry. An IPv4 address taken from the 4 raw bytes
// of an octet string, used as the agent address of a v1 trap.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.IpAddress;

/**
 * An SNMP IpAddress value.
 */
public class SnmpIPAddress
{
	private final byte[] address;

	/**
	 * @param octets the 4 bytes of an IPv4 address
	 * @throws IllegalArgumentException when the string does not hold 4 bytes
	 */
	public SnmpIPAddress(SnmpOctetString octets)
	{
		address = octets.getBytes();
		if (address.length != 4)
		{
			throw new IllegalArgumentException("An IPv4 address needs 4 bytes, got " + address.length);
		}
	}

	IpAddress toIpAddress()
	{
		return new IpAddress(address);
	}

	public String toString()
	{
		return toIpAddress().toString();
	}
}
