package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The KeyAttributes certificate extension (2.5.29.2, an older extension)
* SEQUENCE { keyIdentifier OCTET STRING OPTIONAL,
*            intendedKeyUsage BIT STRING OPTIONAL,
*            privateKeyUsagePeriod OPTIONAL }
* Only the key identifier and the intended key usage are read.
*/

public class KeyAttributes extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.2", "KeyAttributes");

    private byte[] keyIdentifier;

    private byte[] intendedKeyUsage;

    public String toString()
    {
        return "keyIdentifier: " + (keyIdentifier == null ? "none" : keyIdentifier.length + " bytes")
            + ", intendedKeyUsage: " + (intendedKeyUsage == null ? "none" : intendedKeyUsage.length + " bytes");
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public byte[] getKeyIdentifier ()
    {
        return keyIdentifier;
    }

    public byte[] getIntendedKeyUsage ()
    {
        return intendedKeyUsage;
    }

    /*
     * Encoding is not supported; always returns null.
     */
    public ASN1Object toASN1Object ()
    {
        return null;
    }

    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
        try
        {
            for (int i = 0; i < extensionValue.countComponents (); i++)
            {
                ASN1Object component = extensionValue.getComponentAt (i);
                if (component instanceof OCTET_STRING)
                    keyIdentifier = (byte[]) component.getValue ();
                else if (component instanceof BIT_STRING)
                    intendedKeyUsage = (byte[]) component.getValue ();
            }
        }
        catch (Exception e)
        {
            throw new X509ExtensionException ("KeyAttributes: " + e.getMessage ());
        }
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
