/*
 * Decodes an OldCRLDistributionPoints value by turning each component of the sequence, in order,
 * into an OldDistributionPoint. The getter returns the resulting array, and toString joins the
 * points' strings with no separator.
 */
package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.OldDistributionPoint;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The OldCRLDistributionPoints certificate extension (2.5.29.25, the older
* form of CRLDistributionPoints): a SEQUENCE OF OldDistributionPoint.
*/

public class OldCRLDistributionPoints extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.25", "OldCRLDistributionPoints");

    /**
     * Starts as an empty array rather than null, so toString and the getter work before init.
     */
    private OldDistributionPoint[] distributionPoints = new OldDistributionPoint[0];

    public String toString()
    {
        StringBuffer str = new StringBuffer ();
        for (int i = 0; i < distributionPoints.length; i++)
            str.append (distributionPoints[i].toString ());
        return str.toString ();
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public OldDistributionPoint[] getDistributionPoints ()
    {
        // Returns the internal array itself, so a caller's changes to it show in this object.
        return distributionPoints;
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
            OldDistributionPoint[] points = new OldDistributionPoint[extensionValue.countComponents ()];
            for (int i = 0; i < points.length; i++)
                points[i] = new OldDistributionPoint (extensionValue.getComponentAt (i));
            // Assigned only after every point has parsed, so a failing component leaves the
            // previous array in place.
            distributionPoints = points;
        }
        catch (Exception e)
        {
            // The cause is dropped and only its message is kept.
            throw new X509ExtensionException ("OldCRLDistributionPoints: " + e.getMessage ());
        }
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
