package net.belsania.common.jmon.monitor;

import net.belsania.common.jmon.eventconfig.BCGEvent;

import org.apache.log4j.or.ObjectRenderer;

/**
 * Renders a BCGAlarmMessageObject into the alarm description text used
 * for SNMP alarm traps: the event id, the event text, the message text
 * and, when not the default, the carrier code.
 * Any other object is rendered as an empty string.
*/

public class BCGSNMPAlarmMessageRenderer implements ObjectRenderer
{
	public BCGSNMPAlarmMessageRenderer() {
		super();
	}

	/**
	 * Example: id 42, text "Disk full", message "on /var", carrier "12345" gives "Alarm generated.
	 * 42: Disk full;on /var. CarrierCode 12345".
	 */
	public String doRender(Object obj) {
		if (obj instanceof BCGAlarmMessageObject) {
			BCGAlarmMessageObject alarm = (BCGAlarmMessageObject)obj;
            StringBuffer buffer = new StringBuffer("Alarm generated. ");
            buffer.append(alarm.getEventID());

            // Build alarm text
            String text = null;
            BCGEvent bcgEvent = alarm.getBCGEvent();
            if(bcgEvent != null) {
                text = bcgEvent.getText();
                if(text != null && text.length() > 0) {
                    buffer.append(": ");
                    buffer.append(text);
                }
            }

            String msg = alarm.getMessageText();
            if(msg != null && msg.length() > 0) {
                // With no event text the message follows ":" directly. After text it follows ";".
                if(text == null || text.length() == 0) {
                    buffer.append(":");
                } else {
                    buffer.append(";");
                }
                buffer.append(msg);
            }
            

            String carrierCode = alarm.getCarrierCode();
            if(carrierCode != null 
               && carrierCode.length() > 0
               && !carrierCode.equals(BCGLogUtils.DEFAULT_CARRIER_CODE)) {
                buffer.append(". ");
                buffer.append("CarrierCode ");
                buffer.append(carrierCode);
            }   

            return buffer.toString();

		} 
		
		// Null and any other type render as "".
		return "";
	}

}
