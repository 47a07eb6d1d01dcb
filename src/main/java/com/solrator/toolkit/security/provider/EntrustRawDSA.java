/*
 * Signs and verifies DSA over a hash that the caller passes in through update; the bytes are
 * buffered until sign or verify. A profile private key is first wrapped in a ConfinedKey, and a
 * ConfinedKey signs without its key leaving masked form. Any other DSAPrivateKey is used for the
 * textbook DSA computation here. Verification uses a DSAPublicKey. Each init clears the buffer and
 * the keys from earlier use, and each sign or verify empties the buffer.
 */
package com.solrator.toolkit.security.provider;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.security.random.SecRandom;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * DSA over data that is already hashed: the bytes given to update are the hash itself (20 bytes
 * for SHA-1). The signature is the DER SEQUENCE of the INTEGERs r and s. Signing takes a
 * ConfinedKey or EntrustPrivateKey (signed by the masked key) or any DSA private key.
 */
public final class EntrustRawDSA extends Signature {

    /**
     * Holds the hash bytes given to update. It is cleared by both init methods and by every sign
     * or verify.
     */
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    private ConfinedKey confinedKey;

    private DSAPrivateKey privateKey;

    private DSAPublicKey publicKey;

    public EntrustRawDSA() {
        super("RawDSA");
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("Parameters are not supported.");
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("Parameters are not supported.");
    }

    protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("Parameters are not supported.");
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Clearing all three key fields stops a reused engine from signing with a key from an
        // earlier init.
        data.reset();
        confinedKey = null;
        privateKey = null;
        publicKey = null;
        if (key instanceof EntrustPrivateKey) {
            try {
                // The profile key is wrapped so that the ConfinedKey checks and signing path below
                // apply to it.
                key = new ConfinedKey((EntrustPrivateKey) key);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e.getMessage());
            }
        }
        if (key instanceof ConfinedKey) {
            ConfinedKey k = (ConfinedKey) key;
            if (!"DSA".equals(k.getAlgorithm()) || !k.isSigningKey())
                throw new InvalidKeyException("The key is not a DSA signing key.");
            confinedKey = k;
        } else if (key instanceof DSAPrivateKey) {
            privateKey = (DSAPrivateKey) key;
        } else {
            // A null key also ends up here, and the message shows null.
            throw new InvalidKeyException("Not a DSA private key: " + (key == null ? null : key.getClass().getName()));
        }
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        // Signing keys are dropped, so engineSign fails until the next initSign.
        data.reset();
        confinedKey = null;
        privateKey = null;
        if (!(key instanceof DSAPublicKey))
            throw new InvalidKeyException("Not a DSA public key: " + (key == null ? null : key.getClass().getName()));
        publicKey = (DSAPublicKey) key;
    }

    protected void engineUpdate(byte b) throws SignatureException {
        data.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        data.write(b, off, len);
    }

    /**
     * Signs the hash given so far and returns r and s; null if not initialised for signing or the
     * key refuses.
     */
    public BigInteger[] dsaSignRS() {
        // The buffer is read and reset before any check, so the next signature starts empty even
        // when this call returns null.
        byte[] hash = data.toByteArray();
        data.reset();
        try {
            if (confinedKey != null)
                return confinedKey.signEcdsa(hash);
            if (privateKey == null)
                return null;
        } catch (InvalidKeyException e) {
            return null;
        }
        DSAParams params = privateKey.getParams();
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger g = params.getG();
        // The hash is read as an unsigned number: a 20-byte SHA-1 hash gives 0 <= h < 2^160.
        BigInteger h = new BigInteger(1, hash);
        SecureRandom random = SecRandom.getDefault();
        // k is drawn from twice as many bytes as q needs and then reduced mod q, which makes the
        // bias of the reduction tiny; a 160-bit q gives 40 random bytes.
        byte[] kBytes = new byte[2 * ((q.bitLength() + 7) / 8)];
        BigInteger r, s;
        do {
            random.nextBytes(kBytes);
            BigInteger k = new BigInteger(1, kBytes).mod(q);
            // A zero k has no inverse mod q, so a new one is drawn.
            if (k.signum() == 0)
                continue;
            // r = (g^k mod p) mod q.
            r = g.modPow(k, p).mod(q);
            // s = k^-1 (h + x r) mod q, where x is the private key.
            s = k.modInverse(q).multiply(h.add(privateKey.getX().multiply(r))).mod(q);
            // DSA does not allow a zero r or s; the loop draws a new k until both are nonzero.
            if (r.signum() != 0 && s.signum() != 0)
                return new BigInteger[] { r, s };
        } while (true);
    }

    /**
     * Checks r and s against the hash given so far.
     */
    public boolean dsaVerifyRS(BigInteger r, BigInteger s) {
        byte[] hash = data.toByteArray();
        data.reset();
        // The buffer has already been cleared, so a call made without a public key still discards
        // the hash.
        if (publicKey == null)
            return false;
        DSAParams params = publicKey.getParams();
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger g = params.getG();
        // Both values must lie in 1..q-1. This check also keeps s.modInverse from failing on zero.
        if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
            return false;
        // The signature is valid when ((g^(h w) * y^(r w)) mod p) mod q equals r, with w = s^-1
        // mod q.
        BigInteger w = s.modInverse(q);
        BigInteger u1 = new BigInteger(1, hash).multiply(w).mod(q);
        BigInteger u2 = r.multiply(w).mod(q);
        BigInteger v = g.modPow(u1, p).multiply(publicKey.getY().modPow(u2, p)).mod(p).mod(q);
        return v.equals(r);
    }

    public boolean dsaVerifyRS(BigInteger[] rs) {
        // The array must hold r and s at positions 0 and 1; decodeSignature always returns exactly
        // two values.
        return dsaVerifyRS(rs[0], rs[1]);
    }

    /**
     * Reads r and s from a DER SEQUENCE of two INTEGERs.
     */
    BigInteger[] decodeSignature(byte[] signature) throws SignatureException {
        try {
            ASN1 asn1 = new ASN1(signature);
            // This counts only the number of components; their types are checked by the casts
            // below.
            if (asn1.countComponents() != 2)
                throw new SignatureException("A DSA signature holds two INTEGERs.");
            return new BigInteger[] { (BigInteger) ((INTEGER) asn1.getComponentAt(0)).getValue(),
                    (BigInteger) ((INTEGER) asn1.getComponentAt(1)).getValue() };
        } catch (CodingException e) {
            throw new SignatureException("Bad DSA signature encoding: " + e.getMessage());
        } catch (ClassCastException e) {
            throw new SignatureException("Bad DSA signature encoding.");
        }
    }

    protected byte[] engineSign() throws SignatureException {
        // The check comes first, so an engine set up only for verifying gives a clear error
        // instead of the null from dsaSignRS.
        if (confinedKey == null && privateKey == null)
            throw new SignatureException("Not initialized for signing.");
        BigInteger[] rs = dsaSignRS();
        if (rs == null)
            throw new SignatureException("The key cannot sign.");
        // The output is the DER SEQUENCE of r and s, the same form that decodeSignature reads
        // back.
        ConstructedType seq = new SEQUENCE();
        seq.addComponent(new INTEGER(rs[0]));
        seq.addComponent(new INTEGER(rs[1]));
        try {
            return new ASN1(seq).toByteArray();
        } catch (CodingException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // Without a public key the signature is not decoded at all.
        if (publicKey == null)
            throw new SignatureException("Not initialized for verification.");
        return dsaVerifyRS(decodeSignature(signature));
    }
}
