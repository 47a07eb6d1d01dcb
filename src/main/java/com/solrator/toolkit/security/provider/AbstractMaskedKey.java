/*
 * Keeps a private key encoding only in masked form. On construction it reads the algorithm from
 * the PKCS#8 encoding, draws a fresh random seed, and XORs the encoding with a keystream derived
 * from that seed. unmask runs the same XOR to give back a plain copy, which the caller must wipe.
 * Accesses to the masked bytes synchronize on the instance, so a wipe cannot overlap a copy or an
 * unmask. After wipe, both unmask and getMaskedData fail.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ExtendedHasher;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.security.random.SecRandom;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * A PKCS#8 encoded private key kept in masked form: a 17-byte random seed followed by the encoding
 * XOR-ed with ExtendedHasher output of that seed. The plain encoding exists only while an
 * operation runs.
 */
abstract class AbstractMaskedKey {

    static final BigInteger ZERO = BigInteger.valueOf(0);

    static final int SEED_LENGTH = 17;

    private static final String RSA_OID = "1.2.840.113549.1.1.1";
    private static final String DSA_OID = "1.2.840.10040.4.1";
    private static final String EC_OID = "1.2.840.10045.2.1";

    private byte[] maskedData;

    private int keyType;

    private boolean decryptable;

    private boolean signable;

    private X509Certificate certificate;

    /**
     * Masks the given PKCS#8 encoding. A key type of 0 (unspecified) is taken from the algorithm
     * of the encoding; any other type must match it.
     */
    AbstractMaskedKey(int keyType, byte[] encodedKey, boolean decryptable, boolean signable,
            X509Certificate certificate) throws NoSuchAlgorithmException, InvalidKeyException {
        if (encodedKey == null)
            throw new InvalidKeyException("No key data.");
        // The encoding is parsed before anything is stored, so malformed data or an unsupported
        // algorithm is rejected here; for example, an RSA key type given with EC data fails on the
        // check below.
        int foundType = typeOf(encodedKey);
        if (keyType != ConfinedKey.KeyTypeUnspecified && keyType != foundType)
            throw new InvalidKeyException("Key data does not hold a key of type " + keyType);
        // The parsed type is stored, so an unspecified type of 0 is replaced by the real one.
        this.keyType = foundType;
        this.decryptable = decryptable;
        this.signable = signable;
        this.certificate = certificate;
        maskedData = mask(encodedKey);
    }

    /**
     * Copies the masked data of another key, so wiping one leaves the other usable.
     */
    AbstractMaskedKey(AbstractMaskedKey other) throws InvalidKeyException {
        // Locking the source keeps a concurrent wipe from zeroing or dropping its bytes halfway
        // through the copy.
        synchronized (other) {
            if (other.maskedData == null)
                throw new InvalidKeyException("The key has been wiped.");
            maskedData = other.maskedData.clone();
            keyType = other.keyType;
            decryptable = other.decryptable;
            signable = other.signable;
            certificate = other.certificate;
        }
    }

    private static int typeOf(byte[] encodedKey) throws NoSuchAlgorithmException, InvalidKeyException {
        String oid;
        try {
            ASN1 privateKeyInfo = new ASN1(encodedKey);
            // A PrivateKeyInfo holds version, algorithm identifier and key in that order:
            // component 1 is the AlgorithmIdentifier, and its component 0 is the algorithm OID.
            oid = ((ObjectID) privateKeyInfo.getComponentAt(1).getComponentAt(0)).getID();
        } catch (CodingException e) {
            throw new InvalidKeyException("Key data is not a PKCS#8 private key: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new InvalidKeyException("Key data is not a PKCS#8 private key: " + e);
        }
        if (oid.equals(RSA_OID))
            return ConfinedKey.KeyTypeRSA;
        if (oid.equals(DSA_OID))
            return ConfinedKey.KeyTypeDSA;
        if (oid.equals(EC_OID))
            return ConfinedKey.KeyTypeECDSA;
        throw new NoSuchAlgorithmException("Unsupported private key algorithm: " + oid);
    }

    private static byte[] mask(byte[] encodedKey) {
        byte[] seed = new byte[SEED_LENGTH];
        // A new seed is drawn on every mask, so two masks of the same key differ.
        SecRandom.getDefault().nextBytes(seed);
        // The layout is the seed, then the masked bytes: a 100-byte encoding gives 117 bytes.
        byte[] result = new byte[SEED_LENGTH + encodedKey.length];
        System.arraycopy(seed, 0, result, 0, SEED_LENGTH);
        xorWithSeed(seed, encodedKey, 0, result, SEED_LENGTH, encodedKey.length);
        return result;
    }

    private static void xorWithSeed(byte[] seed, byte[] in, int inOff, byte[] out, int outOff, int len) {
        // The keystream depends only on the seed. The same seed therefore gives the same stream,
        // which is why the XOR in unmask reverses the one in mask.
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(seed);
        byte[] stream = hasher.getOutput(len, 1);
        for (int i = 0; i < len; i++)
            out[outOff + i] = (byte) (in[inOff + i] ^ stream[i]);
        // The hasher state and the keystream are cleared so no copy of the stream is left behind.
        hasher.wipe();
        wipe(stream);
    }

    static void wipe(byte[] b) {
        if (b != null)
            for (int i = 0; i < b.length; i++)
                b[i] = 0;
    }

    /**
     * Returns a copy of the seed followed by the masked encoding.
     */
    synchronized byte[] getMaskedData() {
        if (maskedData == null)
            throw new IllegalStateException("The key has been wiped.");
        // A copy is returned, so callers cannot change or wipe the stored bytes.
        return maskedData.clone();
    }

    /**
     * Returns the plain PKCS#8 encoding; the caller wipes it after use.
     */
    synchronized byte[] unmask() throws InvalidKeyException {
        if (maskedData == null)
            throw new InvalidKeyException("The key has been wiped.");
        byte[] seed = new byte[SEED_LENGTH];
        System.arraycopy(maskedData, 0, seed, 0, SEED_LENGTH);
        // The plain length is the stored length minus the seed: 117 stored bytes give 100.
        byte[] plain = new byte[maskedData.length - SEED_LENGTH];
        xorWithSeed(seed, maskedData, SEED_LENGTH, plain, 0, plain.length);
        // Only the seed copy is cleared; maskedData is left as it was, so unmask can be called
        // again.
        wipe(seed);
        return plain;
    }

    synchronized void wipe() {
        // The bytes are zeroed before the reference is dropped, so no masked copy stays reachable
        // through this object.
        wipe(maskedData);
        maskedData = null;
    }

    int getKeyType() {
        return keyType;
    }

    String getAlgorithm() {
        switch (keyType) {
        case ConfinedKey.KeyTypeRSA:
            return "RSA";
        case ConfinedKey.KeyTypeDSA:
            return "DSA";
        // typeOf yields only the RSA, DSA and ECDSA types, so every other value here is ECDSA.
        default:
            return "ECDSA";
        }
    }

    String getFormat() {
        return "PKCS#8";
    }

    boolean isDecryptionKey() {
        return decryptable;
    }

    boolean isSigningKey() {
        return signable;
    }
}
