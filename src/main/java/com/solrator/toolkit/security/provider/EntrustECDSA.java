package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECDSA signature scheme implementation using a SHA-1 digest. <br>
 * It may be initialized with either an ECDSAPrivateKey or with a ConfinedKey. The ephemeral per-message key is
 * generated with an ECDSA KeyPairGenerator over the signing key's curve parameters.
 */
public class EntrustECDSA extends Signature {

    /**
     * object identifier of ecdsa-with-SHA1
     */
    public final static ObjectID ecdsaWithSHA1 = new ObjectID("1.2.840.10045.4.1");
    /**
     * object identifier of the ECDSA signature algorithm arc
     */
    public final static ObjectID ecdsa = new ObjectID("1.2.840.10045.4");
    static BigInteger zero = BigInteger.valueOf(0);
    static BigInteger one = BigInteger.valueOf(1);

    /**
     * This flag indicates that signing is delegated to a ConfinedKey.
     */
    private boolean usingConfinedKey = false;
    /**
     * The SHA-1 digest over the input.
     */
    private MessageDigest digest;

    /**
     * The private key used in case of non-obfuscated keys is stored here.
     */
    private ECDSAPrivateKey privateKey;
    /**
     * The public key used in case of non-obfuscated keys is stored here.
     */
    private ECDSAPublicKey publicKey;
    /**
     * The private key used in case of obfuscated keys is stored here.
     */
    private ConfinedKey confinedKey;
    /**
     * This flags indicates a correctly initializd / prompt to use status of this object.
     */
    private boolean initialized = false;
    /**
     * the most recently added input block
     */
    private byte[] pendingInput;

    /**
     * this does nothing.
     */
    public Object engineGetParameter(String arg0) throws InvalidParameterException {

        return null;
    }

    /*
     * Not supported.
     */
    protected void engineSetParameter(AlgorithmParameterSpec arg0) throws InvalidAlgorithmParameterException {

        throw new InvalidAlgorithmParameterException("The method engineSetParameter is not supported.");
    }

    /*
     * Not supported.
     */
    public void engineSetParameter(String arg0, Object arg1) throws InvalidParameterException {

        throw new InvalidParameterException("The method engineSetParameter is not supported.");
    }

