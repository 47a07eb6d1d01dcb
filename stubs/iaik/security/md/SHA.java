// Replacement for the outside crypto library's class iaik.security.md.SHA: the SHA-1 message digest,
// computed by Bouncy Castle's lightweight SHA1Digest (no provider lookup, so it can itself be registered
// as a provider's SHA-1 engine).
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class SHA extends MessageDigest implements Cloneable {

  private SHA1Digest digest = new SHA1Digest();

  public SHA() {
    super("SHA-1");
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
    SHA copy = (SHA)super.clone();
    copy.digest = new SHA1Digest(digest);
    return copy;
  }
}
