/*
 * A reference settings bean that adds a logging level, which is checked against BCGLevel before it
 * is stored.
 */
package net.belsania.common.jmon.monitor;

public class BCGConfigRefLogBean extends BCGConfigRefBean {
	private String loggingLevel;

	public BCGConfigRefLogBean(){
		super();
		loggingLevel = "";
	}

	protected BCGConfigRefLogBean(boolean isPersist, String baseModuleName, String moduleName){
		super(isPersist,baseModuleName, moduleName);
		loggingLevel = "";
	}
	
	public void setLoggingLevel(String levelValue) throws Exception {
		// A null value, an empty value or a case-insensitive repeat of the current level is
		// ignored without error, so once set the level never goes back to empty.
		if (levelValue == null || 
			levelValue.length() == 0 || 
			loggingLevel.equalsIgnoreCase(levelValue)) {
			return;
		}
		if (BCGLevel.isBCGLevel(levelValue)) {
			this.loggingLevel = new String(levelValue);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("Invalid Logging Level. Valid values are:");
			sb.append(BCGLevel.getAllBCGLevels());
			throw new Exception(sb.toString());
		}
	}

	public String getLoggingLevel() {
		return loggingLevel;
	}
}
