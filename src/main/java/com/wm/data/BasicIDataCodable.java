/*
 * Wraps one IData so it can be passed where an IDataCodable is expected, returning and replacing
 * the same reference unchanged. toString calls data.toString, so it needs data to be set.
 */
package com.wm.data;

import com.wm.util.coder.IDataCodable;

///////////////////////////////////////////////////////////////////////////
/**
 * Basic IDataCodable implementation.
 */

public class BasicIDataCodable implements IDataCodable {
    IData data;

    public BasicIDataCodable() {
    }

    public BasicIDataCodable(IData data) {
        this.data = data;
    }

    public IData getIData() {
        return data;
    }

    public void setIData(IData data) {
        this.data = data;
    }

    public String toString() {
        return "BasicIDataCodable:"+data.toString();
    }

}
