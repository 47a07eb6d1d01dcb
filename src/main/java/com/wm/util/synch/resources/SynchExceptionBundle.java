/*
 * Supplies the localized text for the not-owner error that Mutex and WmMutex throw from unlock,
 * keyed by MUTEX in the contents table.
 */
package com.wm.util.synch.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Localized strings for the synchronization utilities.
 *
 * @see			com.wm.util.B2BListResourceBundle
 */
public class SynchExceptionBundle extends B2BListResourceBundle {

    public static final String MUTEX = String.valueOf (9301);

    static final Object[][] contents = {
        {MUTEX, "Unlocking thread is not owner"}
    };

    // ListResourceBundle methods

    public Object[][] getContents () { return contents; }

    public int getFacility () { return 18; }

}
