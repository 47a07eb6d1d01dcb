// Replacement for the outside crypto library's class iaik.security.rsa.SSLRSASignature: the RSA
// signature of SSL 3.0 and TLS 1.0/1.1, the 36 bytes MD5(data) || SHA-1(data) padded by PKCS#1
// v1.5 block type 1 without a DigestInfo. The RSA work is done by the installed RSA cipher, as in
// the tree's RSASignature. Registered by the toolkit provider as Signature "SSL/RSA".
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

import iaik.security.md.Md5;
import iaik.security.md.SHA;

public class SSLRSASignature extends Signature {

  private final MessageDigest md5 = new Md5();
  private final MessageDigest sha = new SHA();
  private Cipher cipher;

  public SSLRSASignature() {
    super("SSL/RSA");
  }

  private void init(int mode, Key key) throws InvalidKeyException {
    md5.reset();
    sha.reset();
    try {
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(mode, key);
    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("RSA cipher error: " + e);
    }
  }

  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    init(Cipher.ENCRYPT_MODE, key);
  }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    init(Cipher.DECRYPT_MODE, key);
  }

  protected void engineUpdate(byte b) {
    md5.update(b);
    sha.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    md5.update(b, off, len);
    sha.update(b, off, len);
  }

  private byte[] hashes() {
    byte[] out = new byte[36];
    System.arraycopy(md5.digest(), 0, out, 0, 16);
    System.arraycopy(sha.digest(), 0, out, 16, 20);
    return out;
  }

  protected byte[] engineSign() throws SignatureException {
    try {
      return cipher.doFinal(hashes());
    } catch (Exception e) {
      throw new SignatureException("Signing error: " + e);
    }
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    byte[] expected = hashes();
    try {
      return MessageDigest.isEqual(expected, cipher.doFinal(signature));
    } catch (Exception e) {
      throw new SignatureException("Signature decryption error: " + e);
    }
  }

  protected void engineSetParameter(String param, Object value) {
    throw new InvalidParameterException("Method not supported!");
  }

  protected Object engineGetParameter(String param) {
    throw new InvalidParameterException("Method not supported!");
  }
}
