package com.wm.lang.schema;

/**
 * Marks the classes built by name through the datatype factories.
 */
public interface Keys
{
}
