/*
 * Decodes a PKCS#7 message as an input stream. The constructor reads the ContentInfo header, picks
 * enveloped, signed-and-enveloped or signed handling by content type, and swaps the filtered
 * stream for the decrypted or embedded content. When a read reaches end of stream, the signatures
 * of signed data are checked once, which fills the signer lists the getters expose; close drains
 * unread signed content so the check still runs. A second constructor pairs detached content with
 * a separate clear-sign signature.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertNotTrustedException;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.FormatException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.NoSuchSignerException;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.TransactionCounter;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Vector;

public class PKCS7DecodeStream extends FilterInputStream {
  /**
   * Set at the start of verification so the check runs at most once, even if it throws.
   */
  private boolean verified = false;
  private User user;
  private CertificateSet includedCertificates;
  /**
   * Set only by the two-stream constructor: an in-memory encoding of the signature message,
   * decoded into the signed data once the content has been read.
   */
  private ByteArrayInputStream signedContent;
  /**
   * Filled in step with signerInfos during verification; a certificate whose signature fails is
   * still added before the exception is thrown.
   */
  private Vector signerCertificates = new Vector();
  private int operation;
  private ContentStream content;
  private SignerInfo signerInfos[];
  private AlgorithmID encryptionAlgorithm;
  /**
   * The stream given to the constructor, kept apart from in because in is replaced by the content
   * stream; close shuts both.
   */
  private InputStream sourceStream;
  /**
   * Values returned by getOperation; the two-stream constructor tests for 5, which is CLEAR_SIGN.
   */
  public static final int CLEAR_SIGN = 5;
  public static final int EXPORT_CERTIFICATES = 4;
  public static final int SIGN_ONLY = 3;
  public static final int ENCRYPT_ONLY = 2;
  public static final int SIGN_AND_ENCRYPT = 1;

  public boolean markSupported() {
    return false;
  }

  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  public void mark(int readlimit) {
  }

  /**
   * Unverified signed content is read to its end here so the signature check runs. Its exceptions
   * propagate, but the finally blocks still close both streams, and the null in makes later reads
   * return -1.
   */
  public void close() throws IOException {
    try {
      if (in != null) {
        try {
          if (content instanceof SignedDataStream && !verified) {
            byte buffer[] = new byte[100];
            while (read(buffer) != -1) ;
          }
        } finally {
          in.close();
          in = null;
        }
      }
    } finally {
      if (sourceStream != null) {
        sourceStream.close();
        sourceStream = null;
      }
    }
  }

  /**
   * Reports 1 when the content stream has any bytes ready and 0 otherwise, never the full count.
   */
  public int available() throws IOException {
    if (in == null)
      return 0;
    if (in.available() > 0)
      return 1;
    return 0;
  }

  /**
   * Skips at most 1024 bytes per call by reading them into a scratch buffer, so skip(5000) skips
   * up to 1024. Going through read keeps the end-of-stream check; at end it returns read's -1.
   */
  public long skip(long n) throws IOException {
    if (n <= 0L)
      return 0L;
    int min = 1024;
    if (min > n)
      min = (int) n;
    byte buf[] = new byte[min];
    return read(buf);
  }

  /**
   * Verification happens on the call that first sees -1, so any signature or trust exception comes
   * out of that read.
   */
  public int read(byte buf[], int off, int len) throws IOException {
    if (in == null)
      return -1;
    int readVal = in.read(buf, off, len);
    if (readVal == -1 && !verified)
      verifySignatures();
    return readVal;
  }

  public int read() throws IOException {
    if (in == null)
      return -1;
    int readVal = in.read();
    if (readVal == -1 && !verified)
      verifySignatures();
    return readVal;
  }

  public CertificateSet getIncludedCertificates() {
    return includedCertificates;
  }

  /**
   * Signer data stays null until verification has run, that is until the content has been read to
   * its end.
   */
  public SignerInfo getSignerInfo(int i) {
    if (signerInfos == null)
      return null;
    else
      return signerInfos[i];
  }

  public X509Certificate getSignerCertificate(int i) {
    if (signerInfos == null)
      return null;
    else
      return (X509Certificate) signerCertificates.elementAt(i);
  }

  public AlgorithmID getDigestAlgorithm(int i) {
    if (signerInfos == null)
      return null;
    else
      return signerInfos[i].getDigestAlgorithm();
  }

  public int getNumberOfSignatures() {
    if (signerInfos == null)
      return 0;
    else
      return signerInfos.length;
  }

  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  public int getOperation() {
    return operation;
  }

  /**
   * For each signer in turn, finds its certificate by issuer and serial number, verifies the
   * signature with it, then asks the user's certificate store to validate the certificate. The
   * first failure ends the loop, so later signers go unchecked. Messages number signers from 1.
   */
  private void verifySignatures()
      throws IOException {
    verified = true;
    if (!(content instanceof SignedDataStream))
      return;
    SignedDataStream signedData = (SignedDataStream) content;
    // Set only for detached content: the digest was taken while the content was read, and now the
    // signature structure is decoded into the same object.
    if (signedContent != null)
      try {
        signedData.decode(signedContent);
      } catch (PKCSParsingException pkcs7fe) {
        throw new FormatException("parsing error", pkcs7fe);
      }
    X509Certificate certificates[] = signedData.getCertificates();
    if (certificates != null)
      includedCertificates = new CertificateSet(certificates);
    signerInfos = signedData.getSignerInfos();
    for (int i = 0; i < signerInfos.length; i++) {
      IssuerAndSerialNumber signerID = signerInfos[i].getIssuerAndSerialNumber();
      X509Certificate signerCertificate = null;
      try {
        signerCertificate = signedData.getCertificate(signerID);
      } catch (PKCSException pkcs7e) {
        if (signerCertificate == null)
          throw new NoSuchSignerException(new StringBuffer("no verification certificate found for signature ").append(i + 1).toString(), pkcs7e);
      }
      try {
        signedData.verify(signerCertificate);
        signerCertificates.addElement(signerCertificate);
      } catch (SignatureException pkcs7e) {
        signerCertificates.addElement(signerCertificate);
        throw new com.solrator.toolkit.exceptions.SignatureException("", pkcs7e);
      }
      try {
        user.getCertificateStore().validate(signerCertificate);
      } catch (CertificationException e) {
        throw new CertNotTrustedException("The signer's certificate cannot be validated.", e);
      } catch (UserNotLoggedInException e) {
        throw new InvalidUserException("User not logged in!");
      }
    }

  }

  /**
   * Looks through the recipient infos from last to first and takes the first one for which the
   * user holds a decryption key, matched by issuer and serial number. Its index tells setupCipher
   * which entry to use. With no match the user is not a recipient. Afterwards in reads the
   * decrypted content.
   */
  private void setupSignedAndEnveloped(SignedAndEnvelopedDataStream sead)
      throws UserNotLoggedInException, KeyException, PKCSException, InvalidKeyException, NoSuchAlgorithmException,
      CodingException, NotARecipientException {
    operation = SIGN_AND_ENCRYPT;
    RecipientInfo ri[] = sead.getRecipientInfos();
    IssuerAndSerialNumber recipientID = null;
    PrivateKey decipherKey = null;
    int i;
    for (i = ri.length - 1; i >= 0; i--) {
      recipientID = ri[i].getIssuerAndSerialNumber();
      decipherKey = user.getDecryptionKey(recipientID.getIssuer(), recipientID.getSerialNumber().toString());
      if (decipherKey != null)
        break;
    }

    if (decipherKey != null) {
      sead.setupCipher(decipherKey, i);
      encryptionAlgorithm = sead.getEncryptedContentInfo().getContentEncryptionAlgorithm();
      in = sead.getInputStream();
    } else {
      throw new NotARecipientException();
    }
  }

  /**
   * Embedded content means SIGN_ONLY. No content means a detached signature, CLEAR_SIGN. No
   * content and no signers means a certificates-only message, EXPORT_CERTIFICATES, whose
   * certificates are kept at once. In the last two cases in is null, so reads return -1
   * immediately.
   */
  private void setupSigned(SignedDataStream signed) {
    operation = SIGN_ONLY;
    encryptionAlgorithm = null;
    in = signed.getInputStream();
    if (in == null) {
      operation = CLEAR_SIGN;

      SignerInfo si[] = signed.getSignerInfos();
      if (si == null || si.length == 0) {
        operation = EXPORT_CERTIFICATES;
        includedCertificates = new CertificateSet(signed.getCertificates());
      }
    }
  }

  /**
   * Same recipient search as the signed-and-enveloped case, marked ENCRYPT_ONLY.
   */
  private void setupEnveloped(EnvelopedDataStream ed)
      throws UserNotLoggedInException, KeyException, PKCSException, InvalidKeyException, NoSuchAlgorithmException,
      CodingException, NotARecipientException {
    operation = ENCRYPT_ONLY;
    RecipientInfo ri[] = ed.getRecipientInfos();
    IssuerAndSerialNumber recipientID = null;
    PrivateKey decipherKey = null;
    int i;
    for (i = ri.length - 1; i >= 0; i--) {
      recipientID = ri[i].getIssuerAndSerialNumber();
      decipherKey = user.getDecryptionKey(recipientID.getIssuer(), recipientID.getSerialNumber().toString());
      if (decipherKey != null)
        break;
    }

    if (decipherKey != null) {
      ed.setupCipher(decipherKey, i);
      encryptionAlgorithm = ed.getEncryptedContentInfo().getContentEncryptionAlgorithm();
      in = ed.getInputStream();
    } else {
      throw new NotARecipientException();
    }
  }

  /**
   * Reads the header from in, which is still the source stream here, and dispatches by content
   * type. Parsing and coding errors become FormatException, key and other PKCS errors
   * PKCS7Exception, and a logged-out user InvalidUserException.
   */
  private void parseContentInfo()
      throws IOException, NoSuchAlgorithmException, NotARecipientException {
    try {
      ContentInfoStream ci = new ContentInfoStream(in);
      content = ci.getContent();
      if (content == null) {
        throw new IOException("Null content in ContentInfo.");
      }
      else if (ci.getContentType().equals(ObjectID.pkcs7_envelopedData)) {
        setupEnveloped((EnvelopedDataStream) content);
        // Counted only after setup returns, so a message the user cannot decrypt is not counted.
        PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_DECRYPTION);
        return;
      }
      else if (ci.getContentType().equals(ObjectID.pkcs7_signedAndEnvelopedData)) {
        setupSignedAndEnveloped((SignedAndEnvelopedDataStream) content);
        PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_DECRYPTION);
        PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_VERIFICATION);
        return;
      }
      else if (ci.getContentType().equals(ObjectID.pkcs7_signedData)) {
        setupSigned((SignedDataStream) content);
        PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_VERIFICATION);
        return;
      }
      else {
        throw new FormatException(new StringBuffer("unsupported PKCS#7 message type: ").append(ci.getContentType().getName()).toString());
      }
    } catch (InvalidKeyException ike) {
      throw new PKCS7Exception("internal error", ike);
    } catch (CodingException e) {
      throw new FormatException("internal error", e);
    } catch (PKCSParsingException e) {
      throw new FormatException("internal error", e);
    } catch (PKCSException e) {
      throw new PKCS7Exception("internal error", e);
    } catch (KeyException e) {
      throw new PKCS7Exception("internal error", e);
    } catch (UserNotLoggedInException e) {
      throw new InvalidUserException("user not logged in", e);
    }
  }

  /**
   * super must run first, so the null checks come after it. The user must be logged in before
   * parsing, since decryption asks the user for keys.
   */
  public PKCS7DecodeStream(User user, InputStream is)
      throws NoSuchAlgorithmException, IOException, NullPointerException, InvalidUserException {
    super(is);
    sourceStream = is;
    if (user == null)
      throw new NullPointerException();
    if (is == null)
      throw new NullPointerException();
    if (!user.isLoggedIn()) {
      throw new InvalidUserException();
    } else {
      this.user = user;
      parseContentInfo();
      return;
    }
  }

  /**
   * first carries the detached content, and second the clear-sign signature, either raw or as a
   * decoder. A raw second is decoded on its own and must come out as CLEAR_SIGN. The content is
   * wrapped with the signature's digest algorithms so it is digested as read, and the signature is
   * copied into memory for verifySignatures.
   */
  public PKCS7DecodeStream(User user, InputStream first, InputStream second)
      throws NoSuchAlgorithmException, IOException, NullPointerException, InvalidUserException {
    super(first);
    sourceStream = first;
    if (user == null)
      throw new NullPointerException();
    if (first == null)
      throw new NullPointerException();
    if (!user.isLoggedIn()) {
      throw new InvalidUserException();
    } else {
      this.user = user;
      operation = CLEAR_SIGN;
      PKCS7DecodeStream decoder;
      if (!(second instanceof PKCS7DecodeStream)) {
        try {
          decoder = new PKCS7DecodeStream(user, second);
        } catch (NotARecipientException nare) {
          throw new FormatException("not clear-sign signature");
        }
      } else {
        decoder = (PKCS7DecodeStream) second;
      }
      if (decoder.getOperation() != 5)
        throw new FormatException("not clear-sign signature");
      content = new SignedDataStream(first, ((SignedDataStream) decoder.content).getDigestAlgorithms());
      ByteArrayOutputStream contentCopy = new ByteArrayOutputStream();
      ((SignedDataStream) decoder.content).writeTo(contentCopy);
      signedContent = new ByteArrayInputStream(contentCopy.toByteArray());
      in = ((SignedDataStream) content).getInputStream();
      return;
    }
  }
}
