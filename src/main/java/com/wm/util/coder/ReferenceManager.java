package com.wm.util.coder;

import java.io.IOException;

/**
 * Keeps the objects that a coder writes as remote references (by key) and gives back
 * an object for a key when decoding.
 */
public interface ReferenceManager {
    public void put(String key, Object val) throws IOException;

    public Object get(String key) throws IOException;
}
