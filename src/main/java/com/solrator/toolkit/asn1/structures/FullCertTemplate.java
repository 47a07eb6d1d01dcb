/*
 * Builds a certificate request message: a SEQUENCE of the request ID, a certificate template, an
 * optional [0] proof-of-possession, a [1] key-escrow control, a [2] publication value and an
 * optional [3] certificate ID. Setters store values and mark the object modified. toASN1Object
 * builds from the fields on first use or after any setter call. The parsing constructor keeps the
 * given SEQUENCE as the encoding but reads no field from it.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.PublicKey;

public class FullCertTemplate
{
  /**
   * Either 0 or 1. As an int field it starts at 0, so the publication INTEGER is written as 0
   * unless setPublication(true) is called.
   */
  private int           publication;
  private ASN1Object    certId;
  private ASN1Object    popoSigningKey;
  private BIT_STRING    keyUsage;
  private PublicKey     userPublicKey;
  private boolean       keyEscrow;
  /**
   * -1 means not set, and buildTemplate refuses to build in that state.
   */
  private int           certReqId;

  // helpers
  private boolean modified = false;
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

      // The object fields are cleared and certReqId stays -1 from the constructor, so a rebuild
      // after any setter call needs setCertReqId first.
      modified = false;
      userPublicKey = null;
      keyUsage = null;
      popoSigningKey = null;
      certId = null;

      
    }


  private void buildTemplate() 
       throws CodingException
    {
      encoded = new SEQUENCE();
      
      
      // CertRegId
      if (certReqId == -1) throw new CodingException("The Cert Req ID must be set.");
        // Any value other than -1, negative numbers included, is written as the request ID.
        encoded.addComponent(new INTEGER(certReqId));
      
      // CertTemplate
      SEQUENCE certTemplate = new SEQUENCE();
      SEQUENCE dummy = new SEQUENCE();
      
      // Version - V3
      certTemplate.addComponent(new CON_SPEC(0, new INTEGER(2)));
      
      // PublicKey
      if (userPublicKey != null)
      {
        // The key's encoded SubjectPublicKeyInfo is decoded back into a SEQUENCE and placed under
        // [6].
        SEQUENCE publicKey = (SEQUENCE) new ASN1(userPublicKey.getEncoded()).toASN1Object(); 
        certTemplate.addComponent(new CON_SPEC(6, publicKey));
      }
      
      // Extensions
      if (keyUsage != null)
      {
        SEQUENCE extensions = new SEQUENCE();
        ObjectID key_usage_oid = new ObjectID("2.5.29.15", "KeyUsage");
        SEQUENCE keyUsageX509AnyExtension = new SEQUENCE();
        keyUsageX509AnyExtension.addComponent(key_usage_oid);
        // The key usage BIT_STRING is DER-encoded and wrapped in an OCTET_STRING as the extension
        // value; no critical flag is written, so the extension holds only the OID and the value.
        keyUsageX509AnyExtension.addComponent(new OCTET_STRING(new ASN1(keyUsage).toByteArray()));
        extensions.addComponent(keyUsageX509AnyExtension);
        certTemplate.addComponent(new CON_SPEC(9, extensions));
      }
      
      // The template always holds at least the version, so it is never an empty SEQUENCE.
      encoded.addComponent(certTemplate); // Add the template to the cert req
        
      if (popoSigningKey != null)
      {
        encoded.addComponent(new CON_SPEC(0, popoSigningKey)); 
      }
      
      // Encoded the key_escrow_control boolean
      encoded.addComponent(new CON_SPEC(1,
                                        new CON_SPEC(2,
                                                     new BOOLEAN(keyEscrow))));

      // Build publication info
      SEQUENCE publicationSequence = new SEQUENCE();
      // The publication value is always written, wrapped in a SEQUENCE under [2]; for example,
      // setPublication(true) gives [2] { INTEGER 1 }.
      publicationSequence.addComponent(new INTEGER(publication));      
      encoded.addComponent(new CON_SPEC(2, publicationSequence)); 
        
      if (certId != null)
      {
        encoded.addComponent(new CON_SPEC(3, certId)); 
      }
      
    }


  public void setPublication ( boolean publication )
  {
    this.modified = true;
    if (publication)
    {
      this.publication = 1;
    }
    else
    {
      this.publication = 0;
    }

  } 

  /**
   * Any value other than 0 reads as true.
   */
  public boolean getPublication ( )
  {
    boolean ret;
    
    if (publication == 0)
    {
      ret = false;
    }
    else
    {
      ret = true;
    }
    return ret;
    
  } 

  public void setKeyEscrow (boolean keyEscrow) {
    this.modified = true;
    this.keyEscrow = keyEscrow;
  }

  public boolean getKeyEscrow() {
    return keyEscrow;
  }

  public void setCertId(ASN1Object certId) {
    this.modified = true;
    this.certId = certId;
  }

  public ASN1Object getCertId() {
    return certId;
  }

  public void setPopoSigningKey(ASN1Object popoSigningKey) {
    this.modified = true;
    this.popoSigningKey = popoSigningKey;
  }

  public ASN1Object getPopoSigningKey() {
    return popoSigningKey;
  }


  public void setKeyUsage(BIT_STRING keyUsage) {
    this.modified = true;
    this.keyUsage = keyUsage;
  }

  public BIT_STRING getKeyUsage() {
    return keyUsage;
  }

  public void setUserPublicKey( PublicKey userPublicKey) {
    this.modified = true;
    this.userPublicKey = userPublicKey;
  }

  public PublicKey getUserPublicKey() {
    return userPublicKey;
  }

  public void setCertReqId(int certReqId) {
    this.modified = true;
    this.certReqId = certReqId;
  }

  public int getCertReqId() {
    return certReqId;
  }

  /**
   * modified is not cleared after a build, so once any setter has run, each call rebuilds.
   */
  public ASN1Object toASN1Object() 
       throws CodingException
    {
      if (encoded == null || modified)
      {
        buildTemplate();
      }
      return encoded;
    }

  /**
   * Parse a template from the blob.
   */
  public FullCertTemplate( ASN1Object obj ) throws CodingException {
    // -1 marks the request ID as unset before parsing.
    certReqId = -1;
    keyEscrow = false;
    parseTemplate(obj);
  }


  /**
   * Create an empty template.
   */
  public FullCertTemplate() {
    certReqId = -1;
    keyEscrow = false;
  }



}
