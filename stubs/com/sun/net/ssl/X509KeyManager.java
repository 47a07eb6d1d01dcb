/* Replacement for the old JSSE 1.0 interface com.sun.net.ssl.X509KeyManager (gone from the
   platform; javax.net.ssl.X509KeyManager is its successor with other signatures): X.509
   credentials by alias. */
package com.sun.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface X509KeyManager extends KeyManager {

  /** The alias of the client credentials to use for the key type and accepted issuers, or null. */
  String chooseClientAlias(String keyType, Principal[] issuers);

  /** Aliases of the server credentials of the key type (issuers null for any), or null. */
  String[] getServerAliases(String keyType, Principal[] issuers);

  X509Certificate[] getCertificateChain(String alias);

  PrivateKey getPrivateKey(String alias);
}
