// Replacement for the outside crypto library's class iaik.security.md.Md5: the MD5 message digest,
// computed by Bouncy Castle's lightweight MD5Digest (no provider lookup, so it can itself be registered
// as a provider's MD5 engine).
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.MD5Digest;

public class Md5 extends MessageDigest implements Cloneable {

  private MD5Digest digest = new MD5Digest();

  public Md5() {
    super("MD5");
  }

  protected void engineUpdate(byte input) {
    digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    digest.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }

  protected int engineGetDigestLength() {
    return digest.getDigestSize();
  }

  protected void engineReset() {
    digest.reset();
  }

  public Object clone() throws CloneNotSupportedException {
    Md5 copy = (Md5)super.clone();
    copy.digest = new MD5Digest(digest);
    return copy;
  }
}
