/*
 * Builds a file name from a base name, date and sequence number.
 */
package net.belsania.common.jmon.monitor;

import java.util.Date;

public interface BCGFileLayout
{

	public String formatFileName(String fileName, Date date, int fileSeqNo);
}
