/*
 * Keeps a tag and a list of compiled regular expressions, and reports whether an input contains a
 * match for every one of them; with no rules added, any input passes.
 */
package net.belsania.common.jmon.logfilter;

import java.util.Vector;
import java.util.regex.Pattern;

public class BCGLogPatterns {

	String				tag			= null;

	Vector				patterns	= null;

	public BCGLogPatterns(String strTag) {
		tag = strTag;
		patterns = new Vector();
	}

	public String getTag() {
		return tag;
	}

	public void addRule(String strPattern) {
		patterns.addElement(Pattern.compile(strPattern));
	}

	public boolean applyRules(String value) {

		int nSize = patterns.size();

		for (int i = 0; i < nSize; i++) {
			Pattern pattern = (Pattern) patterns.elementAt(i);
			if (pattern.matcher(value).find() == false) {
				return false;
			}
		}

		return true;
	}
}
