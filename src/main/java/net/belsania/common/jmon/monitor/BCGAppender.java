/*
 * A log4j appender that sends each logging event on to child appenders, which are held in one
 * AppenderAttachableImpl and named in four lists: log, event, alarm and transaction. addAppender
 * sorts each child into a list, either by its interface or by a type code the caller gives, and
 * append picks the lists from the class of the event's message. Names are the link between the
 * lists and aai, and each dispatch looks a child up by its name. archiveLogNow moves each log file
 * aside under a timestamped name.
 */
package net.belsania.common.jmon.monitor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.belsania.common.jmon.transaction.BCGTransactionObject;
import net.belsania.common.jmon.transaction.TransactionAppender;
import net.belsania.common.jmon.transaction.TransactionObjectWrapper;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

class BCGAppender extends  AppenderSkeleton  implements AppenderAttachable {

	/**
	 * Holds the child appender objects themselves; every change to the attachments or to the name
	 * lists locks on this object.
	 */
	private AppenderAttachableImpl aai;
	private BCGLogger parentLogger;
    /**
     * Child appender names, one list per category, looked up in aai at dispatch time.
     */
    private Vector logs;
    private Vector events;
    private Vector alarms;
	private Vector transactions;
	
	protected BCGAppender(BCGLogger logger) {
        // Names the appender by its identity hash in hex; formatName puts this name into
        // diagnostic messages.
        setName(Integer.toHexString(hashCode()));
		parentLogger = logger;
		aai = new AppenderAttachableImpl();
        logs = new Vector();
        events = new Vector();
		alarms = new Vector();
		transactions = new Vector();
        
        if(BCGLogUtils.isTrace())
		BCGLogUtils.recordLoggingTrace(new String[] {formatName() , "initialized."});
	}
	
	/**
	 * Builds the prefix for diagnostic messages, adding the parent logger's formatted name in
	 * parentheses when there is one.
	 */
	private String formatName()	{
		StringBuffer buf = new StringBuffer();
		if(parentLogger == null) {
			buf.append("BCGAppender[");
			buf.append(this.getName());
			buf.append("] ");
		} else {
			buf.append("BCGAppender[");
			buf.append(this.getName());	
			buf.append("](");
			buf.append(parentLogger.formatName());
			buf.append(") ");
		}
 		return buf.toString();
    }

	
    /**
     * Clears the closed flag first, so an appender that was closed takes events again after it is
     * reactivated.
     */
    public void activateOptions() {
        if (closed) {
          closed = false;
        }
        super.activateOptions();
	}
    
	public boolean requiresLayout() {
        return false;
    }

	/**
	 * A second close does nothing. The first close detaches all children, which also tells each
	 * event appender the parent logger's name.
	 */
	public void close() {
		synchronized(this) {
    		if (closed) {
				return;
			}

    	removeAllAppenders();
		closed = true;
    	}
        
		if(BCGLogUtils.isInfo())
		    BCGLogUtils.recordLoggingInfo(new String[] {formatName(),"closed."});
	}

	/**
	 * Attaches each child only once. The category comes from the first interface that matches,
	 * checked in the order transaction, log, event, alarm, and a child that matches none is not
	 * attached. Children that implement BCGAppenderInterface get addClient called once they are
	 * attached.
	 */
	public void addAppender(Appender newAppender) {
	    synchronized (aai) {
    	   if (!aai.isAttached(newAppender)) {
                String newAppenderName = newAppender.getName();
                boolean bAttach = true;
                try {
                    if (newAppender instanceof TransactionAppender) {
                        transactions.addElement(newAppenderName);
                    }
                    else if (newAppender instanceof BCGLogConfigInterface) {
		                      logs.addElement(newAppenderName);
                    }
                    else if (newAppender instanceof BCGEventConfigInterface) {
                                 events.addElement(newAppenderName);
                    }
                    else if (newAppender instanceof BCGAlarmConfigInterface) {
                              alarms.addElement(newAppenderName);                 
                    } else {
                        bAttach = false;
                    }
                }catch (Exception e) {
                    // If classifying the child fails, it stays unattached and the failure is
                    // recorded.
                    bAttach = false;
                    if (BCGLogUtils.isFailure())
                        BCGLogUtils.recordLoggingFailure(new String[]{formatName(),
                                "failed to get appender[", newAppenderName, "] interface:"}, e);
                }
                
                if ( bAttach ) {
    	            aai.addAppender(newAppender);
			         if (newAppender instanceof BCGAppenderInterface) {
                        ((BCGAppenderInterface) newAppender).addClient();
                     }
                }
            }
	   }
	}

