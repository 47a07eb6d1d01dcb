/* Replacement for the outside SSL engine class SSLException: the I/O error it reports for
   protocol and setup faults. */
package iaik.security.ssl;

import java.io.IOException;

public class SSLException extends IOException {

  public SSLException(String message) {
    super(message);
  }
}
