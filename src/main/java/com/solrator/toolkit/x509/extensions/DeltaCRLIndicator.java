package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/*************************************************************************
*
* The DeltaCRLIndicator certificate extension
* A CRL is a list of the revoked certificates in a domain. A delta CRL is
* a list of revoked certificates since the last time the normal CRL in the
* domain was generated. Delta CRLs are faster and easier to generate and
* send out than normal CRLs because they are, by definition, much smaller.
*/

public class DeltaCRLIndicator extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.27", "DeltaCRLIndicator");

    // The base CRL number.
    private BigInteger baseCRLNumber = BigInteger.valueOf (0);

/**
    Returns the string representation of this DeltaCRLIndicator object.
    @return the String representation of this DeltaCRLIndicator object.
 */
    public String toString()
    {
        StringBuffer str = new StringBuffer ();
        // Hex with no leading zeros, e.g. 255 prints "Base CRL number: 0xff".
        str.append ("Base CRL number: 0x" + baseCRLNumber.toString (16));
        return str.toString ();
    }

/**
    Returns the hash code of this DeltaCRLIndicator object.
    @return the hash code of this DeltaCRLIndicator object
*/
    public int hashCode()
    {
        // Only the OID is hashed, so all instances share one hash code.
        return oid.hashCode ();
    }

// the getter methods: these are called to query the object
/**
    Returns the base CRL number of this DeltaCRLIndicator object
    @return the base CRL number of this DeltaCRLIndicator object.
 */
    public int getBaseCRLNumber ()
    {
        // intValue keeps only the low 32 bits, e.g. 2^32 + 5 returns 5. Returns 0 before init.
        return this.baseCRLNumber.intValue ();
    }

    /* 
     * Encoding is not supported; always returns null.
     */
    public ASN1Object toASN1Object ()
    { return null; }

/**
    Initializes the DeltaCRLIndicator object with the given ASN1Object.
    @param extensionValue an ASN1Object that represents the value of the DeltaCRLIndicator extension
    @exception X509ExtensionException if the given ASN1Object cannot be interpreted correctly
    @see X509Extensions
*/
    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
        // The value must be an ASN.1 INTEGER. Any other type fails with ClassCastException rather
        // than X509ExtensionException.
        this.baseCRLNumber = (BigInteger) extensionValue.getValue ();
    }

/**
    Returns the ObjectID of this DeltaCRLIndicator object.
    @return the ObjectID of this DeltaCRLIndicator object
 */
     public ObjectID getObjectID ()
     {
        return oid;
     }
     
}
