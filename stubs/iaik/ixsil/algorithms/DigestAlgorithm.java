/* Replacement for the XML-signature library's class DigestAlgorithm: the digest methods SHA-1
   (xmldsig#sha1), SHA-256 and SHA-512 (xmlenc#sha256, xmlenc#sha512), done by the platform. */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestAlgorithm extends Algorithm {

  private InputStream input_;

  protected String elementName() {
    return "DigestMethod";
  }

  public void setInput(InputStream input) {
    input_ = input;
  }

  /** The digest of the input, as a stream of its bytes. */
  public InputStream digest() throws AlgorithmException {
    String u = uri(uri_);
    String name;
    if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(u)) name = "SHA-1";
    else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(u)) name = "SHA-256";
    else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(u)) name = "SHA-512";
    else throw new AlgorithmException("DigestAlgorithm.01", new Object[] { u });
    if (input_ == null) {
      throw new AlgorithmException("DigestAlgorithm.02");
    }
    try {
      MessageDigest md = MessageDigest.getInstance(name);
      byte[] buf = new byte[4096];
      for (int n; (n = input_.read(buf)) > 0;) {
        md.update(buf, 0, n);
      }
      return new ByteArrayInputStream(md.digest());
    } catch (Exception e) {
      throw new AlgorithmException("DigestAlgorithm.03", e);
    }
  }
}
