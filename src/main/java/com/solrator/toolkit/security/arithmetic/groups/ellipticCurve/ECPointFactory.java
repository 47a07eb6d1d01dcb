package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 * Reads points of a curve from their X9.62 encoding.
 */
public class ECPointFactory {

    private ECPointFactory() {
    }

    /**
     * Reads an X9.62 ECPoint OCTET STRING (compressed or uncompressed) as a point of the curve.
     */
    public static ECPoint getInstance(ASN1Object pointObject, EllipticCurve curve) throws CodingException {
        if (!(pointObject instanceof OCTET_STRING))
            throw new CodingException("An EC point must be an OCTET STRING.");
        return getInstance((byte[]) pointObject.getValue(), curve);
    }

    /**
     * Reads an encoded point (compressed or uncompressed) as a point of the curve.
     */
    public static ECPoint getInstance(byte[] encoded, EllipticCurve curve) throws CodingException {
        try {
            return new ECPoint(curve, curve.getCurve().decodePoint(encoded));
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a point of the curve: " + e.getMessage());
        }
    }
}
