// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.EncryptedContentInfoStream: the
// PKCS#7 EncryptedContentInfo (content type, content encryption algorithm with its parameters, and
// the encrypted content). The content is encrypted or decrypted whole, in memory.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public class EncryptedContentInfoStream {

  private ObjectID contentType;
  private AlgorithmID contentEncryptionAlgorithm;
  private InputStream content;
  private byte[] encryptedContent;
  private Cipher cipher;

  public EncryptedContentInfoStream(ObjectID contentType, InputStream content) {
    this.contentType = contentType;
    this.content = content;
  }

  public EncryptedContentInfoStream(ASN1Object obj) throws CodingException {
    contentType = (ObjectID)obj.getComponentAt(0);
    contentEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(1));
    if (obj.countComponents() > 2) {
      CON_SPEC c = (CON_SPEC)obj.getComponentAt(2);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // a primitive [0] holds the octets; a constructed one holds OCTET STRING pieces
      for (int i = 0; i < c.countComponents(); i++) {
        byte[] piece = (byte[])c.getComponentAt(i).getValue();
        b.write(piece, 0, piece.length);
      }
      encryptedContent = b.toByteArray();
    }
  }

  /** Sets up encryption of the content with the given algorithm, key and parameters. */
  public void setupCipher(AlgorithmID alg, Key key, AlgorithmParameterSpec params)
    throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm = alg;
    cipher = ContentCiphers.cipher(alg, Cipher.ENCRYPT_MODE, ContentCiphers.key(alg, key.getEncoded()), params);
  }

  /** Sets up decryption of the content with the content key (parameters as given or from the algorithm). */
  public void setupCipher(Key key, AlgorithmParameterSpec params)
    throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    if (params == null)
      params = ContentCiphers.parameters(contentEncryptionAlgorithm);
    cipher = ContentCiphers.cipher(contentEncryptionAlgorithm, Cipher.DECRYPT_MODE,
      ContentCiphers.key(contentEncryptionAlgorithm, key.getEncoded()), params);
  }

  public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    setupCipher(key, null);
  }

  InputStream contentStream() {
    return content;
  }

  Cipher getCipher() {
    return cipher;
  }

  /** The decrypted content (after setupCipher with the content key). */
  public InputStream getInputStream() throws PKCSException {
    if (cipher == null)
      throw new PKCSException("Cipher not set up");
    return new ByteArrayInputStream(ContentCiphers.run(cipher, encryptedContent == null ? new byte[0] : encryptedContent));
  }

  public ObjectID getContentType() {
    return contentType;
  }

  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    if (encryptedContent == null) {
      if (cipher == null)
        throw new PKCSException("Cipher not set up");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try {
        byte[] buf = new byte[4096];
        int n;
        while ((n = content.read(buf)) > 0)
          b.write(buf, 0, n);
      } catch (IOException e) {
        throw new PKCSException("Cannot read the content: " + e.getMessage());
      }
      encryptedContent = ContentCiphers.run(cipher, b.toByteArray());
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(contentType);
    seq.addComponent(contentEncryptionAlgorithm.toASN1Object());
    seq.addComponent(new CON_SPEC(0, new OCTET_STRING(encryptedContent), true));
    return seq;
  }
}
