package com.wm.lang.schema.datatype;

/**
 * Marks the classes that read and write the keys of a legacy datatype's data.
 */
public interface DatatypeKeys {
}
