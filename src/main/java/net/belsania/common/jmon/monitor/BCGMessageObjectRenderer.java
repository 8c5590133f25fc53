/*
 * Log4j ObjectRenderer that writes a BCGMessageObject as its message text, then "CarrierCode X"
 * when a carrier code is set, then the transaction time formatted by BCGLogUtils. Any other object
 * falls back to its own toString. getMessage is shared with the tag-printing subclass.
 */
package net.belsania.common.jmon.monitor;

import org.apache.log4j.or.ObjectRenderer;

public class BCGMessageObjectRenderer
    implements ObjectRenderer {

    public String doRender(Object obj)
    {
        if (obj instanceof BCGMessageObject) {
            BCGMessageObject bcgObject = (BCGMessageObject)obj;
            StringBuffer sbuf = new StringBuffer(getMessage(bcgObject));
            sbuf.append(BCGLogUtils.formatCompleteTransTime(
                bcgObject.getTransTime()));
            return sbuf.toString();
        }
        else {
            return obj.toString();
        }
    }

    /**
     * The ". " separator goes in only when text precedes it: text "Sent" with code "AB" gives
     * "Sent. CarrierCode AB", empty text gives "CarrierCode AB".
     */
    protected String getMessage(BCGMessageObject bcgObject)
    {
        StringBuffer sbuf = new StringBuffer();
        String msgText = bcgObject.getMessageText();
        if (msgText != null) {
            sbuf.append(msgText);
        }
        String carrierCode = bcgObject.getCarrierCode();
        if ((carrierCode != null) && (carrierCode.length() > 0)) {
            if (sbuf.length() > 0) {
                sbuf.append(". ");
            }
            sbuf.append("CarrierCode ");
            sbuf.append(carrierCode);
        }
        return sbuf.toString();
    }
}
