package net.belsania.common.jmon.monitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.ext.SNMPTrapAppender;
import org.apache.log4j.ext.SnmpTrapSenderFacade;
import org.opennms.protocols.snmp.SnmpIPAddress;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpParameters;
import org.opennms.protocols.snmp.SnmpPduEncodingException;
import org.opennms.protocols.snmp.SnmpPduPacket;
import org.opennms.protocols.snmp.SnmpPduTrap;
import org.opennms.protocols.snmp.SnmpPeer;
import org.opennms.protocols.snmp.SnmpTrapHandler;
import org.opennms.protocols.snmp.SnmpTrapSession;
import org.opennms.protocols.snmp.SnmpVarBind;
import org.opennms.protocols.snmp.asn1.AsnEncodingException;

/**
 * The BCGSNMPAlarmTrapSender sends SNMP traps to a management host on behalf of
 * the SNMPTrapAppender. The trap session and the management peer are created
 * once in initialize() and reused by sendTrap().
 * 
 * 
 * <br style="page-break-before: always"/>
 * <hr>
 */
public class BCGSNMPAlarmTrapSender implements SnmpTrapHandler, SnmpTrapSenderFacade
{

	/** The FQDN or IP address of the host running the SNMPTrap server. */
	private String managementHost = "127.0.0.1";

	/** The IP port to listen on for the SNMPTrap server. */
	private int managementHostTrapListenPort = 162;

	/** The SNMP enterprise OID to be included in traps sent to the server. */
	private String enterpriseOID = "1.3.6.1.2.1.1.2.0";

	/** The source IP address to send traps from. */
	private String localIPAddress = "127.0.0.1";

	/** The port to send traps from. */
	private int localTrapSendPort = 161;

	/** The generic trap type ID. */
	private int genericTrapType = 0;

	/** The specific trap type ID. */
	private int specificTrapType = 6;

	/**
	 * The community string sent with the traps.
	 */
	private String communityString = "public";

	/** The system uptime value. */
	private long sysUpTime = 0;

	/** The version of the SNMP trap to send with the PDU. */
	private int trapVersion = 1;

	/** Application OID Name . . . */
	private String applicationTrapOID = BCGConfigSNMPBean.DEFAULT_APP_NAME_OID;

	/** The trap PDU that collects the variable bindings. */
	private SnmpPduTrap pdu = null;

	/** The SNMP trap library includes a useful class for sending SNMP traps, the SnmpTrapSession. */
	private SnmpTrapSession session = null;

	/**
	 * Set by initialize(). Until then, addTrapMessageVariable() and sendTrap() record a failure
	 * and do nothing.
	 */
	private boolean isInitialized = false;

	/** Text Message OID Name . . . */
	private String alarmDescriptionTrapOID = BCGConfigSNMPBean.DEFAULT_ALARM_DESCR_OID;
	
	/** Application Name . . . */
	private String applicationName = BCGConfigSNMPBean.UNKNOWN_APP_NAME;

	/** The management (manager) Peer object. */
	private SnmpPeer peer = null;


	/*************************************************************************************
	 * Section:  SnmpTrapHandler Implementation
	 *************************************************************************************/

	/**
	 * The snmpReceivedTrap method is specified by the SnmpTrapHandler
	 * interface and is used to notify an application that an SNMP trap has
	 * been received. This appender does not support receiving traps.
	 *
	 * <p>The call is recorded as a failure with an UnsupportedOperationException.</p>
	 *
	 * <br style="page-break-before: always"/>
	 * @param trapSession The object with SNMPTrapAppender information
	 * @param address The network address of the host sending the trap.
	 * @param port The port of the host sending the trap.
	 * @param community The community string received in the trap.
	 * @param pduPacket The Protocol Data Unit (PDU) of the received trap.
	 */
	@Override
	public void snmpReceivedTrap(SnmpTrapSession trapSession, InetAddress address, int port, SnmpOctetString community, SnmpPduPacket pduPacket)
	{
		// Make sure we are logging Failures . . . 
		if (BCGLogUtils.isFailure())
		{
			BCGLogUtils.recordLoggingFailure
			(
				new String[] {"This appender does not support receiving traps"},
				new UnsupportedOperationException("Method snmpReceivedTrap() not implemented.")
			);
		}
	}

