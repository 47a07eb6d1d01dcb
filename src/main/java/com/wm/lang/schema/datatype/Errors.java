package com.wm.lang.schema.datatype;

/**
 * Marks the datatypes that report validation errors.
 */
public interface Errors {
}
