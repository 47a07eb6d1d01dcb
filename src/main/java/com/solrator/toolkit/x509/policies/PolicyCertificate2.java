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
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Policy certificate whose to-be-signed part holds, in order, version, owner, issuer, signature
 * algorithm, serial number, validity and attributes, optionally followed by an issuer unique ID
 * and/or extensions. The constructor parses everything eagerly.
 */
final class PolicyCertificate2 extends PolicyCertificate {

    /** This is set to true if we're waiting to decode this attribute. */
    private boolean decodePending;

    /** The attributes. */
    private Attribute[] attributes;

    /** The version. */
    private int version = 1;

    /** The X509 extensions. */
    private X509Extensions extensions;

    /** The owner. */
    private Name owner;

    /** The issuer. */
    private Name issuer;

    /** The algorithm identifier for the signature. */
    private AlgorithmID signatureAlgorithm;

    /** The signature. */
    private byte[] signature;

    /** The serial number. */
    private BigInteger serialNumber;

    /** The algorithm identifier for the outer signature. */
    private AlgorithmID outerSignatureAlgorithm;

    /** The to-be-signed part of the certificate. */
    private ASN1 tbsCertificate;

    /** The issuer's unique ID. */
    private BIT_STRING issuerUniqueId;

    /** The point in time, after which the certificate is not valid. */
    private ChoiceOfTime notAfter;

    /** The point in time, before which the certificate is not valid. */
    private ChoiceOfTime notBefore;

    /** The original encoding. */
    private ASN1 certificate;

    /**
	 * Attempt to find the Attribute, given the type identifier.
	 */
    Attribute findAttribute(String typeId) throws CodingException {
        // Returns the first attribute whose type value string equals typeId exactly, or null if
        // none matches. The attributes array is only filled by parse.
        Attribute attribute = null;
        for (int j = 0; j < attributes.length; j++) 
            if(typeId.compareTo((String)attributes[j].getType().getValue()) == 0) {
                attribute = attributes[j];
                break;
            }
        return attribute;
    }

    /**
	 * Returns the sequence for the given usage. A usage of -1 selects the value of the
	 * default attribute; otherwise the usage (1 or 2, anything else counts as 0) selects
	 * a component of the usage attribute's value.
	 */
    SEQUENCE getAttributeSequence(int usage) throws CodingException {
        SEQUENCE sequence = null;
        // Only the -1 branch reads the default attribute. Every other usage reads the usage
        // attribute.
        if(usage == -1) {
            Attribute attribute = findAttribute(PolicyCertificate.DEFAULT_ATTRIBUTE_TYPE);
            if(attribute != null) sequence = (SEQUENCE)attribute.getValue()[0]; 
        }
        else {
            // extract the composite, according to the specified usage
            SEQUENCE next = null;
            // Usage maps to a component index: 1 to 1, 2 to 2, anything else to 0. For example,
            // usage 5 reads component 0.
            int positionInSeq = 0;
            if (usage == 1) {
                positionInSeq = 1;
            }
            else if (usage == 2) {
                positionInSeq = 2;
            }
            Attribute attribute = findAttribute(PolicyCertificate.USAGE_ATTRIBUTE_TYPE);
            if (attribute != null) {
                // Only the first value of the attribute's value set is used; further values are
                // ignored.
                next = (SEQUENCE)attribute.getValue()[0];
                sequence = (SEQUENCE)next.getComponentAt(positionInSeq);
            }
        }
        return sequence;
    }

    /**
	 * Get the raw signature
    */
    byte[] getSignature() {
        return signature;
    }

    /**
	 * Get the signature algorithm
    */
    AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    byte[] getTbsCertificate() {
        return encodeTbsCertificate();
    }

    /**
     * Re-encodes the parsed structure rather than returning stored bytes. Because parse turned off
     * indefinite-length encoding before this was built, the output uses definite lengths.
     */
    private byte[] encodeTbsCertificate() {
        return tbsCertificate.toByteArray();
    }

