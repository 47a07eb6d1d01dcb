package com.solrator.toolkit.security.provider;

/**
 * A masked private key that may be exported by unmasking getKeyBytes() and wiped afterwards with
 * destroyCriticalData().
 */
public interface ProtectedPrivateKey extends MaskedPrivateKey {
}
