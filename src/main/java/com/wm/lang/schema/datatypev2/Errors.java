package com.wm.lang.schema.datatypev2;

/**
 * Marks the datatypes that report validation errors.
 */
public interface Errors {
}
