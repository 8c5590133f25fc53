/*
 * A reference settings bean with no members of its own; both constructors only forward to the
 * parent.
 */
package net.belsania.common.jmon.monitor;

public class BCGConfigRefEventBean extends BCGConfigRefBean {
	
	public BCGConfigRefEventBean() {
		super();
	}
	
	protected BCGConfigRefEventBean(boolean isPersist, String baseModuleName, String moduleName){
		super(isPersist,baseModuleName, moduleName);
	}
	
}
