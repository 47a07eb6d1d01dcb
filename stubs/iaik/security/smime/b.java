// Replacement for the outside crypto library's class iaik.security.smime.b (its callers use this
// name): a thread that writes a MIME message into a pipe, so that another thread can read the
// message as a stream (to encrypt or sign it).
package iaik.security.smime;

import java.io.IOException;
import java.io.PipedOutputStream;

import javax.mail.internet.MimeMessage;

class b extends Thread {

  private final MimeMessage message;
  private final PipedOutputStream out;

  b(MimeMessage message, PipedOutputStream out) {
    this.message = message;
    this.out = out;
    setDaemon(true);
  }

  public void run() {
    try {
      message.writeTo(out);
    } catch (Exception e) {
      // the reader sees the pipe end early
    } finally {
      try {
        out.close();
      } catch (IOException e) {
      }
    }
  }
}
