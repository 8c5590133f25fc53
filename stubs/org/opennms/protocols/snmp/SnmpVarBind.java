// Stand-in (stub) for the joesnmp library's org.opennms.protocols.snmp.SnmpVarBind, written for
// this project: the library is served by no registry. Pairs an OID with an octet string value and
// turns the pair into an snmp4j VariableBinding.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.VariableBinding;

/**
 * One variable binding of a PDU.
 */
public class SnmpVarBind
{
	private final SnmpObjectId name;
	private final SnmpOctetString value;

	public SnmpVarBind(SnmpObjectId name, SnmpOctetString value)
	{
		if ((name == null) || (value == null))
		{
			throw new IllegalArgumentException("A variable binding needs an OID and a value");
		}
		this.name = name;
		this.value = value;
	}

	VariableBinding toVariableBinding()
	{
		return new VariableBinding(name.toOID(), value.toOctetString());
	}

	public String toString()
	{
		return name + " = " + value;
	}
}
