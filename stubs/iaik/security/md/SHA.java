// Replacement for the outside crypto library's class iaik.security.md.SHA: the SHA-1 message digest,
// computed by Bouncy Castle's lightweight SHA1Digest through BCDigest.
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class SHA extends BCDigest {

  public SHA() {
    super("SHA-1", new SHA1Digest());
  }
}
