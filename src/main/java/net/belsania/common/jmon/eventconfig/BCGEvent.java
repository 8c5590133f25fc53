/*
 * Holds the configuration of one monitored event. It stores the alarm action, whether alarms go
 * out over SNMP, a severity, alarm data that is checked as a trap OID while SNMP is on, free text,
 * an optional transaction time limit, and a set of limits keyed by start hour. Setters normalise
 * or reject input, so the action is always one of the four STR_ALARM_ constants. getEventLimit
 * picks the limit in force at a given time of day, and the transaction-time methods compare a
 * measured time with the configured limit. Adding a limit from its parts also registers it with
 * ManagedObjects, and removing one unregisters it.
 */
package net.belsania.common.jmon.eventconfig;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import net.belsania.common.jmon.monitor.BCGConfigBean;
import net.belsania.common.jmon.monitor.BCGConfigEvents;
import net.belsania.common.jmon.monitor.BCGLevel;
import net.belsania.common.jmon.monitor.BCGLogUtils;
import net.belsania.common.jmon.monitor.ManagedObjects;

/**
 * Scalar fields are guarded by the event's own lock, while limitTable is guarded by its own
 * monitor, so table reads such as limitLookup do not wait on the event lock.
 */
public class BCGEvent extends BCGConfigBean {
	//	Alarm actions for an event
	public static final String STR_ALARM_NEVER = "NoAlarm";
	public static final String STR_ALARM_IF_NOT_EXCEEDS = "AlarmIfNotExceeds";
	public static final String STR_ALARM_IF_COUNT_EXCEEDS = "AlarmIfExceeds";
	public static final String STR_ALARM_ALWAYS = "AlarmAlways";

	public static final String SEVERITY_WARNING = "WARNING";
	public static final String SEVERITY_NONE = "NONE";
	public static final String SEVERITY_EMPTY = "";

	/**
	 * Marks that no transaction time limit is set; isTxTimeExceeded and checkTxTimeExceeded never
	 * report an excess while it is in place.
	 */
	static final long NO_TRANS_TIME_LIMIT = -1;

	/**
	 * Starts as "Default", the one value from which setEventName allows a rename.
	 */
	private String eventName;
	private String eventAction;
	private boolean alarmUsingSNMP;
	private String severity;
	/**
	 * Trap number or OID; it is validated through ManagedObjects only while SNMP alarms are on.
	 */
	private String alarmData;
	private String text;

	private long transactionTimeLimit;

	/**
	 * Maps a limit's "hh:00" start time string to its BCGEventLimit, with at most one limit per
	 * start time.
	 */
	private TreeMap limitTable;

	public BCGEvent() {
		init();
	}

	public BCGEvent(String sName) {
		init();

		this.eventName = sName;
	}

	public BCGEvent(String sName, boolean send, String action, String severity)
			throws Exception {
		init();

		this.eventName = sName;
		this.alarmUsingSNMP = send;
		// An action matching none of the four names, compared without case, leaves the NoAlarm
		// default from init instead of throwing as setEventAction does; a null action throws
		// NullPointerException.
		if (action.equalsIgnoreCase(STR_ALARM_NEVER))
			this.eventAction = STR_ALARM_NEVER;
		else if (action.equalsIgnoreCase(STR_ALARM_IF_NOT_EXCEEDS))
			this.eventAction = STR_ALARM_IF_NOT_EXCEEDS;
		else if (action.equalsIgnoreCase(STR_ALARM_IF_COUNT_EXCEEDS))
			this.eventAction = STR_ALARM_IF_COUNT_EXCEEDS;
		else if (action.equalsIgnoreCase(STR_ALARM_ALWAYS))
			this.eventAction = STR_ALARM_ALWAYS;

		// Severity goes through setSeverity, so an unknown value makes the constructor throw.
		setSeverity(severity);
	}

	/**
	 * Sets every field to its default; each constructor calls it first so that its later
	 * assignments override these values.
	 */
	private void init() {
		this.eventName = "Default";
		this.eventAction = STR_ALARM_NEVER;
		this.alarmUsingSNMP = false;
		severity = BCGLevel.WARN.toString();
		this.alarmData = "";
		this.text = "";

		this.limitTable = new TreeMap(new StringComparator());
		this.transactionTimeLimit = NO_TRANS_TIME_LIMIT;
	}

