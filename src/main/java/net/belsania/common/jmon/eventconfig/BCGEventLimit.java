/*
 * Describes one limit of an event: the hour at which it starts, stored as "hh:00", plus a peg
 * limit and a minute count that are kept without checks. BCGEvent keys its limit table by
 * getLimitTime and calls removeLimitManagedObject to unregister the limit from ManagedObjects when
 * it is dropped.
 */
package net.belsania.common.jmon.eventconfig;

import net.belsania.common.jmon.monitor.BCGConfigBean;
import net.belsania.common.jmon.monitor.BCGLogUtils;
import net.belsania.common.jmon.monitor.ManagedObjects;

public class BCGEventLimit extends BCGConfigBean {
	/**
	 * Holds "00:00:00" until setLimitTime succeeds, a form that setLimitTime itself never
	 * produces.
	 */
	private String limitTime = "00:00:00";
	private int pegLimit = 1;
	private int minutes = 1;
	private int hours = 0;

	public BCGEventLimit() {
	}

	public BCGEventLimit(String sLimitTime, int iPegLimit, int iMinutes)
			throws Exception {
		setLimitTime(sLimitTime);
		setPegLimit(iPegLimit);
		setMinutes(iMinutes);
	}

	/**
	 * Accepts "h", "hh" or "hh:00" and normalises the hour to two digits, so "7" and "07:00" both
	 * give "07:00". "7:30" and "24" throw, a non-numeric hour throws NumberFormatException from
	 * parseInt, and three parts such as "7:00:00" are rejected.
	 */
	public void setLimitTime(String sLimitTime) throws Exception {
		String[] parts = sLimitTime.split(":");

		if (parts.length == 2) {
			if (!parts[1].equalsIgnoreCase("00"))
				throw new Exception("Invalid time format. (\"hh:00\", \"h\", \"hh\")");
		}

		if (parts.length > 0 && parts.length <= 2) {
			int iHours = Integer.parseInt(parts[0]);
			if (iHours < 0 || iHours >= 24) {
				// On a bad hour, hours and limitTime both keep their previous values.
				throw new Exception("Invalid time. (0 - 23)");
			} else {
				hours = iHours;
				StringBuffer buf = new StringBuffer();
				if (hours < 10)
					buf.append("0");
				buf.append(hours);
				buf.append(":00");

				limitTime = buf.toString();
			}
		} else {
			throw new Exception("Invalid time.");
		}
	}

	public String getLimitTime() {
		return limitTime;
	}

	public int getHours() {
		return hours;
	}

	public int getPegLimit() {
		return pegLimit;
	}

	public void setPegLimit(int iPegLimit) {
		pegLimit = iPegLimit;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int iMinutes) {
		minutes = iMinutes;
	}

	public void DumpObject() {
		if (BCGLogUtils.isTrace()) {
			final String nl = System.getProperty("line.separator");

			BCGLogUtils.recordLoggingTrace(new String[] { "\t\tTime: \t\t",
					this.limitTime, nl, "\t\t  PegLimit:\t",
					String.valueOf(this.pegLimit), nl, "\t\t  Minutes:\t",
					String.valueOf(this.minutes) });
		}
	}

	void removeLimitManagedObject() throws Exception {
		ManagedObjects.removeManagedObject(getManagedKey(),
				getPersistentStorage());
	}

	public String toString() {
		final String nl = System.getProperty("line.separator");

		StringBuffer buf = new StringBuffer();

		buf.append("\t\tTime: \t\t");
		buf.append(limitTime);
		buf.append(nl);
		buf.append("\t\t  PegLimit:\t");
		buf.append(String.valueOf(pegLimit));
		buf.append(nl);
		buf.append("\t\t  Minutes:\t");
		buf.append(String.valueOf(minutes));

		return buf.toString();
	}
}
