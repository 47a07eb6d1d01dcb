package com.wm.util;

import java.util.Enumeration;

/**
 * This class can be used to create a hash of java objects so users can store and look up
 * items in a fairly fast manner.  The interface is very basic, and is modeled on the
 * java util Hashtable class (and inner class Enumerator).
 * <p>
 * It differs from the standard Hashtable class as follows:
 * <ul>
 * <li>extends object
 * <li>implements Cloneable
 * <li>no del and elementAt(int pos) methods
 * <li>no rehash method; the table does not grow
 * <li>lookup of items in the hash is done using the overridable equals(Object, Object) method.
 * <li>enumerator based on the Enumerator from Hashtable with some simplifications.
 *
 *</ul>
 *
 * The interface for this class closely matches the java Hashtable, where:
 *<ul>
 * <li>remove(key) deletes the entry and returns its value <br>
 * <li>get(key)-This is the primary method for obtaining an object from the hash table.  <br>
 * If the key does not exist on the hash table, the method will return null.
 *</ul>
 * @see java.util.Hashtable
 */
public class FastHash implements Cloneable {
     /**
      * Chains hang off each bucket. The table length is fixed at construction, and a bucket index
      * is always (hash & 0x7FFFFFFF) % table.length.
      */
     transient FastHashEntry table[];
     /**
      * Counts entries across all chains. put raises it only for a new key and remove lowers it
      * only when an entry is unlinked.
      */
     transient int count;
     int threshold;
     float loadFactor;

/**
 * Creates a new, empty hashtable with a default capacity and threshold.
 */
public FastHash() {
    this(101, 0.75f);
}
/**
 * Creates a new, empty hashtable with the specified initial capacity and
 * default load factor.
 * @param   initialCapacity   the initial capacity of the hashtable.
 */
public FastHash(int initialCapacity) {
    this(initialCapacity, 0.75f);
}
/**
 * Creates a new, empty hashtable with the specified initial
 * capacity and the specified load factor.
 * @param      initialCapacity   the initial capacity of the hashtable.
 * @param      loadFactor        the load factor of the hashtable.
 * @exception  IllegalArgumentException  if the initial capacity is
 *               not positive, or if the load factor is nonpositive.
 */
public FastHash(int initialCapacity, float loadFactor) {
    // A zero capacity is rejected here because every lookup divides by table.length.
    if ((initialCapacity <= 0) || (loadFactor <= 0.0))
        throw new IllegalArgumentException();

    this.loadFactor = loadFactor;
    table = new FastHashEntry[initialCapacity];
    threshold = (int)(initialCapacity * loadFactor);
}
/**
 * Creates a hashtable initialized with the given objects as keys,
 * each mapped to a null value.
 * This method uses the hashCode and equals methods.
 * @param o
 */
public FastHash(Object o[]) {
    // A null or empty array gives a zero-length table, and any later get, put, remove or
    // containsKey then throws ArithmeticException from % 0.
    int len = (o != null)? o.length : 0;

    this.loadFactor = 1.0f;
    table = new FastHashEntry[len];
    threshold = len;

    if (o != null) {
        for (int i=0; i<o.length; i++)
            put(o[i],null);
    }
}
/**
 * Clears this hashtable so that it contains no keys.
 */
public void clear() {
    // The existing array is kept, so capacity is unchanged after clearing.
    FastHashEntry tab[] = table;
    for (   int index = tab.length;
            --index >= 0;
        )
        tab[index] = null;
    count = 0;
}
/**
 * Create a shallow copy of this hashtable. All the structure of the
 * hashtable itself is copied, but the keys and values are not cloned.
 * This is a relatively expensive operation.
 */
public Object clone() {
    try {
        FastHash t = (FastHash)super.clone();
        t.table = new FastHashEntry[table.length];
        for (int i = table.length ; i-- > 0 ; ) {
            t.table[i] = (table[i] != null)
            ? (FastHashEntry) table[i].clone() : null;
        }
        return t;
        } catch (CloneNotSupportedException e) {
        // this should never happen, because we are Cloneable
        throw new InternalError();
        }
}
/**
 * Tests if some key maps into the specified value in this hashtable.
 * This operation is more expensive than the containsKey method.
 *
 * @see        FastHash#containsKey(Object)
 * @see        FastHash#put(Object, Object)
 */
public boolean contains(Object value) {
    // A null value is rejected before any search.
    if (value == null) {
        throw new NullPointerException();
    }

    FastHashEntry tab[] = table;
    for (int i = tab.length ; i-- > 0 ;) {
        for (FastHashEntry e = tab[i] ; e != null ; e = e.next) {
        // The stored value is the receiver, so an overriding equals sees (stored, argument).
        if (e.value != null && equals(e.value,value)) {
            return true;
        }
        }
    }
    return false;
}
/**
 * Tests if the specified object is a key in this hashtable.
 * @param   key   possible key.
 * @return  <code>true</code> if the specified object is a key in this hashtable;
 *          <code>false</code> otherwise.
 * @see     FastHash#contains(Object)
 */
public boolean containsKey(Object key) {
    FastHashEntry tab[] = table;
    // A null key throws NullPointerException here. The same holds for get, put and remove.
    int hash = key.hashCode();
    // Masking clears the sign bit so a negative hash still gives a valid index. For example, hash
    // -7 becomes 2147483641, and 2147483641 % 101 = 27.
    int index = (hash & 0x7FFFFFFF) % tab.length;

    for (FastHashEntry e = tab[index] ; e != null ; e = e.next) {
        // Comparing the cached hash first skips the equals call for most entries in a shared
        // chain.
        if ((e.hash == hash) && equals(e.key,key)) {
            return true;
        }
    }
    return false;
}
/**
 * Returns an enumeration of the values in this hashtable.
 * Use the Enumeration methods on the returned object to fetch the elements
 * sequentially.
 *
 * FastHashEnumerator is used.
 *
 */
public Enumeration elements() {
    return new FastHashEnumerator(table, false);
}
/**
 * Subclasses may override this method.  It can be used to
 * change the equals method used in search operations.
 * @param rhs
 * @param lhs
 */
protected boolean equals(Object rhs, Object lhs) {
    return rhs.equals(lhs);
}
/**
 * Search the hash table for the requested name.
 * The name is compared with the string form of each key.
 *
 * @param name name associated with the request
 * @param hash hashcode associated with the name
 * @return the matching key, or null.
 */
public Object findEntry(String name, int hash) {
    FastHashEntry tab[] = table;
    int index = (hash & 0x7FFFFFFF) % tab.length;

    for (FastHashEntry e = tab[index] ; e != null ; e = e.next) {
        // A key matches when its toString() equals name. The stored key is returned, not its
        // value.
        if ((e.hash == hash) && equals(e.key.toString(),name)) {
            return e.key;
        }
    }
    return null;
}
/**
 * Returns the value to which the key is mapped in this hashtable;
 * null if the key is not mapped to any value in
 * this hashtable.
 * <p>
 * @param key   a key in the hashtable.
 * @return the value to which the key is mapped in this hashtable;
 *          null if the key is not mapped to any value in
 *          this hashtable.
 * @see       FastHash#put(Object, Object)
 */
public Object get(Object key) {
    FastHashEntry tab[] = table;
    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % tab.length;

    for (FastHashEntry e = tab[index] ; e != null ; e = e.next) {
        if ((e.hash == hash) && equals(e.key,key)) {
            return e.value;
        }
    }
    return null;
}
/**
 * Tests if this hashtable maps no keys to values.
 * @return  <code>true</code> if this hashtable maps no keys to values;
 *          <code>false</code> otherwise.
 */
public boolean isEmpty() {
    return count == 0;
}
/**
 * Returns an enumeration of the keys in this hashtable.
 * Use the Enumeration methods on the returned object to fetch the keys
 * sequentially.
 *
 */
public Enumeration keys() {
    return new FastHashEnumerator(table, true);
}
/**
 * Maps the specified <code>key</code> to the specified
 * <code>value</code> in this hashtable. The key cannot be
 * <code>null</code>; the value may be.
 * <p>
 *
 * @param key a key in the hashtable.
 * @param value a value for the key.
 * @return the previous value for the key, or null
 *
 */
public Object put(Object key, Object value) {
    FastHashEntry tab[] = table;
    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % tab.length;
    FastHashEntry e = tab[index];
    Object old;

    // Existing key: the value is replaced in place and count does not change.
    while (e != null) {
        if ((e.hash == hash) && equals(e.key,key)) {
            old = e.value;
            e.value = value;
            return old;
        }
        e = e.next;
    }
    // A new entry goes at the head of its chain. The table never grows, so chains only get longer
    // as entries are added.
    e = new FastHashEntry(hash, key, value, tab[index]);
    tab[index] = e;
    count++;

    return null;
}
/**
 * Removes the key (and its corresponding value) from this
 * hashtable. This method does nothing if the key is not in the hashtable.
 * @param   key   the key that needs to be removed.
 * @return  the removed value, or null.
 */
public Object remove(Object key) {
    FastHashEntry tab[] = table;
    int hash = key.hashCode();
    int index = (hash & 0x7FFFFFFF) % tab.length;
    FastHashEntry e = tab[index], prev;

    for (     prev = null ; e != null ; prev = e, e = e.next) {
        if ((e.hash == hash) && equals(e.key,key)) {
        // A null prev means the match is the chain head, so the bucket slot itself must be
        // relinked.
        if (prev != null) {
            prev.next = e.next;
        } else {
            tab[index] = e.next;
        }
        count--;
        return e.value;
        }
    }
    return null;
}
/**
 * Returns the number of keys in this hashtable.
 * @return  the number of keys in this hashtable.
 */
public int size() {
    return count;
}
/**
 * Returns a String representation of this FastHash
 */
public String toString()
{
  // Only count entries are read. This relies on count matching the number of linked entries.
  int max = size() - 1;
  StringBuffer buf = new StringBuffer();
  // keys() and elements() walk the same table in the same bucket and chain order, so the i-th key
  // lines up with the i-th value.
  Enumeration k = keys();
  Enumeration e = elements();
  Object o1 = null;
  Object o2 = null;
  buf.append("{");

  for (int i = 0; i <= max; i++) {
      o1 = k.nextElement();
      o2 = e.nextElement();
      buf.append((o1 != null)?o1.toString():"null");
      buf.append('=');
      buf.append((o2 != null)?o2.toString():"null");
      if (i < max)
        buf.append(", ");
  }
  buf.append("}");

  return buf.toString();
}
}
