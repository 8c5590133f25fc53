package net.belsania.common.example;

import java.io.File;

import net.belsania.common.jmon.monitor.BCGLevel;
import net.belsania.common.jmon.monitor.BCGLog;

/**
 * Example: starts AppMonitor from properties/, logs a few lines and one event, shuts down and
 * prints where the files are.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		BCGLog.initializeBCGLog("properties");

		BCGLog log = new BCGLog("Default");
		log.log(BCGLevel.DEBUG, "Not written: below the module's level (INFO)");
		log.log(BCGLevel.INFO, "Order received", 120, "CX");
		log.log(BCGLevel.WARN, "Stock low", 0, "CX", new String[]{"item"}, new String[]{"A-17"});
		log.event("OrderPlaced", 120, "CX");

		BCGLog.shutdownBCGLog();

		File[] files = new File("logs").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			System.out.println("Written: " + files[i].getAbsolutePath());
		}
	}
}
