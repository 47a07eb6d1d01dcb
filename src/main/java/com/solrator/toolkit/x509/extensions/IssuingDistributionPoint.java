package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.DistributionPointName;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The IssuingDistributionPoint certificate extension
* The issuing distribution point extension identifies the CRL distribution
* point for this CRL and indicates whether the CRL covers revocation for
* end entity certificates only, CA certificates only, attribute certificates
* only or a limited set of reason codes.
*/

public class IssuingDistributionPoint extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.28", "IssuingDistributionPoint");

    // The DistributionPointName information.
    private DistributionPointName distributionPoint;

    // The OnlyContainsUserCerts flag.
    private boolean onlyContainsUserCerts;

    // The OnlyContainsCACerts flag.
    private boolean onlyContainsCACerts;

    // The OnlySomeReasons information.
    private int reasons;

    // The IndirectCRL flag.
    private boolean indirectCRL;

/**
    Returns the string representation of this IssuingDistributionPoint object.
    @return the String representation of this IssuingDistributionPoint object.
 */
    public String toString()
    {
        StringBuffer str = new StringBuffer ();
        // The distribution point is optional. The other fields always print.
        if (this.distributionPoint != null)
            str.append (this.distributionPoint.toString ()+"\n");
        str.append ("onlyContainsUserCerts = "+this.onlyContainsUserCerts+"\n");
        str.append ("onlyContainsCACerts = "+this.onlyContainsCACerts+"\n");
        str.append ("onlySomeReasons = "+this.reasons+"\n");
        str.append ("indirectCRL = "+this.indirectCRL);
        return str.toString ();
    }

/**
    Returns the hash code of this IssuingDistributionPoint object.
    @return the hash code of this IssuingDistributionPoint object
*/
    public int hashCode()
    {
        // Only the OID is hashed, so all instances share one hash code.
        return oid.hashCode ();
    }

// the getter methods: these are called to query the object
/**
    Returns the indirect CRL flag of this IssuingDistributionPoint object
    @return the indirect CRL flag of this IssuingDistributionPoint object.
 */
    public boolean getIndirectCRL ()
    {
        return this.indirectCRL;
    }

/**
    Returns the integer encoded reasons of this IssuingDistributionPoint object
    @return the integer encoded reasons of this IssuingDistributionPoint object.
 */
    public int getReasons ()
    {
        return this.reasons;
    }
    /**
     * Only the low 8 bits of this value are encoded by toASN1Object.
     */
    public void setReasons (int reasons)
    {
        this.reasons = reasons;
    }

/**
    Returns the OnlyContainsCACerts of this IssuingDistributionPoint object
    @return the OnlyContainsCACerts of this IssuingDistributionPoint object.
 */
    public boolean getOnlyContainsCACerts ()
    {
        return this.onlyContainsCACerts;
    }
    public void setOnlyContainsCACerts (boolean truthFlag)
    {
        this.onlyContainsCACerts = truthFlag;
    }

/**
    Returns the OnlyContainsUserCerts of this IssuingDistributionPoint object
    @return the OnlyContainsUserCerts of this IssuingDistributionPoint object.
 */
    public boolean getOnlyContainsUserCerts ()
    {
        return this.onlyContainsUserCerts;
    }
    public void setOnlyContainsUserCerts (boolean truthFlag)
    {
        this.onlyContainsUserCerts = truthFlag;
    }

