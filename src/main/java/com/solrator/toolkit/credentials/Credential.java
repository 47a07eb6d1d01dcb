/*
 * Declares the contract a credential source fulfils: a subclass obtains keys and certificates for
 * a user, then exposes them through these accessors along with password hashes, authentication
 * data and profile settings. Subclasses may override the defaults, which report no token
 * requirement, no root certificate and a no-op confirmation.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Vector;

abstract class Credential {

	/**
	 * Defaults to false, so a subclass that needs a token device must override it.
	 */
	boolean isTokenRequired() {
		return false;
	}

	/**
	 * No-op by default; overriders use it to report completion to the PKI and release their
	 * session.
	 */
	void writeConfirmation(boolean newState) throws UserFatalException {}

	abstract boolean 				usesPassword();
	abstract String					getName();
	abstract void 					reset();
	abstract int 					getTimestamp() throws UserFatalException;
	abstract ByteArray[] 			getPasswordHashes() throws UserFatalException;
	abstract Vector 				getAuthInfo();
	abstract int 					getAuthType();
	abstract int 					getMode();
	abstract Vector 				getProfileSettings();
	abstract String[] 				getCertificateHistory() throws UserFatalException;
	abstract X509Certificate 		getEncryptionCertificate() throws CertificateException;
	abstract X509Certificate 		getVerificationCertificate() throws CertificateException;
	abstract PrivateKey[] 			getDecryptionKeys() throws KeyException;
	abstract int 					getNumberOfPrivateKeys();
	abstract PrivateKey 			getSigningKey() throws KeyException;
	/**
	 * Returns null unless overridden; CredentialRecovererImpl and SoftwareCredentialCreator
	 * override it to return their PKIX root CA.
	 */
	X509Certificate getRootCertificate() throws CertificateException {
		return null;
	}
	abstract X509Certificate 		getCaCertificate() throws CertificateException;
	abstract int 					getFormat();
	abstract void 					applySettings(User user, SecureStringBuffer password)  throws CertificateException, UserBadPasswordException;
	abstract void 					recover(User user, SecureStringBuffer password) throws UserBadPasswordException, UserFatalException, CertificateException;

}
