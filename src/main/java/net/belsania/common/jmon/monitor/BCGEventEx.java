/*
 * Keeps running counts for one configured event, per application name and carrier code plus an
 * overall total, and decides when those counts break the event's alarm rule. processEvent counts
 * each incoming message and checks the rules that fire on arrival. analyze is meant to be polled
 * and checks the rule that fires when too few events arrived. Both look up the limit for the
 * current time of day and act only when isExpired says a limit period has just ended. The
 * flushGroupEvents overloads drain the per-application counters into lines produced by an
 * ETLFileLayout. The shared calendar, totalCounters and eventsMap are guarded by locking on those
 * objects.
 */
package net.belsania.common.jmon.monitor;

import java.util.Calendar;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jmon.eventconfig.BCGEventLimit;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.QuietWriter;

public class BCGEventEx
{

	/**
	 * Once the total count passes this value, processEvent resets the total counters so they
	 * cannot grow without bound.
	 */
	static final int TOTAL_MAX_VALUE = 1000000;
    /**
     * Codes for the action strings parsed in the constructor; an unrecognised action leaves
     * actionEnum at 0, which matches no rule.
     */
    static final int ALARM_NEVER = 1;
    static final int ALARM_IF_NOT_EXCEEDS = 2;
    static final int ALARM_IF_COUNT_EXCEEDS = 3;
    static final int ALARM_ALWAYS = 4;
    private BCGEvent managedEvent;
    int actionEnum;
    CountersObject totalCounters;
    /**
     * Cleared by analyze each time a limit period ends.
     */
    boolean sentAlarm;
    private MapStringToMap eventsMap;
    /**
     * Reused for every limit lookup, so each setTimeInMillis and getEventLimit pair runs under a
     * lock on it.
     */
    private Calendar calendar;

    public BCGEventEx(BCGEvent event)
    {
        // A null event is replaced by a default BCGEvent, so managedEvent is never null
        // afterwards.
        if (event == null)
            managedEvent = new BCGEvent();
        else
            managedEvent = event;
        calendar = Calendar.getInstance();
        actionEnum = 0;
        totalCounters = new CountersObject();
        eventsMap = new MapStringToMap();
        sentAlarm = false;
        String sAction = managedEvent.getEventAction();
        // The matches are case-sensitive and exact.
        if (sAction.equals("NoAlarm"))
            actionEnum = ALARM_NEVER;
        else
        if (sAction.equals("AlarmIfNotExceeds"))
            actionEnum = ALARM_IF_NOT_EXCEEDS;
        else
        if (sAction.equals("AlarmIfExceeds"))
            actionEnum = ALARM_IF_COUNT_EXCEEDS;
        else
        if (sAction.equals("AlarmAlways"))
            actionEnum = ALARM_ALWAYS;
    }

    String getEventName()
    {
        return managedEvent.getEventName();
    }

    String getSeverity()
    {
        return managedEvent.getSeverity();
    }

    Level getLevel()
    {
        return BCGLevel.toLevel(managedEvent.getSeverity());
    }

    /**
     * Finds the application's carrier map, then that carrier's counters within it.
     */
    private CountersObject getEventCounters(String appName, String carrierCode)
    {
        MapStringToCounters ccMap = eventsMap.findCounterMap(appName);
        return ccMap.findCountersObj(carrierCode);
    }

    protected BCGEventLimit processEvent(long eventTime, BCGEventMessageObject eventObject, String appName)
    {
        if (BCGLogUtils.isTrace())
            BCGLogUtils.recordLoggingTrace(new String[] {
                "processEvent: ", eventObject.getEventID(), ",", appName, ",", eventObject.getCarrierCode()
            });
        // The counts are recorded before any limit check, so even a violating event is counted.
        CountersObject values = getEventCounters(new String(appName), new String(eventObject.getCarrierCode()));
        values.increment(eventTime, eventObject.getTransTime());
        incrementTotals(eventTime, eventObject.getTransTime());
        BCGEventLimit limit = null;
        synchronized(calendar)
        {
            calendar.setTimeInMillis(eventTime);
            limit = managedEvent.getEventLimit(calendar);
        }
        // The rule check runs only when a period has just ended, because && skips
        // isIncrementRuleViolated otherwise. With a null limit, isExpired is false, so no
        // violation is recorded even for AlarmAlways.
        if (isExpired(limit) && isIncrementRuleViolated(limit))
        {
            eventObject.limitViolated(true);
            totalCounters.recordViolation(managedEvent.getEventName(), limit);
        }
        if (totalCounters.getTotalCount() > TOTAL_MAX_VALUE)
            totalCounters.resetCounters();
        return limit;
    }

    private void incrementTotals(long eventTime, int transTime)
    {
        synchronized(totalCounters)
        {
            totalCounters.increment(eventTime, transTime);
        }
    }

    protected BCGEventLimit analyze()
    {
        boolean violated = false;
        BCGEventLimit limit = null;
        synchronized(calendar)
        {
            // Uses the wall clock, not an event time, because no event is involved when polling.
            calendar.setTimeInMillis(System.currentTimeMillis());
            limit = managedEvent.getEventLimit(calendar);
        }
        if (isExpired(limit))
        {
            if (isAnalyzeRuleViolated(limit))
            {
                violated = true;
                totalCounters.recordViolation(managedEvent.getEventName(), limit);
            }
            // Cleared at every period boundary, whether or not the rule was broken.
            sentAlarm = false;
        }
        if (violated)
            return limit;
        else
            return null;
    }