	/**
	 * Builds the comma-separated list of valid actions used in the setEventAction error message.
	 */
	private String getAllEventActions() {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(STR_ALARM_NEVER);
		sbuf.append(", ");
		sbuf.append(STR_ALARM_IF_NOT_EXCEEDS);
		sbuf.append(", ");
		sbuf.append(STR_ALARM_IF_COUNT_EXCEEDS);
		sbuf.append(", ");
		sbuf.append(STR_ALARM_ALWAYS);

		return sbuf.toString();
	}

	/**
	 * The limit is built and validated first, so a bad time throws before anything changes; it is
	 * registered with ManagedObjects only after the table insert succeeds, so a duplicate start
	 * time is never registered.
	 */
	public synchronized void addLimit(String sLimitTime, int iPegLimit,
			int iMinutes) throws Exception {
		BCGEventLimit lim = new BCGEventLimit(sLimitTime, iPegLimit, iMinutes);
		addLimit(lim);
		ManagedObjects.addEventLimit(this, lim);
	}

	/**
	 * Rejects a second limit with the same start time rather than replacing it; this overload does
	 * not register the limit with ManagedObjects.
	 */
	public void addLimit(BCGEventLimit lim) throws Exception {
		synchronized (limitTable) {
			if (limitTable.containsKey(lim.getLimitTime())) {
				throw new Exception("Limit already exists.");
			} else
				limitTable.put(lim.getLimitTime(), lim);
		}
	}

	/**
	 * The managed object is removed after the table lock is released; if that removal throws, the
	 * limit is already gone from the table.
	 */
	public synchronized void removeLimit(String sLimitTime) throws Exception {
		BCGEventLimit lim = null;
		synchronized (limitTable) {
			if (!limitTable.containsKey(sLimitTime)) {
				throw new Exception("Limit not found.");
			} else {
				lim = (BCGEventLimit) limitTable.remove(sLimitTime);
			}
		}

		if (lim != null) {
			lim.removeLimitManagedObject();
		}
	}

	public BCGEventLimit limitLookup(String sLimitTime) {
		BCGEventLimit lim = null;
		synchronized (limitTable) {
			lim = (BCGEventLimit) limitTable.get(sLimitTime);
		}

		return lim;
	}

	/**
	 * Returns the limit whose start time is the latest one strictly before the given time of day,
	 * or null if there is none.
	 */
	public BCGEventLimit getEventLimit(Calendar time) {
		BCGEventLimit limit = null;

		// Formats the time as zero-padded "HH:MM" so that string comparison with the "hh:00" keys
		// follows clock order; 9:05 becomes "09:05".
		StringBuffer buf = new StringBuffer(8);
		int hours = time.get(Calendar.HOUR_OF_DAY);
		if (hours < 10)
			buf.append("0");
		buf.append(hours);
		buf.append(":");

		int mins = time.get(Calendar.MINUTE);
		if (mins < 10)
			buf.append("0");
		buf.append(mins);

		String strTime = buf.toString();

		synchronized (limitTable) {
			Iterator i = limitTable.keySet().iterator();
			while (i.hasNext()) {
				String limitStartTime = (String) i.next();
				// The key must be strictly earlier: with keys "00:00", "08:00" and "17:00", a time
				// of 08:00 selects "00:00", 08:01 selects "08:00", and 00:00 selects nothing.
				// Keeping a running maximum makes the result independent of the map's iteration
				// order.
				if (limitStartTime.compareTo(strTime) < 0) {
					if (limit == null)
						limit = limitLookup(limitStartTime);
					else {
						if (limit.getLimitTime().compareTo(limitStartTime) < 0)
							limit = limitLookup(limitStartTime);
					}
				}
			}

			return limit;
		}
	}

	/*
	 * ##################################################### ## Getter Methods
	 * ---------------------------------------------------- ## Can be called
	 * directly without class lock ## ##
	 * #####################################################
	 */
	public boolean isAlarmUsingSNMP() {
		return this.alarmUsingSNMP;
	}

	/*
	 * ##################################################### ## Synch Getter
	 * Methods ---------------------------------------------------- ## Must
	 * acquire class lock before call for data consistency ## ##
	 * #####################################################
	 */
	public synchronized boolean isAlarmAlways() {
		// Case is ignored, though the setters store only the constant's own spelling.
		return this.eventAction.equalsIgnoreCase(STR_ALARM_ALWAYS);
	}

