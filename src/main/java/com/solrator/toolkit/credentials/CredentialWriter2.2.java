package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Common contract for credential writers. Each subclass implements every operation, and
 * setCertificate is the only one with a default.
 */
abstract class CredentialWriter2
{
	abstract Object[] listKeys(Vector passwords) throws UserFatalException;
	abstract Object[] getKeyData(Vector passwords, X509Certificate certToMatch)
			throws UserFatalException;
	abstract KeyPair getKeyPair(Vector passwords, X509Certificate certToMatch)
			throws UserFatalException;
	abstract void setPasswords(Vector passwords, SecureStringBuffer ssb1, SecureStringBuffer ssb2)
		throws UserFatalException;
	
	abstract boolean isPending();

	abstract void exportPkcs12() throws UserFatalException;
	abstract void setName(String name);
	abstract void destroyKeys();
	abstract void setEncryptedData(int index, ByteArray[] data) throws UserFatalException;
	abstract void setValues(Vector passwords);
	abstract void setStrings(String[] strings, int length) throws UserFatalException ;
	abstract void setDecryptionCertificate(X509Certificate decryptionCertificate) throws CertificateException;
	abstract void setSigningCertificate(X509Certificate signingCertificate)
			throws CertificateException;
	abstract void setKeys(PrivateKey[] privateKeys, int length) throws KeyException;
	abstract void setKeyCount(int length);
	abstract void setSigningKey(PrivateKey privateKey)
			throws KeyException;
	
	/**
	 * The default ignores the certificate; subclasses override it only if they keep one.
	 */
	void setCertificate(X509Certificate certificate) throws CertificateException{};
	
	abstract void setCaCertificate(X509Certificate caCertificates)
			throws CertificateException;
	abstract void setLabel(String label)
			throws UserFatalException;
	abstract void setData(Vector passwords)
			throws UserFatalException;
	abstract void setHashCount(int count) throws UserFatalException;
	abstract void setMode(int mode);
	/**
	 * Sets the user and validates the password against the user's password rules.
	 * @param user ToolKit User object
	 * @param password the password to be validated
	 */
	abstract void setUserPassword(User user, SecureStringBuffer password) throws CertificateException, UserBadPasswordException;
	/**
	 * Implementations may read password data from the vector as well as store the key; the PKCS
	 * #12 writer uses index 1.
	 */
	abstract void setDecryptionKey(Vector passwords, PrivateKey key) throws UserFatalException;
	
}
