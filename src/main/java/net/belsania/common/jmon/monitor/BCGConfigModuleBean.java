/*
 * Holds a module's logger id, logging level and a list of appender config keys. getConfigSettings
 * and getConfigRefKeys split those keys by whether BCGLoggerConfig resolves them to a config bean
 * at the time of the call.
 */
package net.belsania.common.jmon.monitor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * BCGConfigModuleBean - Module configuration bean object. 
 */
public class BCGConfigModuleBean extends BCGConfigBean
{
	/**
	 * Starts as "" and is only replaced by a non-empty name, so it is never null and isLoggerId
	 * stays false until set.
	 */
	private String loggerId = "";
	private String loggingLevel;
	private Vector appenderKeys;	
	
	
	public BCGConfigModuleBean(String name) throws Exception
	{
		super.setName(name);

		// Null until set; the setter stores any value without checking it.
		loggingLevel = null;	
		appenderKeys = new Vector();
	}
			
	boolean isLoggerId()
	{
		return (loggerId != null) && (loggerId.length() != 0);
	}
	
	public void setLoggerId(String name)
	{
		if( (name != null) && (name.length() != 0) && !loggerId.equalsIgnoreCase(name) )
		{
			loggerId = name;
		}
	}
	
	public String getLoggerId()
	{
		return loggerId;
	}
	
	public String getLoggingLevel()
	{
		return loggingLevel;	
	}
	
	public void setLoggingLevel(String loggingLevel)
	{
		this.loggingLevel = loggingLevel;
	}
	
	public void addConfigSettingsKey(String key)
  	{
	    // Duplicates are kept, and the key is not checked against BCGLoggerConfig when added.
	    appenderKeys.add(key);
	  }
	
	public Hashtable getConfigSettings()
	{
	    // Holds only the keys that resolve to a bean now; getConfigRefKeys returns exactly the
	    // other keys.
	    Hashtable map = new Hashtable();
	    if( appenderKeys != null )
	    {
	      Iterator iter = appenderKeys.iterator();
	      while( iter.hasNext() )
	      {
	        String key = (String)iter.next();
	        BCGConfigBean obj = BCGLoggerConfig.getAppenderConfigObj(key);
	        if( obj != null )
	        {
			  map.put(key, obj);
	        }
	      }
	  	  return map;
	    }
		return map;
	}

	public Vector getConfigRefKeys()
	{
		Vector keys = new Vector();
		if( appenderKeys != null )
		{
		  Iterator iter = appenderKeys.iterator();
		  while( iter.hasNext() )
		  {
		     String key = (String)iter.next();
		     BCGConfigBean obj = BCGLoggerConfig.getAppenderConfigObj(key);
		     if( obj == null )
		     {
		     	keys.add(key);
		     }
		  }
		  return keys;
		}
		return keys;
	}
}
