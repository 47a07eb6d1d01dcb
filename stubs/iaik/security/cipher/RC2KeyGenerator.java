// Replacement for the outside crypto library's class iaik.security.cipher.RC2KeyGenerator: makes
// random RC2 keys (see RCxKeyGenerator). Registered by the providers as KeyGenerator "RC2".
package iaik.security.cipher;

public class RC2KeyGenerator extends RCxKeyGenerator {
}
