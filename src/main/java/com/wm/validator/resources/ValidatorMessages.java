/*
 * Supplies the validator factory's messages as a list resource bundle whose getContents hands back
 * one static key-and-text table.
 */
package com.wm.validator.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the validator factory.
 */
public class ValidatorMessages extends B2BListResourceBundle
{
    /**
     * Each row pairs the lookup key with its message text.
     */
    static final Object[][] contents =
    {
        { "ValidatorNotFound", "No validator found for this type" },
    };

    public Object [][] getContents() {
        return contents;
    }
}
