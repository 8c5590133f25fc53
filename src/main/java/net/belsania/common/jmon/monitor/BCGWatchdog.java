package net.belsania.common.jmon.monitor;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;

/**
 * The BCGWatchdog class is responsible for acting as the file watchdog for the 
 * purpose of monitoring file changes and executing a doOnChange method for 
 * all changes. 
 * 
 * <br style="page-break-before: always"/>
 * <hr/>
 */
class BCGWatchdog extends FileWatchdog
{
	/**
	 * Constructor.
	 * 
	 * <br style="page-break-before: always"/>
	 * @param filename String
	 */
	BCGWatchdog(String filename)
	{
		// The log4j FileWatchdog constructor makes its first check at once, so doOnChange() can
		// run before this constructor returns.
		super(filename);
	}

	/**
	 * Execute when a file change was detected.
	 * 
	 * <br style="page-break-before: always"/>
	 */
	@Override
	protected void doOnChange()
	{
		// Reset configuration . . . 
		new BCGConfigurator().doConfigure(filename, LogManager.getLoggerRepository());

		// Log an information message upon success . . . 
		if (BCGLogUtils.isInfo())
		{
			// This runs after doConfigure() returns normally. A parse that failed without throwing
			// is still reported as parsed.
			BCGLogUtils.recordLoggingInfo(new String[] {"Parsed file ", filename});
		}
	}
}
