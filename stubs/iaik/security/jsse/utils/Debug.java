/* Replacement for the JSSE adapter's class Debug: the adapter's debug output, printed to
   System.err when the platform's javax.net.debug switch is set. */
package iaik.security.jsse.utils;

public class Debug {

  private static final Debug instance = new Debug();

  public static Debug getInstance() {
    return instance;
  }

  public void println(String message) {
    if (System.getProperty("javax.net.debug") != null) {
      System.err.println("jsse: " + message);
    }
  }
}
