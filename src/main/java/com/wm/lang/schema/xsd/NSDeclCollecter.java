package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.schema.util.HashSet;

import java.util.Enumeration;
import java.util.Hashtable;

// -----------------------------------------------------------------------------
// Namespace declaration table mapping namespaces to unique prefixes
// -----------------------------------------------------------------------------
final class NSDeclCollecter extends Hashtable {

    /**
     * Holds every prefix ever assigned, so two namespaces never share one.
     */
    HashSet _prefixes;

    final String DEFAULT_PREFIX = "ns";

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    NSDeclCollecter() {
        super(11);
        _prefixes = new HashSet();
    }

    //------------------------------------------------------------------------
    // Public API
    //------------------------------------------------------------------------

    /**
     * Convert the Hashtable into an IData document.
     */
    IData getIData() {
        // ----------------------------------------------------------------
        // Size check so that we can prevent creating empty documents.
        // ----------------------------------------------------------------
        if (size() < 1) {
            // Callers get null rather than an empty document.
            return null;
        }

        // ----------------------------------------------------------------
        // Get the table or array of IData objects.
        // ----------------------------------------------------------------
        Object[][] table = new Object[size()][2];
        int i = 0;

        // ----------------------------------------------------------------
        // Enumerate the hashtable.
        // ----------------------------------------------------------------
        for(Enumeration e = keys(); e.hasMoreElements();) {
            // ------------------------------------------------------
            // Add the key and the value as the next row in the
            // matrix.
            // ------------------------------------------------------
            Object key = e.nextElement();
            table[i][0] = key;
            // Each row is namespace then prefix. Row order follows Hashtable enumeration.
            table[i++][1] = get(key);
        }

        return IDataFactory.create(table);
    }

    /**
     * This method overrides Hashtable.put(Object, Object) by ensuring that
     * the prefix set for a given namespace legitimately is unique. If the
     * prefix is not unique, then it will create an artificial one.
     *
     * @param  key   The namespace; a null key is ignored.
     * @param  value The ns prefix; if null, assigns the 'ns' prefix.
     * @return The ns prefix already set for the key, or the previous value.
     */
    public synchronized Object put(Object key, Object value) {

        // Unlike a plain Hashtable, a null key is ignored instead of throwing.
        if (key == null)
            return null;

        // -------------------------------------------------------------------
        // The hashtable should be unique, therefore, if this key has already
        // been set, return it now.
        // -------------------------------------------------------------------
        if (containsKey(key))
            return get(key);

        // The first prefix given for a namespace wins, and later values for it are ignored. A
        // non-String value throws ClassCastException.
        String prefix = (String)value;

        if (prefix == null)
            prefix = DEFAULT_PREFIX;

        // -------------------------------------------------------------------
        // The prefix needs to be unique; append a number until it is.
        // -------------------------------------------------------------------
        String givenPrefix = prefix;
        if (_prefixes.contains(prefix)) {
            int suffix = 1;
            // Numbering starts at 1 and builds on the requested prefix. For example, with "ns" and
            // "ns1" taken, another default request gets "ns2".
            for (prefix = givenPrefix + suffix; _prefixes.contains(prefix); prefix = givenPrefix + (++suffix)) { }
        }

        // -------------------------------------------------------------------
        // Place the prefix into the hashset that maintains the prefixes.
        // -------------------------------------------------------------------
        _prefixes.add(prefix);

        // -------------------------------------------------------------------
        // Call the super class' implementation of put() in order to place
        // the value in the hashtable.
        // -------------------------------------------------------------------
        return super.put(key, prefix);
    }
}//end of class
