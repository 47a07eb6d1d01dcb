package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.util.Iterator;
import java.util.Set;

/**
 * Checks the extensions of a certificate chain: each issuing certificate must be a CA allowed to
 * sign certificates (basic constraints, key usage), path length constraints must hold, and no
 * certificate may carry a critical extension the toolkit does not process.
 */
public class ExtensionTester {

    /**
     * The extensions the toolkit processes: key usage, basic constraints, certificate policies,
     * subject and issuer alternative names, key identifiers, private key usage period, extended
     * key usage, CRL distribution points, and the older forms it registers.
     */
    private static final String[] KNOWN_EXTENSIONS = {
        "2.5.29.15", "2.5.29.19", "2.5.29.32", "2.5.29.17", "2.5.29.18", "2.5.29.35", "2.5.29.14",
        "2.5.29.16", "2.5.29.37", "2.5.29.31", "2.5.29.1", "2.5.29.2", "2.5.29.10", "2.5.29.25",
        "1.2.840.113533.7.65.0"
    };

    private static final int KEY_CERT_SIGN = 5;

    private ValidationInfo validationInfo;

    public ExtensionTester(ValidationInfo validationInfo) {
        if (validationInfo == null)
            throw new NullPointerException();
        this.validationInfo = validationInfo;
    }

    /**
     * Checks a chain that runs from the root of trust (index 0) to the end certificate.
     *
     * @exception CertificationException naming the first rule the chain breaks
     */
    public void validate(X509Certificate[] chain) throws CertificationException {
        if (chain == null)
            return;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate certificate = chain[i];
            checkCriticalExtensions(certificate);
            if (i == chain.length - 1)
                break;
            // certificate issued chain[i + 1]
            if (certificate.getVersion() >= 3) {
                int pathLength = certificate.getBasicConstraints();
                if (pathLength < 0)
                    throw new CertificationException("Issuer " + certificate.getSubjectDN().getName() + " is not a CA");
                // CA certificates below this one, not counting the end certificate
                int below = 0;
                for (int j = i + 1; j < chain.length - 1; j++)
                    if (!isSelfIssued(chain[j]))
                        below++;
                if (below > pathLength)
                    throw new CertificationException("Path length constraint of " + certificate.getSubjectDN().getName()
                            + " exceeded");
            }
            boolean[] keyUsage = certificate.getKeyUsage();
            if (keyUsage != null && (keyUsage.length <= KEY_CERT_SIGN || !keyUsage[KEY_CERT_SIGN]))
                throw new CertificationException("Key usage of " + certificate.getSubjectDN().getName()
                        + " does not permit signing certificates");
        }
    }

    private static boolean isSelfIssued(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    private void checkCriticalExtensions(X509Certificate certificate) throws CertificationException {
        Set critical = certificate.getCriticalExtensionOIDs();
        if (critical == null)
            return;
        for (Iterator it = critical.iterator(); it.hasNext();) {
            String oid = (String) it.next();
            boolean known = false;
            for (int k = 0; k < KNOWN_EXTENSIONS.length && !known; k++)
                known = KNOWN_EXTENSIONS[k].equals(oid);
            if (!known)
                throw new CertificationException("Unknown critical extension " + oid + " in certificate of "
                        + certificate.getSubjectDN().getName());
        }
    }
}
