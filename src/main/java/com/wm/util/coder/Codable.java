package com.wm.util.coder;

/**
 * Defines the interface necessary to allow
 * an object to be encoded/decoded.
 */
public interface Codable {
    /**
     * Sets the decoded value associated with
     * the key.
     */
    public void setValue(String key, Object val);

    /**
     * Returns the value that will be encoded
     * for the specific key.
     */
    public Object getValue(String key);

    /**
     * Returns a list of all Values' keys
     * that will be encoded or decoded.
     */
    public String[] getValueKeys();
}
