// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpTrapHandler, written
// for this project: the library is served by no registry. The callbacks a SnmpTrapSession owner
// implements; this stand-in's session only sends, so only session errors could be reported.
package org.opennms.protocols.snmp;

import java.net.InetAddress;

/**
 * Receiver of the events of a SnmpTrapSession.
 */
public interface SnmpTrapHandler
{
	/** A trap arrived (generic PDU form). */
	void snmpReceivedTrap(SnmpTrapSession session, InetAddress agent, int port, SnmpOctetString community, SnmpPduPacket pdu);

	/** A v1 trap arrived. */
	void snmpReceivedTrap(SnmpTrapSession session, InetAddress agent, int port, SnmpOctetString community, SnmpPduTrap pdu);

	/** The session failed. */
	void snmpTrapSessionError(SnmpTrapSession session, int error, Object ref);
}
