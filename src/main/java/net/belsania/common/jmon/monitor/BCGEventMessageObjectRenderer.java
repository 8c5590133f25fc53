/*
 * Renders event messages as "carrier:eventID:text" followed by the formatted transaction time, and
 * renders any other object with toString.
 */
package net.belsania.common.jmon.monitor;

public class BCGEventMessageObjectRenderer extends BCGMessageObjectRenderer
{

	public String doRender(Object obj)
    {
        if (obj instanceof BCGEventMessageObject)
        {
            BCGEventMessageObject eventObject = (BCGEventMessageObject)obj;
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(getMessage(eventObject));
            sbuf.append(BCGLogUtils.formatCompleteTransTime(eventObject.getTransTime()));
            return sbuf.toString();
        }
        else
        {
        	return obj.toString();
        }
    }

    /**
     * The same layout as BCGEventMessageObject.toString, kept overridable so subclasses can reuse
     * it and add to it.
     */
    protected String getMessage(BCGEventMessageObject eventObject)
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(eventObject.getCarrierCode());
        sbuf.append(":");
        sbuf.append(eventObject.getEventID());
        String text = eventObject.formatText();
        if (text != null && text.length() > 0)
        {
            sbuf.append(":");
            sbuf.append(text);
        }
        return sbuf.toString();
    }
}
