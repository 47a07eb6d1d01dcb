// Replacement for the outside crypto library's class iaik.security.md.Md2: the MD2 message digest,
// computed by Bouncy Castle's lightweight MD2Digest through BCDigest.
package iaik.security.md;

import org.bouncycastle.crypto.digests.MD2Digest;

public class Md2 extends BCDigest {

  public Md2() {
    super("MD2", new MD2Digest());
  }
}
