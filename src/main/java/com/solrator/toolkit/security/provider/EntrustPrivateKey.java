package com.solrator.toolkit.security.provider;

import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * A software private key (RSA, DSA or ECDSA) read from a profile or received from the CA. The key
 * is held masked; the provider's engines use it through a ConfinedKey, and writers that must store
 * or export it unmask getKeyBytes() themselves. getEncoded() is refused.
 */
public final class EntrustPrivateKey implements ProtectedPrivateKey {

    /**
     * The masked key; ConfinedKey makes its own copy of it.
     */
    MaskedKeyImpl key;

    /**
     * @param keyType one of the ConfinedKey key types; 0 takes it from the encoding
     * @param encodedKey the PKCS#8 encoding of the key
     * @param signing whether the key may be used for signing
     * @param decryption whether the key may be used for decryption
     * @param certificate the certificate of the key, or null
     */
    public EntrustPrivateKey(int keyType, byte[] encodedKey, boolean signing, boolean decryption,
            X509Certificate certificate) throws NoSuchAlgorithmException, InvalidKeyException {
        key = new MaskedKeyImpl(keyType, encodedKey, decryption, signing, certificate);
    }

    public String getType() {
        return "EntrustPrivateKey";
    }

    /**
     * Returns the 17-byte seed followed by the masked PKCS#8 encoding.
     */
    public byte[] getKeyBytes() {
        return key.getMaskedData();
    }

    /**
     * Same as getKeyBytes().
     */
    public byte[] getMaskedKeyData() {
        return key.getMaskedData();
    }

    public void destroyCriticalData() {
        key.wipe();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        throw new RuntimeException("Caught attempt to access private key material.");
    }
}
