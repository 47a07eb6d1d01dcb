package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

/*************************************************************************
*
* The CertificateIssuer certificate extension.
* The certificate issuer extension identifies the certificate issuer
* associated with an entry in an indirect CRL, that is an CRL that has
* the indirectCRL indicator set in its issuing distribution point extensions.
* If the certificate issuer extension is not present on the first entry
* in an indirect CRL, the certificate issuer defaults to the CRL issuer.
* On subsequent entries in an indirect CRL, if this extension is not present,
* the certificate issuer for the entry is the same as that for the preceding entry.
* If present, the certificate issuer extension must be marked critical.
*/

public class CertificateIssuer extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.29", "CertificateIssuer");

    // The general names of the certificate issuer.
    private GeneralNames generalNames;

/**
    Returns the string representation of this CertificateIssuer object.
    @return the String representation of this CertificateIssuer object.
 */
    public String toString()
    {
        // Requires init to have run, because generalNames is null until then.
        StringBuffer str = new StringBuffer ();
        str.append (generalNames.toString ());
        return str.toString ();
    }

/**
    Returns the hash code of this CertificateIssuer object.
    @return the hash code of this CertificateIssuer object
*/
    public int hashCode()
    {
        // Only the OID is hashed, so all instances share one hash code.
        return oid.hashCode ();
    }

// the getter methods: these are called to query the object
/**
    Returns the general names of this CertificateIssuer object
    @return the general names of this CertificateIssuer object.
 */
    public GeneralNames getGeneralNames ()
    {
        return this.generalNames;
    }

    /* 
     * Encoding is not supported; always returns null.
     */
    public ASN1Object toASN1Object ()
    { 
        return null;
    }

/**
    Initializes the CertificateIssuer object with the given ASN1Object.
    @param extensionValue an ASN1Object that represents the value of the CertificateIssuer extension
    @exception X509ExtensionException if the given ASN1Object cannot be interpreted correctly
    @see X509Extensions
*/
    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
        try
        {
            // The whole extension value is parsed as GeneralNames. A coding error becomes an
            // X509ExtensionException with the same message.
            this.generalNames = new GeneralNames (extensionValue);
        }
        catch (CodingException ce)
        {
            throw new X509ExtensionException (ce.getMessage ());
        }
    }

/**
    Returns the ObjectID of this CertificateIssuer object.
    @return the ObjectID of this CertificateIssuer object
 */
     public ObjectID getObjectID ()
     {
        return oid;
     }
     

/**
 * Registration code.
 */
    static {
        // Maps the OID to this class in X509Extensions. The instance exists only to obtain its
        // class.
        CertificateIssuer ci = new CertificateIssuer ();
        Class ci_class = ci.getClass ();
        X509Extensions.register (oid, ci_class);
    }
}
