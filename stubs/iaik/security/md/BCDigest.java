// Part of the replacements for the outside crypto library's message digests (SHA, Md5, Md5Old, Md2):
// a MessageDigest engine over one of Bouncy Castle's lightweight digests (no provider lookup, so each
// can itself be registered as a provider's engine).
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.util.Memoable;

abstract class BCDigest extends MessageDigest implements Cloneable {

  private ExtendedDigest digest;

  BCDigest(String algorithm, ExtendedDigest digest) {
    super(algorithm);
    this.digest = digest;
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
    BCDigest copy = (BCDigest)super.clone();
    copy.digest = (ExtendedDigest)((Memoable)digest).copy();
    return copy;
  }
}
