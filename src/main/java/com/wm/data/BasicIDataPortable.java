/*
 * Wraps one IData behind the IDataPortable get and set pair, without copying it. toString needs a
 * non-null data because it calls data.toString.
 */
package com.wm.data;

///////////////////////////////////////////////////////////////////////////
/**
 * Basic IDataPortable implementation.
 */

public class BasicIDataPortable implements IDataPortable {
    IData data;

    public BasicIDataPortable() {
    }

    public BasicIDataPortable(IData data) {
        this.data = data;
    }

    public IData getAsData() {
        return data;
    }

    public void setFromData(IData data) {
        this.data = data;
    }

    public String toString() {
        return "BasicIDataPortable:"+data.toString();
    }

}
