package iaik.x509;

import iaik.x509.extensions.netscape.NetscapeBaseUrl;
import iaik.x509.extensions.netscape.NetscapeCaPolicyUrl;
import iaik.x509.extensions.netscape.NetscapeCaRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeCertRenewalUrl;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.netscape.NetscapeComment;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeSSLServerName;

/**
 * <p>This class adds support for proprietary Netscape Extensions by calling
 * <tt>X509Extensions.register</tt> for each supported extension.
 * It requires <tt>NetscapeComment, NetscapeBaseUrl, NetscapeCaRevocationUrl,
 * NetscapeCaPolicyUrl, NetscapeCertRenewalUrl, NetscapeRevocationUrl,
 * NetscapeCertType, NetscapeSSLServerName.</tt></p>
 *
 */
public class X509NetscapeExtensions
{

  // extension classes, looked up lazily on first registration
  static Class sslServerNameClass;
  static Class revocationUrlClass;
  static Class commentClass;
  static Class certTypeClass;
  static Class certRenewalUrlClass;
  static Class caRevocationUrlClass;
  static Class caPolicyUrlClass;
  static Class baseUrlClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked error, so the lookups can sit
   * inside the register expressions without a try block.
   */
  static Class classForName(String name)
  {
    try {
      // Class.forName resolves through the loader that defined this class and runs the named
      // class's static initializer on first load.
      return Class.forName(name);
    } catch (ClassNotFoundException nfe) {
      // Only the message is carried over; the original exception is not attached as the cause.
      throw new NoClassDefFoundError(nfe.getMessage());
    }
  }
  
  /**
   * Register X.509 extensions provided by this package.
   */
  public static void register()
  {
    // netscape extensions
    X509Extensions.register(NetscapeBaseUrl.oid, (baseUrlClass != null) ? baseUrlClass : (baseUrlClass = classForName("iaik.x509.extensions.netscape.NetscapeBaseUrl")));
    // Each conditional looks the class up once and stores it in its field, so calling register()
    // again reuses the cached Class objects.
    X509Extensions.register(NetscapeCaPolicyUrl.oid, (caPolicyUrlClass != null) ? caPolicyUrlClass : (caPolicyUrlClass = classForName("iaik.x509.extensions.netscape.NetscapeCaPolicyUrl")));
    X509Extensions.register(NetscapeCaRevocationUrl.oid, (caRevocationUrlClass != null) ? caRevocationUrlClass : (caRevocationUrlClass = classForName("iaik.x509.extensions.netscape.NetscapeCaRevocationUrl")));
    X509Extensions.register(NetscapeCertRenewalUrl.oid, (certRenewalUrlClass != null) ? certRenewalUrlClass : (certRenewalUrlClass = classForName("iaik.x509.extensions.netscape.NetscapeCertRenewalUrl")));
    X509Extensions.register(NetscapeCertType.oid, (certTypeClass != null) ? certTypeClass : (certTypeClass = classForName("iaik.x509.extensions.netscape.NetscapeCertType")));
    X509Extensions.register(NetscapeComment.oid, (commentClass != null) ? commentClass : (commentClass = classForName("iaik.x509.extensions.netscape.NetscapeComment")));
    X509Extensions.register(NetscapeRevocationUrl.oid, (revocationUrlClass != null) ? revocationUrlClass : (revocationUrlClass = classForName("iaik.x509.extensions.netscape.NetscapeRevocationUrl")));
    X509Extensions.register(NetscapeSSLServerName.oid, (sslServerNameClass != null) ? sslServerNameClass : (sslServerNameClass = classForName("iaik.x509.extensions.netscape.NetscapeSSLServerName")));
  }
}
