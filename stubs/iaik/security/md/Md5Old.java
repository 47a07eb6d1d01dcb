// Replacement for the outside crypto library's class iaik.security.md.Md5Old: the MD5 message digest (the provider's older MD5 implementation; same algorithm),
// computed by Bouncy Castle's lightweight MD5Digest through BCDigest.
package iaik.security.md;

import org.bouncycastle.crypto.digests.MD5Digest;

public class Md5Old extends BCDigest {

  public Md5Old() {
    super("MD5", new MD5Digest());
  }
}
