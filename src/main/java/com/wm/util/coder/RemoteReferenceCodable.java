package com.wm.util.coder;

/**
 * An object that the binary coders write as a reference key instead of its content.
 */
public interface RemoteReferenceCodable {
    public String getValue();

    public void setValue(String value);
}
