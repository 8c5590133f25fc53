// Stand-in (stub) for log4j's SNMP trap appender extension (org.apache.log4j.ext), written for
// this project: the extension is served by no registry. An appender that, for each event, creates
// the configured SnmpTrapSenderFacade, lets it read the trap settings held here, fills the
// variable bindings through the layout and sends the trap.
package org.apache.log4j.ext;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends each event as an SNMP trap. Options: ImplementationClassName (the sender class, with a
 * public no-argument constructor), ManagementHost, ManagementHostTrapListenPort, EnterpriseOID,
 * LocalIPAddress, LocalTrapSendPort (0 = any free port), CommunityString, GenericTrapType,
 * SpecificTrapType, TrapVersion, ApplicationTrapOID.
 */
public class SNMPTrapAppender extends AppenderSkeleton
{
	/** Gives the sysUpTime a trap carries. */
	public interface SysUpTimeResolver
	{
		/** @return the time since start, in hundredths of a second */
		long getSysUpTime();
	}

	private final long startMillis = System.currentTimeMillis();
	private final SysUpTimeResolver sysUpTimeResolver = new SysUpTimeResolver()
	{
		public long getSysUpTime()
		{
			return (System.currentTimeMillis() - startMillis) / 10;
		}
	};

	private String implementationClassName;
	private String managementHost = "127.0.0.1";
	private int managementHostTrapListenPort = 162;
	private String enterpriseOID = "1.3.6.1.2.1.1.2.0";
	private String localIPAddress = "127.0.0.1";
	private int localTrapSendPort = 0;
	private String communityString = "public";
	private int genericTrapType = 6;
	private int specificTrapType = 1;
	private int trapVersion = 1;
	private String applicationTrapOID = "1.3.6.1.2.1.1.1.0";

	public SNMPTrapAppender()
	{
	}

	/**
	 * Creates a sender, has it read this appender's settings, adds the variable bindings (through
	 * a SnmpDelimitedConversionPatternLayout, else one binding of ApplicationTrapOID with the
	 * formatted event) and sends the trap.
	 */
	protected void append(LoggingEvent event)
	{
		if (layout == null)
		{
			errorHandler.error("No layout for appender [" + name + "]", null, ErrorCode.MISSING_LAYOUT);
			return;
		}
		SnmpTrapSenderFacade sender;
		try
		{
			Class<?> senderClass = Loader.loadClass(implementationClassName);
			sender = (SnmpTrapSenderFacade) senderClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			errorHandler.error("Cannot create the trap sender [" + implementationClassName + "] of appender [" + name + "]", e, ErrorCode.GENERIC_FAILURE);
			return;
		}
		sender.initialize(this);
		if (layout instanceof SnmpDelimitedConversionPatternLayout)
		{
			((SnmpDelimitedConversionPatternLayout) layout).formatMultipleVarBinds(event, sender);
		}
		else
		{
			sender.addTrapMessageVariable(getApplicationTrapOID(), layout.format(event));
		}
		sender.sendTrap();
	}

	public void close()
	{
		closed = true;
	}

	public boolean requiresLayout()
	{
		return true;
	}

	public SysUpTimeResolver getSysUpTimeResolver()
	{
		return sysUpTimeResolver;
	}

	public String getImplementationClassName()
	{
		return implementationClassName;
	}

	/** @param className a class implementing SnmpTrapSenderFacade */
	public void setImplementationClassName(String className)
	{
		implementationClassName = (className == null) ? null : className.trim();
	}

	public String getManagementHost()
	{
		return managementHost;
	}

	public void setManagementHost(String managementHost)
	{
		this.managementHost = managementHost;
	}

	public int getManagementHostTrapListenPort()
	{
		return managementHostTrapListenPort;
	}

	public void setManagementHostTrapListenPort(int port)
	{
		managementHostTrapListenPort = port;
	}

	public String getEnterpriseOID()
	{
		return enterpriseOID;
	}

	public void setEnterpriseOID(String enterpriseOID)
	{
		this.enterpriseOID = enterpriseOID;
	}

	public String getLocalIPAddress()
	{
		return localIPAddress;
	}

	public void setLocalIPAddress(String localIPAddress)
	{
		this.localIPAddress = localIPAddress;
	}

	public int getLocalTrapSendPort()
	{
		return localTrapSendPort;
	}

	public void setLocalTrapSendPort(int port)
	{
		localTrapSendPort = port;
	}

	public String getCommunityString()
	{
		return communityString;
	}

	public void setCommunityString(String communityString)
	{
		this.communityString = communityString;
	}

	public int getGenericTrapType()
	{
		return genericTrapType;
	}

	public void setGenericTrapType(int genericTrapType)
	{
		this.genericTrapType = genericTrapType;
	}

	public int getSpecificTrapType()
	{
		return specificTrapType;
	}

	public void setSpecificTrapType(int specificTrapType)
	{
		this.specificTrapType = specificTrapType;
	}

	/** @return 1 for SNMP v1 traps (the default), 2 for v2c */
	public int getTrapVersion()
	{
		return trapVersion;
	}

	public void setTrapVersion(int trapVersion)
	{
		this.trapVersion = trapVersion;
	}

	public String getApplicationTrapOID()
	{
		return applicationTrapOID;
	}

	public void setApplicationTrapOID(String applicationTrapOID)
	{
		this.applicationTrapOID = applicationTrapOID;
	}
}
