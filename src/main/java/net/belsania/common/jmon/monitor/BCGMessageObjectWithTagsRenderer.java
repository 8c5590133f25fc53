/*
 * Renderer that builds on the parent's message and carrier text, inserts the tag/value pairs of a
 * BCGMessageObject, and ends with the formatted transaction time. Pairs whose tag or value is null
 * or empty are left out.
 */
package net.belsania.common.jmon.monitor;

import java.util.Vector;

import org.apache.log4j.or.ObjectRenderer;

public class BCGMessageObjectWithTagsRenderer
    extends BCGMessageObjectRenderer
    implements ObjectRenderer {

    /**
     * Trace: message "Sent", tags [a, b], values [1, ""] gives "Sent. " then "a 1;", skips b
     * because its value is empty, then drops the ';' to give "Sent. a 1" followed by the time.
     */
    public String doRender(Object obj)
    {
        if (obj instanceof BCGMessageObject) {
            BCGMessageObject bcgObject = (BCGMessageObject)obj;
            StringBuffer sbuf = new StringBuffer(getMessage(bcgObject));
            Vector tags = bcgObject.getTags();
            Vector values = bcgObject.getValues();
            if (tags != null && tags.size() > 0) {
                sbuf.append(". ");
                for (int i = 0, ntags = tags.size(); i < ntags; i++) {
                    String tag = (String)tags.elementAt(i);
                    if (tag != null && tag.length() > 0) {
                        // Values are read by tag position, so the values list must hold at least
                        // as many entries as tags.
                        String value = (String)values.elementAt(i);
                        if (value != null && value.length() > 0) {
                            sbuf.append(tag);
                            sbuf.append(" ");
                            sbuf.append(value);
                            sbuf.append(";");
                        }
                    }
                }
                // drop the trailing separator, or ". " when no pair was written
                if (sbuf.charAt(sbuf.length() - 1) == ';') {
                    sbuf.deleteCharAt(sbuf.length() - 1);
                }
                else {
                    sbuf.setLength(sbuf.length() - 2);
                }
            }
            sbuf.append(BCGLogUtils.formatCompleteTransTime(
                bcgObject.getTransTime()));
            return sbuf.toString();
        }
        else {
            return obj.toString();
        }
    }
}
