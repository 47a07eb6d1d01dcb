package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The prime field GF(p) an elliptic curve is defined over. Its ASN.1 form is the X9.62 FieldID
 * SEQUENCE { prime-field, INTEGER p }.
 */
public class Field {

    static final ObjectID PRIME_FIELD = new ObjectID("1.2.840.10045.1.1", "prime-field");

    private BigInteger prime;

    public Field(BigInteger prime) {
        this.prime = prime;
    }

    /**
     * Returns p, the number of elements of the field.
     */
    public BigInteger getNumberOfElements() {
        return prime;
    }

    /**
     * Returns the element of the given value, reduced mod p.
     */
    public FieldElement newElement(BigInteger value) {
        return new FieldElement(value.mod(prime));
    }

    /**
     * Reads an element from its X9.62 octet string form (unsigned, big-endian).
     */
    public FieldElement newElement(byte[] octets) {
        return newElement(new BigInteger(1, octets));
    }

    /**
     * Returns the X9.62 octet string form of an element: big-endian, as long as p.
     */
    public byte[] toOctets(FieldElement element) {
        int length = (prime.bitLength() + 7) / 8;
        byte[] value = element.getBigInteger().toByteArray();
        byte[] out = new byte[length];
        if (value.length > length)
            System.arraycopy(value, value.length - length, out, 0, length);
        else
            System.arraycopy(value, 0, out, length - value.length, value.length);
        return out;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(PRIME_FIELD);
        seq.addComponent(new INTEGER(prime));
        return seq;
    }

    public boolean equals(Object o) {
        return (o instanceof Field) && prime.equals(((Field) o).prime);
    }

    public int hashCode() {
        return prime.hashCode();
    }

    public String toString() {
        return "GF(" + prime.toString(16) + ")";
    }
}
