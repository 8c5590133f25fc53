package net.belsania.common.jmon.monitor;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * This class is the BCGLogger Factory. It is used to 
 * instantiate a new BCGLogger with the correct name.
 */

class BCGLoggerFactory implements LoggerFactory 
{
    protected BCGLoggerFactory() 
    {	
    }
	  
    /*
     *	Return a bcgLogger instance for the name.
     */

    public Logger makeNewLoggerInstance(String name) 
    { 
 		// log4j calls this only when no logger with the name exists yet, so each name gets one
 		// BCGLogger.
 		return new BCGLogger(name); 
    }
}
