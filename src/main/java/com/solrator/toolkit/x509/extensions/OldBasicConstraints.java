/*
 * Decodes an OldBasicConstraints value into a CA flag, an end-entity flag and an optional path
 * length, which the getters and toString read. init scans the top-level components by type, not by
 * position, taking the flags from a BIT STRING and the path length from an INTEGER.
 */
package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/*************************************************************************
*
* The OldBasicConstraints certificate extension (2.5.29.10, the older
* form of BasicConstraints)
* SEQUENCE { subjectType BIT STRING { cA(0), endEntity(1) },
*            pathLenConstraint INTEGER OPTIONAL }
*/

public class OldBasicConstraints extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.10", "OldBasicConstraints");

    /**
     * Both flags stay false until init sees a BIT STRING.
     */
    private boolean ca;

    private boolean endEntity;

    // -1 when no constraint is given.
    private int pathLenConstraint = -1;

    public String toString()
    {
        return "cA = " + ca + ", endEntity = " + endEntity
            + (pathLenConstraint >= 0 ? ", pathLenConstraint = " + pathLenConstraint : "");
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public boolean ca ()
    {
        return ca;
    }

    public boolean endEntity ()
    {
        return endEntity;
    }

    public int getPathLenConstraint ()
    {
        return pathLenConstraint;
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
                if (component instanceof BIT_STRING)
                {
                    byte[] bits = (byte[]) component.getValue ();
                    // Bit 0 of a BIT STRING is the high bit of its first byte, so 0x80 sets cA and
                    // 0x40 sets endEntity. For example, a first byte of 0xC0 sets both, and an
                    // empty string leaves both false.
                    ca = bits.length > 0 && (bits[0] & 0x80) != 0;
                    endEntity = bits.length > 0 && (bits[0] & 0x40) != 0;
                }
                else if (component instanceof INTEGER)
                {
                    // intValue keeps only the low 32 bits, so a very large INTEGER wraps. A
                    // negative value is treated by toString as no constraint.
                    pathLenConstraint = ((BigInteger) component.getValue ()).intValue ();
                }
            }
        }
        catch (Exception e)
        {
            // Only the message of the failure survives. Flags already read keep their values.
            throw new X509ExtensionException ("OldBasicConstraints: " + e.getMessage ());
        }
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
