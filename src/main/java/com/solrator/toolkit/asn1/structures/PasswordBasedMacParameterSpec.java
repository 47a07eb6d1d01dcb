/*
 * Holds the four fields of a PBMParameter and converts them to and from an ASN.1 SEQUENCE. The two
 * AlgorithmIdentifier fields are encoded with their own toASN1Object and rebuilt from their
 * components with the AlgorithmIdentifier constructor. PasswordBasedMacParameters uses it through
 * MacParameters.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of the password based MAC of PKIX-CMP (RFC 2510 PBMParameter): SEQUENCE { salt
 * OCTET STRING, owf AlgorithmIdentifier, iterationCount INTEGER, mac AlgorithmIdentifier }.
 */
public class PasswordBasedMacParameterSpec implements AlgorithmParameterSpec, ASN1Type {

    private OCTET_STRING salt;

    private AlgorithmIdentifier owf;

    private INTEGER iterationCount;

    private AlgorithmIdentifier mac;

    public void setSalt(OCTET_STRING salt) {
        this.salt = salt;
    }

    public OCTET_STRING getSalt() {
        return salt;
    }

    public void setOwf(AlgorithmIdentifier owf) {
        this.owf = owf;
    }

    public AlgorithmIdentifier getOwf() {
        return owf;
    }

    public void setIterationCount(INTEGER iterationCount) {
        this.iterationCount = iterationCount;
    }

    public INTEGER getIterationCount() {
        return iterationCount;
    }

    public void setMac(AlgorithmIdentifier mac) {
        this.mac = mac;
    }

    public AlgorithmIdentifier getMac() {
        return mac;
    }

    /**
     * All four fields are required. The component order here must match the indices decode reads.
     */
    public ASN1Object toASN1Object() throws CodingException {
        if (salt == null || owf == null || iterationCount == null || mac == null)
            throw new CodingException("Password based MAC parameters are incomplete.");
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(salt);
        seq.addComponent(owf.toASN1Object());
        seq.addComponent(iterationCount);
        seq.addComponent(mac.toASN1Object());
        return seq;
    }

    /**
     * Only the component count is checked. A wrong type, or an AlgorithmIdentifier that cannot be
     * built, fails partway, and the fields already assigned keep their new values. MacParameters
     * decodes into a fresh spec, so that partial state is discarded there.
     */
    public void decode(ASN1Object obj) throws CodingException {
        if (obj.countComponents() != 4)
            throw new CodingException("Password based MAC parameters hold four components.");
        salt = (OCTET_STRING) obj.getComponentAt(0);
        owf = new AlgorithmIdentifier(obj.getComponentAt(1));
        iterationCount = (INTEGER) obj.getComponentAt(2);
        mac = new AlgorithmIdentifier(obj.getComponentAt(3));
    }
}
