/*
 * An event message used for alarms. It is built from only a carrier code and text, can be flagged
 * for SNMP with a trap number, and prints as carrier:eventID:text, where null parts are left out
 * but the colons stay.
 */
package net.belsania.common.jmon.monitor;

class BCGAlarmMessageObject extends BCGEventMessageObject {

	private boolean		alarmSNMP		= false;
	int         		snmpTrapNumber  = 0;
	
	protected BCGAlarmMessageObject(String carrierCode, String messageText)
			throws InstantiationException {
		// Passes zero and nulls for the other base-class arguments.
		super(carrierCode, messageText, 0, null, null, null);
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (getCarrierCode() != null){
			buffer.append(getCarrierCode());
		}
		buffer.append(":");
		if (getEventID() != null){
			buffer.append(getEventID());
		}
		buffer.append(":");
		buffer.append(getMessageText());
		return buffer.toString();
	}
	
	protected boolean isAlarmSNMP() {
		return alarmSNMP;
	}
	
	protected int getSNMPTrapNumber() {
		return snmpTrapNumber;
	}
	
	protected void setAlarmSNMP(boolean alarmSNMP, int snmpTrapNumber) {
		this.alarmSNMP = alarmSNMP;
		this.snmpTrapNumber = snmpTrapNumber;
	}

}
