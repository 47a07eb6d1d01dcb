/*
 * A node in BasicData's doubly linked list of key/value pairs. Every add, insert and delete
 * updates the owner's first, last and size fields together, so those fields stay consistent with
 * the links. DataCursor uses these methods to edit the list at its current position.
 */
package com.wm.data;

import java.io.Serializable;

/**
 * DataElement implements a node in a linked list that will hold keys/value pairs.
 * 
 */
final class DataElement implements Serializable
{
    /**
     * The owning BasicData, whose first, last and size fields this node updates. delete sets it to
     * null, so a deleted node cannot be inserted after.
     */
    BasicData ivalue;
    
    // this static class member uniquely identifies the serialized fields for DataElement
    static final long serialVersionUID = 8558134258174382699L;

    // Serialization version flag
    static final int version = 1;

    DataElement prev;       // Previous element in list, null if first
    DataElement next;       // Next element in list, null if last
    String      key;        // Objects key
    Object      value;      // Value of key

    // --------------------------------------------------------------

    DataElement(BasicData ivalue, String key, Object value)
    {
        this.ivalue = ivalue;
        setKey(key);
        setValue(value);
    }

    // --------------------------------------------------------------

    void addToEnd()
    {
        // The empty case is chosen by size rather than by first, so size must always match the
        // actual link count.
        if (ivalue.size == 0)
        {
            ivalue.first = this;
            ivalue.last   = this;
            next          = null;
            prev          = null;
        }
        else
        {
            prev              = ivalue.last;
            next              = null;
            ivalue.last.next  = this;
            ivalue.last       = this;
        }
        ivalue.size++;
    }

    void addToFront()
    {
        if (ivalue.size == 0)
        {
            ivalue.first = this;
            ivalue.last   = this;
            next          = null;
            prev          = null;
        }
        else
        {
            prev              = null;
            next              = ivalue.first;
            ivalue.first.prev = this;
            ivalue.first      = this;
        }
        ivalue.size++;
    }

    /**
     * Unlinks the node and patches the owner's first or last when this node sat at an end. Its
     * next link is left set, which lets a caller still read what followed it.
     */
    public boolean delete()
    {
        ivalue.size--;
        if (prev == null)
            ivalue.first = next;
        else
            prev.next = next;
        if (next == null)
            ivalue.last = prev;
        else
            next.prev = prev;
        prev   = null;
        ivalue = null;
        return true;
    }

    public String getKey()
    {
        return key;
    }

    public DataException getLastError()
    {
        return null;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean hasMoreErrors()
    {
        return false;
    }

    /**
     * A null afterThis links the node at the head. When the node ends up with no successor it
     * becomes last. For example, inserting into an empty list sets both first and last to this
     * node and makes size 1.
     */
    void insert(DataElement afterThis)
    {
        if (afterThis == null)
        {
            next = ivalue.first;
            prev = null;
            ivalue.first = this;
        }
        else
        {
            next = afterThis.next;
            prev = afterThis;
            afterThis.next = this;
        }
        if (next != null)
            next.prev = this;
        else
            ivalue.last = this;
        ivalue.size++;
    }

    public DataElement insertAfter(String key, Object value)
    {
        DataElement item = new DataElement(ivalue, key, value);
        item.insert(this);
        return item;
    }

    /**
     * Inserting after prev places the node just before this one. When this node is first, prev is
     * null, so the new node becomes the head.
     */
    public DataElement insertBefore(String key, Object value)
    {
        DataElement item = new DataElement(ivalue, key, value);
        item.insert(prev);
        return item;
    }

    /**
     * Searches only the nodes after this one and returns null when no key matches by identity or
     * by equals.
     */
    public DataElement next(String key)
    {
        DataElement walk = next;

        while (walk != null)
        {
            if ((walk.key == key) || (walk.key.equals(key)))
                return walk;
            walk = walk.next;
        }
        return null;
    }

    public void setErrorMode(int m) {}

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