    /**
     * Verifies the passed ECDSA signature.
     * 
     * @param ASN1SignatureValue signature value
     * @return true if the signature is verified, false otherwise.
     * @exception SignatureException if this Signature object is not initialized properly, the passed signature is
     *              improperly encoded or of the wrong type, if this signature algorithm is unable to process the input
     *              data provided. 
     */
    public boolean engineVerify(byte[] ASN1SignatureValue) throws SignatureException {

        BigInteger r, s;

        try {
            if (!initialized | publicKey == null) throw new SignatureException("Not initialized or wrongly initialized.");

            SEQUENCE seq = (SEQUENCE) (new ASN1(ASN1SignatureValue)).toASN1Object();
            r = (BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue();
            s = (BigInteger) ((INTEGER) seq.getComponentAt(1)).getValue();
            seq = null;
        } catch (Exception e) {
            throw new SignatureException("Can't parse the given ASN1 object.");
        }

        ECParameters ecParams;
        try {
            ecParams = publicKey.getECParameters();
        } catch (CodingException cdEx) {
            throw new SignatureException("Fatal internal error. Can't grab ECParameters from the ECDSA public key !.");
        }

        /* if any of these test fail, the signature must be wrong */
        BigInteger order = ecParams.getOrder();
        if (!(r.compareTo(order) <= -1) | !(s.compareTo(order) <= -1) | !(r.compareTo(zero) == 1) | !(s.compareTo(zero) == 1)) {
            digest.reset();
            return false;
        }

        byte[] rawHash = digest.digest();
        BigInteger e = new BigInteger(1, rawHash);
        byte[] orgRawHash;
        if (order.bitLength() > rawHash.length * 8 - 1) orgRawHash = rawHash;
        else {
            orgRawHash = new byte[(7 + order.bitLength()) / 8];
            System.arraycopy(rawHash, 0, orgRawHash, 0, orgRawHash.length);
        }
        e = new BigInteger(1, orgRawHash).mod(order);
        BigInteger w = s.modInverse(order);
        BigInteger u1 = w.multiply(e).mod(order);
        if (u1.compareTo(zero) < 0) u1 = u1.add(order);
        BigInteger u2 = w.multiply(r).mod(order);
        if (u2.compareTo(zero) < 0) u2 = u1.add(order);

        ECPoint G = ecParams.getBase();
        ECPoint W = publicKey.getECPublicPoint();
        w = null;
        ECPoint X = G.multiply(u1).add(W.multiply(u2));
        if (X.isPointAtInfinity()) return false;
        if ((X.getXCoordinate()).getBigInteger().mod(order).compareTo(r) == 0) return true;
        return false;

    }

    /**
     * Create the ECDSA signature over this signature's update-input.
     * 
     * @return a byte-array representation of the ASN1 structure created using ASN1.SEQUENCE. The structure consits only
     *         of two INTEGER values, r and s, which were computed during the signature generation process.
     * @exception SignatureException if this signature wad not initialized with a signing key, if the private key used
     *              in the intialisation procedure was of the wrong type or corrupted, if the signature algorithm was
     *              unable to process the input data provided .
     */

    public byte[] engineSign() throws SignatureException {

        Object rawSignature = null;
        Object toReturn = null;

        if (!initialized | privateKey == null & confinedKey == null) throw new SignatureException("Can't sign. Not initialized or wrongly initialized.");

        byte[] rawHash = digest.digest();
        digest.reset();

        if (usingConfinedKey) {
            try {
                return confinedKey.decrypt(rawHash);
            } catch (InvalidKeyException e) {
                throw new SignatureException(e.getMessage());
            }
        }

        ECDSAPrivateKey k_U;
        ECParameters ecParams;
        BigInteger r, s;
        KeyPair keyPair;
        ECDSAKeyPairGenerator keyPairGenerator = null;
        Object buffer = null;
        ASN1 asn1;

        try {
            keyPairGenerator = (ECDSAKeyPairGenerator) KeyPairGenerator.getInstance("ECDSA");
            buffer = null;
        } catch (NoSuchAlgorithmException ex) {
            throw new SignatureException(ex.getMessage());
        }
        try {
            ecParams = privateKey.getECParameters();
            keyPairGenerator.initialize(ecParams);
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
        buffer = null;

        BigInteger order = ecParams.getOrder();

        while (true) {
            boolean pass = false;
            keyPair = keyPairGenerator.generateKeyPair();
            k_U = (ECDSAPrivateKey) keyPair.getPrivate();
            BigInteger k_V = ((ECDSAPublicKey) keyPair.getPublic()).getECPublicPoint().getXCoordinate().getBigInteger();
            r = k_V.mod(order);
            if (r.compareTo(zero) == -1) r = r.add(order);
            if (r.compareTo(zero) == 0 | k_U.getPrivateExponent().compareTo(zero) == 0) pass = true;
            if (pass == false) {

                byte[] orgRawHash;
                if (order.bitLength() > rawHash.length * 8 - 1) orgRawHash = rawHash;
                else {
                    orgRawHash = new byte[(7 + order.bitLength()) / 8];
                    System.arraycopy(rawHash, 0, orgRawHash, 0, orgRawHash.length);
                }
                BigInteger e = new BigInteger(1, orgRawHash).mod(order);
                s = r.multiply(privateKey.getPrivateExponent()).add(e).mod(order).multiply(k_U.getPrivateExponent().modInverse(order)).mod(order);
                if (s.compareTo(zero) != 0) {
                    if (s.compareTo(zero) == -1) s = s.add(order);
                    break;
                }
            }
        }

        ConstructedType signature = new SEQUENCE();
        signature.addComponent(new INTEGER(r));
        signature.addComponent(new INTEGER(s));

        buffer = null;
        try {
            asn1 = new ASN1(signature);
            return asn1.toByteArray();
        } catch (CodingException coEx) {
            throw new IllegalArgumentException("Fatal internal error.");
        }

    }

    /**
     * Add input to this signature's digest.
     * 
     * @param rawForm byte[] containing a part of the data to be hashed.
     * @offset the offset into the byte-array where those input-elements are that should be added to the digest.
     * @length the length of  <i>rawForm</i> that is to be hashed.
     * 
     * @exception SignatureException if the length of  <i>rawForm</I> is less than  <i>offset</i> plus  <i>length</i>
     *              .
     */
    public void engineUpdate(byte[] rawForm, int offset, int length) throws SignatureException {

        if (offset + length > rawForm.length) throw new SignatureException("Bad input values.");
        else {
            byte[] buffer = new byte[length];
            System.arraycopy(rawForm, offset, buffer, 0, length);
            digest.update(buffer);
            pendingInput = buffer;
            return;
        }
    }

    /**
     * Add input to this signature's digest.
     * 
     * @param singleByte byte to add.
     */
    public void engineUpdate(byte singleByte) {

        digest.update(singleByte);
    }

    /**
     * Prepare this Signature object for generating digital siganture. Depending on wether  <i>key</i> is an
     * ECDSAPrivateKey or a ConfinedKey, this object will be initialized towards the respective behavior.
     * 
     * @param key an ECDSAPrivateKey <br>
     *            OR a ConfinedKey with getAlgorithm=="ECDSA" (!) and isSigningKey()==true (!)
     * @exception InvalidKeyException when  <i>key</i> is neither a <i>ECDSAPrivateKey</i> nor a
     *              <i>ConfinedKey</i> with isSigningKey()==true
     */
    public void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException {

        if (key instanceof ConfinedKey) {
            /*
             * test if typified as ECDSA and enabled as SigningKey
             */
            if ((((ConfinedKey) key).isSigningKey()) & (((ConfinedKey) key).getAlgorithm() == "ECDSA")) {
                usingConfinedKey = true;
                confinedKey = (ConfinedKey) key;
                initialized = true;

                digest.reset();
                publicKey = null;
                privateKey = null;
                return;
            } else
                throw new InvalidKeyException("You inserted an obfuscated private key of form ConfinedKey but either it is not an ECDSA key or you are not allowed sign with that key due to the key usage flag in the corresponding certificate !");
        } else if (key instanceof ECDSAPrivateKey) {
            usingConfinedKey = false;
            confinedKey = null;
            initialized = true;

            digest.reset();
            publicKey = null;
            privateKey = (ECDSAPrivateKey) key;
            return;
        } else
            throw new InvalidKeyException("You inserted an private key that is neither a ConfinedKey nor an ECDSAPrivateKey.");

    }

    /**
     * Prepare this Signature object for verifying an ECDSA signature.
     * 
     * @param key an ECDSAPublicKey <br>
     * @exception InvalidKeyException when  <i>key</i> is no <i>ECDSAPublicKey</i> 
     */
    public void engineInitVerify(PublicKey key) throws InvalidKeyException {

        if (key instanceof ECDSAPublicKey) {
            publicKey = (ECDSAPublicKey) key;
            initialized = true;

            digest.reset();
            privateKey = null;
            confinedKey = null;
            usingConfinedKey = false;
            return;
        } else
            throw new InvalidKeyException("Wrong key type.");

    }

    /**
     * Construtor of the EntrustECDSA signature algorithm class.
     */
    public EntrustECDSA() {

        super("SHAwithECDSA");
        initialized = false;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (Exception e) {
            /* this should not happen */
            throw new IllegalArgumentException("Can't initalise this signature object.");
        }

    }

}
