/*
 * Appends timestamps as text to a StringBuffer and caches two already-formatted prefixes, one up
 * to the minute and one up to the second. Repeated calls within the same span copy those cached
 * characters instead of querying the Calendar. Every constructor fixes the time zone of a single
 * Calendar, GMT when none is given, and sizes both caches. Calls on one instance share that
 * Calendar and the caches without synchronization.
 */
package net.belsania.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DatetimeFormatter {

	protected Calendar calendar;
	protected long lastTimeSec = 0L;
	protected char[] lastTimeStringSec = null;
	protected long lastTimeMin = 0L;
	protected char[] lastTimeStringMin = null;
	/**
	 * This is the length of "MM/dd/yyyy HH:mm:" with a four-digit year; the seconds cache adds
	 * three for "ss.".
	 */
	protected int minLength = 17;
	
	public DatetimeFormatter() {
		this.calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")) ;
		lastTimeStringMin = new char[minLength];
		lastTimeStringSec = new char[minLength + 3];
	}

	public DatetimeFormatter(java.util.TimeZone timeZone) {
		this.calendar = Calendar.getInstance(timeZone) ;
		lastTimeStringMin = new char[minLength];
		lastTimeStringSec = new char[minLength + 3];
	}

	public DatetimeFormatter(String timeZone) {
		this.calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone)) ;
		lastTimeStringMin = new char[minLength];
		lastTimeStringSec = new char[minLength + 3];
	}

	// Appends the time as MM/dd/yyyy HH:mm:ss.SSS, reusing the cached text
	// when the second has not changed since the last call.
	public StringBuffer formatDatetime(long datetime, StringBuffer sbuf) {

		if (sbuf == null)
			sbuf = new StringBuffer();

		int millis = (int)(datetime % 1000L);
		// lastTimeSec holds the whole-second instant last formatted. Calls at 1000123 and then
		// 1000456 both reduce to 1000000, so the second call appends the cached 20 characters plus
		// "456".
		if ((datetime - millis) != lastTimeSec) {

			// Only text appended from start onward is copied into the caches, so whatever sbuf
			// already held stays out of them.
			int start = sbuf.length();
			int secss = (int)(datetime - millis) % 60;

			// The Calendar is set and the minute prefix rebuilt only when this key differs from
			// lastTimeMin; otherwise the cached 17 characters are appended.
			if ((datetime - millis - secss) != lastTimeMin) {

				calendar.setTimeInMillis(datetime);
				String month;
				switch (calendar.get(Calendar.MONTH)) {
					case Calendar.JANUARY: month = "01/"; break;
					case Calendar.FEBRUARY: month = "02/"; break;
					case Calendar.MARCH: month = "03/"; break;
					case Calendar.APRIL: month = "04/"; break;
					case Calendar.MAY: month = "05/"; break;
					case Calendar.JUNE: month = "06/"; break;
					case Calendar.JULY: month = "07/"; break;
					case Calendar.AUGUST: month = "08/"; break;
					case Calendar.SEPTEMBER: month = "09/"; break;
					case Calendar.OCTOBER: month = "10/"; break;
					case Calendar.NOVEMBER: month = "11/"; break;
					case Calendar.DECEMBER: month = "12/"; break;
					default: month = "NA/"; break;
				}
				sbuf.append(month);
				int day = calendar.get(Calendar.DAY_OF_MONTH);			
				if(day < 10)
					sbuf.append('0');
				sbuf.append(day);
				sbuf.append("/");

				int year = calendar.get(Calendar.YEAR);
				sbuf.append(year);
				sbuf.append(' ');
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				if(hour < 10)
					sbuf.append('0');
				sbuf.append(hour);
				sbuf.append(':');

				int mins = calendar.get(Calendar.MINUTE);
				if(mins < 10)
					sbuf.append('0');
				sbuf.append(mins);
				sbuf.append(':');
				sbuf.getChars(start, sbuf.length(), lastTimeStringMin, 0);
				lastTimeMin = datetime - millis - secss;

			} else {
				
				sbuf.append(lastTimeStringMin);

			}

			int secs = calendar.get(Calendar.SECOND);
			if(secs < 10)
				sbuf.append('0');

			sbuf.append(secs);
			sbuf.append('.');
			sbuf.getChars(start, sbuf.length(), lastTimeStringSec, 0);
			lastTimeSec = datetime - millis;
			
		} else {

			sbuf.append(lastTimeStringSec);

		}

		// Pads milliseconds to three digits, so 7 becomes 007 and 45 becomes 045.
		if (millis < 100)
			sbuf.append('0');
		if (millis < 10)
			sbuf.append('0');
		sbuf.append(millis);
		
		return sbuf;
		
	}

}
