package com.wm.ext.iaik;

import com.solrator.toolkit.security.provider.Entrust;
import com.wm.cert.CertManager;
import com.wm.cert.X509CertIf;
import com.wm.net.SocketProviderIf;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;
import com.wm.security.wmTrustDecider;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.wmSessionManager;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Security;

/**
 * IAIK Secure Socket support in secure socket arena.
 */
public class IaikSecureSocket implements SocketProviderIf {
  /**
   * Error value for SSL setup failures.
   */
  final static int           SSL_SETUP_ERROR         = 0x04;

  final static String        MIN_VERSION_PROP        = "watt.net.ssl.client.handshake.minVersion";
  final static String        MAX_VERSION_PROP        = "watt.net.ssl.client.handshake.maxVersion";
  final static int           MIN_VERSION_DEFAULT     = 769;
  final static int           MAX_VERSION_DEFAULT     = 769;

  private static CipherSuite reallyStrongCiphers[] = null;
  private static boolean     useReallyStrongCiphers  = false;

  protected SSLClientContext gClientContext          = null;
  protected SSLSocket        gSocket                 = null;
  protected boolean          gAutoHandshake;

  /**
   * Ciphers we'll provide as "good".
   */
  CipherSuite                strongCiphers[]         = { CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA, CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA, CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
      CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA };

  /**
   * Ciphers we'll provide as "weak".
   */
  CipherSuite                exportCiphers[]         = { CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5, CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA, CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA,
      CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, };

  // version negotiation range
  static int                 MinVersion;
  static int                 MaxVersion;