	/**
	 * A 10-character value is read as a dotted form. Digits at positions 0, 2, 4, 6 and 7 give the
	 * number, so "1.2.3.45.6" gives 12345 and the last character is ignored. A non-digit at those
	 * positions throws NumberFormatException. Null alarm data gives -1.
	 */
	public synchronized int getTrapNumberAsInt() {
		if (this.alarmData == null) {
			return -1;
		} else if (10 == this.alarmData.length()) {
			int i = 0;
			i += (new Integer(new Character(this.alarmData.charAt(0))
					.toString()).intValue() * 10000);
			i += (new Integer(new Character(this.alarmData.charAt(2))
					.toString()).intValue() * 1000);
			i += (new Integer(new Character(this.alarmData.charAt(4))
					.toString()).intValue() * 100);
			i += (new Integer(new Character(this.alarmData.charAt(6))
					.toString()).intValue() * 10);
			i += (new Integer(new Character(this.alarmData.charAt(7))
					.toString()).intValue());
			return i;
		} else if (this.alarmData.indexOf('.') == -1) {
			int i = 0;
			try {
				i = (new Integer(this.alarmData)).intValue();
			} catch (NumberFormatException e) {
				i = -1;
			}

			return i;
		}
		// A dotted value of any length other than 10 gives -1.
		return -1;
	}

	/*
	 * ##################################################### ## Setter Methods
	 * ---------------------------------------------------- ## Must acquire
	 * class lock before call for data consistency ## ##
	 * #####################################################
	 */
	public synchronized String getEventName() {
		return this.eventName;
	}

	public synchronized void setEventName(String name) throws Exception {
		// Renaming is allowed only while the name is still "Default"; an event that already has a
		// name throws.
		if (this.eventName.equals("Default"))
			this.eventName = name;
		else
			throw new Exception("Existing Event name cannot be changed.");
	}

	public synchronized String getAlarmData() {
		return this.alarmData;
	}

	public synchronized void setAlarmData(String sTrapNo) throws Exception {
		// The OID is checked only when SNMP alarms are on and the value is non-empty; with SNMP
		// off, any value including null is stored. Together with setAlarmUsingSNMP, this checks
		// non-empty data whichever of the two is set first.
		if (alarmUsingSNMP && (sTrapNo != null) && (sTrapNo.length() > 0)) {
			if (!ManagedObjects.validateTrapOID(sTrapNo))
				throw new Exception("Invalid alarmData (trap OID)");
		}

		this.alarmData = sTrapNo;
	}

	public synchronized void setAlarmUsingSNMP(boolean bSend) throws Exception {
		// Existing alarm data is validated only on the switch from off to on, because data stored
		// while SNMP was off was never checked.
		if (!this.alarmUsingSNMP && bSend && alarmData != null
				&& alarmData.length() > 0) {
			if (!ManagedObjects.validateTrapOID(alarmData))
				throw new Exception("Invalid alarmData (trap OID)");
		}

		this.alarmUsingSNMP = bSend;
	}

	public synchronized String getEventAction() {
		return this.eventAction;
	}

	public synchronized void setEventAction(String sAction) throws Exception {
		// Stores the constant's own spelling, so "alarmalways" is kept as "AlarmAlways"; an
		// unknown action throws with the list of valid ones and leaves the current action
		// unchanged.
		if (sAction.equalsIgnoreCase(STR_ALARM_NEVER))
			this.eventAction = STR_ALARM_NEVER;
		else if (sAction.equalsIgnoreCase(STR_ALARM_IF_NOT_EXCEEDS))
			this.eventAction = STR_ALARM_IF_NOT_EXCEEDS;
		else if (sAction.equalsIgnoreCase(STR_ALARM_IF_COUNT_EXCEEDS))
			this.eventAction = STR_ALARM_IF_COUNT_EXCEEDS;
		else if (sAction.equalsIgnoreCase(STR_ALARM_ALWAYS))
			this.eventAction = STR_ALARM_ALWAYS;
		else {
			StringBuffer buf = new StringBuffer();
			buf.append("Invalid Event Action. Valid values are:");
			buf.append(getAllEventActions());
			throw new Exception(buf.toString());
		}
	}

	public synchronized String getSeverity() {
		return this.severity;
	}

