package com.wm.lang.schema.util;

/**
 * Walks the elements of a collection once.
 */
public interface Iterator {
    public boolean hasNext();

    /**
     * @return the next element, or null when there is none.
     */
    public Object next();
}
