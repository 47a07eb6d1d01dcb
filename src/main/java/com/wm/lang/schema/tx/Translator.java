package com.wm.lang.schema.tx;

/**
 * Source of a schema built by translation from another representation.
 */
public interface Translator
{
}
