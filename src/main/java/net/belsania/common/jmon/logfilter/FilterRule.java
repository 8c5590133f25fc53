/*
 * Describes one serializable filter rule: a parameter name, a regular expression compiled when it
 * is set, and an AND or OR operation. applyRule can be chained, since it takes the result so far
 * and returns it combined with this rule's match.
 */
package net.belsania.common.jmon.logfilter;

import java.io.Serializable;
import java.util.regex.Pattern;

public class FilterRule implements Serializable {

	private static final long serialVersionUID = 3740814876625915749L;

	private int		    index;
	private String		paramToMatch;
	private String		regularExpression;
	private String		combineOperation;
	private Pattern		pattern;

	static String	COMBINE_AND	= "AND";
	static String	COMBINE_OR	= "OR";
    
	public FilterRule() {
		paramToMatch = "";
		regularExpression = "";
		combineOperation = "";
		pattern = null;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getParamToMatch() {
		return paramToMatch;
	}

	public void setParamToMatch(String param) {
		synchronized (this) {
			paramToMatch = param;
		}
	}

	public String getRegularExpression() {
		return regularExpression;
	}

	public void setRegularExpression(String expression) {
		synchronized (this) {
			regularExpression = expression;
			// If the expression is invalid, Pattern.compile throws PatternSyntaxException after
			// regularExpression has already changed, so the old pattern stays in use.
			pattern = Pattern.compile(regularExpression);
		}
	}

	public String getCombineOperation() {
		return combineOperation;
	}

	/**
	 * Accepts AND or OR in any letter case and stores it upper-cased; any other value throws, and
	 * a null argument fails in equalsIgnoreCase.
	 */
	public void setCombineOperation(String operation) throws Exception {

		if (operation.equalsIgnoreCase(COMBINE_AND) || operation.equalsIgnoreCase(COMBINE_OR)) {

			synchronized (this) {
				combineOperation = operation.toUpperCase();
			}

		} else {

			StringBuffer buf = new StringBuffer();
			buf.append("Invalid combine operation. Valid values are ");
			buf.append(COMBINE_AND);
			buf.append(", ");
			buf.append(COMBINE_OR);

			throw new Exception(buf.toString());
		}
	}

    /**
     * Any stored value other than AND counts as OR, including the empty string the constructor
     * sets.
     */
    protected boolean isANDOperation() {
    	return ( combineOperation.equalsIgnoreCase(COMBINE_AND)?true:false );
    }
    
	/**
	 * With no expression set, the result is true whatever res is. Examples: res true, AND, no
	 * match gives false; res false, OR, a match gives true.
	 */
	public boolean applyRule(String input, boolean res) {
        
        if ( pattern == null )
        	return true;
        
		boolean found = pattern.matcher(input).find();
		
        if ( isANDOperation() )
				res &= found;
        else
        		res |= found;

        return res;
        
	}
    
}
