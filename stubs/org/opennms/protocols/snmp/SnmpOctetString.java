// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpOctetString, written
// for this project: the library is served by no registry. Holds the bytes of an SNMP OCTET
// STRING (text is stored as UTF-8) and turns them into an snmp4j OctetString.
package org.opennms.protocols.snmp;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.OctetString;

/**
 * An SNMP octet string; empty until set.
 */
public class SnmpOctetString
{
	private byte[] value = new byte[0];

	public SnmpOctetString()
	{
	}

	/** Sets the value to the UTF-8 bytes of the text (null gives an empty string). */
	public void setString(String text)
	{
		value = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	/** Sets the value to a copy of the bytes (null gives an empty string). */
	public void setString(byte[] bytes)
	{
		value = (bytes == null) ? new byte[0] : bytes.clone();
	}

	byte[] getBytes()
	{
		return value.clone();
	}

	OctetString toOctetString()
	{
		return new OctetString(value);
	}

	public String toString()
	{
		return new String(value, StandardCharsets.UTF_8);
	}
}
