/*
 * A logged event message that adds an event id, a violation flag and the configured BCGEvent to
 * the base message. An empty or null carrier code becomes "00000". The event's fixed text holds
 * placeholders %0, %1 and so on, which formatText fills from the value array and joins with the
 * free message text. toString and the renderers build "carrier:eventID:text" from it.
 */
package net.belsania.common.jmon.monitor;

import net.belsania.common.jmon.eventconfig.BCGEvent;
import net.belsania.common.jmon.eventconfig.BCGEventLimit;

public class BCGEventMessageObject extends BCGMessageObject
{

	/**
	 * Set by BCGEventEx.processEvent when this message breaks its event's limit.
	 */
	private boolean limitViolated;
    private BCGEvent bcgEvent = null;

    public BCGEventMessageObject(String eventID, String msgText, int transTime, String carrierCode, String tags[], String values[])
        throws InstantiationException
    {
        super(msgText, transTime, carrierCode, tags, values);
        setEventID(eventID);
        if (getCarrierCode() == null || getCarrierCode().length() == 0)
            setCarrierCode("00000");
        limitViolated = false;
    }

    protected void limitViolated(boolean violated)
    {
        limitViolated = violated;
    }

    protected BCGEvent getBCGEvent()
    {
        return bcgEvent;
    }

    protected void setBCGEvent(BCGEvent eventObj)
    {
        bcgEvent = eventObj;
    }

    protected boolean isLimitViolated()
    {
        return limitViolated;
    }

    /**
     * Empty when no BCGEvent is attached, so formatText then uses only the message text.
     */
    String getFixedText()
    {
        if (bcgEvent == null)
            return "";
        else
            return bcgEvent.getText();
    }

    protected boolean isLogEvent()
    {
        if (bcgEvent == null)
            return false;
        else
            return bcgEvent.isLogEvent();
    }

    /**
     * Replaces each %i in the fixed text with values[i], then appends the message text after " -
     * ". For example, the fixed text "Queue %0 at %1" with values ["A","90"] and the message
     * "busy" gives "Queue A at 90 - busy". With no fixed text, only the message text is returned.
     */
    String formatText()
    {
        StringBuffer bufText = new StringBuffer();
        String strEventText = new String(getFixedText());
        String values[] = getValueArray();
        if (strEventText != null && strEventText.length() > 0 && values != null && values.length > 0)
            try
            {
                String str = strEventText;
                for (int i = 0; i < values.length; i++)
                {
                    String target = (new StringBuffer("%")).append(i).toString();
                    int targetLength = target.length();
                    int replaceLength = values[i].length();
                    int startPos = str.indexOf(target);
                    StringBuffer result = new StringBuffer(str);
                    // The search resumes after the inserted value, so a value that itself contains
                    // the placeholder is not expanded again.
                    for (; startPos != -1; startPos = result.indexOf(target, startPos + replaceLength))
                        result.replace(startPos, startPos + targetLength, values[i]);

                    str = result.toString();
                }

                // Reached only if every replacement succeeded. After an exception the unformatted
                // fixed text is used.
                strEventText = str;
            }
            catch (Exception e)
            {
                if (BCGLogUtils.isFailure())
                    BCGLogUtils.recordLoggingFailure(new String[] {
                        "BCGEventMessageObjectRenderer failed to format event fixed text: "
                    }, e);
            }
        String dynamicText = new String(getMessageText());
        if (strEventText != null && strEventText.length() > 0)
        {
            bufText.append(strEventText);
            if (dynamicText != null && dynamicText.length() > 0)
            {
                bufText.append(" - ");
                bufText.append(dynamicText);
            }
        } else
        if (dynamicText != null && dynamicText.length() > 0)
            bufText.append(dynamicText);
        return bufText.toString();
    }

    public String toString()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(getCarrierCode());
        sbuf.append(":");
        sbuf.append(getEventID());
        String text = formatText();
        if (text != null && text.length() > 0)
        {
            sbuf.append(":");
            sbuf.append(text);
        }
        return sbuf.toString();
    }

    /**
     * For example, id E1 with a peg limit of 100 in 1 minute gives "E1 exceeded limit 100 in 1
     * minute.", and a null limit gives "E1 exceeded limit ".
     */
    String formatExceedLimitText(BCGEventLimit limit)
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(getEventID());
        sbuf.append(" exceeded limit ");
        if (limit != null)
        {
            sbuf.append(limit.getPegLimit());
            sbuf.append(" in ");
            sbuf.append(limit.getMinutes());
            if (limit.getMinutes() == 1)
                sbuf.append(" minute.");
            else
                sbuf.append(" minutes.");
        }
        return sbuf.toString();
    }
}
