// Replacement for the outside crypto library's class iaik.pkcs.pkcs10.CertificateRequest: a PKCS#10
// certificate request, read, checked and written through Bouncy Castle's PKCS10CertificationRequest.
package iaik.pkcs.pkcs10;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Only reads an existing request. The library class can also build a request from a public key and
 * a subject name and sign it; this stub has no way to create or sign one.
 */
public class CertificateRequest {

  private JcaPKCS10CertificationRequest request;

  public CertificateRequest(InputStream is) throws IOException, PKCSParsingException {
    this(readAll(is));
  }

  public CertificateRequest(byte[] der) throws PKCSParsingException {
    try {
      request = new JcaPKCS10CertificationRequest(der);
    } catch (IOException e) {
      throw new PKCSParsingException("Bad PKCS#10 request: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new PKCSParsingException("Bad PKCS#10 request: " + e);
    }
  }

  private static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = is.read(buf)) > 0)
      b.write(buf, 0, n);
    return b.toByteArray();
  }

  public Name getSubject() throws CodingException {
    try {
      return new Name(request.getSubject().getEncoded("DER"));
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public PublicKey getPublicKey() throws java.security.InvalidKeyException {
    try {
      return request.getPublicKey();
    } catch (Exception e) {
      throw new java.security.InvalidKeyException(e.getMessage());
    }
  }

  /** Whether the request is signed with the key it carries. */
  public boolean verify() throws SignatureException {
    try {
      return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()));
    } catch (Exception e) {
      throw new SignatureException("Cannot check request signature: " + e);
    }
  }

  public byte[] toByteArray() throws IOException {
    return request.getEncoded();
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(request.getEncoded());
  }

  public String toString() {
    return "PKCS#10 request for " + request.getSubject();
  }
}