	/**
	 * The snmpReceivedTrap method is specified by the SnmpTrapHandler
	 * interface and is used to notify an application that an SNMP trap has
	 * been received. This appender does not support receiving traps.
	 *
	 * <p>The call is recorded as a failure with an UnsupportedOperationException.</p>
	 *
	 * <br style="page-break-before: always"/>
	 * @param trapSession The object with SNMPTrapAppender information
	 * @param address The network address of the host sending the trap.
	 * @param port The port of the host sending the trap.
	 * @param community The community string received in the trap.
	 * @param pdu The Protocol Data Unit (PDU) of the received trap.
	 */
	@Override
	public void snmpReceivedTrap(SnmpTrapSession trapSession, InetAddress address, int port, SnmpOctetString community, SnmpPduTrap pdu)
	{
		// Make sure we are logging Failures . . . 
		if (BCGLogUtils.isFailure())
		{
			BCGLogUtils.recordLoggingFailure
			(
				new String[] {"This appender does not support receiving traps"},
				new UnsupportedOperationException("Method snmpReceivedTrap() not implemented.")
			);
		}
	}

	/**
	 * This method is called when an error occurs at the session layer.
	 *
	 * <br style="page-break-before: always"/>
	 * @param trapSession The object raising this error.
	 * @param errorType The type of SNMP error.
	 * @param ref  A reference to the object that is in error.
	 */
	@Override
	public void snmpTrapSessionError(SnmpTrapSession trapSession, int errorType, Object ref)
	{
		// Make sure we are logging Failures . . . 
		if (BCGLogUtils.isFailure())
		{
			BCGLogUtils.recordLoggingFailure
			(
				new String[] {"There was a fatal error at the SNMP session layer."}
			);
		}
	}


	/*************************************************************************************
	 * Section:  SnmpTrapSenderFacade Implementation
	 *************************************************************************************/
	
	/**
	 * The initialize method will fill in the community string, host addresses, trap version, etc.
	 * from the given appender and the SNMP configuration.
	 *
	 * <br style="page-break-before: always"/>
	 * @param appender SNMPTrapAppender
	 */
	@Override
	public void initialize(SNMPTrapAppender appender)
	{
		managementHost = appender.getManagementHost();
		managementHostTrapListenPort = appender.getManagementHostTrapListenPort();
		enterpriseOID = appender.getEnterpriseOID();
		localIPAddress = appender.getLocalIPAddress();
		localTrapSendPort = appender.getLocalTrapSendPort();
		communityString = appender.getCommunityString();
		sysUpTime = appender.getSysUpTimeResolver().getSysUpTime();
		genericTrapType = appender.getGenericTrapType();
		specificTrapType = appender.getSpecificTrapType();
		trapVersion = appender.getTrapVersion();
		applicationTrapOID = appender.getApplicationTrapOID();

		// Create the PDU object . . . 
		pdu = new SnmpPduTrap();

		// Check if SNMP is configured . . .
		if (BCGLoggerConfig.getSnmpConfig() != null)
		{
			// When SNMP is configured, its values replace the appender's OID and the defaults,
			// even when they are null. The layout then falls back on its own.
			applicationTrapOID = BCGLoggerConfig.getSnmpConfig().getAppNameOID();
			alarmDescriptionTrapOID = BCGLoggerConfig.getSnmpConfig().getAlarmDescrOID();
			applicationName = BCGLoggerConfig.getSnmpConfig().getAppName();
		}

		// This is set before the session and peer exist. If either creation fails, the later calls
		// still go ahead, and sendTrap() ends in the generic Exception branch.
		isInitialized = true;

		// Create the Trap Session . . . 
		try
		{
			// The session is bound to localTrapSendPort once and stays open for the life of this
			// sender. Every sendTrap() call reuses it.
			session = new SnmpTrapSession(this, localTrapSendPort);
		}
		catch (SocketException ex)
		{
			// After a SocketException, session stays null. It is only printed and not recorded
			// through BCGLogUtils.
			ex.printStackTrace();
		}

		// Create the SNMP Peer (connection) . . . 
		try
		{
			// The management host is resolved once, here. A later change in name resolution is not
			// seen until initialize() runs again.
			peer = new SnmpPeer(InetAddress.getByName(managementHost));
			peer.setPort(managementHostTrapListenPort);

			// Create the SNMP Parameters . . .
			SnmpParameters snmpParms = new SnmpParameters();
			snmpParms.setReadCommunity(communityString);

			// Trap version 2 maps to SNMP v2c (1), anything else to SNMP v1 (0)
			if (2 == trapVersion)
			{
				// A trapVersion of 2 selects SNMP v2c (1). Any other value, including 3, selects
				// v1 (0).
				snmpParms.setVersion(1);
			}
			else
			{
				snmpParms.setVersion(0);
			}

			peer.setParameters(snmpParms);
		}
		catch (UnknownHostException ex)
		{
			// After an UnknownHostException, peer stays null, and every sendTrap() fails in the
			// generic Exception branch.
			ex.printStackTrace();
		}
	}

