/*
 * Holds the SNMP settings for one application: a community string, a name, a numeric application
 * OID, and OID templates in which "%appOID" is replaced by that number. Setting the trap OID
 * template rebuilds a regular expression, and isValidTrapOID tests incoming trap OIDs against it.
 * The alarm-description, app-name and component-name getters fill their templates in the same way.
 */
package net.belsania.common.jmon.monitor;

import net.belsania.common.util.Utilities;

public class BCGConfigSNMPBean  extends BCGConfigBean {
	
	/**
	 * Placeholder that is replaced with the current appOID in each template before use.
	 */
	private static String APP_OID = "%appOID";
	/**
	 * Marks a digit-count segment in the trap OID template; any lowercase n in the template starts
	 * such a segment.
	 */
	private static String DIGIT_NUMBER = "n";
	
	public static String DEFAULT_ALARM_DESCR_OID = "1.3.6.1.4.1.3975.5.2.1.4.0";
	public static String DEFAULT_APP_NAME_OID = "1.3.6.1.4.1.3975.5.2.1.6.0";

	private String trapOIDTemplate;
	private String alarmDescrTemplate;
	private String appNameTemplate;
	private String trapOIDPattern;
	private String componentNameTemplate;


	private static int DEFAULT_APP_OID = 5;
	private static String DEFAULT_COMMUNITY = "public";
	public static String UNKNOWN_APP_NAME = "Unknown";
	private String communityString;
	private String appName;
	private int appOID;

	
	public BCGConfigSNMPBean(){
		super();
		// An empty trap template leaves trapOIDPattern empty, which turns trap OID checking off.
		trapOIDTemplate = "";
		alarmDescrTemplate = BCGConfigSNMPBean.DEFAULT_ALARM_DESCR_OID;
		appNameTemplate = BCGConfigSNMPBean.DEFAULT_APP_NAME_OID;
		trapOIDPattern = "";
		communityString = BCGConfigSNMPBean.DEFAULT_COMMUNITY;
		appName = BCGConfigSNMPBean.UNKNOWN_APP_NAME;
		appOID = BCGConfigSNMPBean.DEFAULT_APP_OID;
		componentNameTemplate = "";
		
	}

	public String getTrapOIDTemplate() {
		return trapOIDTemplate;
	}

	public void setTrapOIDTemplate(String trapOIDTemplate) {
		this.trapOIDTemplate = trapOIDTemplate;
		// Keeps the pattern in step with the template; this setter is the only place that rebuilds
		// trapOIDPattern.
		formatTrapOIDPattern();
	}
	
	public String getAlarmDescrTemplate() {
		return alarmDescrTemplate;
	}

	public void setAlarmDescrTemplate(String alarmDescrTemplate) {
		this.alarmDescrTemplate = alarmDescrTemplate;
	}

	public String getAppNameTemplate() {
		return appNameTemplate;
	}

	public void setAppNameTemplate(String appNameTemplate) {
		this.appNameTemplate = appNameTemplate;
	}
	
	/**
	 * Each "n<count>" segment becomes a regex for that many digits, and each dot matches only a
	 * dot. For example, "1.3.6.%appOID.n2" becomes "1\.3\.6\.%appOID\.\d{2}".
	 */
	private void formatTrapOIDPattern(){
		String tmpTrapOIDTemplate = trapOIDTemplate;
		
		int nIndex  = tmpTrapOIDTemplate.indexOf(DIGIT_NUMBER);
		
		// Each pass replaces the segment that runs from the first remaining n up to the next dot,
		// or to the end, with its regex, then searches again from the start.
		while( nIndex > -1){
			String replaceStr = null;
			int nEnd = tmpTrapOIDTemplate.indexOf(".",nIndex);
			
			if (nEnd == -1 ){
				nEnd = tmpTrapOIDTemplate.length();
			}
			
			replaceStr = tmpTrapOIDTemplate.substring(nIndex, nEnd);
			String digitCount = replaceStr.substring(DIGIT_NUMBER.length());

			tmpTrapOIDTemplate = Utilities.replaceString(tmpTrapOIDTemplate, replaceStr, formatRegex(digitCount));
			nIndex = tmpTrapOIDTemplate.indexOf(DIGIT_NUMBER);
					
		}
		// Dots are escaped last, after the digit regexes are in place, because those regexes
		// contain no dots.
		trapOIDPattern = Utilities.replaceString(tmpTrapOIDTemplate, ".", "\\.");
	}
	
	private String formatRegex(String digitCount){
		StringBuffer buf = new StringBuffer("\\d{");
		buf.append(digitCount);
		buf.append("}");
		
		return buf.toString();
	}
	
	boolean isValidTrapOID(String strTrapOID){
		if (trapOIDPattern == null || trapOIDPattern.length() == 0){
			//do not check since pattern is not specified
			return true;
		}
		
		// The appOID is substituted at check time, so changing it needs no pattern rebuild. With
		// appOID 5, the example pattern accepts 1.3.6.5.42 but not 1.3.6.5.421, since matches must
		// cover the whole string.
		String testPattern = Utilities.replaceString(trapOIDPattern,APP_OID, 
				String.valueOf(appOID));
		
		if (strTrapOID.matches(testPattern)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * The default templates contain no %appOID, so they come back unchanged unless a template is
	 * set.
	 */
	String getAlarmDescrOID(){
		return Utilities.replaceString(alarmDescrTemplate,APP_OID, 
				String.valueOf(appOID));
	}
	
	
	String getAppNameOID(){
		return Utilities.replaceString(appNameTemplate,APP_OID, 
				String.valueOf(appOID));
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getAppOID() {
		return appOID;
	}

	public void setAppOID(int newOID) throws Exception {
		// Only positive values are accepted; zero or a negative value throws and keeps the old
		// value.
		if (newOID > 0){
			this.appOID = newOID;
		} else {
			throw new Exception("Invalid application OID");
		}
	}

	public String getCommunityString() {
		return communityString;
	}
	
	public void setCommunityString(String commStr) {
		communityString = commStr;
	}



    public String getComponentNameTemplate() {
        return componentNameTemplate;
    }

    public void setComponentNameTemplate(String template) {
        this.componentNameTemplate = template;
    }

    String getComponentNameOID(){
        // A null or empty template yields an empty string rather than null.
        if ((componentNameTemplate != null) && (componentNameTemplate.length() > 0)) {
            return Utilities.replaceString(componentNameTemplate, APP_OID,
                String.valueOf(appOID));
        }
        else {
            return "";
        }
    }

}
