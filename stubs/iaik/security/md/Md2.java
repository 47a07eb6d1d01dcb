// Replacement for the outside crypto library's class iaik.security.md.Md2: the MD2 message digest,
// computed by Bouncy Castle's lightweight MD2Digest (no provider lookup, so it can itself be registered
// as a provider's MD2 engine).
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.MD2Digest;

public class Md2 extends MessageDigest implements Cloneable {

  private MD2Digest digest = new MD2Digest();

  public Md2() {
    super("MD2");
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
    Md2 copy = (Md2)super.clone();
    copy.digest = new MD2Digest(digest);
    return copy;
  }
}
