/*
 * Sorted map, ordered by StringComparator, whose CountersObject values are created on first
 * lookup.
 */
package net.belsania.common.jmon.monitor;

import java.util.TreeMap;

import net.belsania.common.jmon.eventconfig.StringComparator;

/**
 * Sorted map from keys to CountersObject values; missing entries are created on lookup.
 */
class MapStringToCounters extends TreeMap {

	private static final long serialVersionUID = -3872211869528271411L;

	protected MapStringToCounters() {
		super(new StringComparator());
	}

	/**
	 * Synchronized get-or-create, so concurrent first lookups of a key share one CountersObject.
	 */
	public synchronized CountersObject findCountersObj(Object key) {
		CountersObject counters = (CountersObject)get(key);
		if (counters == null) {
			counters = new CountersObject();
			put(key, counters);
		}
		return counters;
	}

	/**
	 * Returns a snapshot array that callers can iterate outside the lock.
	 */
	public synchronized Object[] mapKeys() {
		return super.keySet().toArray();
	}
}
