/*
 * Walks a chain of AttributeDefs in link order, holding only the next one to return.
 */
package com.wm.lang.xml;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates a chain of AttributeDefs linked through getNext().
 */
class AttributeDefEnumeration implements Enumeration
{
    AttributeDef next;

    AttributeDefEnumeration(AttributeDef first)
    {
        next = first;
    }

    public boolean hasMoreElements()
    {
        return next != null;
    }

    public Object nextElement()
    {
        if (next == null)
            throw new NoSuchElementException();
        AttributeDef current = next;
        // Advancing before returning lets hasMoreElements turn false once a def's getNext is null.
        next = current.getNext();
        return current;
    }
}
