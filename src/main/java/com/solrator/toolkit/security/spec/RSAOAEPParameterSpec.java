/*
 * Holds the P parameter of the OAEP parameters and converts it to and from an ASN.1 SEQUENCE of
 * context-tagged members: tag 0 is the hash algorithm, tag 1 the mask generation function, and tag
 * 2 the P source algorithm with P as an OCTET STRING. getEncoded always writes SHA-1 and MGF1, and
 * parsing rejects any other choice, so only P differs between instances. The ASN.1 constructor
 * goes through parseEncoded, and the other constructors just store P.
 */
package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

public class
RSAOAEPParameterSpec
implements AlgorithmParameterSpec
{
    /**
     * Null stands for an empty P, which getPParameter reports as a zero-length array.
     */
    private byte[] pParameter;

    public ASN1Object
    getEncoded () throws CodingException
    {
        ASN1Object seq = new SEQUENCE ();

        // Add a SHA-1 hashAlgorithm member.
        seq.addComponent (
            new CON_SPEC (0, AlgorithmID.sha1.toASN1Object ()));

        seq.addComponent (
            new CON_SPEC (1, AlgorithmID.mgf1.toASN1Object ()));

        AlgorithmID pSourceAlg = new AlgorithmID (
            "1.2.840.113549.1.1.9", "pSourceAlg", "pSourceAlg");
        // getPParameter turns a null P into an empty array, so the OCTET STRING is never built
        // from null.
        pSourceAlg.setParameter (new OCTET_STRING (getPParameter ()));

        seq.addComponent (
            new CON_SPEC (2, pSourceAlg.toASN1Object ()));

        return seq;
    }

    private void
    parseEncoded (ASN1Object array) throws CodingException
    {
        if (false == (array instanceof SEQUENCE))
            throw new CodingException ("Expected a sequence for a parameter spec!");

        SEQUENCE seq = (SEQUENCE)array;

        // Cleared first so that a sequence with no tag 2 member leaves P null, which reads back as
        // empty.
        pParameter = null;

        for (int i = 0, count = seq.countComponents (); i < count; i += 1) {

            // Members are accepted in any order, and tags 0 and 1 may be absent; a later tag 2
            // member replaces an earlier P.
            CON_SPEC tagged = (CON_SPEC)seq.getComponentAt (i);

            if (tagged.getAsnType ().getTag () == 0) {

                AlgorithmID hashAlgID = new AlgorithmID ((SEQUENCE)tagged.getValue ());

                if (false == hashAlgID.equals (AlgorithmID.sha1)) {

                    throw new CodingException ("We can only handle SHA-1 as a hash algorithm!");
                }
            }
            else if (tagged.getAsnType ().getTag () == 1) {

                AlgorithmID mskGenFcnAlgID = new AlgorithmID ((SEQUENCE)tagged.getValue ());

                if (false == mskGenFcnAlgID.equals (AlgorithmID.mgf1)) {

                    throw new CodingException ("We can only handle MGF-1 as a mask generation function!");
                }
            }
            else if (tagged.getAsnType ().getTag () == 2) {

                AlgorithmID pSourceAlgID = new AlgorithmID ((SEQUENCE)tagged.getValue ());

                // Only the algorithm OID is compared here; its parameter is checked separately as
                // P.
                if (false == pSourceAlgID.getAlgorithm ().equals (new ObjectID (
                    "1.2.840.113549.1.1.9", "pSourceAlg", "pSourceAlg"))) {

                    throw new CodingException ("Incorrect P source algorithm!");
                }

                ASN1Object pParam = pSourceAlgID.getParameter ();

                if (false == (pParam instanceof OCTET_STRING)) {

                    throw new CodingException (
                        "P parameter is not an octet string!");
                }

                try {                                   // guard against badly encoded ASN
                    // Any failure while reading the octet string is rethrown as a CodingException
                    // that keeps only the original message.
                    pParameter = (byte[])((OCTET_STRING)pParam).getValue ();
                }
                catch (Exception e) {

                    throw new CodingException (e.getMessage ());
                }
            }
            else
                throw new CodingException ("Unexpected type in OAEP parameters.");
        }
    }

    public void
    setPParameter (final byte[] pParameter)
    {
        this.pParameter = pParameter;
    }

    public byte[]
    getPParameter ()
    {
        // Returns the stored array itself, not a copy.
        return (pParameter == null) ? new byte[0] : pParameter;
    }

    public
    RSAOAEPParameterSpec (final byte[] pParameter)
    {
        setPParameter (pParameter);
    }

    public
    RSAOAEPParameterSpec (RSAOAEPParameterSpec other)
    {
        // Takes the other spec's array by reference; a null P in the other spec becomes an empty
        // array here.
        pParameter = other.getPParameter ();
    }

    public
    RSAOAEPParameterSpec (ASN1Object encoded) throws CodingException
    {
        parseEncoded (encoded);
    }

    public
    RSAOAEPParameterSpec ()
    {
    }
}
