package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The PKCS12ExportPermission certificate extension
* A private extension of the toolkit's certificates: a BOOLEAN telling
* whether the key of the certificate may be exported to a PKCS#12 file.
*/

public class PKCS12ExportPermission extends V3Extension {

    // The ObjectID of this extension, in the toolkit's private arc.
    public static final ObjectID oid = new ObjectID ("1.2.840.113533.7.84.0", "PKCS12ExportPermission");

    private boolean permitted;

    public String toString()
    {
        return "PKCS#12 export permitted: " + permitted;
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public boolean exportPermitted ()
    {
        return permitted;
    }

    public ASN1Object toASN1Object ()
    {
        return new BOOLEAN (permitted);
    }

    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
        if (!(extensionValue instanceof BOOLEAN))
            throw new X509ExtensionException ("PKCS12ExportPermission is not a BOOLEAN.");
        permitted = ((Boolean) extensionValue.getValue ()).booleanValue ();
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
