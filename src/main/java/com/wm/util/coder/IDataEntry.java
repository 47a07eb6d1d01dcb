package com.wm.util.coder;

/**
 * One key/value pair of an IData as it is decoded from the stream.
 */
class IDataEntry {
    private String key;
    private Object value;

    public IDataEntry() {
    }

    public String getKey() {
	return key;
    }

    public void setKey(String key) {
	this.key = key;
    }

    public Object getValue() {
	return value;
    }

    public void setValue(Object value) {
	this.value = value;
    }
}
