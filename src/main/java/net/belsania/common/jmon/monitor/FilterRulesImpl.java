package net.belsania.common.jmon.monitor;

import java.util.ArrayList;

import net.belsania.common.jmon.logfilter.FilterRule;

/**
 * Each rule sits at the list position equal to its index. Gaps hold placeholder rules with index
 * -1.
 */
class FilterRulesImpl implements FilterRulesInterface
{
	// Filter rules, positioned by rule index.
	private ArrayList filterRules;
	
	public FilterRulesImpl()
	{
		filterRules = new ArrayList();
	}

	/**
	 * Any failure from adding the rule propagates to the caller.
	 */
	protected FilterRule addFilterRule(String ruleName, int index, String param, String pattern, String operation)
		throws Exception
	{
        FilterRule rule = new FilterRule();
        rule.setIndex(index);
        rule.setParamToMatch(param);
        rule.setRegularExpression(pattern);
        rule.setCombineOperation(operation);

        addFilterRule(rule);
		
		return rule;
	}
	
	public
	void removeFilterRule(FilterRule rule) throws Exception
	{
	   boolean bRemoved = false;
	   if (rule != null)
	   {
	      synchronized  (filterRules)
          {
            // Matching uses equals. Removal shifts later entries down one slot. A null or absent
            // rule ends in an exception.
            if (filterRules.contains(rule))
            {
              bRemoved = filterRules.remove(rule);
            }
          }
	   }

	   if (!bRemoved) 
	      throw new Exception("Failed to delete filter rule");
	}
	
	public
	void addFilterRule(FilterRule rule) throws Exception
	{
	    boolean bAdded = false;
        // With no list nothing is added and the exception below is thrown.
        if (filterRules != null)
        {
	        int index = rule.getIndex();
            synchronized  (filterRules)
            {
                // trying to add rule that's within array size
                if (index < filterRules.size()) 
                {
                   // replace it if the slot is a placeholder
                   FilterRule obj = (FilterRule)filterRules.get(index);
                   if (obj.getIndex() == -1)
                   {
                      filterRules.set(index, rule);
                      bAdded = true;
                   }
                }

                // When the index is past the end, placeholders fill the gap first. Size 2 and
                // index 5 give placeholders at 2, 3 and 4, with the rule at 5.
                else if (index != filterRules.size())
                {
                   // fill the gap with placeholder rules
                   while (index > filterRules.size())
                   {
                      FilterRule obj = new FilterRule();
                      obj.setIndex(-1);
                      filterRules.add(obj);
                   }
                   bAdded = filterRules.add(rule);
                }
                // reached the end of array; just add it
                else
                   bAdded = filterRules.add(rule);
            }
        }

        if (!bAdded) 
           throw new Exception("Failed to add filter rule");
	}
	
	/**
	 * Checks that no placeholder rules are left in the
	 * filter rules list.
	 * 
	 * @return true if every slot holds a real filter rule
	 */
	public
	boolean checkFilterRules()
	{
        // A missing list counts as having no placeholders.
        if (filterRules == null) return true;
        
		synchronized  (filterRules)
		{
          for (int i = 0; i < filterRules.size(); i++)
          {
              FilterRule obj = (FilterRule)filterRules.get(i);
              if (obj.getIndex() == -1) return false;
          }
		}
		
		return true;
	}

	public ArrayList getRules()
	{
		// Returns the internal list itself. The methods here synchronize on that list.
		return filterRules;
	}
}
