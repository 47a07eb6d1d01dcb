// Replacement for the outside crypto library's class iaik.utils.Base64Exception: input that is not
// valid Base64. An IOException, as the callers that read Base64 from streams catch it as one.
package iaik.utils;

public class Base64Exception extends java.io.IOException {

  public Base64Exception(String message) {
    super(message);
  }
}
