package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;

/**
 * The curve y^2 = x^3 + ax + b over a prime field. Point arithmetic is done by Bouncy Castle's EC
 * math; its ASN.1 form is the X9.62 Curve SEQUENCE { a OCTET STRING, b OCTET STRING }.
 */
public class EllipticCurve {

    private Field field;

    private BigInteger a;

    private BigInteger b;

    private ECCurve curve;

    /**
     * Reads the X9.62 Curve structure over the given field.
     */
    public EllipticCurve(ASN1Object curveObject, Field field) throws CodingException {
        if (curveObject == null || !curveObject.isA(ASN.SEQUENCE) || curveObject.countComponents() < 2)
            throw new CodingException("Curve is not a SEQUENCE of a and b.");
        this.field = field;
        a = coefficient(curveObject.getComponentAt(0));
        b = coefficient(curveObject.getComponentAt(1));
        curve = new ECCurve.Fp(field.getNumberOfElements(), a, b, null, null);
    }

    /**
     * A curve over the given field backed by the given Bouncy Castle curve (used for named
     * curves).
     */
    public EllipticCurve(Field field, ECCurve curve) {
        this.field = field;
        this.curve = curve;
        a = curve.getA().toBigInteger();
        b = curve.getB().toBigInteger();
    }

    private BigInteger coefficient(ASN1Object o) throws CodingException {
        if (!(o instanceof OCTET_STRING))
            throw new CodingException("A curve coefficient must be an OCTET STRING.");
        return field.newElement((byte[]) o.getValue()).getBigInteger();
    }

    public Field getField() {
        return field;
    }

    /**
     * The Bouncy Castle curve doing the arithmetic.
     */
    public ECCurve getCurve() {
        return curve;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(field.toOctets(field.newElement(a))));
        seq.addComponent(new OCTET_STRING(field.toOctets(field.newElement(b))));
        return seq;
    }

    public String toString() {
        return "y^2 = x^3 + " + a.toString(16) + "x + " + b.toString(16) + " over " + field;
    }
}
