package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Type;

/**
 * AlgorithmParameters engine "PasswordBasedMac" of the toolkit provider: holds a PasswordBasedMacParameterSpec and its
 * DER encoding.
 */
public class PasswordBasedMacParameters extends MacParameters {

    public PasswordBasedMacParameters() {
        super("PasswordBasedMac", PasswordBasedMacParameterSpec.class);
    }

    ASN1Type newSpec() {
        return new PasswordBasedMacParameterSpec();
    }
}
