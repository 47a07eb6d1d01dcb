package com.solrator.toolkit.security.provider;

/**
 * A private key of the toolkit: either held in memory in masked form (EntrustPrivateKey) or kept
 * on a token (TokenPrivateKey). getType() names which, so callers can tell them apart without
 * loading the token classes.
 */
public interface PrivateKey extends java.security.PrivateKey {

    /**
     * Returns "EntrustPrivateKey" or "TokenPrivateKey".
     */
    public String getType();

    /**
     * Wipes the key material (or the token handles) held by this object.
     */
    public void destroyCriticalData();
}