    /**
	 * Get the encoded form of this data structure.
	 */
    byte[] encode() {
        return certificate.toByteArray();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Version is the encoded INTEGER plus one, so an encoded 1 prints as "Version: 2".
        sb.append("Version: " + version + "\n");
        if (serialNumber != null) sb.append("Serial number: " + serialNumber + "\n");
        if (signatureAlgorithm != null) sb.append("Signature algorithm: " + signatureAlgorithm + "\n");
        if (owner != null) sb.append("Owner: " + owner + "\n");
        if (issuer != null) sb.append("Issuer: " + issuer + "\n");
        if (notBefore != null) sb.append("Valid not before: " + notBefore + "\n");
        if (notAfter != null) sb.append("      not after:  " + notAfter + "\n");
        if (issuerUniqueId != null) sb.append("Issuer Unique ID: " + issuerUniqueId + "\n");
        if (extensions != null) sb.append(extensions.toString());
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

    private void parseIssuer(SEQUENCE issuerSeq) throws CertificateException, CodingException {
        // The issuer should be a GeneralNames structure.
        GeneralName name = null; // the first GeneralName
        GeneralNames generalNames = null;
        INTEGER baseCertSerialNumber = null;
        ASN1Object issuerObject = issuerSeq.getComponentAt(0);
        // A [0]-tagged issuer is a base certificate identifier: names at component 0 and a serial
        // number at component 1. Any other tag is rejected. An untagged first component is read
        // directly as GeneralNames.
        if (issuerObject.isA(ASN.CON_SPEC)) {
            // only a base certificate identifier (tag 0) is supported
            if (issuerObject.getAsnType().getTag() == 0) {
                // this is base certificate identifier
                SEQUENCE baseCertificateIdentifier = (SEQUENCE)issuerObject.getValue();
                ASN1Object asnIssuerNames = baseCertificateIdentifier.getComponentAt(0);
                generalNames = new GeneralNames(asnIssuerNames);
                baseCertSerialNumber = (INTEGER)baseCertificateIdentifier.getComponentAt(1);
            }
            else
                // it is not supported
                throw new CertificateException("Issuer name invalid");
        }
        else {
            // the general names may also appear without a tag around them
            ASN1Object asnIssuerNames = issuerSeq.getComponentAt(0);
            generalNames = new GeneralNames(asnIssuerNames);
        }
        // use the first name if it is a directory name
        if (generalNames != null) {
            // Only the first name is considered. If it is not a directoryName, issuer stays null.
            final Enumeration iterator = generalNames.getNames();
            name = (GeneralName)iterator.nextElement();
            if (name.getType() == GeneralName.directoryName) issuer = (Name)name.getName();
        }
    }

    private void parseOwner(SEQUENCE ownerSeq) throws CertificateException,CodingException {
        // The owner should be in an "Entity Name"
        if(ownerSeq.countComponents() == 0) {
            // an empty sequence leaves the owner unset
            return;
        }
        // Untagged entity names are rejected. A [0] base certificate identifier is read but leaves
        // owner unset. A [1] entity name sets owner from its first name only if that name is a
        // directoryName.
        ASN1Object asnEntityName = ownerSeq.getComponentAt(0);
        GeneralName name = null; // the first GeneralName
        GeneralNames baseOwnerNames = null;
        INTEGER baseCertSerialNumber = null;
        if(asnEntityName.isA(ASN.CON_SPEC)) {
        // tag 0 is a base certificate identifier, tag 1 an entity name
            if(asnEntityName.getAsnType().getTag() == 0) {
                // this is base certificate identifier
                SEQUENCE baseCertificateID = (SEQUENCE)asnEntityName.getValue();
                ASN1Object asnOwnerNames = baseCertificateID.getComponentAt(0);
                baseOwnerNames = new GeneralNames(asnOwnerNames);
                baseCertSerialNumber = (INTEGER)baseCertificateID.getComponentAt(1);
            }
            else {
                if (asnEntityName.getAsnType().getTag() == 1) {
                    // this is an entity name
                    SEQUENCE baseOwnerName = (SEQUENCE)asnEntityName.getValue();
                    GeneralNames ownerNames = new GeneralNames(baseOwnerName);
                    if(ownerNames != null) {
                        final Enumeration iterator = ownerNames.getNames();
                        name = (GeneralName)iterator.nextElement();
                        if(name.getType() == GeneralName.directoryName) owner = (Name)name.getName();
                    }
                }
                // tag 2 is accepted but not parsed
                else if (asnEntityName.getAsnType().getTag() != 2) {
                    throw new CertificateException("Owner name invalid"); 
                }
            }
        }
        else  throw new CertificateException("Owner name is improperly formatted");
    }

    private void parse() throws CertificateException {
        try {
            ASN1Object asnCertificate = certificate.toASN1Object();
            // Must run before tbsCertificate is taken from component 0, so that every later
            // re-encoding, including getTbsCertificate, uses definite lengths.
            asnCertificate.setIndefiniteRecursive(false);
            certificate = new ASN1(asnCertificate);

            // Outer layout: component 0 is the to-be-signed part, 1 the outer signature algorithm,
            // 2 the signature BIT STRING.
            tbsCertificate = new ASN1(certificate.getComponentAt(0));
            // We get the algorithm identifier for the outer signature.
            outerSignatureAlgorithm = new AlgorithmID(certificate.getComponentAt(1));
            signature = (byte[])((BIT_STRING)certificate.getComponentAt(2)).getValue();

            // get the version number
            version = ((BigInteger)((INTEGER)tbsCertificate.getComponentAt(0)).getValue()).intValue();
            // Stored version is one more than the encoded value, e.g. an encoded 0 becomes 1.
            version = version + 1;

            // get the owner
            SEQUENCE ownerSeq = (SEQUENCE)tbsCertificate.getComponentAt(1);
            parseOwner(ownerSeq);

            // get the issuer 
            SEQUENCE issuerSeq = (SEQUENCE)tbsCertificate.getComponentAt(2);
            parseIssuer(issuerSeq);

            signatureAlgorithm = new AlgorithmID(tbsCertificate.getComponentAt(3));
            serialNumber = (BigInteger)tbsCertificate.getComponentAt(4).getValue();
            // Validity is a SEQUENCE of notBefore then notAfter.
            ASN1 validity = new ASN1(tbsCertificate.getComponentAt(5));
            notBefore = new ChoiceOfTime(validity.getComponentAt(0));
            notAfter = new ChoiceOfTime(validity.getComponentAt(1));

            // now, let us decode the attributes 
            ASN1 asnAttributes = new ASN1(tbsCertificate.getComponentAt(6));
            // Each attribute is a SEQUENCE of a type OID and a SET of values. All values are kept,
            // in order.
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
            // Components 0 to 6 are mandatory. With exactly eight, component 7 is classified by
            // its ASN.1 type as either the issuer unique ID or the extensions.
            if(tbsCertificate.countComponents() == 8) {   // either the bit string or the extensions
                asnObject = tbsCertificate.getComponentAt(7);
                if (asnObject.getAsnType() == ASN.BIT_STRING) issuerUniqueId = (BIT_STRING)asnObject;
                if (asnObject.getAsnType() == ASN.SEQUENCE) extensions = new X509Extensions(asnObject);
            }

            // with both present, the extensions come last
            if(tbsCertificate.countComponents() == 9) {   // includes the bit string and extensions
                // With nine components, component 7 is read as the issuer unique ID and
                // component 8 as the extensions.
                asnObject = tbsCertificate.getComponentAt(7);
                if (asnObject.getAsnType() == ASN.BIT_STRING) issuerUniqueId = (BIT_STRING)asnObject;
                asnObject = tbsCertificate.getComponentAt(8);
                if (asnObject.getAsnType() == ASN.SEQUENCE) extensions = new X509Extensions(asnObject);
            }
        }
        catch (CodingException codingException) {
            // Keeps only the message; the CodingException itself is not attached as a cause.
            throw new CertificateException(codingException.getMessage());
        }
        catch (X509ExtensionException e) {
            // extensions that fail to decode make the certificate invalid
            throw new CertificateException(e.getMessage());
        }

        // Reached only after a complete parse.
        this.decodePending = false;
    }

    /**
     * Rejects null. Any failure, including CertificateException, is rethrown as a CodingException
     * whose message is the original exception's toString().
     */
    public void decode(ASN1Object asn1) throws CodingException {
        if (asn1 == null) throw new CodingException("Certificate is null.");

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
        return new String(PolicyCertificate.POLICY_CERTIFICATE_TYPE);
    }

    byte[] getEncoded() {
        return encode();
    }

    /**
     * decodePending is true from here until parse completes. A null encoding is rejected, and
     * coding errors surface as CertificateException.
     */
    PolicyCertificate2(byte[] encoding) throws CertificateException {
        this.decodePending = true;

        if(encoding == null) throw new CertificateException("No AttributeCertificate provided"); 

        try {
            certificate = new ASN1(encoding);
            if (certificate == null) return;
            parse();
        }
        catch(CodingException codingException) { 
            throw new CertificateException(codingException.getMessage()); 
        }
    }
}
