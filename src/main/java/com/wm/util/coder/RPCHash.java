package com.wm.util.coder;

/**
 * A simple hashtable mapping non-null keys to int values.
 * It is rehashed at most once.
 */

final class RPCHash
{
	///////////////////////////////////////////////////////////////////////////
	// Fields.
	///////////////////////////////////////////////////////////////////////////

	/** The array of entries. */
	RPCHashEntry hash[] = new RPCHashEntry[113];

	/** The number of entries. */
	int count = 0;

	/** If set, this hash has been rehashed. */
	boolean rehashed = false;

/**
 * Create a new RPCHash object.
 */
RPCHash()
	{
	}

///////////////////////////////////////////////////////////////////////////
// Methods.
///////////////////////////////////////////////////////////////////////////

/**
 * Get an immediate value associated with the specified key.
 */
int get(Object key)
	{
	RPCHashEntry[] h = hash;
	int hc = key.hashCode();
	int index = (hc & 0x7FFFFFFF) % h.length;
	for (RPCHashEntry e = h[index] ; e != null ; e = e.next) {
		if (e.hc == hc && (key instanceof String ? e.key.equals(key) : e.key == key)) {
			return e.value;
		}
	}
	return -1;
	}

/**
 * Put an immediate value associated with the specified key.
 */
void put(Object key, int value)
	{
	RPCHashEntry[] h = hash;
	int hc = key.hashCode();
	int index = (hc & 0x7FFFFFFF) % h.length;
	// String keys are compared with equals(), all others by identity.
	boolean is_str = false;
	if (key instanceof String) {
		is_str = true;
	}
	if (is_str) {
		for (RPCHashEntry e = h[index] ; e != null ; e = e.next) {
			if (e.hc == hc && e.key.equals(key)) {
				e.value = value;
				return;
			}
		}
	} else {
		for (RPCHashEntry e = h[index] ; e != null ; e = e.next) {
			if (e.hc == hc && e.key == key) {
				e.value = value;
				return;
			}
		}
	}

	// If the expected count has been exceeded and we have not already
	// rehashed then do so now.
	if (count >= h.length && !rehashed) {
		rehash();
		rehashed = true;
		index = (hc & 0x7FFFFFFF) % hash.length;
	}

	// Create the new structure.
	RPCHashEntry e = new RPCHashEntry();
	e.hc = hc;
	e.key = key;
	e.value = value;
	e.next = hash[index];
	hash[index] = e;
	count++;
	}

	
	
/**
 * Rehashes the contents of the hashtable into a hashtable with a
 * larger capacity. This method is called from put when the
 * number of keys reaches the capacity, at most once.
 *
 */
protected void rehash() {
	int oldCapacity = hash.length;
	RPCHashEntry oldTable[] = hash;

	int newCapacity = oldCapacity * 16 + 1;
	RPCHashEntry newTable[] = new RPCHashEntry[newCapacity];

	hash = newTable;

	for (int i = oldCapacity ; i-- > 0 ;) {
		for (RPCHashEntry old = oldTable[i] ; old != null ;) {
			RPCHashEntry e = old;
			old = old.next;

			int index = (e.key.hashCode() & 0x7FFFFFFF) % newCapacity;

			e.next = newTable[index];
			newTable[index] = e;
		}
	}
	return;
}


}
