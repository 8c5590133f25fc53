// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpPduPacket, written for
// this project: the library is served by no registry. Only a type here: it appears in
// SnmpTrapHandler's signature, and this stand-in never receives packets.
package org.opennms.protocols.snmp;

/**
 * A received SNMP PDU (type only).
 */
public abstract class SnmpPduPacket
{
}
