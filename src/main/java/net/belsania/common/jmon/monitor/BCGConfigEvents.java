package net.belsania.common.jmon.monitor;

import java.util.Iterator;

import net.belsania.common.jmon.eventconfig.BCGEvent;

/**
 * @see BCGLoggerConfig
 * @see BCGEvent
 */
public class BCGConfigEvents
{
	/**
	 * Events with these three names are created as ERROR-level "AlarmAlways" events, whatever
	 * severity is passed in.
	 */
	final static String EVENT_TX_TIME_EXCEEDED = "TransactionTimeLimitExceeded";
	final static String EVENT_LIMIT_EXCEEDED = "LimitExceed";
	final static String EVENT_LIMIT_NOT_EXCEEDED = "LimitNotExceed";

	private BCGConfigEvents() 
	{
	}
	
	
	/**
	 * Finds the key under which the given event is registered.
	 * @param eventObj the managed event
	 * @return the key, or null if the event is not registered
	 */
	protected static String getEventKey( BCGEvent eventObj )
	{
		if( BCGLoggerConfig.eventConfigObjs == null )
			return null;
		
		// Locks the same map that addAndRegisterEvent and removeEvent lock, so the iteration does
		// not interleave with their updates.
		synchronized(BCGLoggerConfig.eventConfigObjs)
		{
			Iterator iter = BCGLoggerConfig.eventConfigObjs.keySet().iterator();
			while( iter.hasNext() )
			{
				String key = (String)iter.next();
				Object obj = BCGLoggerConfig.eventConfigObjs.get(key);
				// Matches by identity of the wrapped event, not by equals, and returns the first
				// key that matches.
				if( (obj != null) && (obj instanceof BCGEventEx) && (((BCGEventEx)obj).getManagedEvent() == eventObj) )
				{
					return key;
				}
			}
		}	
		return null;
	}

	/**
	 * Creates an event, registers it as a managed object and stores it under the given key.
	 */
	protected static BCGEventEx addAndRegisterEvent(String key, String eventName, String fileName, String severity)
	{		   
		BCGEventEx eventEx = null;
		BCGEvent event = null;

		if( eventName.equals(EVENT_TX_TIME_EXCEEDED) 
				|| eventName.equals(EVENT_LIMIT_EXCEEDED)
				|| eventName.equals(EVENT_LIMIT_NOT_EXCEEDED) )
		{
			try {
				event = new BCGEvent(eventName, true, "AlarmAlways", BCGLevel.ERROR.toString());
			} catch (Exception e) {
			}
		} else {
			event = new BCGEvent(eventName);
			if ((severity != null) && (severity.length() > 0))
			{
				try
				{
					// If the severity is rejected, the event keeps whatever severity its
					// constructor gave it.
					event.setSeverity(severity);
				} catch (Exception e)
				{
				}
			}
		}
				
		synchronized(BCGLoggerConfig.eventConfigObjs)
		{
			// With no file name the event is registered without storage. Otherwise the storage is
			// also recorded on the event, so removeEvent can pass it back to removeManagedObject.
			if( (fileName == null) || (fileName.length() == 0) )
			{
				ManagedObjects.addAndRegisterManagedObject(new String(key), event);	
			}
			else
			{
				ManagedObjects.addAndRegisterManagedObject(new String(key), event, fileName);
				event.setPersistentStorage(fileName);
			}
			event.setManagedKey(key);
				
			eventEx = new BCGEventEx(event);
			// Replaces any entry already stored under the same key.
			BCGLoggerConfig.eventConfigObjs.put(key, eventEx);
		}		
		return eventEx;
	}
		
	/**
	 * Removes the event registered under the given key.
	 * @param key
	 * @return true if an event was removed
	 */
	public static boolean removeEvent(String key)
	{
		boolean bRemoved = false;
		
		synchronized(BCGLoggerConfig.eventConfigObjs)
		{
			// Returns false for an unknown key or a value that is not a BCGEventEx. The managed
			// object is removed before the map entry.
			if( BCGLoggerConfig.eventConfigObjs.containsKey(key) )
			{				
				Object obj = BCGLoggerConfig.eventConfigObjs.get(key);
				if( (obj != null) && (obj instanceof BCGEventEx) )
				{
					BCGEvent event = ((BCGEventEx)obj).getManagedEvent();
					ManagedObjects.removeManagedObject(new String(key), event.getPersistentStorage());
					BCGLoggerConfig.eventConfigObjs.remove(key);
					bRemoved = true;
				}
			}
		}	
		return bRemoved;
	}
}