	// type: 1 = log, 2 = event, 3 = alarm, 4 = transaction
	protected void addAppender(Appender newAppender,int type) {
		// Works like the other addAppender, except that the caller picks the category; an unknown
		// type code leaves the child unattached.
		synchronized (aai) {
			if (!aai.isAttached(newAppender)) {
                String newAppenderName = newAppender.getName();
                boolean bAttach = true;
                switch (type) {
                    case BCGLogUtils.BCG_LOG_APPENDER_INT:
                        logs.addElement(newAppenderName);
                        break;
                    case BCGLogUtils.BCG_EVENT_APPENDER_INT:
                        events.addElement(newAppenderName);
                        break;
                    case BCGLogUtils.BCG_ALARM_APPENDER_INT:
                        alarms.addElement(newAppenderName);
                        break;
					case BCGLogUtils.BCG_TRANS_APPENDER_INT:
						transactions.addElement(newAppenderName);
						break;
					default:
						bAttach = false;
						break;
                }
                if ( bAttach ) {
                  aai.addAppender(newAppender);
				  if (newAppender instanceof BCGAppenderInterface) {
					((BCGAppenderInterface) newAppender).addClient();
				  }
                }
            }
 		}
    }

    /**
     * The lock covers only fetching the enumeration; the caller iterates over it after the lock is
     * released.
     */
    public Enumeration getAllAppenders() {
	   synchronized (aai) {       
		return aai.getAllAppenders();
	   }
	}

	public Appender getAppender(String name) {
		synchronized (aai) {       
			return aai.getAppender(name);
		}
	}
	
	public boolean isAttached(Appender appender) {
	    synchronized (aai) {       
		    return aai.isAttached(appender);
	    }
	}

    /**
     * Searches this appender's children and, recursively, the children of any child that holds
     * appenders itself.
     */
    protected boolean isAppenderAttached(Appender appender) {
		return isFound(this, appender);
	}

