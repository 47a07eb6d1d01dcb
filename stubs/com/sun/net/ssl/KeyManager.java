/* Replacement for the old JSSE 1.0 interface com.sun.net.ssl.KeyManager (gone from the platform):
   marks the sources of a side's own credentials. */
package com.sun.net.ssl;

public interface KeyManager {
}
