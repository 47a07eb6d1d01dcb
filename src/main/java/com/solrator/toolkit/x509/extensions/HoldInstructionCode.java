package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The HoldInstructionCode CRL entry extension
* It names the action to take on a certificate whose revocation entry has
* the reason certificateHold: its value is an object identifier.
*/

public class HoldInstructionCode extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("2.5.29.23", "HoldInstructionCode");

    // The hold instruction.
    private ObjectID holdInstruction;

    public String toString()
    {
        return "Hold instruction: " + holdInstruction;
    }

    public int hashCode()
    {
        return oid.hashCode ();
    }

    public ObjectID getHoldInstruction ()
    {
        return holdInstruction;
    }

    public ASN1Object toASN1Object ()
    {
        return holdInstruction;
    }

    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
        if (!(extensionValue instanceof ObjectID))
            throw new X509ExtensionException ("HoldInstructionCode is not an object identifier.");
        holdInstruction = (ObjectID) extensionValue;
    }

    public ObjectID getObjectID ()
    {
        return oid;
    }
}
