package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.cert.CRLException;
import java.util.Date;

import javax.naming.NamingException;

/**
 * Checks the certificates of a chain against the revocation lists their issuers publish in the
 * directory: CA certificates against the authority revocation list and the certificate
 * revocation list, end certificates against the certificate revocation list. A list counts only
 * if its issuer is the certificate's issuer, its signature verifies with the issuer's key and it
 * is not past its next update.
 */
public class CollectionRS {

    private ValidationInfo validationInfo;

    private boolean crlRequired = true;

    public CollectionRS(ValidationInfo validationInfo) {
        if (validationInfo == null)
            throw new NullPointerException();
        this.validationInfo = validationInfo;
    }

    /**
     * With true, a certificate whose issuer has no usable revocation list fails the check; with
     * false it passes, and a directory that cannot be reached is not an error.
     */
    public void requireCRL(boolean required) {
        this.crlRequired = required;
    }

    /**
     * Checks every certificate of the chain but the first, which is the root of trust. The chain
     * runs from the root to the end certificate, each certificate issued by the one before it.
     *
     * @exception RevocationException if a certificate is revoked
     * @exception CertificationException if a required revocation list is missing or unusable
     */
    public void check(X509Certificate[] chain) throws CertificationException {
        if (chain == null)
            return;
        LdapDirectory directory = validationInfo.getDirectory();
        for (int i = 1; i < chain.length; i++) {
            X509Certificate certificate = chain[i];
            X509Certificate issuer = chain[i - 1];
            if (directory == null) {
                if (crlRequired)
                    throw new CertificationException("No directory to get the revocation list of "
                            + issuer.getSubjectDN().getName());
                continue;
            }
            boolean found = false;
            if (certificate.getBasicConstraints() >= 0)
                found = checkLists(directory, certificate, issuer, true);
            found |= checkLists(directory, certificate, issuer, false);
            if (!found && crlRequired)
                throw new CertificationException("No valid revocation list found for certificates issued by "
                        + issuer.getSubjectDN().getName());
        }
    }

    /**
     * Returns true if a usable list of the given kind was found and does not name the
     * certificate.
     */
    private boolean checkLists(LdapDirectory directory, X509Certificate certificate, X509Certificate issuer,
            boolean authorityList) throws CertificationException {
        X509CRL[] crls;
        try {
            crls = directory.getCRLs(issuer.getSubjectDN().getName(), authorityList);
        } catch (CRLException e) {
            if (crlRequired)
                throw new CertificationException("Bad revocation list for " + issuer.getSubjectDN().getName(), e);
            return false;
        } catch (NamingException e) {
            if (crlRequired)
                throw new CertificationException("Cannot read revocation list of " + issuer.getSubjectDN().getName()
                        + ": " + e.getMessage(), e);
            return false;
        }
        if (crls == null)
            return false;
        boolean found = false;
        Date now = new Date();
        for (int i = 0; i < crls.length; i++) {
            X509CRL crl = crls[i];
            if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
                continue;
            try {
                crl.verify(issuer.getPublicKey());
            } catch (Exception e) {
                continue;
            }
            if (crl.getNextUpdate() != null && crl.getNextUpdate().before(now))
                continue;
            found = true;
            if (crl.isRevoked(certificate))
                throw new RevocationException("Certificate " + certificate.getSerialNumber() + " of "
                        + certificate.getSubjectDN().getName() + " is revoked", certificate);
        }
        return found;
    }
}
