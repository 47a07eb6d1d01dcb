package com.wm.lang.xml;

import com.wm.util.List;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the ElementDefs of a DTD in the order they were declared.
 */
class ElementDefEnumeration implements Enumeration
{
    List list;
    int index;

    ElementDefEnumeration(List list)
    {
        this.list = list;
    }

    public boolean hasMoreElements()
    {
        return index < list.size();
    }

    public Object nextElement()
    {
        if (index >= list.size())
            throw new NoSuchElementException();
        return list.elementAt(index++);
    }
}
