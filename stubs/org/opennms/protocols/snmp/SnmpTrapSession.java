// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpTrapSession, written
// for this project: the library is served by no registry. Binds a local UDP port and sends SNMP
// v1 traps through snmp4j (BER encoding and UDP sending). It only sends; it never listens for
// incoming traps, so the handler is kept but not called.
package org.opennms.protocols.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.opennms.protocols.snmp.asn1.AsnEncodingException;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A UDP session that sends v1 traps from a local port.
 */
public class SnmpTrapSession
{
	private final SnmpTrapHandler handler;
	private final Snmp snmp;
	private boolean closed = false;

	/**
	 * Binds the local UDP port (all interfaces).
	 *
	 * @param handler the owner of the session
	 * @param port the local port to send from; 0 takes any free port
	 * @throws SocketException when the port cannot be bound
	 */
	public SnmpTrapSession(SnmpTrapHandler handler, int port) throws SocketException
	{
		this.handler = handler;
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(port), false);
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		snmp = new Snmp(dispatcher, transport);
	}

	/**
	 * Sends the trap to the peer with the peer's read community. The trap is a v1 trap, so it
	 * is always sent as an SNMPv1 message, whatever version the peer's parameters name.
	 *
	 * @throws SnmpPduEncodingException when the peer, community or enterprise OID is missing or invalid
	 * @throws AsnEncodingException when the PDU cannot be BER-encoded
	 * @throws IOException when the session is closed or the datagram cannot be sent
	 */
	public void send(SnmpPeer peer, SnmpPduTrap trap) throws SnmpPduEncodingException, AsnEncodingException, IOException
	{
		if (closed)
		{
			throw new IOException("The trap session is closed");
		}
		if ((peer == null) || (peer.getPeer() == null) || (peer.getParameters() == null) || (trap == null))
		{
			throw new SnmpPduEncodingException("A trap needs a peer with an address and parameters, and a PDU");
		}
		String community = peer.getParameters().getReadCommunity();
		if (community == null)
		{
			throw new SnmpPduEncodingException("No community string");
		}
		PDUv1 pdu = trap.toPDUv1();
		try
		{
			pdu.encodeBER(new ByteArrayOutputStream());
		}
		catch (IOException e)
		{
			throw new AsnEncodingException("The trap PDU cannot be encoded: " + e.getMessage(), e);
		}
		CommunityTarget<UdpAddress> target =
			new CommunityTarget<UdpAddress>(new UdpAddress(peer.getPeer(), peer.getPort()), new OctetString(community));
		target.setVersion(SnmpConstants.version1);
		// A trap is unconfirmed: send returns at once, no response is awaited.
		snmp.send(pdu, target);
	}

	public boolean isClosed()
	{
		return closed;
	}

	/** Releases the local port; later sends fail. */
	public void close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		try
		{
			snmp.close();
		}
		catch (IOException e)
		{
			if (handler != null)
			{
				handler.snmpTrapSessionError(this, -1, e);
			}
		}
	}
}
