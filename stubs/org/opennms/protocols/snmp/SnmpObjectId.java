// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpObjectId, written for
// this project: the library is served by no registry. Parses a dotted OID ("1.3.6.1...", a
// leading dot is allowed) into an snmp4j OID.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OID;

/**
 * An SNMP object identifier.
 */
public class SnmpObjectId
{
	private final OID oid;

	/**
	 * @param dotted the OID in dotted form
	 * @throws IllegalArgumentException when the text is not an OID
	 */
	public SnmpObjectId(String dotted)
	{
		try
		{
			oid = new OID(dotted);
		}
		catch (RuntimeException e)
		{
			throw new IllegalArgumentException("Not an OID: " + dotted, e);
		}
		if (!oid.isValid())
		{
			throw new IllegalArgumentException("Not an OID: " + dotted);
		}
	}

	OID toOID()
	{
		return new OID(oid);
	}

	public String toString()
	{
		return oid.toDottedString();
	}
}
