/* Replacement for the XML-signature library's class SignatureAlgorithm: the signature methods
   rsa-sha1, dsa-sha1 (xmldsig#) and rsa-sha256 (xmldsig-more#), done by the platform. A DSA
   signature value is r and s of 20 bytes each, as XML signatures have it. */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class SignatureAlgorithm extends Algorithm {

  private InputStream input_;
  private Key signerKey_;
  private Key verifierKey_;

  protected String elementName() {
    return "SignatureMethod";
  }

  public void setInput(InputStream input) {
    input_ = input;
  }

  public void setSignerKey(Key key) {
    signerKey_ = key;
  }

  public void setVerifierKey(Key key) {
    verifierKey_ = key;
  }

  public boolean verifierKeyUnknown() {
    return verifierKey_ == null;
  }

  private Signature engine() throws AlgorithmException {
    String u = uri(uri_);
    String name;
    if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(u)) name = "SHA1withRSA";
    else if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(u)) name = "SHA1withDSAinP1363Format";
    else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(u)) name = "SHA256withRSA";
    else throw new AlgorithmException("SignatureAlgorithm.01", new java.lang.Object[] { u });
    if (input_ == null) {
      throw new AlgorithmException("SignatureAlgorithm.02");
    }
    try {
      return Signature.getInstance(name);
    } catch (Exception e) {
      throw new AlgorithmException("SignatureAlgorithm.03", e);
    }
  }

  private void feed(Signature s) throws Exception {
    byte[] buf = new byte[4096];
    for (int n; (n = input_.read(buf)) > 0;) {
      s.update(buf, 0, n);
    }
  }

  /** The signature value of the input, as a stream of its bytes. */
  public InputStream sign() throws AlgorithmException {
    Signature s = engine();
    if (!(signerKey_ instanceof PrivateKey)) {
      throw new AlgorithmException("SignatureAlgorithm.04");
    }
    try {
      s.initSign((PrivateKey) signerKey_);
      feed(s);
      return new ByteArrayInputStream(s.sign());
    } catch (Exception e) {
      throw new AlgorithmException("SignatureAlgorithm.05", e);
    }
  }

  public boolean verify(ByteArrayInputStream signatureValue) throws AlgorithmException {
    Signature s = engine();
    if (!(verifierKey_ instanceof PublicKey)) {
      throw new AlgorithmException("SignatureAlgorithm.04");
    }
    try {
      s.initVerify((PublicKey) verifierKey_);
      feed(s);
      return s.verify(signatureValue.readAllBytes());
    } catch (java.security.SignatureException e) {
      // a value that does not even decode (some providers throw for it) does not verify
      return false;
    } catch (Exception e) {
      throw new AlgorithmException("SignatureAlgorithm.05", e);
    }
  }
}
