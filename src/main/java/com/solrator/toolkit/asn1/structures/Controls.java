/*
 * Holds registration controls (old certificate ID, archive-key flag, protocol encryption key,
 * publication info) and converts them to and from a SEQUENCE of (OID, value) pairs. The parsing
 * constructor reads each known control into its field and keeps the input SEQUENCE as the cached
 * encoding. Setters mark the object modified so that toASN1Object rebuilds from the fields. The
 * two int fields use -1 for unset, 0 for false and 1 for true, and unset or null controls are left
 * out of a rebuilt SEQUENCE.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class Controls
{

  private GeneralName    oldCertIdIssuer;
  private INTEGER        oldCertIdSerialNumber;
  /**
   * -1 when absent, otherwise 0 or 1; buildTemplate turns 1 into the byte 0xff and 0 into 0x00.
   */
  private int            archiveKey;
  private PublicKey      protocolEncryptionKey;
  /**
   * -1 when absent, otherwise the parsed INTEGER or 0/1 from the setter; only 1 makes
   * getPublicationInfo return true.
   */
  private int            publicationInfo;


  // helpers
  private boolean modified = false;
  /**
   * Either the SEQUENCE given to the parsing constructor or the last one built.
   */
  private SEQUENCE encoded;


  /**
   * Parse a template.
   */
  private void parseTemplate( ASN1Object obj ) throws CodingException
    {

      if (obj instanceof SEQUENCE)
      {
        encoded = (SEQUENCE) obj;
      }
      else
      {
        throw new CodingException("The template is not a SEQUENCE.");
      }

      // Read each control back into its field, so that a rebuild after a setter keeps it.
      for (int i = 0; i < encoded.countComponents(); i++)
      {
        // Each component is read as an (OID, value) pair; unknown OIDs are skipped and leave their
        // field at its default.
        String id = ((ObjectID) encoded.getComponentAt(i).getComponentAt(0)).getID();
        ASN1Object value = encoded.getComponentAt(i).getComponentAt(1);
        if (id.equals("1.3.6.1.5.5.7.5.1.3")) // id-regCtrl-pkipublicationInfo
        {
          // The value is read as a SEQUENCE whose first element is an INTEGER. For example, a
          // parsed 1 makes getPublicationInfo return true, while a parsed 2 is kept as 2 and reads
          // back as false.
          publicationInfo = ((BigInteger) value.getComponentAt(0).getValue()).intValue();
        }
        else if (id.equals("1.3.6.1.5.5.7.5.1.6")) // id-regCtrl-protocolEncrKey
        {
          try
          {
            // The whole value goes to the RSA key constructor; if that constructor rejects the
            // key, the error comes back as a CodingException with the same message.
            protocolEncryptionKey = new RSAPublicKey(value);
          }
          catch (InvalidKeyException e)
          {
            throw new CodingException(e.getMessage());
          }
        }
        else if (id.equals("1.3.6.1.5.5.7.5.1.4")) // id-regCtrl-pkiArchiveOptions
        {
          // The implicitly tagged [2] holds the single byte 0xff or 0x00.
          archiveKey = ((byte[]) ((ASN1Object) value.getValue()).getValue())[0] != 0 ? 1 : 0;
        }
        else if (id.equals("1.3.6.1.5.5.7.5.1.5")) // id-regCtrl-oldCertID
        {
          // The value is a SEQUENCE of the issuer GeneralName followed by the serial INTEGER, the
          // same order buildTemplate writes.
          oldCertIdIssuer = new GeneralName(value.getComponentAt(0));
          oldCertIdSerialNumber = (INTEGER) value.getComponentAt(1);
        }
      }

      // Cleared so that the next toASN1Object call returns the input SEQUENCE unchanged instead of
      // rebuilding it.
      modified = false;

      
    }


  private void buildTemplate() 
       throws CodingException
    {
      // Controls are written in a fixed order (publication info, encryption key, archive options,
      // old certificate ID), which may differ from the order in a parsed input.
      encoded = new SEQUENCE();
      
      // PublicationInfo 1.3.6.1.5.5.7.5.1.3 
      if (publicationInfo != -1) // If set.
      {
        // Written as SEQUENCE { INTEGER }, the same shape parseTemplate reads back.
        SEQUENCE pubList = new SEQUENCE();
        pubList.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.3")); // id-regCtrl-pkipublicationInfo
        SEQUENCE pubInfo = new SEQUENCE();
        pubInfo.addComponent(new INTEGER(publicationInfo));
        pubList.addComponent(pubInfo);
        encoded.addComponent(pubList);
      }

      // protocolEncryptionKey 1.3.6.1.5.5.7.5.1.6
      if (protocolEncryptionKey != null)
      {   
        SEQUENCE pubKeyList = new SEQUENCE();
        pubKeyList.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.6")); // id-regCtrl-protocolEncrKey
        // Builds a SubjectPublicKeyInfo with the RSA OID and NULL parameters whatever the key
        // object's algorithm is, and takes only the key bits from the key's own encoding.
        SEQUENCE pubKey = new SEQUENCE();
        SEQUENCE algorithm = new SEQUENCE();
        algorithm.addComponent(new ObjectID("1.2.840.113549.1.1.1")); // rsa
        algorithm.addComponent(new NULL());
        pubKey.addComponent(algorithm);
        // Get the key as SEQ and take the 2nd component,
        // which is a BIT_STRING.
        pubKey.addComponent((BIT_STRING)((SEQUENCE)
                             DerCoder.decode(protocolEncryptionKey.getEncoded()))
                             .getComponentAt(1)); 
        pubKeyList.addComponent(pubKey);
        encoded.addComponent(pubKeyList);
      }

      // archiveKey 1.3.6.1.5.5.7.5.1.4 
      if (archiveKey != -1) // If set.
      {
        SEQUENCE pubList = new SEQUENCE();
        pubList.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.4")); // id-regCtrl-pkiArchiveOptions
        // A one-byte OCTET_STRING under implicit tag [2]; parseTemplate decodes it by reading byte
        // 0.
        byte[] b = new byte[1];
        if (archiveKey == 1)
        {
          b[0]  = (byte) 0xff;
        }
        else
        {
          b[0]  = (byte) 0x00;
        }
        OCTET_STRING o = new OCTET_STRING(b);
        pubList.addComponent(new CON_SPEC(2, o, true));
        encoded.addComponent(pubList);
      }


      // OldCertId 1.3.6.1.5.5.7.5.1.5 
      if (oldCertIdIssuer != null)
      {
        // Whether this control is written depends only on the issuer; the serial number is added
        // next to it as stored.
        SEQUENCE oldCertIdList = new SEQUENCE();
        oldCertIdList.addComponent(new ObjectID("1.3.6.1.5.5.7.5.1.5")); // id-regCtrl-oldCertID
        SEQUENCE oldCertIdSequ = new SEQUENCE();
        oldCertIdSequ.addComponent(oldCertIdIssuer.toASN1Object());
        oldCertIdSequ.addComponent(oldCertIdSerialNumber);
        oldCertIdList.addComponent(oldCertIdSequ);
        encoded.addComponent(oldCertIdList);
      }

    }


  public INTEGER getOldCertIdSerialNumber() {
    return oldCertIdSerialNumber;
  }


  public GeneralName getOldCertIdIssuer() {
    return oldCertIdIssuer;
  }


  /**
   * Sets both parts together and marks the object modified, so the next toASN1Object call rebuilds
   * from the fields.
   */
  public void setOldCertId(GeneralName issuer, INTEGER serialNumber) {
    this.modified = true;
    oldCertIdIssuer = issuer;
    oldCertIdSerialNumber = serialNumber;
  }


  /**
   * Returns true only for 1; both 0 and the unset value -1 read as false.
   */
  public boolean getArchiveKey() {
    if (archiveKey == 1)
    {
      return true;
    }
    return false;
  }


  public void setArchiveKey( boolean archiveKey) {
    this.modified = true;
    if (archiveKey)
    {
      this.archiveKey = 1;
    }
    else
    {
      this.archiveKey = 0;
    }
  }


  // PublicationInfo 1.3.6.1.5.5.7.5.1.3 is encoded as an INTEGER.
  public boolean getPublicationInfo()
  { 
    if (publicationInfo == 1)
    {
      return true;
    }
    return false;
  }



  public void setPublicationInfo( boolean publicationInfo)
  {
    this.modified = true;
    if (publicationInfo)
    {
      this.publicationInfo = 1;
    }
    else
    {
      this.publicationInfo = 0;
    }

  } 


  public PublicKey getProtocolEncryptionKey() {
    return protocolEncryptionKey;
  }


  public void setProtocolEncryptionKey( PublicKey protocolEncryptionKey ) {
    this.modified = true;
    this.protocolEncryptionKey = protocolEncryptionKey;
  }




  /*
   * Returns the template in encoded format.
   */
  public ASN1Object toASN1Object() 
       throws CodingException
    {
      // Rebuilds when nothing is cached or a setter has run. modified is not cleared after a
      // rebuild, so later calls keep rebuilding.
      if (encoded == null || modified)
      {
        buildTemplate();
      }
      return encoded;
    }




  /**
   * Parse a template from the blob.
   */
  public Controls( ASN1Object obj ) throws CodingException
  {
    // The defaults are set before parsing so that controls missing from the input stay unset.
    publicationInfo = -1;
    archiveKey = -1;
    parseTemplate(obj);
  }


  /**
   * Create an empty template.
   */
  public Controls()
  {
    // With both flags at -1 and no key or old certificate ID, an empty Controls encodes as an
    // empty SEQUENCE.
    publicationInfo = -1;
    archiveKey = -1;
  }


}
