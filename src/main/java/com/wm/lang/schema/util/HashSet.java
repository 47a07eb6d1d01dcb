package com.wm.lang.schema.util;

public class HashSet {
    Object[] _objectArray;
    int _putIndex;

    /**
     * Table constructor.
     */
    public HashSet() {
        this(1);
    }

    /**
     * Table constructor.
     * @param size number of entries
     * @exception IllegalArgumentException if the size is not meaningful
     */
    public HashSet(int size) throws IllegalArgumentException {
        if (size <= 0) throw new IllegalArgumentException();
        _objectArray = new Object[size];
        _putIndex = 0;
    }

    /**
     * Adds to the table.
     * @param obj the object to add
     */
    public synchronized void add(Object obj) {
        if (contains(obj))// already exists
            return;
        if (_putIndex >= _objectArray.length) {
            Object[] oldArray = _objectArray;
            _objectArray = new Object[oldArray.length * 2];
            System.arraycopy(oldArray, 0, _objectArray, 0, oldArray.length);
        }
        this._objectArray[_putIndex] = obj;
        _putIndex++;
    }

    /**
     * Determines whether table contains the object.
     * @param arrayObj the object to find (uses equals(...)
     */
    public synchronized boolean contains(Object arrayObj) {
        for (int i = 0; i < _putIndex; i++) {
            if (_objectArray[i].equals(arrayObj))
                return true; // found
        }
        return false; // not found
    }

    /**
     * Getting an iterator copies the current elements into the
     * iterator's own list.
     * The list clone can be a costly operation: O(n).
     * @return an iterator over the copied elements
     * @see Iterator
     */
    public synchronized Iterator iterator() {
        Object[] objectArray = new Object[_putIndex];
        System.arraycopy(_objectArray, 0, objectArray, 0, _putIndex);
        return new IteratorImpl(objectArray);
    }

    /**
     * Finds the index of the object.
     * @param arrayObj the object to find
     * @return index &lt; 0 if not found
     */
    private int lookup(Object arrayObj) {
        for (int i = 0; i < _putIndex; i++) {
            if (_objectArray[i].equals(arrayObj))
                return i; // found
        }
        return -1; // not found
    }

    /**
     * Removes the object from the array.
     * @param arrayObj the object to remove
     */
    public synchronized void remove(Object arrayObj) {
        int position = lookup(arrayObj);
        if (position < 0) return; // not found
        int count = _objectArray.length - position - 1;
        // shift the following entries down by one
        if (count > 0) {
            System.arraycopy(_objectArray, (position + 1), _objectArray, position, count);
        }
        --_putIndex;
        this._objectArray[_putIndex] = null;
    }

    /**
     * Gets the number of entries in the collection.
     * @return number of objects in the array
     */
    public int size() {
        return _putIndex;
    }

    /**
     * Converts the table to a raw array.
     * @return array of objects
     */
    public final synchronized Object[] toArray() {
        Object[] objectArray = new Object[_putIndex];
        System.arraycopy(_objectArray, 0, objectArray, 0, _putIndex);
        return objectArray;
    }

    /**
     * Converts the table into the typed array.
     * @param mArray the typed array to receive the contents
     * @return typed array
     */
    public final synchronized Object[] toArray(Object[] mArray) {
        System.arraycopy(_objectArray, 0, mArray, 0, _putIndex);
        return mArray;
    }
}