    /**
     * True when the current minute, counted from the start of the limit's hour, is a multiple of
     * the limit's minutes. For example, with hours 8 and minutes 15, at 9:30 the count is 1*60+30
     * = 90 and 90 % 15 = 0, giving true, while at 9:31 it is 91, giving false. A null limit or a
     * minutes value of 0 gives false.
     */
    private boolean isExpired(BCGEventLimit limit)
    {
        if (limit != null)
        {
            int nMinutes = limit.getMinutes();
            if (nMinutes != 0)
            {
                Calendar now = Calendar.getInstance();
                // Before the limit's hour
                // the value is negative, but an exact multiple still has remainder 0.
                int hourDiff = now.get(Calendar.HOUR_OF_DAY) - limit.getHours();
                int minutes = hourDiff * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                if (minutes % nMinutes == 0)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Violated when an AlarmIfNotExceeds event was counted at least once but fewer times than the
     * peg limit. A null limit makes nLimit 0, so it is never violated. The count is reset for
     * every action.
     */
    private boolean isAnalyzeRuleViolated(BCGEventLimit limit)
    {
        int nLimit = 0;
        if (limit != null)
            nLimit = limit.getPegLimit();
        int count = totalCounters.resetCurrentTimes();
        if (actionEnum == ALARM_IF_NOT_EXCEEDS && count > 0 && count < nLimit)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * AlarmAlways breaks the rule on every call, even with a null limit. AlarmIfExceeds breaks it
     * when the count taken from resetCurrentTimes is above the peg limit. For example, a peg limit
     * of 100 with a count of 101 gives true, and 100 gives false. The count is taken and reset
     * only on the AlarmIfExceeds path.
     */
    private boolean isIncrementRuleViolated(BCGEventLimit limit)
    {
        if (actionEnum == ALARM_ALWAYS)
        {
            return true;
        }
        if (limit == null || actionEnum != ALARM_IF_COUNT_EXCEEDS)
        {
            return false;
        }
        int count = totalCounters.resetCurrentTimes();
        if (count > 0 && count > limit.getPegLimit())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears the current counter of the total and of every application and carrier entry. The map
     * entries themselves are kept.
     */
    protected void resetCurrentCounters()
    {
        totalCounters.resetCurrentCounter();
        Object appNames[] = eventsMap.mapKeys();
        for (int i = 0; i < appNames.length; i++)
        {
            MapStringToCounters ccMap = (MapStringToCounters)eventsMap.get(appNames[i]);
            if (ccMap != null)
            {
                Object cc[] = ccMap.mapKeys();
                for (int j = 0; j < cc.length; j++)
                {
                    CountersObject counters = (CountersObject)ccMap.get(cc[j]);
                    if (counters != null)
                        counters.resetCurrentCounter();
                }

            }
        }

    }

    /**
     * Drains the counters with one output line per application and carrier pair. Each
     * application's group id comes from groupNameFormat and the application name. Every entry is
     * removed from the maps as it is written, and a null line from the layout is skipped without
     * output.
     */
    protected void flushGroupEvents(String groupNameFormat, ETLFileLayout layout, QuietWriter qw)
    {
        if (layout == null)
            return;
        Object moduleNames[] = eventsMap.mapKeys();
        for (int i = 0; i < moduleNames.length; i++)
        {
            MapStringToCounters ccMap = null;
            synchronized(eventsMap)
            {
                // Detaching the whole application map under the lock means events counted after
                // this point are not written by this flush.
                ccMap = (MapStringToCounters)eventsMap.remove(moduleNames[i]);
            }
            if (ccMap != null)
            {
                Object cc[] = ccMap.mapKeys();
                String groupId = BCGLogUtils.formatGroupId(groupNameFormat, (String)moduleNames[i]);
                for (int j = 0; j < cc.length; j++)
                {
                    String eventStr = layout.formatFileLine(managedEvent.getEventName(), groupId, (String)cc[j], (CountersObject)ccMap.remove(cc[j]));
                    if (eventStr != null)
                    {
                        qw.write(eventStr);
                        qw.write(Layout.LINE_SEP);
                    }
                }

            }
        }

    }

    /**
     * Drains every application's counters under one groupId and merges entries for the same
     * carrier code across applications. The first entry found is moved into map, and later ones
     * are folded into it with add. For example, carrier X seen under applications A and B yields
     * one line for X.
     */
    protected void flushGroupEvents(ETLFileLayout layout, QuietWriter qw, String groupId)
    {
        if (layout == null)
            return;
        MapStringToCounters map = new MapStringToCounters();
        Object moduleNames[] = eventsMap.mapKeys();
        for (int i = 0; i < moduleNames.length; i++)
        {
            MapStringToCounters ccMap = null;
            synchronized(eventsMap)
            {
                ccMap = (MapStringToCounters)eventsMap.remove(moduleNames[i]);
            }
            if (ccMap != null)
            {
                Object cc[] = ccMap.mapKeys();
                for (int j = 0; j < cc.length; j++)
                    if (map.containsKey(cc[j]))
                    {
                        CountersObject addCounters = (CountersObject)ccMap.remove(cc[j]);
                        CountersObject counters = (CountersObject)map.get(cc[j]);
                        counters.add(addCounters);
                    } else
                    {
                        map.put(cc[j], ccMap.remove(cc[j]));
                    }

            }
        }

        // One line per distinct carrier code. Each merged entry is removed as it is written.
        Object carrierCodes[] = map.mapKeys();
        for (int k = 0; k < carrierCodes.length; k++)
        {
            String eventStr = layout.formatFileLine(managedEvent.getEventName(), groupId, (String)carrierCodes[k], (CountersObject)map.remove(carrierCodes[k]));
            if (eventStr != null)
            {
                qw.write(eventStr);
                qw.write(Layout.LINE_SEP);
            }
        }

    }

    BCGEvent getManagedEvent()
    {
        return managedEvent;
    }
}
