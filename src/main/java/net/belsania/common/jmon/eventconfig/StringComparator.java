package net.belsania.common.jmon.eventconfig;

import java.util.Comparator;

/**
 * Orders String keys (module names, carrier codes, "hh:00" limit times) lexicographically, in
 * step with <code>String.equals</code>.
 */
public class StringComparator implements Comparator {

	public StringComparator() {
	}

	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