	/**
	 * Add a variable to the trap message. The addTrapMessageVariable event is
	 * raised by the layout for each pattern translated to
	 * code to the value when capturing dynamic content with Log4j.
	 *
	 * <br style="page-break-before: always"/>
	 * @param trapOIDValue OID
	 * @param trapVarValue String
	 */
	@Override
	public void addTrapMessageVariable(String trapOIDValue, String trapVarValue)
	{
		if (!isInitialized)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"The initialize() method must be called before calling addTrapMessageVariable()"}
				);
			}

			return;
		}

		// Convert the OID to object . . . 
		SnmpObjectId oid = new SnmpObjectId(trapOIDValue);

		// Create the message . . . 
		SnmpOctetString msg = new SnmpOctetString();
		msg.setString(trapVarValue);
		try
		{
			// Now add the variable to the PDU . . . 
			SnmpVarBind varbind = new SnmpVarBind(oid, msg);
			// The PDU is created once in initialize(). Nothing in this class removes bindings, so
			// those added for one trap stay in it for later sends.
			pdu.addVarBind(varbind);
		}
		catch (Exception e)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"Unexpected error creating SNMP bind variable: ", String.valueOf(oid), " with value: ",  trapVarValue},
					e
				);
			}
		}
	}

	/**
	 * Send the configured trap message to the SNMP Management System, using the session
	 * and peer created in initialize().
	 *
	 * <br style="page-break-before: always"/>
	 *
	 */
	@Override
	public void sendTrap()
	{
		if (!isInitialized)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"The initialize() method must be called before calling sendTrap()"}
				);
			}

			return;
		}

		try
		{
			if (pdu != null)
			{
				// The header fields are written on every send, and each write replaces the
				// previous value.
				pdu.setEnterprise(enterpriseOID);

				SnmpOctetString addr = new SnmpOctetString();
				// localIPAddress is resolved on each send. getAddress() gives the raw bytes, 4 for
				// an IPv4 address.
				addr.setString(InetAddress.getByName(localIPAddress).getAddress());

				SnmpIPAddress ipAddr = new SnmpIPAddress(addr);
				pdu.setAgentAddress(ipAddr);
				pdu.setGeneric(genericTrapType);
				pdu.setSpecific(specificTrapType);
				// sysUpTime was read once in initialize(), so every trap from this sender carries
				// the same timestamp.
				pdu.setTimeStamp(sysUpTime);

				// A PDU whose getLength() is 0 is not sent, and no failure is recorded.
				if (pdu.getLength() > 0)
				{
					// Send the PDU . . . 
					session.send(peer, pdu);
				}
			}
		}
		catch (SnmpPduEncodingException ex)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"There were problems with the SNMP parameters -- could not create and send trap"},
					ex
				);
			}
		}
		catch (AsnEncodingException ex)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"There were problems with the SNMP parameters -- could not create and send trap"},
					ex
				);
			}
		}
		catch (IOException ex)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"There were problems with the SNMP parameters -- could not create and send trap"},
					ex
				);
			}
		}
		catch (Exception e)
		{
			// Make sure we are logging Failures . . . 
			if (BCGLogUtils.isFailure())
			{
				// This branch also catches the NullPointerException raised when session or peer
				// could not be created in initialize().
				BCGLogUtils.recordLoggingFailure
				(
					new String[] {"There was an unexpected error"},
					e
				);
			}
		}
	}


	/*************************************************************************************
	 * Section:  Accessors
	 *************************************************************************************/

	/**
	 * Return the application name OID.
	 *
	 * <br style="page-break-before: always"/>
	 * @return String
	 */
	protected String getApplicationTrapOID()
	{
		return (this.applicationTrapOID);
	}

	/**
	 * Return the alarm description OID.
	 *
	 * <br style="page-break-before: always"/>
	 * @return String
	 */
	protected String getAlarmDescriptionTrapOID()
	{
		return (this.alarmDescriptionTrapOID);
	}

	/**
	 * Return the application name (but not OID).
	 *
	 * <br style="page-break-before: always"/>
	 * @return String
	 */
	protected String getApplicationName()
	{
		return (this.applicationName);
	}
}
