package com.wm.util.queue;

import java.util.Enumeration;

/**
 * The DirValuesHash interface manages a directory of ValuesHash objects 
 * and the methods to access them.  It allows for creation, deletion and
 * retrieval of ValuesHash objects.
 * It is highly recommended for users to create multiple DirValuesHash
 * objects with relatively few entries per hashtable. The number of objects 
 * is proportional to the number of ValuesHash objects managed which in turn
 * depends on the strategy used by users to spread the values across the 
 * ValuesHash objects. Note that, the memory requirement for each object 
 * is relatively high depending on the size of the persistent index file. 
 */
public interface DirValuesHash {
    /**
     * Creates a new ValuesHash hashtable.
     *
     * @param vhkey hashtable name
     * @exception ValuesHashException illegal operation on indexset
     * @return ValuesHash an object to access a persistent hashtable
     */
    public ValuesHash createValuesHash(String vhkey) throws ValuesHashException;

    /**
     * Deletes a ValuesHash hashtable.
     *
     * @param vhkey hashtable name
     * @exception ValuesHashException illegal operation on indexset
     */
    public void delete(String vhkey) throws ValuesHashException;

    /**
     * Returns a ValuesHash hashtable.
     *
     * @param vhkey hashtable name
     * @exception ValuesHashException illegal name 
     * @return ValuesHash an object to access a persistent hashtable
     */
    public ValuesHash get(String vhkey) throws ValuesHashException;

    /**
     * Returns an enumeration of the ValuesHash names
     *
     * @return enumeration of the set names
     */
    public Enumeration keys();
}
