// Stand-in (stub) for log4j's SNMP trap appender extension (org.apache.log4j.ext), written for
// this project: the extension is served by no registry. A PatternLayout whose output is split on
// a delimiter into values, each value paired with the OID at the same place in a configured list
// and handed to the trap sender as one variable binding.
package org.apache.log4j.ext;

import java.util.regex.Pattern;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Options: ConversionPattern, VarDelimiter (default "|") and VarBindOIDs (OIDs separated by
 * commas or blanks). Values without an OID are dropped.
 */
public class SnmpDelimitedConversionPatternLayout extends PatternLayout
{
	private String varDelimiter = "|";
	private String varBindOIDs = "";
	private String[] oids = new String[0];

	public String getVarDelimiter()
	{
		return varDelimiter;
	}

	public void setVarDelimiter(String varDelimiter)
	{
		this.varDelimiter = varDelimiter;
	}

	public String getVarBindOIDs()
	{
		return varBindOIDs;
	}

	/** @param list OIDs in the order of the values, separated by commas or blanks */
	public void setVarBindOIDs(String list)
	{
		varBindOIDs = (list == null) ? "" : list.trim();
		oids = varBindOIDs.isEmpty() ? new String[0] : varBindOIDs.split("[,\\s]+");
	}

	/**
	 * Formats the event, splits the text on the delimiter and adds each (OID, value) pair to
	 * the sender.
	 */
	public void formatMultipleVarBinds(LoggingEvent event, SnmpTrapSenderFacade sender)
	{
		String text = format(event);
		String[] values = ((varDelimiter == null) || varDelimiter.isEmpty())
			? new String[] {text}
			: text.split(Pattern.quote(varDelimiter), -1);
		int n = Math.min(values.length, oids.length);
		for (int i = 0; i < n; i++)
		{
			sender.addTrapMessageVariable(oids[i], values[i]);
		}
	}
}
