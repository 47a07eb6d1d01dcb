/*
 * Resource bundle mapping two message keys, the numbers 9101 and 9102 as strings, to their texts;
 * getContents returns that table.
 */
package com.wm.util.pool.resources;

import com.wm.util.B2BListResourceBundle;

public class PoolExceptionBundle extends B2BListResourceBundle{

    public static final String OBJECTPOOL_RELEASE = String.valueOf(9101);
    public static final String POOLEDTHREAD = String.valueOf(9102);


    static final Object[][] contents = {
	{ OBJECTPOOL_RELEASE, "returning unused object!" },
	{ POOLEDTHREAD, "runnable target is null" },
    };

    public Object[][] getContents(){
	return contents;
    }

    public int getFacility() {
	return 18;
    }

}
