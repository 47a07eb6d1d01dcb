package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Type;

/**
 * AlgorithmParameters engine "Cast5Mac" of the toolkit provider: holds a Cast5MacParameterSpec and its
 * DER encoding.
 */
public class Cast5MacParameters extends MacParameters {

    public Cast5MacParameters() {
        super("Cast5Mac", Cast5MacParameterSpec.class);
    }

    ASN1Type newSpec() {
        return new Cast5MacParameterSpec();
    }
}
