/* Replacement for the outside SSL engine class CipherSuiteList: an ordered list of cipher suites
   without doubles. new CipherSuiteList(L_IMPLEMENTED) lists the suites the platform's JSSE
   supports, new CipherSuiteList(L_ALL) the old SSL 3.0 / TLS 1.0 suites followed by those. */
package iaik.security.ssl;

import java.util.Vector;

import javax.net.ssl.SSLContext;

public class CipherSuiteList {

  public static final int L_IMPLEMENTED = 3;
  public static final int L_ALL = 4;

  private final Vector suites = new Vector();

  public CipherSuiteList() {
  }

  public CipherSuiteList(CipherSuite suite) {
    add(suite);
  }

  public CipherSuiteList(CipherSuite[] suites) {
    for (int i = 0; i < suites.length; i++) {
      add(suites[i]);
    }
  }

  public CipherSuiteList(int which) {
    if (which != L_IMPLEMENTED && which != L_ALL) {
      throw new IllegalArgumentException("unknown cipher suite list: " + which);
    }
    if (which == L_ALL) {
      for (int i = 0; i < CipherSuite.KNOWN.length; i++) {
        add(CipherSuite.KNOWN[i]);
      }
    }
    String[] names = platformSuites(false);
    for (int i = 0; i < names.length; i++) {
      add(CipherSuite.forName(names[i]));
    }
  }

  /** The suites the platform supports, or only those it enables by default. */
  static String[] platformSuites(boolean enabledOnly) {
    try {
      SSLContext c = SSLContext.getDefault();
      return enabledOnly ? c.getDefaultSSLParameters().getCipherSuites()
          : c.getSupportedSSLParameters().getCipherSuites();
    } catch (Exception e) {
      throw new IllegalStateException("no TLS on this platform: " + e);
    }
  }

  public void add(CipherSuite suite) {
    if (!suites.contains(suite)) {
      suites.addElement(suite);
    }
  }

  public boolean remove(CipherSuite suite) {
    return suites.removeElement(suite);
  }

  public int size() {
    return suites.size();
  }

  public CipherSuite elementAt(int index) {
    return (CipherSuite) suites.elementAt(index);
  }

  public CipherSuite[] toArray() {
    CipherSuite[] a = new CipherSuite[suites.size()];
    suites.copyInto(a);
    return a;
  }
}