  // Add Entrust and IAIK security providers
  static {
    Security.insertProviderAt(new Entrust(), 1);
    Security.insertProviderAt(new IAIK(), 2);
    // Make sure we have the correct encoding
    Util.setEncoding("ISO8859_1");
    @SuppressWarnings("unused")
    AlgorithmID sha1WithRsaId = new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA/RSA");

    // prime the sessionManager singleton
    wmSessionManager.init();
    TrustManager.init();

    try {
      // Make sure providers are inserted in required order
      Security.insertProviderAt(new Entrust(), 1);
      Security.insertProviderAt(new IAIK(), 2);
      Util.setEncoding("ISO8859_1");
      if (Config.getProperty(MIN_VERSION_PROP) == null) {
        MinVersion = MIN_VERSION_DEFAULT;
      } else {
        String ver = Config.getProperty(MIN_VERSION_PROP);
        if (ver.equals("sslv3")) {
          MinVersion = 768;
        } else if (ver.equals("tls")) {
          MinVersion = 769;
        } else {
          MinVersion = 2;
        }
      }

      if (Config.getProperty(MAX_VERSION_PROP) == null) {
        MaxVersion = MAX_VERSION_DEFAULT;
      } else {
        String ver = Config.getProperty(MAX_VERSION_PROP);
        if (ver.equals("sslv3")) {
          MaxVersion = 768;
        } else if (ver.equals("tls")) {
          MaxVersion = 769;
        } else {
          MaxVersion = 769;
        }
      }
      if (MinVersion > MaxVersion) {
        MaxVersion = MinVersion;
      }

      if (Config.getProperty("false", "watt.net.ssl.client.strongcipheronly").equals("true")) {
        CipherSuiteList allciphers = new CipherSuiteList(4);
        CipherSuiteList ciphers = new CipherSuiteList();

        // keep only ciphers with keys of 16 bytes (128 bit) or more
        for (int ci = 0; ci < allciphers.size(); ci++) {
          if (allciphers.elementAt(ci).getKeyLength() >= 16) {
            ciphers.add(allciphers.elementAt(ci));
          }
        }
        // and take out IDEA as well
        ciphers.remove(CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA);
        // and the anonymous suites, which do not authenticate the server
        ciphers.remove(CipherSuite.SSL_DH_anon_WITH_RC4_MD5);
        ciphers.remove(CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA);
        allciphers = null;
        useReallyStrongCiphers = true;
        reallyStrongCiphers = ciphers.toArray();
        JournalLogger.logDebugPlus(1, 9999, 46, "Outbound SSL restricted to 128 bit or better encryption: ");
        for (int i = 0; i < ciphers.size(); i++) {
          JournalLogger
              .logDebugPlus(2, 9999, 46, " cipher " + i + " = " + ciphers.elementAt(i).toString() + " ("
                  + (8 * ciphers.elementAt(i).getKeyLength()) + " bit)");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public IaikSecureSocket() {
    gAutoHandshake = true;
  }

  /**
   * Retrieves the X509 certificates used during client authentication.
   * 
   * @param s A socket.
   * @return An array of X509CertIf objects. NULL if non-SSL socket passed in.
   */
  public static Object[] getClientCredentials(Socket s) {
    if (s == null || !(s instanceof SSLSocket)) {
      return null;
    }

    X509Certificate[] chain = null;
    try {
      chain = Util.convertCertificateChain(((SSLSocket) s).getPeerCertificateChain());
    } catch (Exception noCert) {
      return null;
    }

    if (chain == null || chain.length == 0) {
      return null;
    }

    X509CertIf[] certList = CertManager.newInstanceArray(chain.length);
    for (int i = 0; i < certList.length; i++) {
      certList[i].setCertificate(chain[i]);
    }
    return certList;
  }

  /**
   * Gets the input stream of the SSL socket.
   * 
   * @return InputStream.
   */
  public InputStream getSocketInputStream() throws IOException {
    return gSocket.getInputStream();
  }

  /**
   * Gets the output stream of the SSL socket.
   * 
   * @return OutputStream.
   */
  public OutputStream getSocketOutputStream() throws IOException {
    return gSocket.getOutputStream();
  }

  /**
   * Handles an IOException; this provider never continues processing.
   * 
   * @param e IOException that occurred.
   * @return <code>true</code> if processing should be continued, <code>false</code> if ending.
   */
  public boolean handleIOException(IOException e) {
    return false;
  }

  /**
   * Gets the random number generator for the provider.
   * 
   * @return A random number generator instance.
   */
  public Object newRandomGenerator() {
    return SecRandom.getDefault();
  }

  /**
   * Gets a new secure socket.
   * 
   * @param host Host name to connect to.
   * @param port Port number to conect to.
   */
  public Socket newSocket(String host, int port) throws IOException {

    TrustDeciderManager tdm = TrustManager.getManager();
    if (tdm != null) {
      wmTrustDecider wmtd = (wmTrustDecider) tdm.createTrustDecider();
      if (wmtd != null) {
        wmtd.init();
        gClientContext.setTrustDecider(wmtd);
      }
    }

    gSocket = new SSLSocket(host, port, gClientContext);
    gSocket.setAutoHandshake(gAutoHandshake);
    return gSocket;
  }

  /**
   * Set the Auto handshake mode of the SSL socket.
   * 
   * @param flag <b>true</b> Handshake will occur under the covers. <b>false</b> Handshake won't
   *          occur until startHandshake is called.
   */
  public void setAutoHandshake(boolean flag) {
    gAutoHandshake = flag;

    if (gSocket != null) {
      gSocket.setAutoHandshake(gAutoHandshake);
    }
  }

  /**
   * Sets the random number generator for the provider. The socket will use the provider's default
   * RNG if this method is not called.
   * 
   * @param randomgenerator The random number generator to use.
   */
  public void setRandomGenerator(Object randomgenerator) {
    if (gClientContext != null) {
      gClientContext.setRandomGenerator((SecureRandom) randomgenerator);
    }
  }

  /**
   * Set up the SSL socket the way we want it to be.
   */
  public void setup() {
    gClientContext = new SSLClientContext();
    if (useReallyStrongCiphers) {
      gClientContext.setEnabledCipherSuites(reallyStrongCiphers);
    } else {
      gClientContext.setEnabledCipherSuites(strongCiphers);
    }
    gClientContext.setAllowedProtocolVersions(MinVersion, MaxVersion);
  }

  /**
   * Starts the handshake.
   * 
   * @return True if the handshake was started
   * @exception IOExcepion Thrown if there was an exception while establishing the connection.
   */
  public boolean startHandshake() throws IOException {
    if (gSocket != null) {
      gSocket.startHandshake();
      return true;
    }
    return false;
  }

  /**
   * Starts the handshake on the given socket if it is an SSL socket.
   * 
   * @param s Socket object.
   * @exception IOException
   */
  public static void startHandshake(Socket s) throws IOException {
    if (s == null || !(s instanceof SSLSocket)) {
      return;
    }
    ((SSLSocket) s).startHandshake();
  }
}
