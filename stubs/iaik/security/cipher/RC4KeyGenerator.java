// Replacement for the outside crypto library's class iaik.security.cipher.RC4KeyGenerator: makes
// random RC4 keys (see RCxKeyGenerator). Registered by the toolkit provider as KeyGenerator "RC4".
package iaik.security.cipher;

public class RC4KeyGenerator extends RCxKeyGenerator {

  public RC4KeyGenerator() {
    super("RC4");
  }
}
