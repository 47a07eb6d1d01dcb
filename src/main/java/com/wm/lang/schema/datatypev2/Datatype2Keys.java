package com.wm.lang.schema.datatypev2;

/**
 * Marks the classes that read and write the keys of a datatype's facets and values.
 */
public interface Datatype2Keys {
}
