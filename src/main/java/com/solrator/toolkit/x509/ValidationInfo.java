package com.solrator.toolkit.x509;

import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

/**
 * What certificate validation works with: the root of trust, the certificate store, the
 * extension tests, the revocation store, the directory and the client settings.
 */
public interface ValidationInfo {

    public X509Certificate getRootOfTrust();

    public CollectionCS getCertificateStore();

    public ExtensionTester getExtensionTester();

    public CollectionRS getRevocationStore();

    public ClientSettings getClientSettings();

    public LdapDirectory getDirectory();

    public void setDirectory(LdapDirectory directory);
}
