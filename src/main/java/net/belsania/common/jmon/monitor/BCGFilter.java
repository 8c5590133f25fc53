/*
 * A log4j filter that accepts or denies each logging event by running an ordered list of
 * FilterRule objects. Each rule takes the running result and returns the new one, so the order of
 * the rules matters. A rule's parameter selects what it is matched against: the logger name, the
 * carrier code, the message text, or otherwise the value of the tag with that name.
 */
package net.belsania.common.jmon.monitor;

import java.util.ArrayList;

import net.belsania.common.jmon.logfilter.FilterRule;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class BCGFilter extends Filter
{


    static final String MODULE_NAME_FILTER = "ModuleName";
    static final String CARRIER_CODE_FILTER = "CarrierCode";
    static final String MESSAGE_TEXT_FILTER = "Text";
    private ArrayList rules;

    public BCGFilter()
    {
        rules = null;
    }

    /**
     * An event whose message is null is accepted.
     */
    public int decide(LoggingEvent event)
    {
        // An unset or empty rule list lets everything through.
        if (rules == null || rules.isEmpty())
            return ACCEPT;
        boolean res = false;
        Object obj = event.getMessage();
        if (obj != null)
        {
            BCGMessageObject bcgObject = null;
            String strObject = null;
            if (obj instanceof BCGMessageObject)
                bcgObject = (BCGMessageObject)obj;
            else
                strObject = obj.toString();
            synchronized(rules)
            {
                for (int i = 0; i < rules.size(); i++)
                {
                    FilterRule rule = (FilterRule)rules.get(i);
                    // Rules with an index of -1 are skipped.
                    if (rule.getIndex() != -1)
                        synchronized(rule)
                        {
                            String param = rule.getParamToMatch();
                            if (param.equals("ModuleName"))
                            {
                                res = rule.applyRule(event.getLoggerName(), res);
                                continue;
                            }
                            if (param.equals("CarrierCode"))
                            {
                                // With a plain message there is no carrier code, so the running
                                // result passes through unchanged.
                                if (bcgObject != null)
                                    res = rule.applyRule(bcgObject.getCarrierCode(), res);
                                continue;
                            }
                            if (param.equals("Text"))
                            {
                                if (bcgObject != null)
                                    res = rule.applyRule(bcgObject.getMessageText(), res);
                                else
                                if (strObject != null && strObject.length() > 0)
                                    res = rule.applyRule(strObject, res);
                                continue;
                            }
                            // Any other parameter is looked up as a tag name, and the value at the
                            // same position is matched.
                            if (bcgObject != null)
                            {
                                int j = bcgObject.getTags().indexOf(param);
                                if (j != -1)
                                    res = rule.applyRule((String)bcgObject.getValues().elementAt(j), res);
                            }
                        }
                }

            }
        } else
        {
            res = true;
        }
        // This filter never returns NEUTRAL.
        return !res ? DENY : ACCEPT;
    }

    /**
     * The list is stored as passed, and decide locks on it during each pass.
     */
    protected void setFilterRules(ArrayList rules)
    {
        this.rules = rules;
    }
}
