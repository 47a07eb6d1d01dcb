package com.wm.util.coder;

public class DefaultReferenceManager implements ReferenceManager {
    /**
     * @param val ignored
     */
    public void put(String key, Object val) {
    }

    /**
     * @return returns a RemoteReference
     */
    public Object get(String key) {
        // Stores nothing, so every lookup yields a new remote reference for the key.
        return new RemoteReference(key);
    }
}
