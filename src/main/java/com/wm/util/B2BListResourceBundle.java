package com.wm.util;

import java.util.ListResourceBundle;

/**
 * b2b extension to ListResourceBundle so that we can provide additional functionality,
 * such as a method to return the product name.
 * 
 */
public abstract class B2BListResourceBundle extends ListResourceBundle
{

    /**
     * Subclasses number their exception messages from this base.
     */
    protected static final int EXCEPTION_BASE_NUM = 9000;

    /**
     * Defines the facility used for the logging framework. Override this in your derived class to use a specific
     * facility.
     * 
     * @return the numeric facility constant
     */
    public int getFacility()
    {
        // -1 when a subclass does not override it.
        return -1;
    }

    /**
     * Get the parent bundle if it is a B2BListResourceBundle, null otherwise.
     */
    public B2BListResourceBundle getParent()
    {
        // A parent that is not a B2BListResourceBundle gives null, the same as having no parent.
        if (parent instanceof B2BListResourceBundle)
            return (B2BListResourceBundle)parent;
        else
            return null;
    }

    /**
     * Defines the productComponent used for the logging framework
     * 
     * @return the productComponent
     */
    public String getProdComponent()
    {
        return "C";
    }

    /**
     * Defines the productGroup used for the logging framework
     * 
     * @return the productGroup
     */
    public String getProdGroup()
    {
        return "IS";
    }
}
