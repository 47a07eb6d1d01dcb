// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.SignerInfo: one signer of PKCS#7
// signed data: signer certificate (issuer and serial number), digest and signature algorithms,
// optional authenticated attributes, and the signature. The signature is made and checked with the
// installed JCA Signature engines ("<digest>with<RSA|DSA>"): over the content, or when there are
// authenticated attributes, over their DER SET (which then carries the content's messageDigest).
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class SignerInfo {

  private IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID digestAlgorithm;
  private AlgorithmID signatureAlgorithm;
  private PrivateKey signerKey;
  private Attribute[] authenticatedAttributes;
  private byte[] encryptedDigest;

  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
                    AlgorithmID signatureAlgorithm, PrivateKey signerKey) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signerKey = signerKey;
  }

  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm, PrivateKey signerKey) {
    this(issuerAndSerialNumber, digestAlgorithm, AlgorithmID.rsaEncryption, signerKey);
  }

  public SignerInfo(ASN1Object obj) throws CodingException {
    int i = 1;
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj.getComponentAt(i++));
    digestAlgorithm = new AlgorithmID(obj.getComponentAt(i++));
    ASN1Object next = obj.getComponentAt(i++);
    if (next instanceof CON_SPEC) {
      authenticatedAttributes = new Attribute[next.countComponents()];
      for (int j = 0; j < authenticatedAttributes.length; j++)
        authenticatedAttributes[j] = new Attribute(next.getComponentAt(j));
      next = obj.getComponentAt(i++);
    }
    signatureAlgorithm = new AlgorithmID(next);
    encryptedDigest = (byte[])obj.getComponentAt(i).getValue();
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public AlgorithmID getDigestEncryptionAlgorithm() {
    return signatureAlgorithm;
  }

  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes = attributes;
  }

  public Attribute[] getAuthenticatedAttributes() {
    return authenticatedAttributes;
  }

  public Attribute getAuthenticatedAttribute(ObjectID type) {
    if (authenticatedAttributes != null)
      for (int i = 0; i < authenticatedAttributes.length; i++)
        if (authenticatedAttributes[i].getType().equals(type))
          return authenticatedAttributes[i];
    return null;
  }

  public byte[] getEncryptedDigest() {
    return encryptedDigest;
  }

  void setEncryptedDigest(byte[] d) {
    encryptedDigest = d;
  }

  /** The JCA name of the digest (SHA-1, MD5, ...). */
  static String digestName(AlgorithmID digest) {
    String n = digest.getName();
    return n.equals("SHA") ? "SHA-1" : n;
  }

  private String signatureName(String keyAlgorithm) {
    String d = digestName(digestAlgorithm).replace("-", "");
    String k = ObjectID.getObjectID("1.2.840.10040.4.1").equals(signatureAlgorithm.getAlgorithm())
      || "DSA".equalsIgnoreCase(keyAlgorithm) ? "DSA" : "RSA";
    return d + "with" + k;
  }

  static byte[] digest(AlgorithmID alg, byte[] content) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestName(alg)).digest(content);
  }

  /** The bytes the signature covers: the content, or the DER SET of authenticated attributes. */
  private byte[] signedBytes(byte[] content) throws NoSuchAlgorithmException {
    if (authenticatedAttributes == null)
      return content;
    return DerCoder.encode(attributesSet());
  }

  private SET attributesSet() {
    SET set = new SET();
    for (int i = 0; i < authenticatedAttributes.length; i++)
      set.addComponent(authenticatedAttributes[i].toASN1Object());
    return set;
  }

  /**
   * Signs the content (adding the messageDigest attribute when there are authenticated
   * attributes). With a digest computed elsewhere (and no content) the signature covers the
   * authenticated attributes, contentType and messageDigest being added if missing.
   */
  void sign(byte[] content, byte[] contentDigest) throws GeneralSecurityException {
    if (signerKey == null)
      throw new SignatureException("No signer key");
    if (contentDigest != null && authenticatedAttributes == null)
      authenticatedAttributes = new Attribute[] {
        new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data }) };
    if (authenticatedAttributes != null && getAuthenticatedAttribute(ObjectID.messageDigest) == null) {
      Attribute[] a = new Attribute[authenticatedAttributes.length + 1];
      System.arraycopy(authenticatedAttributes, 0, a, 0, authenticatedAttributes.length);
      a[a.length - 1] = new Attribute(ObjectID.messageDigest, new ASN1Object[] {
        new OCTET_STRING(contentDigest != null ? contentDigest : digest(digestAlgorithm, content)) });
      authenticatedAttributes = a;
    }
    Signature s = Signature.getInstance(signatureName(signerKey.getAlgorithm()));
    s.initSign(signerKey);
    s.update(signedBytes(content));
    encryptedDigest = s.sign();
  }

  /** Checks the signature over the content (or its digest computed elsewhere) with the signer's public key. */
  boolean verify(byte[] content, byte[] contentDigest, PublicKey key) throws GeneralSecurityException {
    if (authenticatedAttributes != null) {
      Attribute md = getAuthenticatedAttribute(ObjectID.messageDigest);
      byte[] d = contentDigest != null ? contentDigest : digest(digestAlgorithm, content);
      if (md == null || !MessageDigest.isEqual((byte[])md.getValue()[0].getValue(), d))
        return false;
    } else if (content == null) {
      return false;
    }
    Signature s = Signature.getInstance(signatureName(key.getAlgorithm()));
    s.initVerify(key);
    s.update(signedBytes(content));
    return s.verify(encryptedDigest);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(1));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(digestAlgorithm.toASN1Object());
    if (authenticatedAttributes != null)
      seq.addComponent(new CON_SPEC(0, attributesSet(), true));
    seq.addComponent(signatureAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedDigest));
    return seq;
  }
}
