/*
 * Decodes the value of an OldAuthorityKeyIdentifier extension into three optional fields, which
 * the getters and toString then read. init fills them from the context-specific components [0],
 * [1] and [2] and leaves any field whose component is absent as null.
 */
package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/*************************************************************************
*
* The OldAuthorityKeyIdentifier certificate extension (2.5.29.1, the older
* form of AuthorityKeyIdentifier)
* SEQUENCE { keyIdentifier [0] OCTET STRING OPTIONAL,
*            certIssuer [1] Name OPTIONAL,
*            certSerialNumber [2] INTEGER OPTIONAL }
*/

public class OldAuthorityKeyIdentifier extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.1", "OldAuthorityKeyIdentifier");

    /**
     * Raw key identifier bytes, or null when the [0] component is absent.
     */
    private byte[] keyIdentifier;

    private Name certIssuer;

    private BigInteger certSerialNumber;

    public String toString()
    {
        StringBuffer str = new StringBuffer ();
        if (keyIdentifier != null)
            str.append ("keyIdentifier: " + keyIdentifier.length + " bytes\n");
        if (certIssuer != null)
            str.append ("certIssuer: " + certIssuer + "\n");
        if (certSerialNumber != null)
            str.append ("certSerialNumber: " + certSerialNumber + "\n");
        return str.toString ();
    }

    /**
     * Hashes to the oid's hash, so every instance of this extension has the same hash code
     * whatever it holds.
     */
    public int hashCode()
    {
        return oid.hashCode ();
    }

    public byte[] getKeyIdentifier ()
    {
        return keyIdentifier;
    }

    public Name getCertIssuer ()
    {
        return certIssuer;
    }

    public BigInteger getCertSerialNumber ()
    {
        return certSerialNumber;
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
                // Components that are not context-specific are skipped rather than rejected.
                if (!(component instanceof CON_SPEC))
                    continue;
                Object value = component.getValue ();
                switch (component.getAsnType ().getTag ())
                {
                case 0:
                    // The value is unwrapped one level when it is an ASN1Object, so either a
                    // nested object holding bytes or bare bytes gives the key identifier. Anything
                    // else makes the cast fail and ends in the catch below.
                    keyIdentifier = (byte[]) (value instanceof ASN1Object ? ((ASN1Object) value).getValue () : value);
                    break;
                case 1:
                    certIssuer = new Name ((ASN1Object) value);
                    break;
                case 2:
                    // BigInteger reads the bytes as two's complement: bytes 0x00 0xFF give 255,
                    // while a lone 0xFF gives -1.
                    certSerialNumber = new BigInteger ((byte[]) (value instanceof ASN1Object ? ((ASN1Object) value).getValue () : value));
                    break;
                default:
                    // Unknown tags are ignored. A repeated tag overwrites the earlier value, so
                    // the last one wins.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a bad cast, is rethrown with only its message. The cause is
            // dropped, and fields set before the failure keep their values.
            throw new X509ExtensionException ("OldAuthorityKeyIdentifier: " + e.getMessage ());
        }
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
