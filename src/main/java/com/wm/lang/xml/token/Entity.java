package com.wm.lang.xml.token;

import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;

/**
 * An entity identified by a Name; subclasses supply its replacement text and its output form.
 */
abstract public class Entity
{
    Name name;

    Entity (Name name) {
        this.name = name;
    }

    /**
     * Adds this entity as a child of the specified List.
     */
    abstract void addAsChild (List children) throws TokenException;

    /**
     * Returns the expanded value of this Entity; i.e., the value to be
     * substituted for the entity's occurrence if not within a CDATA section or
     * an attribute value.
     */
    abstract String getExpandedValue() throws IOException, TokenException;
    
       
    Name getName ()
    {
        return name;
    }

    /**
     * Returns non-null if this Entity is externally defined; i.e., has a System ID.
     */
    String getSystemID()
    {
        // The base class is internal; externally defined entities override this to return their
        // System ID.
        return null;
    }
    
    /**
     * Writes token to buffer whether it be system id or constructed from value
     */
    abstract void write(InputBuffer out) throws IOException, TokenException;
}
