/*
 * Holds ECDSA curve parameters and the public point Q, and encodes them as a SubjectPublicKeyInfo
 * whose AlgorithmIdentifier carries the parameters. getEncoded builds a new DER encoding on each
 * call, and equals compares those encodings, so two keys are equal only when both parameters and
 * point encode to the same bytes.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.PublicKey;

/**
 * An ECDSA public key: curve parameters and the public point Q. Its encoding is the X.509
 * SubjectPublicKeyInfo SEQUENCE { AlgorithmIdentifier { id-ecPublicKey, parameters }, BIT STRING
 * point }.
 */
public class ECDSAPublicKey implements PublicKey {

    /**
     * id-ecPublicKey (X9.62).
     */
    public static final ObjectID EC_PUBLIC_KEY = new ObjectID("1.2.840.10045.2.1", "ecPublicKey");

    private ECParameters params;

    private ECPoint point;

    /**
     * Nothing is checked here. A null params value is reported only by getECParameters.
     */
    public ECDSAPublicKey(ECParameters params, ECPoint point) {
        this.params = params;
        this.point = point;
    }

    public ECParameters getECParameters() throws CodingException {
        if (params == null)
            throw new CodingException("No EC parameters.");
        return params;
    }

    public ECPoint getECPublicPoint() {
        return point;
    }

    /**
     * Returns the SubjectPublicKeyInfo; its component 1 is the BIT STRING of the point.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE spki = new SEQUENCE();
        spki.addComponent(new AlgorithmID(EC_PUBLIC_KEY, params.toASN1Object()).toASN1Object());
        // The point is always written uncompressed, so a key read from a compressed point encodes
        // differently from its input.
        spki.addComponent(new BIT_STRING(point.getEncoded()));
        return spki;
    }

    public String getAlgorithm() {
        return "ECDSA";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return toASN1Object().toByteArray();
    }

    public boolean equals(Object o) {
        // Both keys are fully re-encoded on every comparison.
        return (o instanceof ECDSAPublicKey) && java.util.Arrays.equals(getEncoded(), ((ECDSAPublicKey) o).getEncoded());
    }

    public int hashCode() {
        // The hash uses only the point. Equal keys have equal encodings, and so equal points,
        // which keeps the hash consistent with equals.
        return point.hashCode();
    }

    public String toString() {
        return "ECDSA public key " + point + "\n" + params;
    }
}
