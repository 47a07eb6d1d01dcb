package com.wm.util;

import com.wm.util.resources.UtilExceptionBundle;

import java.util.Enumeration;

/**
 * Walks buckets from the highest index down and each chain from head to tail. It reads the live
 * table, so changes made during enumeration show up.
 */
class FastHashEnumerator implements Enumeration {
     boolean keys;
     int index;
     FastHashEntry table[];
     FastHashEntry entry;

/**
 * constructor for an enumerator.
 */
 FastHashEnumerator(FastHashEntry table[], boolean keys) {
    this.table = table;
    this.keys = keys;
    this.index = table.length;
}

/**
 * true if there are more elements in the enumerator
 */
public boolean hasMoreElements() {

    // A pending entry left by an earlier call means there is more. Otherwise the scan moves down
    // to the next non-empty bucket and stores its head for nextElement.
    if (entry != null) {
        return true;
    } else  do {
                 // Post-decrement: once index reaches 0 the scan ends and index goes negative, so
                 // later calls keep returning false.
                 if (index-- <= 0) return false;
            } while ((entry = table[index]) == null);
    return true;
}
public Object nextElement() {
    // advance to the next non-empty bucket if the current chain is exhausted
    if (entry == null) {
        while (index-- > 0 && (entry = table[index]) == null) {
        }
    }
    if (entry != null) {
        FastHashEntry e = entry;
        entry = e.next;
        return keys ? e.key : e.value;
     }
     throw new LocalizedNoSuchElementException(UtilExceptionBundle.class, UtilExceptionBundle.FASHHASH_NOSUCHELEMENT,"");
}
}
