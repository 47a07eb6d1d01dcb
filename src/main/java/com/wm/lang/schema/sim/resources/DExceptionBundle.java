/*
 * Supplies a list resource bundle holding one message, keyed by the code 9601 as a string, under
 * facility 82.
 */
package com.wm.lang.schema.sim.resources;

import com.wm.util.B2BListResourceBundle;

public class DExceptionBundle extends B2BListResourceBundle {
    public static final String NODE_EXISTS = String.valueOf(9601);// Node exists 

    static final Object[][] contents = {{NODE_EXISTS, "Node exists"}};

    public Object[][] getContents() {
        return contents;
    }

    public int getFacility() {
        return 82;
    }
}
