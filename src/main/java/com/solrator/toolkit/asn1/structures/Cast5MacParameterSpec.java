/*
 * Holds the two INTEGERs of a CAST5 MAC parameter set and converts them to and from an ASN.1
 * SEQUENCE. Cast5MacParameters creates an empty one through newSpec, and MacParameters then fills
 * it with decode.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of the CAST5 CBC-MAC: SEQUENCE { macLength INTEGER, keyLength INTEGER }, both in
 * bits.
 */
public class Cast5MacParameterSpec implements AlgorithmParameterSpec, ASN1Type {

    private INTEGER macLength;

    private INTEGER keyLength;

    public void setMacLength(INTEGER macLength) {
        this.macLength = macLength;
    }

    public INTEGER getMacLength() {
        return macLength;
    }

    public void setKeyLength(INTEGER keyLength) {
        this.keyLength = keyLength;
    }

    public INTEGER getKeyLength() {
        return keyLength;
    }

    /**
     * Both fields must be set. The order macLength, keyLength must match the component indices
     * that decode reads.
     */
    public ASN1Object toASN1Object() throws CodingException {
        if (macLength == null || keyLength == null)
            throw new CodingException("CAST5 MAC parameters are incomplete.");
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(macLength);
        seq.addComponent(keyLength);
        return seq;
    }

    /**
     * Only the component count is checked. A component that is not an INTEGER fails its cast with
     * ClassCastException, which MacParameters.engineInit reports as an IOException. If the second
     * cast fails, macLength has already been replaced.
     */
    public void decode(ASN1Object obj) throws CodingException {
        if (obj.countComponents() != 2)
            throw new CodingException("CAST5 MAC parameters hold two INTEGERs.");
        macLength = (INTEGER) obj.getComponentAt(0);
        keyLength = (INTEGER) obj.getComponentAt(1);
    }
}
