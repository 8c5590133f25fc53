/*
 * Keeps process-wide event configuration: a single lazily created instance, a static table of
 * BCGEvent objects keyed by name, the location of the XML configuration file, and transaction time
 * and log settings. Callers obtain the instance through getBCGEvents, optionally fixing the
 * configuration directory on first use. They then fetch events with getBCGEvent, which creates a
 * default event for an unknown name. CreateNewEvent and DeleteEvent report their outcome as a
 * message string instead of throwing. Because the event table and path are static, they outlive
 * any one instance until finalize resets them.
 */
package net.belsania.common.jmon.eventconfig;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import net.belsania.common.jmon.monitor.BCGLogUtils;

public class BCGEvents {

	/**
	 * getConfigPath appends this name to the configured directory.
	 */
	private final String xmlConfigFileName = "BCGEventConfiguration.xml";

	private static final String DEFAULT_CONFIG_FILE_PATH = "properties";

	private static final int DEFAULT_GENERAL_TRANS_TIME_LIMIT = 200;
	private static final int DEFAULT_CREDIT_CARD_TRANS_TIME_LIMIT = 200;
	private static final String DEFAULT_ETL_LOG_FILE_PATH = ".";
	private static final int DEFAULT_ETL_LOG_INTERVAL = 200;
	private static final String DEFAULT_ETL_LOG_INTERVAL_REFERENCE_TIME = "24:00";

	/**
	 * Static, so setConfigPath can change it before the singleton exists.
	 */
	private static String strConfigFilePath = DEFAULT_CONFIG_FILE_PATH;

	// transaction time limit (for events)
	private int iGeneralTransactionTimeLimit = DEFAULT_GENERAL_TRANS_TIME_LIMIT;
	private int iCreditCardTransactionTimeLimit = DEFAULT_CREDIT_CARD_TRANS_TIME_LIMIT;

	// ETL Specific
	private String sETLLogFilePath = DEFAULT_ETL_LOG_FILE_PATH;
	private int iWriteEventLogInterval = DEFAULT_ETL_LOG_INTERVAL;
	private String sWriteEventLogIntervalReferenceTime = DEFAULT_ETL_LOG_INTERVAL_REFERENCE_TIME;

	/**
	 * Shared by all callers and keyed by event name; the static EventLookup reads it without
	 * needing an instance.
	 */
	private static Hashtable eventTable = new Hashtable();

	private static BCGEvents refBCGEvents;

	private BCGEvents() {

	}

	/**
	 * Cleanup runs only while a singleton reference is held: it empties the shared table and
	 * restores the default path, so a later getBCGEvents starts fresh.
	 */
	protected synchronized void finalize() throws Throwable {
		//
		// On destruction of object, also destroy referenced objects
		//
		if (refBCGEvents != null) {
			if (eventTable != null) {
				eventTable.clear();
			}

			// Set static values back to initialized state
			strConfigFilePath = DEFAULT_CONFIG_FILE_PATH;
			refBCGEvents = null;
		}
		super.finalize();
	}

	/*
	 * ##################################################### ## Self-Reference
	 * a la Singleton ## Ensure one and only one function to ## get data
	 * #####################################################
	 */
	public static synchronized BCGEvents getBCGEvents() {
		if (null == refBCGEvents) {
			refBCGEvents = new BCGEvents();
		}
		return refBCGEvents;
	}

	/**
	 * The path applies only when this call creates the instance; once the instance exists, the
	 * argument is ignored.
	 */
	public static synchronized BCGEvents getBCGEvents(String sCfgPath) {
		if (null == refBCGEvents) {
			// Call setter method with synchronization lock
			setConfigPath(sCfgPath);

			refBCGEvents = new BCGEvents();
		}
		return refBCGEvents;
	}

