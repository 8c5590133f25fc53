// Stand-in (stub) for log4j's SNMP trap appender extension (org.apache.log4j.ext), written for
// this project: the extension is served by no registry. The contract of the pluggable trap sender
// that SNMPTrapAppender creates for each event.
package org.apache.log4j.ext;

/**
 * Builds and sends one trap for a SNMPTrapAppender.
 */
public interface SnmpTrapSenderFacade
{
	/** Takes the trap settings (host, ports, OIDs, trap types...) from the appender. */
	void initialize(SNMPTrapAppender appender);

	/** Adds a variable binding: an OID with a string value. */
	void addTrapMessageVariable(String trapOID, String trapValue);

	/** Sends the trap built so far. */
	void sendTrap();
}
