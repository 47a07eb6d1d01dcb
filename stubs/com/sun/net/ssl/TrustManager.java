/* Replacement for the old JSSE 1.0 interface com.sun.net.ssl.TrustManager (gone from the
   platform): marks the deciders on a peer's credentials. */
package com.sun.net.ssl;

public interface TrustManager {
}
