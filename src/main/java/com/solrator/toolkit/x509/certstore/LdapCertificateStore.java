/*
 * Looks up certificates for a principal in the directory held by the ValidationInfo. It reads the
 * cACertificate attribute and then the userCertificate attribute of the entry named by the
 * principal, and gathers every value that parses into one certificate set.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;

import javax.naming.NamingException;

class LdapCertificateStore extends CertificateStore {
	private ValidationInfo validationInfo;

	static final boolean DEBUG_ENABLED = false;

	LdapCertificateStore(ValidationInfo validationInfo) {
		super();
		// A null ValidationInfo is rejected here, so find() can use it without checking.
		if(validationInfo == null) {
			throw new NullPointerException();
		}
		this.validationInfo = validationInfo;
	}

	public CertificateSet find(Principal name) {

		try {
			LdapDirectory directory = validationInfo.getDirectory();
			// With no directory configured, callers get null rather than an empty set.
			if(directory == null) {
				return null;
			}
			CertificateSet certificates = new CertificateSet();
			byte [][] certificateBytes;
			byte [] bytes;
			certificateBytes = directory.getAttr(name.getName(), "cACertificate");
			if(certificateBytes != null) {
				for(int i = 0; i < certificateBytes.length; i++) {
					try {
						bytes = certificateBytes[i];
						// A value that fails to parse is skipped, so one bad entry does not lose
						// the others.
						X509Certificate x509Certificate = new X509Certificate(bytes);
						certificates.addElement(x509Certificate);
					}
					catch(CertificateException ex) {
					}
				}
			}
			certificateBytes = directory.getAttr(name.getName(), "userCertificate");
			if(certificateBytes != null) {
				for(int i = 0; i < certificateBytes.length; i++) {
					try {
						bytes = certificateBytes[i];
						X509Certificate x509Certificate = new X509Certificate(bytes);
						certificates.addElement(x509Certificate);
					}
					catch(CertificateException ex) {
					}
				}
			}
			return certificates;
		}
		catch(NamingException ex) {
		}
		catch(ClassNotFoundException ex) {
		}
		// Naming or class-loading failures also yield null, while an entry with no certificates
		// yields an empty set.
		return null;
    }
}
