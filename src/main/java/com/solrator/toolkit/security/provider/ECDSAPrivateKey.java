package com.solrator.toolkit.security.provider;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.KeySpec;

/**
 * Store a PrivateKey Information object.
 */

public class ECDSAPrivateKey extends PrivateKeyInfo
                             implements Cloneable, Serializable,
                            java.security.PrivateKey, KeySpec, Key {

    /**
     * Set by the (params, d) constructor or by decode; encode writes it as a single ASN.1 INTEGER.
     */
    private BigInteger privateExponent;

    public String getFormat() {
            return new String("PKCS#8");
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public ECParameters getECParameters() throws CodingException {
        // Parses the algorithm parameters again on each call, either as a named curve OID or as an
        // explicit SEQUENCE.
        return new ECParameters(private_key_algorithm.getParameter());
    }

    // Implement JCE interfaces

    public String getAlgorithm() {
            return new String("ECDSA");
    }

    public byte[] encode() {
        ASN1 tmp2 = null;
        INTEGER tmp = new INTEGER(privateExponent);
        try {
            tmp2 = new ASN1(tmp);
        } catch (CodingException ce) {
            // A failure here becomes an unchecked IllegalArgumentException, so encode declares no
            // checked exceptions.
            throw new IllegalArgumentException("Fatal internal error.");
        }
        return tmp2.toByteArray();
    }

    /**
    * Initialize encoded private parameter.
    * @param encodedKey contains the encoded key.
    */
    public void decode(byte[] encodedKey) throws InvalidKeyException {
        ASN1 tmp = null;
        try {
            tmp = new ASN1(encodedKey);
        } catch (CodingException ce) {
            throw new InvalidKeyException(ce.getMessage());
        }
        ASN1Object enc = tmp.toASN1Object();
        if (enc.isA(ASN.INTEGER) == true) {
            byte[] tmp2 =
                ((BigInteger)((INTEGER)enc).getValue()).
                    toByteArray();
            // The two's-complement bytes are read back as unsigned, so a negative INTEGER turns
            // positive; -1, stored as the single byte 0xFF, becomes 255.
            privateExponent = new BigInteger(1,tmp2);
        } else {
            throw new InvalidKeyException("Given object is illformed. Private Expoenent is not encoded as a wrapped INTEGER.");
        }
    }


    // Construct a new ECDSAPrivatKey object by parsing the incoming
    // ASN1 PrivatKeyInfo stream which shall be encoded as definied
    // in PKCS #8.

    public ECDSAPrivateKey(InputStream rawStream) throws IOException, InvalidKeyException {
            super(rawStream);
    }


    // Construct a new PrivatKeyInfo object by parsing the incoming
    // ASN1 PrivatKeyInfo byte stream which shall be encoded as definied
    // in PKCS #8.
    public ECDSAPrivateKey(byte[] encoded) throws InvalidKeyException {
            super(encoded);
    }


    // Construct a new PrivatKeyInfo object by parsing the incoming
    // ASN1 object which shall have the structure definied in PKCS #8.
    public ECDSAPrivateKey(ASN1Object privKeyInfo) throws InvalidKeyException {
            super(privKeyInfo);
    }

    // Creates a key from the curve parameters and the private value.

    public ECDSAPrivateKey(ECParameters params, BigInteger drand) {

        // The algorithm ID pairs the EC public key OID with the curve parameters, which are
        // encoded as either a named OID or an explicit SEQUENCE.
        private_key_algorithm = new AlgorithmID
            (ECDSAPublicKey.EC_PUBLIC_KEY, params.toASN1Object());
        privateExponent = drand;
        createPrivateKeyInfo();

    }

}