	/**
	 * Refusing to clone keeps a second instance from being made outside getBCGEvents.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	// Insert one entry into the event table
	private synchronized void EventInsert(BCGEvent evt) {
		eventTable.put(evt.getEventName(), evt);
	}

	// Look up event by name
	public static synchronized BCGEvent EventLookup(String sEventName) {
		return (BCGEvent) eventTable.get(sEventName);
	}

	public void DumpObject() {
		if (BCGLogUtils.isTrace()) {
			BCGLogUtils.recordLoggingTrace(new String[] { "Dumping Events" });

			Enumeration e = eventTable.elements();
			while (e.hasMoreElements()) {
				((BCGEvent) e.nextElement()).DumpObject();
			}

			BCGLogUtils.recordLoggingTrace(new String[] { "" });
			BCGLogUtils.recordLoggingTrace(new String[] { "Done dumping Events" });
		}
	}

	@SuppressWarnings("rawtypes")
	public BCGEvent getBCGEvent(String sEventName) {
		// The first read runs without the lock; on a miss the lookup is repeated under the lock,
		// so two callers cannot both insert a new event for the same name.
		BCGEvent bcgiEvent = (BCGEvent) eventTable.get(sEventName);

		if (bcgiEvent == null) {
			synchronized (this) {
				bcgiEvent = (BCGEvent) eventTable.get(sEventName);
				if (bcgiEvent == null) {
					// An unknown name yields a new event with default settings, which is stored
					// and then returned.
					bcgiEvent = new BCGEvent(sEventName);
					if (bcgiEvent != null)
						EventInsert(bcgiEvent);
					return bcgiEvent;
				} else
					return bcgiEvent;
			}
		}

		return bcgiEvent;
	}

	@SuppressWarnings("rawtypes")
	public synchronized String CreateNewEvent(String sEventName) {
		BCGEvent bcgiEvent = (BCGEvent) eventTable.get(sEventName);

		if (bcgiEvent != null) {
			StringBuffer buf = new StringBuffer();

			buf.append("Event already exists with name: ");
			buf.append(sEventName);

			return buf.toString();
		} else {
			bcgiEvent = new BCGEvent(sEventName);

			if (bcgiEvent != null) {
				EventInsert(bcgiEvent);
				StringBuffer buf = new StringBuffer();

				buf.append("New event created with name: ");
				buf.append(sEventName);

				return buf.toString();
			} else {
				return "No event created";
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public synchronized String DeleteEvent(String sEventName) {
		BCGEvent bcgiEvent = (BCGEvent) eventTable.get(sEventName);

		if (bcgiEvent == null) {
			StringBuffer buf = new StringBuffer();
			buf.append("No event with name: ");
			buf.append(sEventName);
			buf.append(". No deletion performed");

			return buf.toString();
		}

		// Only the table entry is removed; this method does not touch the event's limits or any
		// managed objects.
		eventTable.remove(sEventName);
		StringBuffer buf = new StringBuffer();

		buf.append("Deleted event: ");
		buf.append(sEventName);

		return buf.toString();
	}

	/*
	 * ##################################################### ## Method to Get
	 * Transaction Time Limit (General) ##
	 * #####################################################
	 */
	public int getGeneralTransactionTimeLimit() {
		return iGeneralTransactionTimeLimit;
	}

	/*
	 * ##################################################### ## Method to Set
	 * Transaction Time Limit (General) ##
	 * #####################################################
	 */
	public synchronized void setGeneralTransactionTimeLimit(int iVal) {
		iGeneralTransactionTimeLimit = iVal;

		if (BCGLogUtils.isTrace()) {
			BCGLogUtils.recordLoggingTrace(new String[] {
					"GeneralTransactionTimeLimit size now ",
					String.valueOf(iGeneralTransactionTimeLimit) });
		}
	}

	public static synchronized void setConfigPath(String sCfgPath) {
		// A null path is ignored and the current path is kept.
		if (null != sCfgPath) {
			strConfigFilePath = sCfgPath;
		}
	}

	public static synchronized void setConfigPathIfNotSet(String sCfgPath) {
		// set the path only if the singleton has not been created yet,
		// otherwise ignore this call
		if (null == refBCGEvents) {
			setConfigPath(sCfgPath);
		}
	}

	public synchronized String getConfigPath() {
		// A separator is added only when the path lacks a trailing one, so "conf/" on a system
		// whose separator is '/' gives "conf/BCGEventConfiguration.xml", and "properties" gives
		// the same shape with a separator inserted.
		if (strConfigFilePath.endsWith(File.separator)) {
			StringBuffer buf = new StringBuffer();

			buf.append(strConfigFilePath);
			buf.append(xmlConfigFileName);
			return buf.toString();
		}

		StringBuffer buf = new StringBuffer();

		buf.append(strConfigFilePath);
		buf.append(File.separator);
		buf.append(xmlConfigFileName);

		return buf.toString();
	}

	public int getCreditCardTransactionTimeLimit() {
		return iCreditCardTransactionTimeLimit;
	}

	public synchronized void setCreditCardTransactionTimeLimit(
			int creditCardTransactionTimeLimit) {
		iCreditCardTransactionTimeLimit = creditCardTransactionTimeLimit;
	}

	public int getWriteEventLogInterval() {
		return iWriteEventLogInterval;
	}

	public synchronized void setWriteEventLogInterval(int writeEventLogInterval) {
		iWriteEventLogInterval = writeEventLogInterval;
	}

	public synchronized String getETLLogFilePath() {
		return sETLLogFilePath;
	}

	public synchronized void setETLLogFilePath(String logFilePath) {
		sETLLogFilePath = logFilePath;
	}

	public synchronized String getWriteEventLogIntervalReferenceTime() {
		return sWriteEventLogIntervalReferenceTime;
	}

	public synchronized void setWriteEventLogIntervalReferenceTime(
			String writeEventLogIntervalReferenceTime) {
		sWriteEventLogIntervalReferenceTime = writeEventLogIntervalReferenceTime;
	}
}
