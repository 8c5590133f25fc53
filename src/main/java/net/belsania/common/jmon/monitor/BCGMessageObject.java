/*
 * Holds one log message (text, carrier code, transaction time) and two parallel lists of tags and
 * values, which the renderer classes read through the getters to build a log line. The full
 * constructor checks that tags and values pair up one to one; the array setters append to the
 * lists afterwards without that check. Getters for the lists hand out the live Vector objects, so
 * renderers read exactly what is stored here.
 */
package net.belsania.common.jmon.monitor;

import java.util.Vector;

class BCGMessageObject  {

    private String eventID = null;
    private String messageText = null;
    private int transTime = 0;
    private String carrierCode = null;
    /**
     * Index i of vtags names the value at index i of vvalues; the renderers rely on that pairing.
     */
    private Vector vvalues = null;
    private Vector vtags = null;

    protected BCGMessageObject() {
        vvalues = new Vector();
        vtags = new Vector();
        eventID = "";
        messageText = "";
        transTime = 0;
        carrierCode = "";
    }

    /**
     * Null text or carrier code becomes "". Tags and values must be both null, or both non-null
     * with equal length, else InstantiationException; for example 2 tags with 3 values throws,
     * while two empty arrays leave both lists empty.
     */
    protected BCGMessageObject(String msgText, int transTime, 
        String carrierCode, String[] tags, String[] values) 
        throws InstantiationException {
        vvalues = new Vector();
        vtags = new Vector();
        eventID = "";
        messageText = msgText;
        this.transTime = transTime;
        this.carrierCode = carrierCode;
        if (eventID == null) {
            eventID = "";
        }
        if (messageText == null) {
            messageText = "";
        }
        if (this.carrierCode == null) {
            this.carrierCode = "";
        }
        // True exactly when one array is null and the other is not.
        if ((values == null || tags == null) && (values != null || tags != null)) {
            throw new InstantiationException();
        }
        else if ((values != null) && (tags != null)) {
            if (values.length != tags.length) {
                throw new InstantiationException();
            }
            else {
                if (values.length != 0) {
                    InitVectors(tags, values);
                }
            }
        }
    }

    /**
     * Clears both lists first and copies in one loop, so the element at each position in vtags
     * pairs with the element at the same position in vvalues.
     */
    private void InitVectors(String[] tags, String[] values)
    {
        vtags.clear();
        vvalues.clear();
        for (int i = 0; i < values.length; i++) {
            vvalues.addElement(values[i]);
            vtags.addElement(tags[i]);
        }
    }

    protected String getEventID() {
        return eventID;
    }

    protected void setEventID(String eventID) {
        this.eventID = eventID;
    }

    /**
     * setMessageText can store null, so null is turned into "" here; the renderers still check for
     * null.
     */
    protected String getMessageText() {
        if (messageText == null) 
            return "";
        else
            return messageText;
    }

    protected void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    protected int getTransTime() {
        return transTime;
    }

    protected void setTransTime(int transTime) {
        this.transTime = transTime;
    }

    protected String getCarrierCode() {
        return carrierCode;
    }

    protected void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this object.
     */
    protected Vector getTags() {
        return vtags;
    }

    protected Vector getValues() {
        return vvalues;
    }

    /**
     * Returns null rather than an empty array when there are no tags; getValueArray does the same.
     */
    protected String[] getTagArray()
    {
        if (vtags == null || vtags.isEmpty())
            return null;
        else
        {
            String[] tags = new String[vtags.size()];
            vtags.toArray(tags);
            return tags;
        }
    }

    /**
     * Appends to the existing tags instead of replacing them; a null array is ignored.
     */
    protected void setTagArray(String[] tags)
    {
        if (tags == null) return;
        if (vtags == null) vtags = new Vector();
        for (int i = 0; i < tags.length; i++) {
            vtags.add(tags[i]);
        }
        return;
    }

    protected String[] getValueArray()
    {
        if (vvalues == null || vvalues.isEmpty())
            return null;
        else
        {
            String[] values = new String[vvalues.size()];
            vvalues.toArray(values);
            return values;
        }
    }


    protected void setValueArray(String[] vals)
    {
        if (vals == null) return;
        if (vvalues == null) vvalues = new Vector();
        for (int i = 0; i < vals.length; i++) {
            vvalues.add(vals[i]);
        }
        return;
    }

    /**
     * Joins text, carrier code and time with ':', for example "Sent:AB:120".
     */
    public String toString()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(getMessageText());
        sbuf.append(":");
        sbuf.append(getCarrierCode());
        sbuf.append(":");
        sbuf.append(getTransTime());
        return sbuf.toString();
    }
}
