/*
 * Base for certificate sources searched by subject name, with a test of whether one certificate
 * issued another. isIssuerOf checks names, unique IDs, key identifiers and finally the signature,
 * and any failed step yields false; sameFlags serves the unique-ID step.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.UnsupportedEncodingException;
import java.security.Principal;

/**
*
* Base for the searching of local certificate databases.
*
*/
public abstract
class CertificateStore
{


	static final boolean DEBUG = false;


	void noteCertificate(X509Certificate c) {
		return;
	}


	/**
	 * Equal when both are the same reference (including both null) or have equal length and equal
	 * elements; exactly one null gives false.
	 */
	boolean sameFlags (boolean[] a, boolean[] b) {
		if (a == b) {
			return true;
		}
		if (a == null) {
			return false;
		}
		if (b == null) {
			return false;
		}
		int l = a.length;
		if (l != b.length) {
			return false;
		}
		while (l-- > 0) {
			if (a[l] != b[l]) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Argument roles: child is the candidate issuer, since its subject must equal parent's issuer
	 * and parent's signature is verified with child's public key.
	 */
	boolean isIssuerOf(X509Certificate child, X509Certificate parent) {
		if (child.getSubjectDN().equals(parent.getIssuerDN())) {
			if (sameFlags(child.getSubjectUniqueID(), parent.getIssuerUniqueID())) {
				AuthorityKeyIdentifier authorityKeyId = null;
				SubjectKeyIdentifier subjectKeyId   = null;
				try {
					authorityKeyId = (AuthorityKeyIdentifier)parent.getExtension(AuthorityKeyIdentifier.oid);
					subjectKeyId = (SubjectKeyIdentifier)child.getExtension(SubjectKeyIdentifier.oid);
				}
				catch (X509ExtensionInitException e) { return false; }
				// Key identifiers are compared only when both extensions exist; otherwise the
				// result rests on the signature alone.
				if (authorityKeyId != null && subjectKeyId != null) {
					byte[] kid = authorityKeyId.getKeyIdentifier();
					if (kid != null) {
						try {
							// ISO-8859-1 maps each byte to one character, so equal strings mean
							// equal bytes; the fallbacks retry another spelling of the charset
							// name, then the platform default.
							if (!(new String(kid, "iso_8859-1")).equals(new String(subjectKeyId.get(), "iso_8859-1"))) {
								return false;
							}
						} catch (UnsupportedEncodingException e) {
							try {
								if (!(new String(kid, "iso8859-1")).equals(new String(subjectKeyId.get(), "iso8859-1"))) {
									return false;
								}
							} catch (UnsupportedEncodingException ee) {
								if (!(new String(kid).equals(new String(subjectKeyId.get())))) {
									return false;
								}
							}
						}
					} else {
						if (!authorityKeyId.getAuthorityCertSerialNumber().equals(child.getSerialNumber())) {
							return false;
						}
					}
				}
				try {
					parent.verify(child.getPublicKey());
						return true;
				} catch (Exception e) {
				}
			}
		}
		return false;
	}


	/**
	 * Get the certificates corresponding to the given name.
	 * @param subjectName subject name of the certificate.
	 *
	 * @return the matching certificates.
	 */
	public abstract
	CertificateSet find (Principal subjectName);


}
