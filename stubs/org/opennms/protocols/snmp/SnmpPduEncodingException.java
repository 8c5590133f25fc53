// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpPduEncodingException,
// written for this project: the library is served by no registry. Thrown by SnmpTrapSession.send
// when the trap PDU or the peer is incomplete or invalid (missing peer, bad enterprise OID...).
package org.opennms.protocols.snmp;

/**
 * The trap PDU could not be built from the given values.
 */
public class SnmpPduEncodingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SnmpPduEncodingException(String msg)
	{
		super(msg);
	}

	public SnmpPduEncodingException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
