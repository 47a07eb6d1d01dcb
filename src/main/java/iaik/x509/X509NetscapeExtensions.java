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

  /**
   * Register X.509 extensions provided by this package.
   */
  public static void register()
  {
    // netscape extensions
    X509Extensions.register(NetscapeBaseUrl.oid, NetscapeBaseUrl.class);
    X509Extensions.register(NetscapeCaPolicyUrl.oid, NetscapeCaPolicyUrl.class);
    X509Extensions.register(NetscapeCaRevocationUrl.oid, NetscapeCaRevocationUrl.class);
    X509Extensions.register(NetscapeCertRenewalUrl.oid, NetscapeCertRenewalUrl.class);
    X509Extensions.register(NetscapeCertType.oid, NetscapeCertType.class);
    X509Extensions.register(NetscapeComment.oid, NetscapeComment.class);
    X509Extensions.register(NetscapeRevocationUrl.oid, NetscapeRevocationUrl.class);
    X509Extensions.register(NetscapeSSLServerName.oid, NetscapeSSLServerName.class);
  }
}
