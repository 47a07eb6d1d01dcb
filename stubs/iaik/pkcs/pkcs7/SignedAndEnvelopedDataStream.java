// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream:
// PKCS#7 SignedAndEnvelopedData (RFC 2315 section 11): content encrypted as in EnvelopedData and
// signed as in SignedData, each signature (encryptedDigest) being encrypted once more under the
// content key. No library serves this type; it is built on this package's enveloped and signed
// parts. As the callers take it, it is a SignedDataStream (signers, certificates, verify) that also
// has the recipients and the encrypted content of an EnvelopedDataStream. Content is processed in
// memory.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

public class SignedAndEnvelopedDataStream extends SignedDataStream {

  /** The enveloped part: recipients and the encrypted content. */
  private final EnvelopedDataStream enveloped;
  private Key contentKey;
  private byte[] plain;

  protected SignedAndEnvelopedDataStream() {
    enveloped = new EnvelopedDataStream();
  }

  public SignedAndEnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
    this(content, contentEncryptionAlgorithm, 0);
  }

  public SignedAndEnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm, int keyLength)
    throws NoSuchAlgorithmException {
    enveloped = new EnvelopedDataStream(new RecordingStream(content), contentEncryptionAlgorithm, keyLength);
    contentKey = enveloped.symmetric_key;
    recordingInput = enveloped.encrypted_content_info.contentStream();
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_signedAndEnvelopedData;
  }

  public void addRecipientInfo(RecipientInfo ri) {
    enveloped.addRecipientInfo(ri);
  }

  public void setRecipientInfos(RecipientInfo[] ris) {
    enveloped.setRecipientInfos(ris);
  }

  public RecipientInfo[] getRecipientInfos() {
    return enveloped.getRecipientInfos();
  }

  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return enveloped.getEncryptedContentInfo();
  }

  /** Decrypts the content key with the private key of the recipient at the given index. */
  public void setupCipher(PrivateKey recipientKey, int recipientInfoIndex)
    throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    setupCipher(((RecipientInfo)enveloped.recipient_infos.elementAt(recipientInfoIndex)).decryptKey(recipientKey));
  }

  public void setupCipher(Key key) throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    enveloped.setupCipher(key);
    contentKey = key;
  }

  /** The decrypted content (after setupCipher). */
  public InputStream getInputStream() {
    return new ByteArrayInputStream(plain());
  }

  private byte[] plain() {
    if (plain == null) {
      try {
        InputStream in = enveloped.encrypted_content_info.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
          b.write(buf, 0, n);
        plain = b.toByteArray();
      } catch (Exception e) {
        throw new IllegalStateException("Cannot decrypt content: " + e.getMessage());
      }
    }
    return plain;
  }

  /** Checks the signature of the signer whose certificate is given (after setupCipher). */
  public SignerInfo verify(java.security.cert.X509Certificate signerCertificate) throws SignatureException {
    setInputStream(new ByteArrayInputStream(plain()));
    return super.verify(signerCertificate);
  }

  private Cipher digestCipher(int mode) throws GeneralSecurityException {
    AlgorithmID alg = enveloped.encrypted_content_info.getContentEncryptionAlgorithm();
    return ContentCiphers.cipher(alg, mode, ContentCiphers.key(alg, contentKey.getEncoded()), ContentCiphers.parameters(alg));
  }

  public void decode(ASN1Object obj) throws PKCSParsingException {
    try {
      enveloped.recipient_infos.removeAllElements();
      ASN1Object ris = obj.getComponentAt(1);
      for (int i = 0; i < ris.countComponents(); i++)
        enveloped.recipient_infos.addElement(new RecipientInfo(ris.getComponentAt(i)));
      enveloped.encrypted_content_info = new EncryptedContentInfoStream(obj.getComponentAt(3));
      for (int i = 4; i < obj.countComponents(); i++) {
        ASN1Object c = obj.getComponentAt(i);
        if (c instanceof CON_SPEC) {
          if (c.getAsnType().getTag() == 0) {
            X509Certificate[] certs = new X509Certificate[c.countComponents()];
            for (int j = 0; j < certs.length; j++)
              certs[j] = new X509Certificate(DerCoder.encode(c.getComponentAt(j)));
            setCertificates(certs);
          }
        } else {
          for (int j = 0; j < c.countComponents(); j++)
            signer_infos.addElement(new EncryptedDigestSignerInfo(c.getComponentAt(j)));
        }
      }
    } catch (CodingException e) {
      throw new PKCSParsingException("Bad SignedAndEnvelopedData: " + e.getMessage());
    } catch (CertificateException e) {
      throw new PKCSParsingException("Bad certificate: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new PKCSParsingException("Bad SignedAndEnvelopedData: " + e);
    }
  }

  /** A decoded signer whose signature is decrypted with the content key when first checked. */
  private class EncryptedDigestSignerInfo extends SignerInfo {

    private boolean decrypted;

    EncryptedDigestSignerInfo(ASN1Object obj) throws CodingException {
      super(obj);
    }

    boolean verify(byte[] content, byte[] contentDigest, java.security.PublicKey key) throws GeneralSecurityException {
      if (!decrypted) {
        setEncryptedDigest(digestCipher(Cipher.DECRYPT_MODE).doFinal(getEncryptedDigest()));
        decrypted = true;
      }
      return super.verify(content, contentDigest, key);
    }
  }

  public ASN1Object toASN1Object(int blockSize) throws PKCSException {
    if (blockSize > 0)
      block_size = blockSize;
    ASN1Object eci = enveloped.encrypted_content_info.toASN1Object();
    setInputStream(new ByteArrayInputStream(((RecordingStream)encryptedInput()).recorded()));
    signAll();
    SET signerInfos = new SET();
    SignerInfo[] sis = getSignerInfos();
    try {
      for (int i = 0; i < sis.length; i++) {
        SEQUENCE si = (SEQUENCE)sis[i].toASN1Object();
        byte[] sig = sis[i].getEncryptedDigest();
        si.setComponent(si.countComponents() - 1, new iaik.asn1.OCTET_STRING(digestCipher(Cipher.ENCRYPT_MODE).doFinal(sig)));
        signerInfos.addComponent(si);
      }
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Cannot encrypt the signature: " + e);
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(1));
    seq.addComponent(enveloped.recipientInfosSet());
    seq.addComponent(digestAlgorithmsSet());
    seq.addComponent(eci);
    if (getCertificates() != null)
      seq.addComponent(new CON_SPEC(0, certificatesSet(), true));
    seq.addComponent(signerInfos);
    return seq;
  }

  private InputStream recordingInput;

  private InputStream encryptedInput() {
    return recordingInput;
  }

  /** Keeps a copy of the content as the encrypting part reads it, for the signatures. */
  static final class RecordingStream extends java.io.FilterInputStream {

    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    RecordingStream(InputStream in) {
      super(in);
    }

    public int read() throws IOException {
      int c = super.read();
      if (c >= 0)
        copy.write(c);
      return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      if (n > 0)
        copy.write(b, off, n);
      return n;
    }

    byte[] recorded() {
      return copy.toByteArray();
    }
  }
}