/**
    Returns the distributionPoint of this IssuingDistributionPoint object
    @return the distributionPoint of this IssuingDistributionPoint object.
 */
    public DistributionPointName getDistributionPoint ()
    {
        return this.distributionPoint;
    }
    public void setDistributionPoint (DistributionPointName point)
    {
        this.distributionPoint =  point;
    }

    /**
     * Encodes a SEQUENCE with context tags 0 to 4. Tags 1, 2 and 4 are written only when true, as
     * the byte 0xFF. Each is implicitly tagged, so the context tag replaces the OCTET STRING tag.
     */
    public ASN1Object toASN1Object () throws X509ExtensionException
    {
      try {
        ConstructedType seq = new SEQUENCE ();

        if (this.distributionPoint != null)
        {
            ASN1Object distributionPointObject = this.distributionPoint.toASN1Object();
            // Explicit tag [0] around the distribution point's own encoding.
            seq.addComponent(new CON_SPEC(0, distributionPointObject));
        }

        // The flags are DEFAULT FALSE, so DER leaves out those that are false.
        if (this.onlyContainsUserCerts) {
            // DER writes a true BOOLEAN as the single byte 0xFF.
            seq.addComponent(new CON_SPEC(1, new OCTET_STRING (new byte[] {(byte)0xff}), true));
        }
        if (this.onlyContainsCACerts) {
            seq.addComponent(new CON_SPEC(2, new OCTET_STRING (new byte[] {(byte)0xff}), true));
        }
        // Written only when nonzero (the default 0 leaves it out), and only the low 8 bits are
        // kept: 0x1FF becomes 0xFF.
        if (reasons != 0) {
            BIT_STRING rbs = new BIT_STRING(new byte[] {(byte)reasons});
            seq.addComponent(new CON_SPEC(3, (ASN1Object) rbs));
        }
        if (this.indirectCRL) {
            seq.addComponent(new CON_SPEC(4, new OCTET_STRING (new byte[] {(byte)0xff}), true));
        }
        return seq;
      }
      catch (CodingException ioe)
      {
            throw new X509ExtensionException (ioe.getMessage ());
      }
    }

/**
    Initializes the IssuingDistributionPoint object with the given ASN1Object.
    @param extensionValue an ASN1Object that represents the value of the IssuingDistributionPoint extension
    @exception X509ExtensionException if the given ASN1Object cannot be interpreted correctly
    @see X509Extensions
*/
    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
      try {
        // Fields whose tags are absent keep their current values, which on a new object are the
        // constructor defaults. Unknown tags are skipped.
        for (int i = 0; i < extensionValue.countComponents(); i++) {
            ASN1Object component = extensionValue.getComponentAt(i);
            int tag = component.getAsnType().getTag();
            switch(tag) {
                case 0: // DistributionPointName
                    this.distributionPoint =
                        new DistributionPointName((ASN1Object)component.getValue());
                    break;
                case 1: // OnlyContainsUserCerts
                    // Any nonzero first byte reads as true, matching the 0xFF written by
                    // toASN1Object.
                    this.onlyContainsUserCerts = ((byte[])((ASN1Object)component.getValue()).getValue())[0] != 0;
                    break;
                case 2: // OnlyContainsCACerts
                    this.onlyContainsCACerts = ((byte[])((ASN1Object)component.getValue()).getValue())[0] != 0;
                    break;
                case 3: // Reasons
                    BIT_STRING rbs = (BIT_STRING)component.getValue();
                    // The first byte is sign-extended, e.g. 0x80 gives -128. Bytes after the first
                    // are ignored.
                    this.reasons = (int)((byte[])rbs.getValue())[0];
                    break;
                case 4: // IndirectCRL
                    this.indirectCRL = ((byte[])((ASN1Object)component.getValue()).getValue())[0] != 0;
                    break;
                default:
                    break;
            }
        }
      }
      catch (CodingException ce) {
            throw new X509ExtensionException (ce.getMessage ());
      }
    }

/**
    Returns the ObjectID of this IssuingDistributionPoint object.
    @return the ObjectID of this IssuingDistributionPoint object
 */
     public ObjectID getObjectID ()
     {
        return oid;
     }

/**
    Default Constructor
*/
    public IssuingDistributionPoint ()
    {
        onlyContainsUserCerts = false;
        onlyContainsCACerts = false;
        // With 0, toASN1Object writes no reasons until setReasons or init changes the value.
        reasons = 0;
        indirectCRL = false;
    }
}
