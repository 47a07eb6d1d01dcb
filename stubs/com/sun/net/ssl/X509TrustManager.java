/* Replacement for the old JSSE 1.0 interface com.sun.net.ssl.X509TrustManager (gone from the
   platform; javax.net.ssl.X509TrustManager is its successor, which throws where this answers):
   decides whether a peer's chain, own certificate first, is trusted. */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

  boolean isClientTrusted(X509Certificate[] chain);

  boolean isServerTrusted(X509Certificate[] chain);
}
