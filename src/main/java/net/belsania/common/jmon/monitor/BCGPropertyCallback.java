/*
 * Log4j property callback that copies properties found on an object into a table the caller
 * supplies, but only for names already present as keys. A BCGValueObject entry receives the value
 * as a string through setValueSet, a String entry is replaced by the raw value, and entries of any
 * other type are left unchanged.
 */
package net.belsania.common.jmon.monitor;

import java.util.Hashtable;

import org.apache.log4j.config.PropertyGetter;

class BCGPropertyCallback implements PropertyGetter.PropertyCallback {
    private Hashtable properties;

    protected BCGPropertyCallback(Hashtable properties) {
        this.properties = properties;
    }

    public void foundProperty(Object objectWithProperty,
                            String prefix, String name, Object value) {
            if (properties.containsKey(name))
            {
                Object valueObj = properties.get(name);
                if (valueObj instanceof BCGValueObject)
                    ((BCGValueObject)valueObj).setValueSet(String.valueOf(value));
                else if (valueObj instanceof String)
                    properties.put(name, value);
            }
    }
}
