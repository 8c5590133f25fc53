// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpPduTrap, written for
// this project: the library is served by no registry. Collects the fields of an SNMP v1 trap
// (enterprise, agent address, generic/specific type, timestamp, variable bindings) and builds the
// matching snmp4j PDUv1 for SnmpTrapSession.send.
package org.opennms.protocols.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;

/**
 * An SNMP v1 trap PDU.
 */
public class SnmpPduTrap
{
	private String enterprise;
	private SnmpIPAddress agentAddress;
	private int generic = PDUv1.ENTERPRISE_SPECIFIC;
	private int specific = 0;
	private long timeStamp = 0;
	private final List<SnmpVarBind> varBinds = new ArrayList<SnmpVarBind>();

	public SnmpPduTrap()
	{
	}

	/** @param oid the enterprise OID in dotted form */
	public void setEnterprise(String oid)
	{
		enterprise = oid;
	}

	public void setAgentAddress(SnmpIPAddress address)
	{
		agentAddress = address;
	}

	public void setGeneric(int generic)
	{
		this.generic = generic;
	}

	public void setSpecific(int specific)
	{
		this.specific = specific;
	}

	/** @param timeStamp sysUpTime of the agent, in hundredths of a second */
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public void addVarBind(SnmpVarBind varBind)
	{
		if (varBind == null)
		{
			throw new IllegalArgumentException("Null variable binding");
		}
		varBinds.add(varBind);
	}

	/** @return the number of variable bindings */
	public int getLength()
	{
		return varBinds.size();
	}

	/**
	 * Builds the snmp4j form of this trap.
	 * @throws SnmpPduEncodingException when the enterprise OID is missing or invalid
	 */
	PDUv1 toPDUv1() throws SnmpPduEncodingException
	{
		OID oid;
		try
		{
			oid = new OID(enterprise);
		}
		catch (RuntimeException e)
		{
			throw new SnmpPduEncodingException("Invalid enterprise OID: " + enterprise, e);
		}
		if (!oid.isValid())
		{
			throw new SnmpPduEncodingException("Invalid enterprise OID: " + enterprise);
		}
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(oid);
		if (agentAddress != null)
		{
			pdu.setAgentAddress(agentAddress.toIpAddress());
		}
		pdu.setGenericTrap(generic);
		pdu.setSpecificTrap(specific);
		// TimeTicks are an unsigned 32-bit value.
		pdu.setTimestamp(timeStamp & 0xFFFFFFFFL);
		for (SnmpVarBind vb : varBinds)
		{
			pdu.add(vb.toVariableBinding());
		}
		return pdu;
	}
}
