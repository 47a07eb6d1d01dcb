/*
 * Decodes an attribute certificate from bytes or from an ASN1Object and keeps its parts in fields
 * for the getters. The constructor and decode both wrap the input in certificate and call parse.
 * parse splits the outer SEQUENCE into the to-be-signed part, the signature algorithm and the
 * signature bit string, then reads owner, issuer, serial number, validity, attributes and the
 * optional trailing components from the to-be-signed part. A caller can check getSignature against
 * getTbsCertificate under getSignatureAlgorithm. findAttribute and getAttributeSequence search the
 * attributes array that parse fills.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;

final class PolicyAttributeCertificate extends PolicyCertificate {

    /** This is set to true if we're waiting to decode this attribute. */
    private boolean decodePending;

    /** The owner name. */
    private Name owner;

    /** The issuer. */
    private Name issuer;

    /**
     * Taken from component 1 of the outer certificate SEQUENCE, next to the signature bit string.
     */
    private AlgorithmID signatureAlgorithm;

    /**
     * Component 0 of the outer SEQUENCE; parse reads its components by position, and its encoding
     * is what getTbsCertificate hands out for signature checks.
     */
    private ASN1 tbsCertificate;

    /** The attributes. */
    private Attribute[] attributes;

    /** The X509 extensions. */
    private X509Extensions extensions;

    /** The version. */
    private int version = 1;

    /** The serial number. */
    private BigInteger serialNumber;

    /** The issuer's unique id. */
    private BIT_STRING issuerUniqueId;

    /** The signature. */
    private byte[] signature;

    /** The not before time. */
    private ChoiceOfTime notBefore;

    /** The not after time. */
    private ChoiceOfTime notAfter;

    /** The original encoding. */
    private transient ASN1 certificate;

    /**
	 * Attempt to find the Attribute, given the type identifier.
	 */
    Attribute findAttribute(String typeId) throws CodingException {
        // Linear search comparing typeId with the string value of each attribute's type ObjectID;
        // the first match wins, and null means no attribute has that type.
        Attribute attribute = null;
        for (int j = 0; j < attributes.length; j++) 
            if(typeId.compareTo((String)attributes[j].getType().getValue()) == 0) {
                attribute = attributes[j];
                break;
            }
        return attribute;
    }

    /**
     * Picks one component of the usage attribute's first value: usage 1 selects component 1, usage
     * 2 selects component 2, and any other value, such as 0 or 7, falls back to component 0.
     * Returns null when no attribute of PolicyCertificate.USAGE_ATTRIBUTE_TYPE exists.
     */
    SEQUENCE getAttributeSequence(int usage) throws CodingException {
        SEQUENCE next = null;
        int positionInSeq = 0;
        if (usage == 1) {
            positionInSeq = 1;
        }
        else if (usage == 2) {
            positionInSeq = 2;
        }
        SEQUENCE sequence = null;
        Attribute attribute = findAttribute(PolicyCertificate.USAGE_ATTRIBUTE_TYPE);
        if(attribute != null) {
            // Only the first value of the attribute is used, and it must be a SEQUENCE or the cast
            // throws ClassCastException.
            next = (SEQUENCE)attribute.getValue()[0];
            sequence = (SEQUENCE)next.getComponentAt(positionInSeq);
        }
        return sequence;
    }

    byte[] getSignature() {
        return signature;
    }

    /**
     * Re-encodes the stored to-be-signed part, which parse rebuilt from the definite-length tree.
     */
    byte[] getTbsCertificate() {
        return this.tbsCertificate.toByteArray();
    }

    AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
	 * Get the encoded form of this data structure.
	 */
    byte[] encode() {
        // Returns the encoding of certificate, which after parse holds the outer structure rebuilt
        // with definite lengths rather than the caller's ASN1.
        return certificate.toByteArray();
    }

    public String toString() {
        // Only fields that are set are printed; attributes are listed by type, without their
        // values.
        StringBuffer sb = new StringBuffer();
        sb.append("Version: " + version + "\n");
        if (serialNumber != null) sb.append("Serial number: " + serialNumber + "\n");
        if (signatureAlgorithm != null) sb.append("Signature algorithm: " + signatureAlgorithm + "\n");
        if (owner != null) sb.append("OwnerSubject: " + owner + "\n");
        if (issuer != null) sb.append("Issuer: " + issuer + "\n");
        if (notBefore != null) sb.append("Valid not before: " + notBefore + "\n");
        if (notAfter != null) sb.append("      not after:  " + notAfter + "\n");
        if (issuerUniqueId != null) sb.append("Issuer Unique ID: " + issuerUniqueId + "\n");
        if (attributes != null) {
            sb.append("Attributes:" + attributes.length + "\n");
            for (int i = 0; i < attributes.length; i++) 
                sb.append("Attribute " + i + ": "+ attributes[i].getType().toString() + "\n");
        }

        return sb.toString();
    }

    public ASN1Object toASN1Object() {
        return certificate.toASN1Object();
    }

    String getSignatureAlgorithmName() {
        if (signatureAlgorithm == null) return null;
        return signatureAlgorithm.getName();
    }

    X509Extensions getExtensions() {
        if (extensions == null) return null;
        return extensions;
    }

    Date getNotAfter() {
        if (notAfter == null) return null;
        return notAfter.getDate();
    }

    Date getNotBefore() {
        if (notBefore == null) return null;
        return notBefore.getDate();
    }

    Name getOwner() {
        return owner;
    }

    Name getIssuer() {
        return issuer;
    }

    BigInteger getSerialNumber() {
        return serialNumber;
    }

    int getVersion() {
        return version;
    }

    /**
     * The to-be-signed part is read by fixed position: 0 owner, 1 issuer, 2 serial number, 3
     * validity, 4 attributes, then an optional issuer unique ID and extensions. A different layout
     * fails with a cast or coding error.
     */
    private void parse() throws CertificateException {
        try {
            ASN1Object asnCertificate = certificate.toASN1Object();
            // Switching the whole tree to definite-length encoding before rewrapping it affects
            // every later toByteArray on certificate and tbsCertificate.
            asnCertificate.setIndefiniteRecursive(false);
            certificate = new ASN1(asnCertificate);
            this.tbsCertificate = new ASN1(certificate.getComponentAt(0));
            signatureAlgorithm = new AlgorithmID(certificate.getComponentAt(1));
            signature = (byte[])((BIT_STRING)certificate.getComponentAt(2)).getValue();
            // get the owner
            ASN1Object asnOwner = this.tbsCertificate.getComponentAt(0);
            // Only context-specific tag 1 sets owner from the tagged Name; tag 0 or an untagged
            // value leaves owner null.
            if (asnOwner.isA(ASN.CON_SPEC)) {
                // tag 0 is a base certificate identifier, tag 1 the owner's name
                if(asnOwner.getAsnType().getTag() == 0) {
                    SEQUENCE baseCertificateID = (SEQUENCE)asnOwner.getValue();
                    ASN1Object asnOwnerNames = baseCertificateID.getComponentAt(0);
                    GeneralNames ownerNames = new GeneralNames(asnOwnerNames);
                    INTEGER baseCertSerialNumber = (INTEGER)baseCertificateID.getComponentAt(1);
                }
                else if (asnOwner.getAsnType().getTag() == 1) 
                    owner = new Name((ASN1Object)asnOwner.getValue());
            }

            // get the issuer
            ASN1Object asnIssuer = this.tbsCertificate.getComponentAt(1);
            issuer = new Name(asnIssuer);

            serialNumber = (BigInteger)this.tbsCertificate.getComponentAt(2).getValue();
            ASN1 validity = new ASN1(this.tbsCertificate.getComponentAt(3));
            notBefore = new ChoiceOfTime(validity.getComponentAt(0));
            notAfter = new ChoiceOfTime(validity.getComponentAt(1));

            // now, let us decode the attributes 
            ASN1 asnAttributes = new ASN1(this.tbsCertificate.getComponentAt(4));
            // Each attribute is a SEQUENCE of a type ObjectID and a SET of values, and every value
            // of the set is copied into the Attribute; for example, a set of two values gives a
            // two-element valueArray.
            int numberOfAttributes = asnAttributes.countComponents();
            attributes = new Attribute[numberOfAttributes];
            for (int i = 0; i < numberOfAttributes; i++) {
                ASN1Object att = asnAttributes.getComponentAt(i);
                ObjectID attributeID = (ObjectID)att.getComponentAt(0);
                SET values = (SET)att.getComponentAt(1);
                ASN1Object[] valueArray = new ASN1Object[values.countComponents()];
                for(int j = 0; j < values.countComponents(); j++) valueArray[j] = values.getComponentAt(j);
                attributes[i] = new Attribute(attributeID, valueArray);
            }

            // we may have an issuer's unique ID and/or X509 extensions
            ASN1Object asnObject;
            // With six components, the single optional component is classified by its ASN.1 type:
            // a BIT_STRING becomes issuerUniqueId, a SEQUENCE becomes the extensions, and any
            // other type is ignored. Counts other than 6 or 7 leave both null.
            if(this.tbsCertificate.countComponents() == 6) {   // either the bit string or the extensions
                asnObject = this.tbsCertificate.getComponentAt(5);
                if (asnObject.getAsnType() == ASN.BIT_STRING) issuerUniqueId = (BIT_STRING)asnObject;
                if (asnObject.getAsnType() == ASN.SEQUENCE) extensions = new X509Extensions(asnObject);
            }

            // with both present, the extensions come last
            if(this.tbsCertificate.countComponents() == 7) {   // includes the bit string and extensions
                // With seven components, component 5 is the issuer unique ID and component 6 the extensions.
                asnObject = this.tbsCertificate.getComponentAt(5);
                if (asnObject.getAsnType() == ASN.BIT_STRING) issuerUniqueId = (BIT_STRING)asnObject;
                asnObject = this.tbsCertificate.getComponentAt(6);
                if (asnObject.getAsnType() == ASN.SEQUENCE) extensions = new X509Extensions(asnObject);
            }
        }
        catch (CodingException codingException) {
            // Coding and extension errors surface as CertificateException carrying only the
            // message; runtime errors such as ClassCastException pass through unchanged.
            throw new CertificateException(codingException.getMessage());
        }
        catch (X509ExtensionException e) {
            // extensions that fail to decode make the certificate invalid
            throw new CertificateException(e.getMessage());
        }

        // Reached only after a complete parse.
        decodePending = false;
    }

    /**
     * Replaces the held encoding and reparses it. A null argument is rejected before certificate
     * changes. Any exception from parse, including CertificateException and cast errors, is
     * rethrown as CodingException with the exception's toString as its message.
     */
    public void decode(ASN1Object asn1) throws CodingException {
        if (asn1 == null) {
            throw new CodingException("AttributeCertificate is null.");
        }
        certificate = new ASN1(asn1);
        try {
            if (certificate == null) return;
            parse();
        }
        catch(Exception exception) {
            throw new CodingException(exception.toString());
        }
    }

    String getCertificateType() {
        return new String(PolicyCertificate.ATTRIBUTE_CERTIFICATE_TYPE);
    }

    byte[] getEncoded() {
        return encode();
    }

    PolicyAttributeCertificate(byte[] encoding) throws CertificateException {
        // decodePending stays true unless parse completes.
        decodePending = true;

        if(encoding == null) throw new CertificateException("No AttributeCertificate provided"); 
        try {
            certificate = new ASN1(encoding);
            if (certificate == null) return;
            parse();
        }
        catch(CodingException codingException) { 
            // Bytes that the ASN1 constructor cannot parse arrive here as CodingException and are
            // rethrown as CertificateException.
            throw new CertificateException(codingException.getMessage()); 
        }
    }
}
