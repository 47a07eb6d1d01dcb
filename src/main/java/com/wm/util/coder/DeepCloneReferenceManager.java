/*
 * Keeps references in an in-memory IData through a single cursor. put inserts after the cursor's
 * current position, and get returns the first entry with the key, or null if there is none.
 * cleanup destroys the cursor, so it must come last.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;

public class DeepCloneReferenceManager implements ReferenceManager {
    IData data = null;
    IDataCursor idhc = null;

    public DeepCloneReferenceManager() {
        data = IDataFactory.create();
        idhc = data.getCursor();
    }

    public void cleanup() {
        idhc.destroy();
    }

    public Object get(String key) throws IOException {
        if (idhc.first(key)) return idhc.getValue();
        else return null;
    }

    public void put(String key, Object val) throws IOException {
        idhc.insertAfter(key, val);
    }
}