	private boolean isFound(AppenderAttachable attachable, Appender appender){
		Enumeration en = attachable.getAllAppenders();
		// A null enumeration is treated as having no children.
		while( en != null && en.hasMoreElements()){
			Appender next = (Appender)en.nextElement();
			// Compares hash codes, not equals or references.
			if (appender.hashCode() == next.hashCode()){
				return true;
			}
			if(next instanceof AppenderAttachable && isFound((AppenderAttachable)next, appender)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Before detaching, each event appender is told the parent logger's name. This step runs
	 * outside the aai lock and casts every name in events to a BCGEventAppender.
	 */
	public void removeAllAppenders() {
		if (!events.isEmpty()) {
			for (int i = 0; i < events.size(); i++) {
				BCGEventAppender app = (BCGEventAppender) this.getAppender((String) events
						.elementAt(i));
				app.addClosedLogger(parentLogger.getName());
			}
		}
        // Clears the attached set and all four name lists together, so they stay in step.
        synchronized (aai) {
            aai.removeAllAppenders();
            logs.removeAllElements();
            events.removeAllElements();
			alarms.removeAllElements();
			transactions.removeAllElements();
        }
	}

	/**
	 * Removes the name from the first list that holds it, checking log, event, alarm and then
	 * transaction. Only removal from the event list tells the appender about the closed parent
	 * logger.
	 */
	public void removeAppender(Appender appender) {
		synchronized (aai) {
            String name = appender.getName();
            if(!(logs.remove(name))) {
            	if(!(events.remove(name))) {
    	    		if(!(alarms.remove(name))) {
    	    			transactions.remove(name);
    	    		}
                }
                else {
                	//removing event appender
                    if(appender instanceof BCGEventAppender) {
				        ((BCGEventAppender) appender).addClosedLogger(parentLogger.getName());
                    }
                }    
            }
			aai.removeAppender(appender);
	    }
	}

	/**
	 * Works like removal by object, but looks the appender up by name to notify it, and does so
	 * before aai detaches it.
	 */
	public void removeAppender(String name) {
		synchronized (aai) {
            if(!(logs.remove(name))) {
            	if(!(events.remove(name))) {
    	    		if(!(alarms.remove(name))) {
    	    			transactions.remove(name);
    	    		}
                }
                else {
                	Appender appender = getAppender(name);
                	if(appender instanceof BCGEventAppender) {
				        ((BCGEventAppender) appender).addClosedLogger(parentLogger.getName());
                	}
                }    
            }
			aai.removeAppender(name);
		}
	}

	/**
	 * Checks only the closed flag and the threshold before calling append. A closed appender
	 * records an info note and drops the event.
	 */
	public synchronized void doAppend(LoggingEvent event ) 
	{
		if (closed) {
			
            if(BCGLogUtils.isInfo())
                BCGLogUtils.recordLoggingInfo(new String[]{formatName(),"attempted to append to closed appender."});
            
			return;
		}
        
        if (!isAsSevereAsThreshold(event.getLevel()) ) {
            return;
        }

        append(event);
    }
	
	
	/**
	 * Order matters here: an alarm is also an event message, so it goes to the event appenders
	 * first and then to the alarm appenders. An event marked as a log event also goes to the log
	 * appenders when its severity, turned into a BCGLevel, is at or above the parent logger's
	 * effective level. Plain message objects go to the log appenders, transaction objects to the
	 * transaction appenders, and any other message also goes to the log appenders.
	 */
	protected void append(LoggingEvent event){
				
		Object obj = event.getMessage();
		if ( obj instanceof BCGEventMessageObject) {
			
			appendEvent(event);
			if(obj instanceof BCGAlarmMessageObject) {
                appendAlarm(event);
			}
			
			if (((BCGEventMessageObject) obj).isLogEvent()) {
				String severity = ((BCGEventMessageObject) obj).getBCGEvent().getSeverity();
                
				if(BCGLevel.toBCGLevel(severity).isGreaterOrEqual(parentLogger.getEffectiveLevel()))
	                appendMessage(event);
			}
		}
		else if(obj instanceof BCGMessageObject) {
            appendMessage(event);
        }
		else if(obj instanceof BCGTransactionObject || obj instanceof TransactionObjectWrapper){
			appendTransaction(event);
		}
	    else {
            //Append to every bcglog appender
            callBcgAppenders(logs,event);
        }
	}
		
	
	/**
	 * Archives the file of each log appender that is a FileAppender; names that are no longer
	 * attached are skipped.
	 */
	protected void archiveLogNow() {
		int nSize = logs.size();

		for (int i = 0; i < nSize; i++) 
		{
			String logAppender = (String) logs.elementAt(i);
			Appender bcgLogAppender = getAppender(logAppender);

			if (bcgLogAppender == null)
				continue;

			if (bcgLogAppender instanceof FileAppender) 
			{
				archiveNow((FileAppender)bcgLogAppender);
			}
		}
	}

	/**
	 * A rolling appender archives itself. Any other file appender, while its lock is held, is
	 * pointed at a temporary copy file so the real file is closed. The real file is then renamed
	 * to its own name plus a dot and yyyy-MM-dd-HH-mm, replacing any archive from the same minute.
	 * Finally output is pointed back at the real file and the copy is deleted.
	 */
	private void archiveNow(FileAppender appender) 
	{			
		if(appender instanceof BCGRollingFileAppender)
		{
			((BCGRollingFileAppender)appender).archiveNow();
			return;
		}
		
		synchronized (appender) 
		{
			String appenderFileName = appender.getFile();
			String copyFileName = "Copy of " + appenderFileName;
			SimpleDateFormat df = new SimpleDateFormat( "'.'yyyy-MM-dd-HH-mm");
			String arcfilename = appenderFileName + df.format(new Date(System.currentTimeMillis()));			
			appender.setFile(copyFileName);
			appender.activateOptions();
			
			File arcFile = new File(arcfilename);
			// Deletes an archive left by an earlier call in the same minute, so the rename does
			// not collide with it.
			if ( arcFile.exists() )
			{
				arcFile.delete();
			}
		        	                
			File file = new File(appenderFileName);
			boolean result = file.renameTo(arcFile);
			// A failed rename is only recorded; the original file keeps its content and writing
			// resumes into it.
			if(result){
				if(BCGLogUtils.isInfo())
					BCGLogUtils.recordLoggingInfo(new String[] {formatName(), "archiveNow : [", appenderFileName, "] -> [", arcfilename, "]"});
			} else {
				if(BCGLogUtils.isFailure())
					BCGLogUtils.recordLoggingFailure(new String[] {formatName(),"archiveNow failed to rename [", appenderFileName, "] to [", arcfilename, "]"}, null);				
			}			
			
			appender.setFile(appenderFileName);
			appender.activateOptions();
			File copyFile = new File(copyFileName);
			if ( copyFile.exists() )
			{
				copyFile.delete();
			}
		}		
	}
    
    /**
     * Sends the event to each named child that is still attached, holding that child's lock during
     * the call. An exception ends the loop, so the children after it miss this event, and it is
     * recorded instead of thrown.
     */
    private void callBcgAppenders(Vector appenders, LoggingEvent event){
    	try {
            int nSize = appenders.size();
            for(int i=0; i < nSize; i++) {
                String appenderName = (String) appenders.elementAt(i);
				Appender bcgAppender = getAppender(appenderName);
				if(bcgAppender != null) {
				    synchronized(bcgAppender)
				    {
                        bcgAppender.doAppend(event);
				    }	
				}
            }
        }
        catch(Exception e) {
			if(BCGLogUtils.isFailure())
                BCGLogUtils.recordLoggingFailure(new String[]{formatName(),"failed to call BcgAppenders: "} , e);
        }
    }
	
	private void appendMessage(LoggingEvent event) {

        callBcgAppenders(logs,event);
	}

	private void appendEvent(LoggingEvent event) {
		callBcgAppenders(events,event);
	}

	private void appendAlarm(LoggingEvent event) {
		callBcgAppenders(alarms,event);
	}
	
	private void appendTransaction(LoggingEvent event){
		callBcgAppenders(transactions,event);
	}

	// type: 1 = log, 2 = event, 3 = alarm, 4 = transaction
	boolean isAppenderAttached(int type) 
    {
		// Reports whether the category has any names; an unknown type gives false.
		switch (type)
		{
			case BCGLogUtils.BCG_LOG_APPENDER_INT : return !logs.isEmpty();
			case BCGLogUtils.BCG_EVENT_APPENDER_INT : return !events.isEmpty();
			case BCGLogUtils.BCG_ALARM_APPENDER_INT : return !alarms.isEmpty();
			case BCGLogUtils.BCG_TRANS_APPENDER_INT : return !transactions.isEmpty();
	    }
        
		return false;
	}

	/**
	 * Returns a new map from name to appender for one category, leaving out names that are no
	 * longer attached; an unknown type gives an empty map.
	 */
	protected Hashtable getAppenders(int type) 
	{
		Hashtable map = new Hashtable();

		Enumeration apps = null;
		switch (type) {
			
			case BCGLogUtils.BCG_LOG_APPENDER_INT : apps = logs.elements(); break;
			case BCGLogUtils.BCG_EVENT_APPENDER_INT : apps = events.elements(); break;
			case BCGLogUtils.BCG_ALARM_APPENDER_INT : apps = alarms.elements(); break;
			case BCGLogUtils.BCG_TRANS_APPENDER_INT : apps = transactions.elements(); break;
		}
		
		if (apps != null) 
		{
			while (apps.hasMoreElements()) 
			{
				String name = (String) apps.nextElement();
				Appender appender = getAppender(name);
				if (appender != null) 
				{
					map.put(name, appender);
				}
			}

			return map;
		}

		return map;
	}
}
