package com.wm.lang.schema.util;

import java.util.Hashtable;

/**
 * An object that knows the key it is filed under in a table.
 */
public interface Entry {
    /**
     * Puts this object into the table under its own key.
     */
    public void addTo(Hashtable table);
}
