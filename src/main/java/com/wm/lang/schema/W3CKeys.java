package com.wm.lang.schema;

/**
 * Marks the classes that model W3C XML Schema components.
 */
public interface W3CKeys
{
}
