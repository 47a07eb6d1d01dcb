package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/*************************************************************************
*
* The EntrustVersInfo certificate extension
*
*/

public class EntrustVersInfo extends V3Extension {

    // The ObjectID of this extension.
    public static final ObjectID oid = new ObjectID ("1.2.840.113533.7.65.0", "EntrustVersInfo");

    // The EntrustVersInfo.
    private byte entrustInfo;
    private String entrustVers;

/**
    Returns the string representation of this EntrustVersInfo object.
    @return the String representation of this EntrustVersInfo object.
 */
    public String toString()
    {
        StringBuffer str = new StringBuffer ();
        str.append ("version: "+entrustVers+" ");
        // Bits print least significant first, e.g. info 0x05 prints "10100000".
        int bit = 1;
        for (int i = 0; i < 8; i++) {
            if ((entrustInfo & bit) == 0)
                str.append ("0");
            else
                str.append ("1");
            bit = bit << 1;
        }
        return str.toString ();
    }

/**
    Returns the hash code of this EntrustVersInfo object.
    @return the hash code of this EntrustVersInfo object
*/
    public int hashCode()
    {
        // Only the OID is hashed, so all instances share one hash code.
        return oid.hashCode ();
    }

// the getter methods: these are called to query the object
/**
    Returns the Entrust info of this EntrustVersInfo object
    @return the Entrust info of this EntrustVersInfo object.
 */
    public byte getEntrustInfo ()
    {
        // The raw signed byte: the first byte of the bit string, or 0 for the special version
        // string.
        return this.entrustInfo;
    }

/**
    Returns the Entrust version of this EntrustVersInfo object
    @return the Entrust version of this EntrustVersInfo object.
 */
    public String getEntrustVers ()
    {
        return this.entrustVers;
    }

    /* 
     * Encoding is not supported; always returns null.
     */
    public ASN1Object toASN1Object ()
    { return null; }

/**
    Initializes the EntrustVersInfo object with the given ASN1Object.
    @param extensionValue an ASN1Object that represents the value of the EntrustVersInfo extension
    @exception X509ExtensionException if the given ASN1Object cannot be interpreted correctly
    @see X509Extensions
*/
    public void init (ASN1Object extensionValue) throws X509ExtensionException
    {
      try {
        // Component 0 is the version string. A non-string value fails with ClassCastException.
        ASN1Object component = extensionValue.getComponentAt (0);
        this.entrustVers = (String) component.getValue ();

        // For this one version string, the bit string is not read and the info is 0.
        if (this.entrustVers.equals ("Entrust/Solo"))
            this.entrustInfo = 0;
        else {
            component = extensionValue.getComponentAt (1);
            // Only the first byte of the value is kept. An empty bit string throws
            // ArrayIndexOutOfBoundsException.
            byte[] entrustInfo = (byte[]) ((BIT_STRING)component).getValue ();
            this.entrustInfo = entrustInfo [0];
        }
      }
      catch (CodingException ce) {
            throw new X509ExtensionException (ce.getMessage ());
      }
    }

/**
    Returns the ObjectID of this EntrustVersInfo object.
    @return the ObjectID of this EntrustVersInfo object
 */
     public ObjectID getObjectID ()
     {
        return oid;
     }

}
