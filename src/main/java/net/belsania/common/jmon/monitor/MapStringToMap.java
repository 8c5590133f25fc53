package net.belsania.common.jmon.monitor;

import java.util.TreeMap;

import net.belsania.common.jmon.eventconfig.StringComparator;

/**
 * Sorted map from keys to MapStringToCounters values; missing entries are created on lookup.
 */
class MapStringToMap extends TreeMap {

	private static final long serialVersionUID = 2432553426413672084L;

	protected MapStringToMap() {
		super(new StringComparator());
	}

	/**
	 * Never returns null. The first lookup of a key stores an empty MapStringToCounters.
	 */
	synchronized MapStringToCounters findCounterMap(Object key) {
		MapStringToCounters ccMap = (MapStringToCounters)get(key);
		if (ccMap == null) {
			ccMap = new MapStringToCounters();
			put(key, ccMap);
		}
		return ccMap;
	}

	/**
	 * Returns a snapshot array in comparator order.
	 */
	public synchronized Object[] mapKeys() {
		return super.keySet().toArray();
	}
}
