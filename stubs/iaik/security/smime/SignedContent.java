// Replacement for the outside crypto library's class iaik.security.smime.SignedContent: signed S/MIME
// content, either opaque (application/pkcs7-mime, the content inside the PKCS#7 signed data) or
// clear-signed (multipart/signed: the content part, then a detached application/pkcs7-signature
// part). d and e are the names its callers use for "opaque" and "encapsulated in encrypted content".
// As in the library it is a MIME multipart, so a MimeMessage or MimeBodyPart takes it as content;
// its MIME form is made when it is written.
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SignedContent extends SMimeMultipart {

  /** Opaque (application/pkcs7-mime) rather than clear-signed (multipart/signed). */
  boolean d;
  /** Set when the content is put inside encrypted content. */
  boolean e;

  private DataHandler dataHandler;
  private SMimeSigned signed;
  private PrivateKey signerKey;
  private X509Certificate signerCertificate;
  private byte[] signedBytes;
  private String boundary;

  public SignedContent(boolean opaque) {
    d = opaque;
  }

  /** Reads signed content (either form) from its MIME data. */
  public SignedContent(DataSource ds) throws IOException, MessagingException {
    ContentType ct = new ContentType(ds.getContentType());
    byte[] all = readAll(ds.getInputStream());
    if (ct.match("multipart/signed")) {
      d = false;
      boundary = ct.getParameter("boundary");
      byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
      int first = indexOf(all, delimiter, 0);
      if (first < 0)
        throw new SMimeException("No boundary in multipart/signed content");
      int start = indexOf(all, "\n".getBytes("ISO-8859-1"), first) + 1;
      int next = indexOf(all, delimiter, start);
      if (next < 0)
        throw new SMimeException("No signature part in multipart/signed content");
      int end = next;
      if (end > start && all[end - 1] == '\n')
        end--;
      if (end > start && all[end - 1] == '\r')
        end--;
      signedBytes = new byte[end - start];
      System.arraycopy(all, start, signedBytes, 0, signedBytes.length);
      MimeMultipart mp = new MimeMultipart(new javax.mail.util.ByteArrayDataSource(all, ds.getContentType()));
      InputStream sig = ((MimeBodyPart)mp.getBodyPart(1)).getInputStream();
      signed = new SMimeSigned(sig);
      signed.setInputStream(new ByteArrayInputStream(signedBytes));
      dataHandler = new MimeBodyPart(new ByteArrayInputStream(signedBytes)).getDataHandler();
    } else {
      d = true;
      signed = new SMimeSigned(new ByteArrayInputStream(all));
      signedBytes = readAll(signed.getInputStream());
      dataHandler = new MimeBodyPart(new ByteArrayInputStream(signedBytes)).getDataHandler();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0)
      b.write(buf, 0, n);
    return b.toByteArray();
  }

  private static int indexOf(byte[] data, byte[] what, int from) {
    outer:
    for (int i = from; i <= data.length - what.length; i++) {
      for (int j = 0; j < what.length; j++)
        if (data[i + j] != what[j])
          continue outer;
      return i;
    }
    return -1;
  }

  /** Nothing to update: the parts and their headers are made when the content is written. */
  protected void updateHeaders() {
  }

  public void setContent(Object content, String type) {
    dataHandler = new DataHandler(content, type);
  }

  public void setText(String text) {
    setContent(text, "text/plain");
  }

  public void setDataHandler(DataHandler dh) {
    dataHandler = dh;
  }

  public DataHandler getDataHandler() {
    return dataHandler;
  }

  public Object getContent() throws IOException {
    return dataHandler.getContent();
  }

  /** The signer (key and certificate, added to the included certificates); signing uses SHA-1. */
  public void addSigner(PrivateKey key, X509Certificate cert) {
    signerKey = key;
    signerCertificate = cert;
  }

  public String getSMimeType() {
    return d ? "signed-data" : null;
  }

  public String getContentType() {
    if (d)
      return "application/" + SMimeParameters.b + "; smime-type=signed-data; name=smime.p7m";
    if (boundary == null)
      boundary = "----=_signed_" + Long.toHexString(System.identityHashCode(this)) + Long.toHexString(System.currentTimeMillis());
    return "multipart/signed; protocol=\"application/" + SMimeParameters.a + "\"; micalg=sha1; boundary=\"" + boundary + "\"";
  }

  /** Sets the headers an opaque signed message needs. */
  public void setHeaders(MimeMessage msg) {
    try {
      if (d) {
        msg.setDisposition(javax.mail.Part.ATTACHMENT);
        msg.setFileName("smime.p7m");
        msg.setHeader("Content-Transfer-Encoding", "base64");
      }
    } catch (MessagingException ex) {
      throw new iaik.utils.InternalErrorException(ex);
    }
  }

  /** The content as signed: the MIME body part, headers and body, with CRLF line ends. */
  private byte[] contentBytes() throws IOException, MessagingException {
    if (signedBytes == null) {
      MimeBodyPart part = new MimeBodyPart();
      part.setDataHandler(dataHandler);
      MimeMessage holder = new MimeMessage((Session)null);
      MimeMultipart mp = new MimeMultipart();
      mp.addBodyPart(part);
      holder.setContent(mp);
      holder.saveChanges();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      OutputStream canon = SMimeParameters.e.canonicalizeOutputStream(b, dataHandler.getContentType(), part.getEncoding());
      part.writeTo(canon);
      canon.flush();
      signedBytes = b.toByteArray();
    }
    return signedBytes;
  }

  /** Writes the signed content: the PKCS#7 data (opaque) or the body of the multipart/signed. */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    if (signerKey == null && signed == null)
      throw new SMimeException("No signer");
    byte[] content = contentBytes();
    if (signed == null) {
      signed = new SMimeSigned(content, d ? SMimeSigned.IMPLICIT : SMimeSigned.EXPLICIT);
      try {
        signed.addSigner(signerKey, signerCertificate);
      } catch (java.security.NoSuchAlgorithmException e) {
        throw new SMimeException(e.getMessage());
      }
    }
    if (d) {
      signed.writeTo(os);
      return;
    }
    ByteArrayOutputStream sig = new ByteArrayOutputStream();
    signed.writeTo(sig);
    getContentType();
    String crlf = "\r\n";
    StringBuffer sb = new StringBuffer();
    os.write(("--" + boundary + crlf).getBytes("ISO-8859-1"));
    os.write(content);
    sb.append(crlf).append("--").append(boundary).append(crlf)
      .append("Content-Type: application/").append(SMimeParameters.a).append("; name=smime.p7s").append(crlf)
      .append("Content-Transfer-Encoding: base64").append(crlf)
      .append("Content-Disposition: attachment; filename=smime.p7s").append(crlf).append(crlf)
      .append(Base64.getMimeEncoder(76, crlf.getBytes()).encodeToString(sig.toByteArray())).append(crlf)
      .append("--").append(boundary).append("--").append(crlf);
    os.write(sb.toString().getBytes("ISO-8859-1"));
    os.flush();
  }

  /** Checks the first signature against its included certificate; returns the signer's certificate. */
  public X509Certificate verify() throws SignatureException {
    if (signed == null)
      throw new SignatureException("Nothing to verify");
    return signed.verify();
  }

  public X509Certificate[] getCertificates() {
    return signed == null ? null : signed.getCertificates();
  }

  public AlgorithmID getDigestAlgorithm() {
    return signed == null ? AlgorithmID.sha1 : signed.b;
  }
}