	public synchronized void setSeverity(String sSeverity) throws Exception {
		// A value BCGLevel accepts is stored upper-cased; "WARNING" maps to the WARN name, and
		// "NONE" or an empty string maps to OFF, which isLogEvent reads as not logged.
		if (BCGLevel.isBCGLevel(sSeverity)) {
			severity = sSeverity.toUpperCase();
		}

		else if (sSeverity.equalsIgnoreCase(SEVERITY_WARNING))
			severity = BCGLevel.WARN.toString();

		else if (sSeverity.equalsIgnoreCase(SEVERITY_NONE)
				|| sSeverity.equalsIgnoreCase(SEVERITY_EMPTY)) {
			severity = BCGLevel.OFF.toString();
		} else {
			StringBuffer buf = new StringBuffer();
			buf.append("Invalid Severity. Valid values are:");
			buf.append(BCGLevel.getAllBCGLevels());
			throw new Exception(buf.toString());
		}
	}

	public synchronized void setTransactionTimeLimit(long limit) {
		this.transactionTimeLimit = limit;
	}

	public synchronized long getTransactionTimeLimit() {
		return this.transactionTimeLimit;
	}

	/**
	 * Writes the dump to the trace log only when tracing is on; dumpObjectTest returns the same
	 * text without logging.
	 */
	public void DumpObject() {
		if (BCGLogUtils.isTrace()) {
			BCGLogUtils.recordLoggingTrace(new String[] { dumpObject() });
		}
	}

	public String dumpObjectTest() {
		return dumpObject();
	}

	protected String dumpObject() {
		final String nl = System.getProperty("line.separator");

		StringBuffer buf = new StringBuffer();

		buf.append(nl);
		buf.append("\t");
		buf.append(eventName);
		buf.append(nl);
		buf.append("\t  Action:\t");
		buf.append(eventAction);
		buf.append(nl);
		buf.append("\t  SendAlarm:\t");
		buf.append(String.valueOf(alarmUsingSNMP));
		buf.append(nl);
		buf.append("\t  Severity:\t");
		buf.append(severity);
		buf.append(nl);
		buf.append("\t  Alarm:\t\t");
		buf.append(alarmData);
		buf.append(nl);
		buf.append("\t  Text:\t\t");
		buf.append(text);
		buf.append(nl);

		// Limits are listed in limitTable's iteration order, each one formatted by
		// BCGEventLimit.toString.
		synchronized (limitTable) {
			buf.append("\t  Number of limits: ");
			buf.append(String.valueOf(limitTable.size()));
			buf.append(nl);

			if (limitTable.size() > 0) {
				Iterator i = limitTable.values().iterator();
				while (i.hasNext()) {
					BCGEventLimit lim = (BCGEventLimit) i.next();
					buf.append(lim.toString());
					buf.append(nl);
				}
			}
		}

		return buf.toString();
	}

	public String getText() {
		// A null text, possible after setText(null), reads back as an empty string.
		if (text == null)
			return "";

		return text;
	}

	public void setText(String sText) {
		text = sText;
	}

	public boolean isTxTimeExceeded(long txTime) {
		long eventTxTimeLimit = this.getTransactionTimeLimit();
		// The limit must be strictly exceeded: with a limit of 200, a time of 250 returns true and
		// 200 returns false; an unset limit never counts as exceeded.
		if (eventTxTimeLimit != BCGEvent.NO_TRANS_TIME_LIMIT) {
			if (txTime > eventTxTimeLimit) {
				return true;
			}
			else {
				return false;
			}
		} else {
			// transaction time not exceeded, because it's not set
			return false;
		}
	}

	/**
	 * Returns the amount by which the time passes the limit, as a float: a limit of 200 and a time
	 * of 250 give 50.0, while no excess or no limit gives 0.
	 */
	public float checkTxTimeExceeded(long txTime) {
		float diff = 0;
		long txTimeLimit = this.getTransactionTimeLimit();

		if (txTimeLimit != BCGEvent.NO_TRANS_TIME_LIMIT) {
			if (txTime > txTimeLimit) {
				diff = txTime - txTimeLimit;
			}
		}

		return diff;
	}

	/**
	 * Removes the event from BCGConfigEvents under its managed key and throws if that call reports
	 * failure.
	 */
	public synchronized void removeEvent() throws Exception {
		String key = this.getManagedKey();

		if (!BCGConfigEvents.removeEvent(key))
			throw new Exception("Unable to remove event");
	}

	public boolean isLogEvent() {
		// Only the OFF severity, compared without case, stops the event from being logged.
		if (severity.equalsIgnoreCase(BCGLevel.OFF.toString()))
			return false;

		return true;
	}
}
