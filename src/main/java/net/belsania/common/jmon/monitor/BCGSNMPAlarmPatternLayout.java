/*
 * Turns a logging event whose message is an alarm message object into SNMP trap variable bindings,
 * added to the sender in a fixed order: alarm description, application name, then optionally a
 * component name. Each OID and value is looked up first on the sender when it is a
 * BCGSNMPTrapSender, then in the global SNMP configuration, then in the default constants. The
 * event message must be a BCGAlarmMessageObject, because it is cast without a check.
 */
package net.belsania.common.jmon.monitor;

import net.belsania.common.jmon.eventconfig.BCGEvent;

import org.apache.log4j.ext.SnmpDelimitedConversionPatternLayout;
import org.apache.log4j.ext.SnmpTrapSenderFacade;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The BCGSNMPAlarmPatternLayout Class is a patterned extension of the 
 * <code>SnmpDelimitedConversionPatternLayout</code>, which provides customized formatted messages.
 * 
 * <br style="page-break-before: always"/>
 * <hr/>
 */
public class BCGSNMPAlarmPatternLayout extends SnmpDelimitedConversionPatternLayout
{
	/** 
	 * Format the specified message.
	 *
	 * <br style="page-break-before: always"/>
	 * @param event Event
	 * @param out out
	 */
	public void formatMultipleVarBinds(LoggingEvent event, SnmpTrapSenderFacade out)
	{
		// Get the event formatted message . . . 
		BCGAlarmMessageObject msgAlarm = (BCGAlarmMessageObject) event.getMessage();

		// Get the Alarm associated with this message . . . 
		BCGEvent bcgEvent = msgAlarm.getBCGEvent();

		// Determine the event name-description pattern . . .
		StringBuffer bufTextOID = new StringBuffer();
		// BCGSNMPAlarmTrapSender does not extend BCGSNMPTrapSender, so with that sender this test
		// fails and the OID comes from configuration or the default.
		if ((!(out instanceof BCGSNMPTrapSender)) || (((BCGSNMPTrapSender) out).getAlarmDescriptionTrapOID() == null))
		{
			if ((BCGLoggerConfig.getSnmpConfig() == null) || (BCGLoggerConfig.getSnmpConfig().getAlarmDescrOID() == null))
			{
				bufTextOID.append(BCGConfigSNMPBean.DEFAULT_ALARM_DESCR_OID);
			}
			else
			{
				bufTextOID.append(BCGLoggerConfig.getSnmpConfig().getAlarmDescrOID());
			}
		}
		else
		{
			bufTextOID.append(((BCGSNMPTrapSender) out).getAlarmDescriptionTrapOID());
		}

		// The value joins the configured event text and the message text, and either part may be
		// missing.
		StringBuffer bufText = new StringBuffer();
		String strMsgText = msgAlarm.getMessageText();
		if (bcgEvent != null)
		{
			if (bcgEvent.getText() != null)
			{
				bufText.append(bcgEvent.getText());
			}

			// The separator is added only when both parts are non-empty, e.g. text "Disk full" and
			// message "sda1" give "Disk full - sda1", while a null message gives just "Disk full".
			if ((bufText.length() > 0) && ((strMsgText != null) && (strMsgText.length() > 0)))
			{
				bufText.append(" - ");
			}
		}

		// With no event, only the message text is sent; if both are null the value is an empty
		// string.
		if (strMsgText != null)
		{
			bufText.append(strMsgText);
		}

		out.addTrapMessageVariable(bufTextOID.toString(), bufText.toString());

		// Application Name . . .
		StringBuffer bufAppNameOID = new StringBuffer();
		if ((!(out instanceof BCGSNMPTrapSender)) || (((BCGSNMPTrapSender) out).getApplicationTrapOID() == null))
		{
			if ((BCGLoggerConfig.getSnmpConfig() == null) || (BCGLoggerConfig.getSnmpConfig().getAppNameOID() == null))
			{
				bufAppNameOID.append(BCGConfigSNMPBean.DEFAULT_APP_NAME_OID);
			}
			else
			{
				bufAppNameOID.append(BCGLoggerConfig.getSnmpConfig().getAppNameOID());
			}
		}
		else
		{
			bufAppNameOID.append(((BCGSNMPTrapSender) out).getApplicationTrapOID());
		}

		StringBuffer bufAppName = new StringBuffer();
		// The name falls back in four steps: the sender's name, the SNMP config name, the logger
		// application name, and finally UNKNOWN_APP_NAME.
		if ((!(out instanceof BCGSNMPTrapSender)) || (((BCGSNMPTrapSender) out).getApplicationName() == null))
		{
			if ((BCGLoggerConfig.getSnmpConfig() == null) || (BCGLoggerConfig.getSnmpConfig().getAppName() == null))
			{
				if (BCGLoggerConfig.getApplicationName() == null)
				{
					bufAppName.append(BCGConfigSNMPBean.UNKNOWN_APP_NAME);
				}
				else
				{
					bufAppName.append(BCGLoggerConfig.getApplicationName());
				}
			}
			else
			{
				bufAppName.append(BCGLoggerConfig.getSnmpConfig().getAppName());
			}
		}
		else
		{
			bufAppName.append(((BCGSNMPTrapSender) out).getApplicationName());
		}

		// Make Odd . . .
		String strAppName = makeOddString(bufAppName.toString());
		out.addTrapMessageVariable(bufAppNameOID.toString(), strAppName);

		// Component/Sub-system . . . 
		if (BCGLoggerConfig.getSnmpConfig() != null)
		{
			// There is no default component OID, so this variable is sent only when the
			// configuration supplies a non-empty one.
			String compNameOID = BCGLoggerConfig.getSnmpConfig().getComponentNameOID();
			if ((compNameOID != null) && (compNameOID.length() > 0))
			{
				String loggerName = event.getLoggerName();
				String compName;
				// The component is the logger name up to its first dot, e.g. "billing.invoice.Job"
				// gives "billing"; a name without a dot is used whole.
				int dotIndex = loggerName.indexOf(".");
				if (dotIndex > -1)
				{
					compName = loggerName.substring(0, dotIndex);
				}
				else
				{
					compName = loggerName;
				}

				String strValue = makeOddString(compName);
				out.addTrapMessageVariable(compNameOID, strValue);
			}
		}
	}

	/** 
	 * Hook for adjusting a trap string value; currently returns it unchanged.
	 *
	 * <br style="page-break-before: always"/>
	 * @param iString String
	 * @return String
	 */
	private String makeOddString(String iString)
	{
		// Values pass through unchanged, so callers get back the same string.
		return iString;
	}
}
