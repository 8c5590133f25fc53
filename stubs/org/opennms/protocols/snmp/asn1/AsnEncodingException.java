// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.asn1.AsnEncodingException,
// written for this project: the library is served by no registry. Thrown by SnmpTrapSession.send
// when a trap PDU cannot be BER-encoded.
package org.opennms.protocols.snmp.asn1;

/**
 * A value of the PDU could not be encoded.
 */
public class AsnEncodingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AsnEncodingException(String msg)
	{
		super(msg);
	}

	public AsnEncodingException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
