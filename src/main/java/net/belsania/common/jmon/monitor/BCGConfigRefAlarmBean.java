/*
 * A reference settings bean with no members of its own; both constructors only forward to the
 * parent.
 */
package net.belsania.common.jmon.monitor;

public class BCGConfigRefAlarmBean extends BCGConfigRefBean {
	
	public BCGConfigRefAlarmBean() {
		super();
	}
	
	protected BCGConfigRefAlarmBean(boolean isPersist, String baseModuleName, String moduleName){
		super(isPersist,baseModuleName, moduleName);
	}
	
}
