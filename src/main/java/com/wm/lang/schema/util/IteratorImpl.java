package com.wm.lang.schema.util;

public class IteratorImpl implements Iterator {
    Object[] _array;
    int _currentIndex = 0;

    /**
     * Constructor keeps the given array.
     */
    IteratorImpl(Object[] array) {
        this._array = array;
    }

    /**
     * Determines whether there is another object.
     * @return the result
     */
    public boolean hasNext() {
        return (_currentIndex < _array.length);
    }

    /**
     * Gets the next object.
     * @return the object or null if none
     */
    public Object next() {
        synchronized (this) {
            if (!hasNext()) return null;
            return _array[_currentIndex ++];
        }
    }
}
