/*
 * Pairs a Bouncy Castle point with the curve wrapper it belongs to, and normalises each point on
 * construction so that affine coordinates can be read at any time. Multiplying and adding give new
 * wrappers over the same curve wrapper. Both the raw and the ASN.1 encodings use the uncompressed
 * form.
 */
package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.FieldElement;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * A point of an elliptic curve. Its ASN.1 form is the X9.62 ECPoint, the OCTET STRING of the
 * uncompressed encoding 04 || x || y.
 */
public class ECPoint {

    private EllipticCurve curve;

    private org.bouncycastle.math.ec.ECPoint point;

    ECPoint(EllipticCurve curve, org.bouncycastle.math.ec.ECPoint point) {
        this.curve = curve;
        // Normalising brings the point to affine form, which getAffineXCoord and getAffineYCoord
        // rely on for every instance.
        this.point = point.normalize();
    }

    public EllipticCurve getCurve() {
        return curve;
    }

    public boolean isPointAtInfinity() {
        return point.isInfinity();
    }

    public FieldElement getXCoordinate() {
        // The point at infinity has no affine coordinates, so toString tests for it before reading
        // either coordinate.
        return curve.getField().newElement(point.getAffineXCoord().toBigInteger());
    }

    public FieldElement getYCoordinate() {
        return curve.getField().newElement(point.getAffineYCoord().toBigInteger());
    }

    public ECPoint multiply(BigInteger k) {
        return new ECPoint(curve, point.multiply(k));
    }

    public ECPoint add(ECPoint other) {
        // The result keeps this point's curve wrapper, not the wrapper of other.
        return new ECPoint(curve, point.add(other.point));
    }

    /**
     * Returns the uncompressed encoding of the point.
     */
    public byte[] getEncoded() {
        return point.getEncoded(false);
    }

    public ASN1Object toASN1Object() {
        return new OCTET_STRING(getEncoded());
    }

    public boolean equals(Object o) {
        // Only the library points are compared; the curve wrappers are not.
        return (o instanceof ECPoint) && point.equals(((ECPoint) o).point);
    }

    public int hashCode() {
        return point.hashCode();
    }

    public String toString() {
        if (isPointAtInfinity())
            return "(infinity)";
        return "(" + getXCoordinate() + ", " + getYCoordinate() + ")";
    }
}
