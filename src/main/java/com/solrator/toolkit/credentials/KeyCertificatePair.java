/*
 * Pairs an X509 certificate with its private key as two package-visible fields.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

class KeyCertificatePair {

  X509Certificate certificate;
  PrivateKey privateKey;

}
