/*
 * Builds the DER form of an X.509 extension, SEQUENCE { extnID, critical, extnValue }, from three
 * separately set fields; decoding does nothing. Setters mark the object modified. toASN1Object
 * then rebuilds and clears the flag, so the cached SEQUENCE is reused until the next setter call.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class Extension implements ASN1Type
{
  private OCTET_STRING  extnValue;
  private BOOLEAN       critical;
  private ObjectID      extnID;

  // helpers
  private boolean modified = false;
  private SEQUENCE encoded;


  /**
   * Decoding is not supported; this method does nothing.
   */
  public void decode( ASN1Object obj ) throws CodingException
    {
    }


  private void buildEncoding()
       throws CodingException
    {
      // All three fields are required, including critical. If any is null, a NullPointerException
      // is thrown and the previous encoding stays in place.
      if (extnID != null && critical != null && extnValue != null)
      {
        encoded = new SEQUENCE();
        encoded.addComponent(extnID);
        encoded.addComponent(critical);
        encoded.addComponent(extnValue);
      }
      else
      {
        throw new NullPointerException();
      }
    }


  /* Getters and setters */

      public OCTET_STRING getExtnValue() {
        return extnValue;
      }

      public void setExtnValue( OCTET_STRING extnValue ) {
        this.extnValue = extnValue;
        modified = true;
      }

      public BOOLEAN getCritical() {
        return critical;
      }

      public void setCritical( BOOLEAN critical ) {
        this.critical = critical;
        modified = true;
      }

      public ObjectID getExtnID() {
        return extnID;
      }

      public void setExtnID( ObjectID extnID ) {
        this.extnID =  extnID;
        modified = true;
      }


  public ASN1Object toASN1Object() 
       throws CodingException
    {
      if (encoded == null || modified)
      {
        buildEncoding();
        // Cleared only after a successful build, so a failed build leaves modified set and the
        // next call tries again.
        modified = false;
      }
      return encoded;
    }


}
