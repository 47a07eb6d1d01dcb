/*
 * Reads the distribution point name from an OldIssuingDistributionPoint value. init looks among
 * the top-level components for a context-specific [0] and parses its content as an
 * OldDistributionPointName. When no [0] is found, the getter returns null and toString returns an
 * empty string.
 */
package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.OldDistributionPointName;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The OldIssuingDistributionPoint CRL extension (2.5.29.26, the older form
* of IssuingDistributionPoint). Only its distribution point name, the [0]
* component, is read.
*/

public class OldIssuingDistributionPoint extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.26", "OldIssuingDistributionPoint");

    /**
     * Null until init finds a [0] component.
     */
    private OldDistributionPointName distributionPoint;

    public String toString()
    {
        return distributionPoint == null ? "" : distributionPoint.toString ();
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public OldDistributionPointName getDistributionPoint ()
    {
        return distributionPoint;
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
                // The content of [0] must itself be an ASN1Object, or the cast fails and the catch
                // below reports it. If several [0] components occur, the last one wins.
                if (component instanceof CON_SPEC && component.getAsnType ().getTag () == 0)
                    distributionPoint = new OldDistributionPointName ((ASN1Object) component.getValue ());
            }
        }
        catch (Exception e)
        {
            // The cause is dropped and only its message is kept, so a name parsed earlier stays
            // set.
            throw new X509ExtensionException ("OldIssuingDistributionPoint: " + e.getMessage ());
        }
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
