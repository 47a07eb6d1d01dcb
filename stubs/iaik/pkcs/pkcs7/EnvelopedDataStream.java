// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.EnvelopedDataStream: PKCS#7
// EnvelopedData. Encrypting: give the content, the content encryption algorithm (and key length),
// add the recipients, then encode (toASN1Object / ContentInfoStream). Decrypting: decode, choose a
// recipient with setupCipher(privateKey, index), then read getInputStream(). Content is processed
// in memory.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.SecretKey;

public class EnvelopedDataStream implements ContentStream {

  protected int block_size = -1;
  protected EncryptedContentInfoStream encrypted_content_info;
  protected SecretKey symmetric_key;
  protected Vector recipient_infos = new Vector();

  protected EnvelopedDataStream() {
  }

  public EnvelopedDataStream(InputStream is) throws PKCSParsingException, IOException {
    decode(is);
  }

  public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
    this(content, contentEncryptionAlgorithm, 0);
  }

  public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm, int keyLength) throws NoSuchAlgorithmException {
    encrypted_content_info = new EncryptedContentInfoStream(ObjectID.pkcs7_data, content);
    AlgorithmID alg = (AlgorithmID)contentEncryptionAlgorithm.clone();
    symmetric_key = ContentCiphers.generateKey(alg, keyLength);
    try {
      encrypted_content_info.setupCipher(alg, symmetric_key, ContentCiphers.newParameters(alg, symmetric_key, new SecureRandom()));
    } catch (GeneralSecurityException e) {
      throw new NoSuchAlgorithmException("Cannot set up " + alg.getName() + ": " + e);
    }
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs7_envelopedData;
  }

  /**
   * The block size is only stored in this stub, and encoding always writes the encrypted content
   * as one primitive OCTET STRING. In the library, a positive block size splits the content into
   * definite primitive OCTET STRING pieces of that size.
   */
  public void setBlockSize(int blockSize) {
    block_size = blockSize;
  }

  public int getBlockSize() {
    return block_size;
  }

  public void addRecipientInfo(RecipientInfo ri) {
    recipient_infos.addElement(ri);
  }

  public void setRecipientInfos(RecipientInfo[] ris) {
    recipient_infos.removeAllElements();
    for (int i = 0; i < ris.length; i++)
      recipient_infos.addElement(ris[i]);
  }

  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] r = new RecipientInfo[recipient_infos.size()];
    recipient_infos.copyInto(r);
    return r;
  }

  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encrypted_content_info;
  }

  /** Decrypts the content key with the private key of the recipient at the given index. */
  public void setupCipher(PrivateKey recipientKey, int recipientInfoIndex)
    throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    Key key = ((RecipientInfo)recipient_infos.elementAt(recipientInfoIndex)).decryptKey(recipientKey);
    setupCipher(key);
  }

  /** Sets up decryption with the content key. */
  public void setupCipher(Key key) throws PKCSException, InvalidKeyException, NoSuchAlgorithmException {
    try {
      encrypted_content_info.setupCipher(key, null);
    } catch (java.security.InvalidAlgorithmParameterException e) {
      throw new PKCSException("Bad content encryption parameters: " + e.getMessage());
    }
  }

  /** The decrypted content. */
  public InputStream getInputStream() {
    try {
      return encrypted_content_info.getInputStream();
    } catch (PKCSException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public void decode(InputStream is) throws PKCSParsingException, IOException {
    ASN1Object obj;
    if (is instanceof DerInputStream) {
      obj = ((DerInputStream)is).readASN1Object();
    } else {
      try {
        obj = DerCoder.decode(is);
      } catch (CodingException e) {
        throw new PKCSParsingException(e.getMessage());
      }
    }
    decode(obj);
  }

  public void decode(ASN1Object obj) throws PKCSParsingException {
    try {
      recipient_infos.removeAllElements();
      ASN1Object ris = obj.getComponentAt(1);
      for (int i = 0; i < ris.countComponents(); i++)
        recipient_infos.addElement(new RecipientInfo(ris.getComponentAt(i)));
      encrypted_content_info = new EncryptedContentInfoStream(obj.getComponentAt(2));
    } catch (CodingException e) {
      throw new PKCSParsingException("Bad EnvelopedData: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new PKCSParsingException("Bad EnvelopedData: " + e);
    }
  }

  /** Encrypts the content key for every recipient that has not got it yet. */
  void encryptKeys() throws PKCSException {
    for (int i = 0; i < recipient_infos.size(); i++) {
      RecipientInfo ri = (RecipientInfo)recipient_infos.elementAt(i);
      if (!ri.hasEncryptedKey()) {
        if (symmetric_key == null)
          throw new PKCSException("No content key to encrypt");
        ri.encryptKey(symmetric_key);
      }
    }
  }

  SET recipientInfosSet() throws PKCSException {
    encryptKeys();
    SET set = new SET();
    for (int i = 0; i < recipient_infos.size(); i++)
      set.addComponent(((RecipientInfo)recipient_infos.elementAt(i)).toASN1Object());
    return set;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(block_size);
  }

  public ASN1Object toASN1Object(int blockSize) throws PKCSException {
    if (blockSize > 0)
      block_size = blockSize;
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(recipientInfosSet());
    seq.addComponent(encrypted_content_info.toASN1Object());
    return seq;
  }

  /** Writes the EnvelopedData wrapped in a ContentInfo. */
  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage());
    }
  }
}
