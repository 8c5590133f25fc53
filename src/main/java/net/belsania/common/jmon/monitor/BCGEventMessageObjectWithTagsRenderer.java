/*
 * Extends the event renderer by placing the message's tag and value pairs between the message and
 * the transaction time.
 */
package net.belsania.common.jmon.monitor;

import java.util.Vector;

public class BCGEventMessageObjectWithTagsRenderer extends BCGEventMessageObjectRenderer
{

	public BCGEventMessageObjectWithTagsRenderer()
    {
    }

    /**
     * Tags and values are parallel vectors: the value for tags[i] is values[i]. A pair is written
     * only when both are non-empty. For example, tags [host, port] with values [a, ""] give ".
     * host a".
     */
    public String doRender(Object obj)
    {
        if (obj instanceof BCGEventMessageObject)
        {
            BCGEventMessageObject eventObject = (BCGEventMessageObject)obj;
            StringBuffer sbuf = new StringBuffer(getMessage(eventObject));
            Vector tags = eventObject.getTags();
            Vector values = eventObject.getValues();
            if (tags != null && tags.size() > 0)
            {
                sbuf.append(". ");
                int ntags = tags.size();
                for (int i = 0; i < ntags; i++)
                {
                    String tag = (String)tags.elementAt(i);
                    if (tag != null && tag.length() > 0)
                    {
                        // Needs a values element at every index where the tag is non-empty.
                        String value = (String)values.elementAt(i);
                        if (value != null && value.length() > 0)
                        {
                            sbuf.append(tag);
                            sbuf.append(" ");
                            sbuf.append(value);
                            sbuf.append(";");
                        }
                    }
                }

                // Removes the trailing ';' of the last pair. If no pair was written, ". " is
                // removed instead.
                if (sbuf.charAt(sbuf.length() - 1) == ';')
                {
                    sbuf.deleteCharAt(sbuf.length() - 1);
                } else
                {
                    sbuf.setLength(sbuf.length() - 2);
                }
            }
            sbuf.append(BCGLogUtils.formatCompleteTransTime(eventObject.getTransTime()));
            return sbuf.toString();
        } else
        {
            return obj.toString();
        }
    }
}
