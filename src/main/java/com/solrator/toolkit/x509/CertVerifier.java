package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

public class CertVerifier implements ValidationInfo {

  private ClientSettings settings = null;
  private LdapDirectory directory;

  private CollectionRS revocationStore;

  private ExtensionTester extensionTester;

  private CollectionCS certificateStore;

  private X509Certificate rootOfTrust;

  /**
   * Validates the given end entity certificate through the certificate store
   * and returns the resulting certificate chain.
   */
  public X509Certificate[] validate(X509Certificate endEntity) throws CertificationException {

    return certificateStore.validate(endEntity);

  }// end validate

  public com.solrator.toolkit.x509.policies.ClientSettings getClientSettings() {
    return this.settings;
  }// end getClientSettings

  public X509Certificate getRootOfTrust() {
    return rootOfTrust;
  }// end getRootOfTrust

  public void setDirectory(LdapDirectory directory) {
    this.directory = directory;
  }

  public LdapDirectory getDirectory() {
    return directory;
  }

  public com.solrator.toolkit.x509.revocation.CollectionRS getRevocationStore() {
    return revocationStore;
  }

  public com.solrator.toolkit.x509.testlets.ExtensionTester getExtensionTester() {
    return extensionTester;
  }

  public com.solrator.toolkit.x509.certstore.CollectionCS getCertificateStore() {
    return certificateStore;
  }

  public CertVerifier(X509Certificate rootOfTrust, LdapDirectory directory, ClientSettings settings) {
    this.rootOfTrust = rootOfTrust;
    this.directory = directory;
    this.settings = settings;

    certificateStore = new CollectionCS(this);
    // intitialize the testlet store
    extensionTester = new ExtensionTester(this);

    // CRLs are only required when a directory is available
    revocationStore = new CollectionRS(this);
    if (directory == null) {
      revocationStore.requireCRL(false);
    } else {
      revocationStore.requireCRL(true);
    }

    // initialize the Certificate Graph (singleton)
    CertificateGraph.Graph().addCertificate(rootOfTrust);

  }// end CertVerifier

}// end class

// toolkit x509
