package com.wm.security;

import com.wm.security.cert.wmChainVerifier;
import com.wm.util.JournalLogger;

import iaik.security.ssl.ClientTrustDecider;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

/**
 * Implementation of Trust Decider to provide the key and certificate for SSL
 * communication.
 */
public class wmTrustDecider implements ClientTrustDecider {
  
  static final int SETUP_ERROR = 4;
  
  /** Initialize wmChainVerifier */
  static {
    // Runs once at class load, before any instance exists, so init() can take the default
    // verifier.
    wmChainVerifier.init();
  }
  
  /**
   * Property used to ignore empty authorities list.
   */
  static public final String IGNORE_EMPTY_AUTH_LIST_PROP = 
    "watt.security.ssl.client.ignoreEmptyAuthoritiesList";
  
  /**
   * These three properties name the client certificate, CA certificate and private key files. All
   * three must be set and exist for getKeyAndChain to load anything.
   */
  public static final String SIGNED_CERT_PROP = "watt.security.signedCert";
  public static final String CA_CERT_PROP = "watt.security.caCert";
  public static final String PRIV_KEY_PROP = "watt.security.privateKey";
  
  protected wmChainVerifier _verifier;
  protected KeyAndCert _credentials;
  
  protected SSLCertificate _certChain;
  protected boolean ignoreEmptyAuthList;
  

  /**
   * Offers our chain only when some certificate in it has an issuer DN equal to one of the given
   * CAs, and otherwise returns null. An empty CA list yields null unless the ignore property is
   * on.
   */
  public SSLCertificate getCertificate (
    byte[] certificateTypes,
    Principal[] CAs,
    String keyExchangeAlg)
  {
    if ((_credentials == null) || (_credentials.getCertificateChain() == null))
      return null;
    
    // if ignoring an empty authorities list, return our chain
    if (ignoreEmptyAuthList && (CAs == null || CAs.length == 0)) {
      // _certChain is built only in init(), so credentials set after init are not offered until
      // init runs again.
      return  _certChain;
    } 

    // just check on DNs:
    // return if any cert in our chain is issued by one of the CAs
    X509Certificate[] ourChain = _credentials.getCertificateChain();
    for (int i = 0; CAs != null && i < CAs.length; i++) {
      for (int j = 0; j < ourChain.length; j++) {
        if (ourChain[j].getIssuerDN().equals(CAs[i])) {
          return _certChain;
        }
      }
    }
    return null;
  }

  /**
   * Load a certificate chain and key for using SSL.
   * <p>If a client certificate, CA certificate and matching private key are
   * configured in the properties and exist, they are loaded.</p> 
   */
  protected void getKeyAndChain() {
    
    // Cleared first, so any failure below leaves no credentials. The field is assigned only after
    // the key and both certificates load.
    _credentials = null;

    /*
     * Check for the presence of certificate and private key in the properties
     * and load it if found.
     */
      String clientCertFileName = com.wm.util.Config.getProperty(SIGNED_CERT_PROP);
      String caCertFileName = com.wm.util.Config.getProperty(CA_CERT_PROP);
      String clientPrivKeyFileName = com.wm.util.Config.getProperty(PRIV_KEY_PROP);
      // Missing properties become empty strings and values are trimmed, so blank settings count as
      // not configured.
      clientCertFileName = clientCertFileName == null ? "" : clientCertFileName.trim();
      caCertFileName = caCertFileName == null ? "" : caCertFileName.trim();
      clientPrivKeyFileName = clientPrivKeyFileName == null ? "" : clientPrivKeyFileName.trim();
      if (clientCertFileName.length() == 0 
          || clientPrivKeyFileName.length() == 0
          || caCertFileName.length() == 0) {
        return;
      }
      
      File clientCert = new File(clientCertFileName);
      File clientKey = new File(clientPrivKeyFileName);
      File caCert = new File(caCertFileName);
      // If any file is missing, the method returns with no credentials and nothing is logged.
      if (clientCert.exists() && clientKey.exists() && caCert.exists()) {
        try {
          /*
           * Load the private key from the file
           */
          PrivateKey privKey = Util.loadRSAPrivateKey(clientKey);
          if (privKey == null) {
            throw new InvalidKeyException("Private key is either not in the correct format (PKCS#1 or PKCS#8) or is protected");
          }
        
          /*
           * Load the certificate chain from the files
           */
          X509Certificate[] chain = new X509Certificate[2];
      
          // The chain always has two entries: the client certificate at index 0 and the CA
          // certificate at index 1.
          FileInputStream cert = new FileInputStream(clientCert);
          try {
            chain[0] = new iaik.x509.X509Certificate(cert);
          } finally {
            cert.close();
          }
         
          cert = new FileInputStream(caCert);
          try {
            chain[1] = new iaik.x509.X509Certificate(cert);
          } finally {
            cert.close();
          }
         
          /*
           * Create the KeyAndCert pair.
           */
          _credentials = new KeyAndCert (chain, privKey);
          
        } catch (Exception ignore) {
          // A failed load is logged and leaves _credentials null.
          JournalLogger.logCritical(SETUP_ERROR, 6, ignore);
          // Do nothing if exception. Let the server do its own setup.
        }
        catch (Throwable t ) {
          // Errors and other non-Exception throwables go only to the debug log.
          JournalLogger.logDebug( SETUP_ERROR, 
                                  6, 
                                  t.getMessage() );
        }
      }
  }
  
   /**
   * Extract the Private key from this objects key and certificate
   * @return PrivateKey - the private key extracted from the KeyAndCert object.
   */
  public PrivateKey getPrivateKey() {
      if (_credentials != null) {
          return _credentials.getPrivateKey();
      } else {
          return null;
      }
  }
  
  
  /**
   * Credentials set through setKeyAndCert before init take precedence over the configured files.
   */
  public void init() {
    _verifier = wmChainVerifier.getDefault();
    
    // load the key and chain only if none was set
    if (_credentials == null)
      getKeyAndChain();

    // if some sort of cert found, setup _certChain as convenience
    // code elsewhere treats getCertficate() as authorization for client cert
    if ((_credentials != null) && (_credentials.getCertificateChain() != null))
      _certChain = new SSLCertificate (_credentials.getCertificateChain()); 
    // Boolean.getBoolean reads a JVM system property, not Config, and is true only for the text
    // true, ignoring case.
    ignoreEmptyAuthList = Boolean.getBoolean(IGNORE_EMPTY_AUTH_LIST_PROP);
    }
  
  /**
   * Verifies the peer's certificate chain and checks whether it is trusted.
   */
  public boolean isTrustedPeer(SSLCertificate _certChain) {
    
    // The parameter shadows the field of the same name, and only the peer's chain is checked here.
    if (_certChain == null)
      return false;
    
    X509Certificate [] chain = null;
    try {
      chain = iaik.utils.Util.convertCertificateChain(_certChain.getCertificateChain());
      // Any failure, including a null _verifier when init has not run, is caught below and yields
      // false. An expired certificate yields false without logging.
      _verifier.verifyChain(chain);
      return _verifier.isTrustedChain(chain);
    } catch (CertificateExpiredException ignore) {
    } catch (Throwable e) {
      e.printStackTrace();
      JournalLogger.logDebugPlus( 1, 
                                  4, 
                                  6, 
                                  e.getMessage() ) ;
    }
    return false;
  }
  
  
  /* Communicates the KeyAndCert to the TrustDecider
   */
  public void setKeyAndCert (KeyAndCert _keyAndCert)
  {
    // Does not rebuild _certChain; that happens only in init.
    this._credentials = _keyAndCert;
  }
  
}
