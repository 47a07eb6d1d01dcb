package com.solrator.toolkit.security.provider;

import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The key behind a ConfinedKey: the key stays masked and is unmasked only for the length of one
 * RSA, DSA or ECDSA operation, done by PrivateKeyOperations.
 */
final class MaskedKeyImpl extends AbstractMaskedKey {

    private final PrivateKeyOperations operations = new PrivateKeyOperations(this);

    /**
     * @param keyType one of the ConfinedKey key types; 0 takes it from the encoding
     * @param data the PKCS#8 encoding of the key
     */
    MaskedKeyImpl(int keyType, byte[] data, boolean decryptable, boolean signable, X509Certificate activeCertificate)
            throws NoSuchAlgorithmException, InvalidKeyException {
        super(keyType, data, decryptable, signable, activeCertificate);
    }

    /**
     * Makes an independent copy of the given key.
     */
    MaskedKeyImpl(MaskedKeyImpl key) throws NoSuchAlgorithmException, InvalidKeyException {
        super(key);
    }

    private RSAPrivateKey rsaKey() throws InvalidKeyException {
        if (getKeyType() != ConfinedKey.KeyTypeRSA)
            throw new InvalidKeyException("Not an RSA key.");
        byte[] encoded = unmask();
        try {
            return new RSAPrivateKey(encoded);
        } finally {
            wipe(encoded);
        }
    }

    /**
     * RSA private key operation on a block, then removal of its padding.
     */
    byte[] decrypt(byte[] input, int offset, int length, int blockType, byte[] oaepParameter)
            throws IllegalBlockSizeException, BadPaddingException {
        try {
            return operations.unpadRsaCrt(input, offset, length, blockType, oaepParameter, rsaKey());
        } catch (BadPaddingException e) {
            throw e;
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (Exception e) {
            throw new BadPaddingException("RSA decryption failed: " + e.getMessage());
        }
    }

    /**
     * Padding of a block, then the RSA private key operation. The result has the length of the
     * modulus.
     */
    byte[] signRsa(byte[] input, int offset, int length, int blockType, byte[] oaepParameter)
            throws IllegalBlockSizeException, BadPaddingException {
        RSAPrivateKey key;
        try {
            key = rsaKey();
        } catch (InvalidKeyException e) {
            throw new BadPaddingException(e.getMessage());
        }
        byte[] result = operations.padAndSignRsaCrt(input, offset, length, blockType, oaepParameter, key);
        int size = (key.getModulus().bitLength() + 7) / 8;
        if (result.length == size)
            return result;
        byte[] fitted = new byte[size];
        if (result.length > size)
            System.arraycopy(result, result.length - size, fitted, 0, size);
        else
            System.arraycopy(result, 0, fitted, size - result.length, result.length);
        return fitted;
    }

    /**
     * DSA signature of a hash; returns r and s.
     */
    BigInteger[] signDsa(byte[] hash) throws InvalidKeyException {
        if (getKeyType() != ConfinedKey.KeyTypeDSA)
            throw new InvalidKeyException("Not a DSA key.");
        byte[] encoded = unmask();
        try {
            return operations.signDsa(hash, new DSAPrivateKey(encoded));
        } finally {
            wipe(encoded);
        }
    }

    /**
     * ECDSA signature of a digest; returns the DER encoded SEQUENCE of r and s.
     */
    byte[] signEcdsa(byte[] digest) throws InvalidKeyException {
        if (getKeyType() != ConfinedKey.KeyTypeECDSA)
            throw new InvalidKeyException("Not an ECDSA key.");
        byte[] encoded = unmask();
        try {
            return operations.signEcdsa(digest, new ECDSAPrivateKey(encoded));
        } catch (SignatureException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            wipe(encoded);
        }
    }
}
