/*
 * Builds the DER encoding of a certificate template from fields that are set one by one; decoding
 * does nothing. Each setter stores its value and marks the object modified. toASN1Object then
 * builds a SEQUENCE lazily, turning each non-null field into an implicitly tagged component in the
 * fixed order [0] to [9]. Null fields are left out, so an object with nothing set encodes as an
 * empty SEQUENCE.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

public class CertTemplateCMP implements ASN1Type
{

  private SEQUENCE    extensions;
  private BIT_STRING  subjectUID;
  private BIT_STRING  issuerUID;
  private SubjectPublicKeyInfo publicKey;
  private Name        subject;
  private Validity    validity;
  private Name        issuer;
  private AlgorithmID signingAlgorithm;
  private INTEGER     serialNumber;
  private INTEGER     version;


  // helpers
  private boolean modified = false;
  /**
   * Cached result of buildEncoding, which toASN1Object returns as is when no rebuild is triggered.
   */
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
      // Each build starts a new SEQUENCE, so components from an earlier build never pile up.
      encoded = new SEQUENCE();
      
      // [0] IMPLICIT Version OPTIONAL
      if (version != null)
      {
        // The third argument true requests implicit tagging, so the [0] tag replaces the INTEGER's
        // own universal tag.
        encoded.addComponent(new CON_SPEC(0, version, true)); 
      }

      // [1] IMPLICIT Serial Number OPTIONAL
      if (serialNumber != null)
      {
        encoded.addComponent(new CON_SPEC(1, serialNumber, true)); 
      }

      // [2] Signing Algorithm OPTIONAL
      if (signingAlgorithm != null)
      {
        // The algorithm, issuer, validity, subject and public key are converted when the template
        // is built, not when they are set, so the encoding reflects their state at build time.
        encoded.addComponent(new CON_SPEC(2, signingAlgorithm.toASN1Object(), true)); 
      }
      
      // [3] Issuer OPTIONAL
      if (issuer != null)
      {
        encoded.addComponent(new CON_SPEC(3, issuer.toASN1Object(), true)); 
      }

      // [4] Validity OPTIONAL
      if (validity != null)
      {
        encoded.addComponent(new CON_SPEC(4, validity.toASN1Object(), true)); 
      }

      // [5] Subject OPTIONAL
      if (subject != null)
      {
        encoded.addComponent(new CON_SPEC(5, subject.toASN1Object(), true)); 
      }

      // [6] Public Key Info OPTIONAL
      if (publicKey != null)
      {
        encoded.addComponent(new CON_SPEC(6, publicKey.toASN1Object(), true)); 
      }

      // [7] Issuer UID OPTIONAL
      if (issuerUID != null)
      {
        // The UID BIT_STRINGs and the extensions SEQUENCE go in as the objects the setters
        // received, with no conversion.
        encoded.addComponent(new CON_SPEC(7, issuerUID, true)); 
      }

      // [8] Subject UID OPTIONAL
      if (subjectUID != null)
      {
        encoded.addComponent(new CON_SPEC(8, subjectUID, true)); 
      }

      // [9] Extensions
      if (extensions != null)
      {
        // The extensions SEQUENCE is inserted as given; nothing here checks its contents.
        encoded.addComponent(new CON_SPEC(9, extensions, true)); 
      }

    }


  /* Getters and setters */

      public SEQUENCE getExtensions() {
        return extensions;
      }

      /**
       * Like every setter in this class, it stores the reference and sets modified, which makes
       * the next toASN1Object call rebuild.
       */
      public void setExtensions( SEQUENCE ext ) {
        extensions =  ext;
        modified = true;
      }

      public BIT_STRING getSubjectUID() {
        return subjectUID;
      }

      public void setSubjectUID( BIT_STRING sUID ) {
        subjectUID =  sUID;
        modified = true;
      }

      public BIT_STRING getIssuerUID() {
        return issuerUID;
      }

      public void setIssuerUID( BIT_STRING iUID ) {
        issuerUID =  iUID;
        modified = true;
      }

      public SubjectPublicKeyInfo getPublicKey() {
        return publicKey;
      }

      public void setPublicKey( SubjectPublicKeyInfo subjPublicKey ) {
        publicKey =  subjPublicKey;
        modified = true;
      }

      public Name getSubject() {
        return subject;
      }

      public void setSubject( Name subj ) {
        subject =  subj;
        modified = true;
      }

      public Validity getValidity() {
        return validity;
      }

      public void setValidity( Validity val ) {
        validity =  val;
        modified = true;
      }

      public Name getIssuer() {
        return issuer;
      }

      public void setIssuer( Name issuer ) {
        this.issuer =  issuer;
        modified = true;
      }

      public AlgorithmID getSigningAlgorithm() {
        return signingAlgorithm;
      }

      public void setSigningAlgorithm( AlgorithmID sigAlg ) {
        signingAlgorithm =  sigAlg;
        modified = true;
      }

      public INTEGER getSerialNumber() {
        return serialNumber;
      }

      public void setSerialNumber( INTEGER serialNumber ) {
        this.serialNumber =  serialNumber;
        modified = true;
      }

      public INTEGER getVersion() {
        return version;
      }

      public void setVersion( INTEGER version ) {
        this.version =  version;
        modified = true;
      }


  /**
   * Rebuilds when nothing has been encoded yet or a setter has run. modified is never cleared in
   * this class, so after the first setter call every call rebuilds the SEQUENCE.
   */
  public ASN1Object toASN1Object() 
       throws CodingException
    {
      if (encoded == null || modified)
      {
        buildEncoding();
      }
      return encoded;
    }


}
