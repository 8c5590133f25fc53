/*
 * Declares how callers list, add, remove and validate an indexed set of filter rules.
 */
package net.belsania.common.jmon.monitor;

import java.util.ArrayList;

import net.belsania.common.jmon.logfilter.FilterRule;

interface FilterRulesInterface
{
	ArrayList getRules();
	void removeFilterRule(FilterRule r) throws Exception;
	void addFilterRule(FilterRule r) throws Exception;
	boolean checkFilterRules();
}
