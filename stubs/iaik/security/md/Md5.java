// Replacement for the outside crypto library's class iaik.security.md.Md5: the MD5 message digest,
// computed by Bouncy Castle's lightweight MD5Digest through BCDigest.
package iaik.security.md;

import org.bouncycastle.crypto.digests.MD5Digest;

public class Md5 extends BCDigest {

  public Md5() {
    super("MD5", new MD5Digest());
  }
}
