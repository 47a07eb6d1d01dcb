/*
 * Supplies message text for the ValuesHash lock error codes 9201 to 9204, keyed by each code's
 * decimal string. It reports the same facility 66 and component "C" as ValuesHashExceptionBundle.
 * Only the first two messages take a {0} argument, which is the lock key.
 */
package com.wm.util.queue.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for ValuesHash lock exception errors.
 **/

public class ValuesHashNoLockExceptionBundle extends B2BListResourceBundle {

    // ValuesHashNoLockException exception codes
    public static final String VH_COULDNOT_ACQUIRE_LOCK = String.valueOf(9201);
    public static final String VH_NO_LOCK_FOR_KEY = String.valueOf(9202);
    public static final String VH_ENTRY_NOT_LOCKED = String.valueOf(9203);
    public static final String VH_DATA_IS_STALE = String.valueOf(9204);
    
    static final Object contents[][] = {
      { VH_COULDNOT_ACQUIRE_LOCK, "Could not acquire lock for key: {0}" },
      { VH_NO_LOCK_FOR_KEY, "No Share or Exclusive lock for key: {0}" },
      { VH_ENTRY_NOT_LOCKED, "Entry not locked" },
      { VH_DATA_IS_STALE, "Data for update is stale" }
    };

    public Object[][] getContents() 
    { 
        // Returns the shared static table, not a copy.
        return contents; 
    }

    public int getFacility() {
      return 66;         // persistent values hash bundle
    }

    public String getProdComponent() {
      return "C";
    }
}
