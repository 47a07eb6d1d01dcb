package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;

import java.math.BigInteger;

/**
 * Reads the field of explicit elliptic curve parameters. Only prime fields are supported.
 */
public class FieldFactory {

    private FieldFactory() {
    }

    /**
     * Reads an X9.62 FieldID SEQUENCE { fieldType OBJECT IDENTIFIER, parameters }.
     */
    public static Field getInstance(ASN1Object fieldID) throws CodingException {
        if (fieldID == null || !fieldID.isA(ASN.SEQUENCE) || fieldID.countComponents() < 2)
            throw new CodingException("Field ID is not a SEQUENCE of type and parameters.");
        ASN1Object type = fieldID.getComponentAt(0);
        if (!(type instanceof ObjectID) || !type.equals(Field.PRIME_FIELD))
            throw new CodingException("Only prime fields are supported.");
        ASN1Object prime = fieldID.getComponentAt(1);
        if (!(prime instanceof INTEGER))
            throw new CodingException("The prime of a prime field must be an INTEGER.");
        return new Field((BigInteger) prime.getValue());
    }
}
