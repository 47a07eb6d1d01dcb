package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/*************************************************************************
*
* The InvalidityDate CRL entry extension
* It gives the date on which the private key is known or suspected to have
* been compromised, as a GeneralizedTime.
*/

public class InvalidityDate extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.24", "InvalidityDate");

    // The invalidity date.
    private ChoiceOfTime invalidityDate;

    public String toString()
    {
        return "Invalidity date: " + getInvalidityDate ();
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public Date getInvalidityDate ()
    {
        return invalidityDate == null ? null : invalidityDate.getDate ();
    }

    public ASN1Object toASN1Object ()
    {
        return invalidityDate == null ? null : invalidityDate.toASN1Object ();
    }

    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
        try
        {
            invalidityDate = new ChoiceOfTime (extensionValue);
        }
        catch (Exception e)
        {
            // The value is not a time.
            throw new X509ExtensionException (e.getMessage ());
        }
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
