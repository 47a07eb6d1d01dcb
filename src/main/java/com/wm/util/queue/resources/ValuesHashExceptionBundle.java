/*
 * Supplies message text for the ValuesHash error codes 9101 to 9113, keyed by the decimal string
 * of each code, under facility 66 and component "C". Each public constant serves as the external
 * code and also as the key of its row in contents, so a single value ties a code to its text.
 */
package com.wm.util.queue.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for ValuesHash exception errors.
 **/

public class ValuesHashExceptionBundle extends B2BListResourceBundle {

    // ValuesHashException exception codes
    public static final String VH_INVALID_KEY = String.valueOf(9101);
    public static final String VH_DUPLICATE_KEY = String.valueOf(9102);
    public static final String VH_NO_VALUESHASH_FOUND = String.valueOf(9103);
    public static final String VH_DIRVH_CORRUPTED = String.valueOf(9104);
    public static final String VH_NO_VHOBJ = String.valueOf(9105);
    public static final String VH_VH_DELETED = String.valueOf(9106);
    public static final String VH_KEY_EXISTS = String.valueOf(9107);
    public static final String VH_PUT_FAILED = String.valueOf(9108);
    public static final String VH_COULDNOT_OBTAIN_POOLCON = String.valueOf(9109);
    public static final String VH_INVALID_TABLE_NAME = String.valueOf(9110);
    public static final String VH_NULL_TABLE_NAME = String.valueOf(9111);
    /**
     * This code is declared before 9112 but numbered after it. The order of declarations and rows
     * does not matter, because lookup goes by the string key: "9113" finds the connection-failure
     * text.
     */
    public static final String VH_FAILED_CONN_TO_DB = String.valueOf(9113);
    public static final String VH_DB_DISABLED = String.valueOf(9112);
    
    /**
     * The DIRVH_CORRUPTED text names the missing file as {0} and the key as {1}, so its arguments
     * must come in that order.
     */
    static final Object contents[][] = {
      { VH_INVALID_KEY, "Invalid Key or key length" },
      { VH_DUPLICATE_KEY, "Duplicate key" },
      { VH_NO_VALUESHASH_FOUND, "No ValuesHash found for this key" },
      { VH_DIRVH_CORRUPTED, "DirValuesHash corrupted, missing file {0} for key {1}" },
      { VH_NO_VHOBJ, "No ValuesHash object" },
      { VH_VH_DELETED, "ValuesHash has been deleted" },
      { VH_KEY_EXISTS, "Key already exists in container" },
      { VH_PUT_FAILED, "Put failed" },
      { VH_COULDNOT_OBTAIN_POOLCON, "Could not obtain pooled connection for RDBValuesHash operation"},
      { VH_INVALID_TABLE_NAME, "Invalid table name for RDBValuesHash" },
      { VH_NULL_TABLE_NAME, "The table name must not be null" },
      { VH_FAILED_CONN_TO_DB, "Failed to connect to cluster database" },
      { VH_DB_DISABLED, "Database {0} has been disabled" },
    };

    public Object[][] getContents() 
    { 
        // Returns the shared static table itself, not a copy, so every instance hands out the same
        // array.
        return contents; 
    }

    public int getFacility() {
      // 66 is the code FacilitiesBundle names "Persistent Values Hash".
      return 66;         // persistent values hash bundle
    }

    public String getProdComponent() {
      return "C";
    }
}
