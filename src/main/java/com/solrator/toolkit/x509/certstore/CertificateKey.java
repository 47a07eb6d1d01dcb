/*
 * Wraps a certificate as a hash key, computing the hash once at construction and deferring
 * equality to the certificates' own equals().
 */
package com.solrator.toolkit.x509.certstore;

import iaik.x509.X509Certificate;

class CertificateKey {
	X509Certificate certificate;
	int hash;

	public boolean equals(Object lhs) {
		if((lhs instanceof CertificateKey) && (certificate.equals(((CertificateKey)lhs).certificate))) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return hash;
	}

	CertificateKey(X509Certificate certificate) {
		this.certificate = certificate;
		this.hash = certificate.hashCode();
	}
}
