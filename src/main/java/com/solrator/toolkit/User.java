package com.solrator.toolkit;

import com.solrator.toolkit.credentials.CredentialReader;
import com.solrator.toolkit.credentials.CredentialWriter;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.credentials.Profile;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.TransactionCounter;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.utils.Base64Exception;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Represents a user with credentials.
 * <P>
 * The User class manages all information necessary to perform respective
 * Manager server dependent functions. These dependencies are handled by two
 * connection objects of the classes LdapDirectory and ManagerTransport.
 */

public final class User {

	private X509Certificate[] caCertificateChain;

	private CertVerifier certVerifier;

	private Vector logoutListeners;

	/**
	 * These flags are distinct bits that profile.getStatus combines into the bitfield returned by
	 * login. For example, 0x24 is WARNING_PW_EXPIRED (0x20) together with WARNING_X500NAME_CHANGED
	 * (0x04).
	 */
	public final static int WARNING_DN_CHANGE_REQUIRED = 0x00000400;

	public final static int WARNING_DN_CHANGED = 0x00000200;

	public final static int WARNING_PW_NOT_VALID = 0x00000100;

	public final static int WARNING_ENCRYPTION_KEY_NEEDS_UPDATE = 0x00000080;

	public final static int WARNING_SIGNING_KEY_NEEDS_UPDATE = 0x00000040;

	public final static int WARNING_PW_EXPIRED = 0x00000020;

	public final static int WARNING_SIGN_KEY_UPDATED = 0x00000010;

	public final static int WARNING_ENC_KEY_UPDATED = 0x00000008;

	public final static int WARNING_X500NAME_CHANGED = 0x00000004;

	public final static int WARNING_OPTIONS_NOT_AVAILABLE = 0x00000002;

	// least significant bit (byte 0, bit 0)
	public final static int WARNING_OPTIONS_CHANGED = 0x00000001;

	/**
	 * Set by either update method and never cleared, not even by logout or a later login.
	 */
	private boolean keyUpdated = false;

	private boolean online = false;

	private CredentialReader credentialReader;

	private CredentialWriter credentialWriter;

	private ClientSettings clientSettings;

	private IniFile policyFile;

	private LdapDirectory directory;

	private ManagerTransport managerTransport;

	private Profile profile;

	private IniFile iniFile;

	/**
	 * Add a LogoutListener to this user.
	 * 
	 * @param l
	 *            The listener to notify on logout.
	 */
	public synchronized void addLogoutListener(LogoutListener l) {
		// Created on first use. Duplicates are kept and are notified in the order they were added.
		if (logoutListeners == null)
			logoutListeners = new Vector();
		logoutListeners.addElement(l);
	}

	/**
	 * Get the IniFile of this user.
	 * 
	 * @return The IniFile of the user; <code>null</code> if the User class was
	 *         instanced without IniFile.
	 */
	public IniFile getIniFile() {
		return iniFile;
	}

	public void requireCRL(boolean required) throws UserNotLoggedInException {
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		certVerifier.getRevocationStore().requireCRL(required);
	}

	public void addTrustedCertificate(X509Certificate certificate)
			throws CertificationRootException {
		// There is no login check. This needs a prior login, because certVerifier is created only
		// in login.
		certVerifier.getCertificateStore().addTrustedCertificate(certificate);
	}

	/**
	 * Allow the ELI client to logout.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized void unblockELILogout() throws UserNotLoggedInException {
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		profile.unblockELILogout();
	}

	/**
	 * Block ELI client logout.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized void blockELILogout() throws UserNotLoggedInException {
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		profile.blockELILogout();
	}

	/**
	 * Validate a certificate.
	 * 
	 * @param certificate
	 * @return An array of X509Certificate.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception CertificationException
	 *                If the certificate could not be validated.
	 */
	public X509Certificate[] validate(X509Certificate certificate)
			throws UserNotLoggedInException, CertificationException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return certVerifier.validate(certificate);
	}

	/**
	 * Get the certificate verifier that is used to validate a certificate.
	 * 
	 * @return The underlying certificate verifier (<code>ValidationInfo</code>).
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized ValidationInfo getCertVerifier()
			throws UserNotLoggedInException {

		// Returns the shared verifier itself, so changes made through it affect all later
		// validation for this user.
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return certVerifier;
	}

	/**
	 * Get the CRL store for the user.
	 * 
	 * @return The underlying CRL store.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized CollectionRS getRevocationStore()
			throws UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return certVerifier.getRevocationStore();
	}

	/**
	 * Get the extension tester of the user.
	 * 
	 * @return The underlying extension tester.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized ExtensionTester getExtensionTester()
			throws UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return certVerifier.getExtensionTester();
	}

	/**
	 * Get the certificate store of the user.
	 * 
	 * @return The underlying certificate store.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized CollectionCS getCertificateStore()
			throws UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return certVerifier.getCertificateStore();
	}

	/**
	 * Let the profile write its (possibly) modified data back.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized void write() throws UserNotLoggedInException,
			UserFatalException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		profile.writeProfile();
	}

	/**
	 * Get the decryption key that belongs to the specified issuer name.
	 * 
	 * This method is complementary to <code>getDecryptionIssuers()</code>.
	 * 
	 * @param certIssuer
	 *            The issuer's name.
	 * @param certSerialNumber
	 *            The certificate's serial number.
	 * @return The decryption key belonging to the certIssuer.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception KeyException
	 *                If the key could not be returned.
	 */
	public synchronized PrivateKey getDecryptionKey(Name certIssuer,
			String certSerialNumber) throws UserNotLoggedInException,
			KeyException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		try {
			return profile.getDecryptionKey(certIssuer, certSerialNumber);
		} catch (Exception e) {
			// Any exception from the profile becomes a KeyException holding only the original
			// message.
			throw new KeyException("Could not return decryption key: "
					+ e.getMessage());
		}
	}

	/**
	 * Get the decryption key.
	 * 
	 * @return The user's decryption key.
	 * 
	 * @exception KeyException
	 *                If the key could not be returned.
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized PrivateKey getDecryptionKey() throws KeyException,
			UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		try {
			return profile.getDecryptionKey();
		} catch (Exception e) {
			throw new KeyException("Could not return decryption key: "
					+ e.getMessage());
		}
	}

	/**
	 * Get the list of all issuer names of decryption keys that the user owns.
	 * 
	 * @return The list of issuer names.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public Name[] getDecryptionIssuers() throws Base64Exception,
			CodingException, UnsupportedEncodingException,
			UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		return profile.getDecryptionIssuers();
	}

	public String[] getDecryptionSerialNumbers()
			throws UserNotLoggedInException {
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		return profile.getDecryptionSerialNumbers();
	}

	/**
	 * Get all keys for decrypting.
	 * 
	 * @return The keys for decrypting.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception KeyException
	 *                If the keys could not be returned.
	 */
	public synchronized PrivateKey[] getDecryptionKeys()
			throws UserNotLoggedInException, KeyException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		try {
			return profile.getDecryptionKeys();
		} catch (Exception e) {
			throw new KeyException("Could not return decryption keys: "
					+ e.getMessage());
		}
	}

	/**
	 * Get the signing key.
	 * 
	 * @return The signing key.
	 * 
	 * @exception KeyException
	 *                If the key could not be returned.
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized PrivateKey getSigningKey()
			throws UserNotLoggedInException, KeyException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		try {
			return profile.getSigningKey();
		} catch (Exception e) {
			throw new KeyException("Could not return signing key: "
					+ e.getMessage());
		}
	}

	/**
	 * Get the encryption certificate of the user.
	 * 
	 * @return The encryption certificate.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public synchronized X509Certificate getEncryptionCertificate()
			throws UserBadPasswordException, UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return profile.getEncryptionCertificate();
	}

	/**
	 * Get the verification certificate of the user.
	 * 
	 * @return The verification certificate of the user.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public synchronized X509Certificate getVerificationCertificate()
			throws UserBadPasswordException, UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return profile.getVerificationCertificate();

	}

	public synchronized X509Certificate[] getCaCertificateChain()
			throws UserNotLoggedInException, UserFatalException {
		// getCertificateStore already throws when not logged in, so this check only catches a
		// verifier without a store.
		if (getCertificateStore() == null) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		// The chain is cached until the next login. On failure nothing is cached, so a later call
		// tries again.
		if (caCertificateChain != null) {
			return caCertificateChain;
		}
		try {
			X509Certificate[] certPath = getCertificateStore().validate(
					getCaCertificate());
			int pathLength = certPath.length;
			caCertificateChain = new X509Certificate[pathLength];
			// This reverses the validated path. For example, a path [a, b, c] is stored as [c, b,
			// a].
			for (int i = 0; i < pathLength; i++) {
				caCertificateChain[i] = certPath[pathLength - i - 1];
			}

			return caCertificateChain;
		} catch (Exception e) {
			// Every failure, including a failed validation, is reported as UserFatalException with
			// only the message kept.
			throw new UserFatalException(e.getMessage());
		}
	}

	/**
	 * Get the Root Ca certificate of the user.
	 * 
	 * @return The certificate of the Root Ca; the CA certificate if the profile
	 *         has no root certificate.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized X509Certificate getRootCaCertificate()
			throws UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		if (profile.getRootCertificate() != null) {
			return profile.getRootCertificate();
		} else {
			return profile.getCaCertificate();
		}
	}

	/**
	 * Get the CA certificate of the user.
	 * 
	 * @return The certificate of the CA that signed the users certificate.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized X509Certificate getCaCertificate()
			throws UserNotLoggedInException {
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		return profile.getCaCertificate();
	}

	/**
	 * Check if encryption key needs to be updated.
	 * 
	 * @return <code>True</code> if key needs to be updated; <code>false</code>
	 *         otherwise.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public synchronized boolean encryptionKeyUpdateRequired()
			throws UserBadPasswordException, UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		return profile.encryptionKeyUpdateRequired();
	}

	/**
	 * Check if signing key needs to be updated.
	 * 
	 * @return <code>True</code> if key needs to be updated; <code>false</code>
	 *         otherwise.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public synchronized boolean signingKeyUpdateRequired()
			throws UserBadPasswordException, UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		return profile.signingKeyUpdateRequired();
	}

	/**
	 * Check if any key needs to be updated.
	 * 
	 * @return <code>True</code> if key needs to be updated; <code>false</code>
	 *         otherwise.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public synchronized boolean keyUpdateRequired()
			throws UserBadPasswordException, UserNotLoggedInException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		return profile.keyUpdateRequired();
	}

	public boolean keyUpdatePerformed() {
		return keyUpdated;
	}

	/**
	 * Update encryption key online.
	 * 
	 * @return <code>True</code> if a key was updated; <code>false</code> otherwise.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 * @exception UserFatalException
	 *                If the update fails fatally.
	 */
	public synchronized boolean updateEncryptionKeys()
			throws UserBadPasswordException, UserNotLoggedInException,
			UserFatalException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		boolean updated = profile.updateEncryptionKeys();
		if (updated)
			keyUpdated = true;
		return updated;
	}

	/**
	 * Update signing key online.
	 * 
	 * @return <code>True</code> if key was updated; <code>false</code> otherwise.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 * @exception UserFatalException
	 *                If the update fails fatally.
	 */
	public synchronized boolean updateSigningKeys()
			throws UserBadPasswordException, UserNotLoggedInException,
			UserFatalException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		boolean updated = profile.updateSigningKeys();
		if (updated)
			keyUpdated = true;
		return updated;
	}

	/**
	 * Change the password of the profile.
	 * 
	 * @param oldPassword
	 *            The old password.
	 * @param newPassword
	 *            The new password.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 * @exception UserFatalException
	 *                If the password change fails fatally.
	 */
	public synchronized void changePassword(SecureStringBuffer oldPassword,
			SecureStringBuffer newPassword) throws UserNotLoggedInException,
			UserBadPasswordException, UserFatalException {

		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}

		profile.changePassword(oldPassword, newPassword);
	}

	/**
	 * Logout the user - unload the profile.
	 * 
	 * @exception UserNotLoggedInException
	 *                Please refer to the exception specification of
	 *                {@link #isLoggedIn}.
	 */
	public synchronized void logout() throws UserNotLoggedInException {
		// Listeners are notified before the login check, so they fire even when the call then
		// throws UserNotLoggedInException. If a listener throws, the remaining ones are skipped
		// and the list is kept. Otherwise the list is dropped, so each registration is notified
		// once.
		if (logoutListeners != null) {
			for (int i = 0; i < logoutListeners.size(); i++) {
				LogoutListener ll = (LogoutListener) logoutListeners
						.elementAt(i);
				ll.logout();
			}
			logoutListeners = null;
		}
		if (profile == null || profile.isLoggedOn() == false) {
			throw new UserNotLoggedInException("The user is not logged in!");
		}
		profile.logout();
	}

	/**
	 * Login the user - load the profile.
	 * 
	 * @param cr
	 *            The CredentialReader with the user's credentials.
	 * @param password
	 *            The user's password.
	 * @return The status of the profile. This bitfield consists of the
	 *         WARNING_* flags of this class.
	 * @exception KeyException
	 *                If a key of the profile cannot be read.
	 * @exception CertificateException
	 *                If a certificate of the profile cannot be read.
	 * @exception UserCertificateRevokedException
	 *                The user's certificate was revoked.
	 * @exception UserFatalException
	 *                If the login fails fatally.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public synchronized int login(CredentialReader cr, SecureStringBuffer password)
			throws KeyException, CertificateException,
			UserCertificateRevokedException, UserFatalException,
			UserBadPasswordException {

		// Checked before any field changes, so a null reader leaves the current state untouched.
		if (cr == null)
			throw new NullPointerException("CredentialReader must not be null!");

		credentialReader = cr;
		clientSettings = new ClientSettings();
		// Clears the chain cached for a previous profile, so getCaCertificateChain rebuilds it for
		// the new one.
		caCertificateChain = null;

		profile = new Profile(cr, this, password);

		// The verifier is anchored at the root certificate if the profile has one, otherwise at
		// the CA certificate, which matches getRootCaCertificate. If setConnections was never
		// called, directory is null and the verifier starts without one.
		if (profile.getRootCertificate() != null) {
			certVerifier = new CertVerifier(profile.getRootCertificate(),
					directory, clientSettings);
		} else {
			certVerifier = new CertVerifier(profile.getCaCertificate(),
					directory, clientSettings);
		}

		// Required key updates run only after the verifier exists, and before the status is read.
		profile.doRequiredKeyUpdates();

		LoginCounter.getInstance().trigger(TransactionCounter.LOGIN);

		return profile.getStatus();
	}

	/**
	 * Get the credential reader of the user.
	 * 
	 * @return The credential reader that was used to load the user.
	 */
	public synchronized CredentialReader getCredentialReader() {
		return credentialReader;
	}

	public synchronized CredentialWriter getCredentialWriter() {
		return credentialWriter;
	}

	public synchronized void setCredentialWriter(CredentialWriter cw)
			throws UserBadPasswordException {
		credentialWriter = cw;
		// The password is checked only when logged in. The writer is already replaced even if
		// checkPwd throws.
		if (isLoggedIn()) {
			profile.checkPwd(cw);
		}
	}

	/**
	 * Get the client settings of the user.
	 * 
	 * @return The client settings created at login.
	 */
	public synchronized ClientSettings getClientSettings() {
		return clientSettings;
	}

	/**
	 * Get the policy certificate of the user.
	 * 
	 * @return The policy certificate.
	 */
	public synchronized IniFile getPolicyCertificate() {
		return policyFile;
	}

	/**
	 * Set the policy certificate of the user.
	 * 
	 * @param cert
	 *            The policy certificate.
	 */
	public synchronized void setPolicyCertificate(IniFile cert) {
		policyFile = cert;
	}

	/**
	 * Get the ManagerTransport of the user.
	 * 
	 * @return The user's ManagerTransport.
	 */
	public synchronized ManagerTransport getManagerTransport() {
		return managerTransport;
	}

	/**
	 * Get the LDAP directory of the user.
	 * 
	 * @return The user's LDAP directory.
	 */
	public synchronized LdapDirectory getDirectory() {
		return directory;
	}

	/**
	 * Check if this user is logged in.
	 * 
	 * @return <code>True</code> if logged in; <code>false</code> otherwise.
	 */
	public synchronized boolean isLoggedIn() {
		// Unlike the other accessors, this never throws; a user without a profile is simply not
		// logged in.
		if (profile == null) {
			return false;
		} else {
			return profile.isLoggedOn();
		}
	}

	/**
	 * Boolean if user is currently online.
	 * 
	 * @return <code>True</code> if all necessary connections are online.
	 */
	public synchronized boolean isOnline() {
		return online;
	}

	/**
	 * Release the current LDAP and ManagerTransport.
	 */
	public synchronized void closeConnections() {
		directory = null;
		managerTransport = null;
		online = false;
		// The verifier is kept but detached, and CRLs are no longer required, because none can be
		// fetched offline.
		if (certVerifier != null) {
			certVerifier.setDirectory(null);
			certVerifier.getRevocationStore().requireCRL(false);
		}
	}

	/**
	 * Set the current LDAP and ManagerTransport.
	 * 
	 * @param d
	 *            The new LDAP.
	 * @param mt
	 *            The new ManagerTransport.
	 * 
	 * @exception UserFatalException
	 *                If the directory is not available.
	 */
	public synchronized void setConnections(LdapDirectory d,
			ManagerTransport mt) throws UserFatalException {
		// Only a non-null, available directory is accepted. Otherwise this throws and the previous
		// connections and online flag stay unchanged. mt is not checked.
		if (d != null && d.isAvailable()) {
			directory = d;
			managerTransport = mt;
			online = true;
			if (certVerifier != null) {
				certVerifier.setDirectory(directory);
				// CRLs are required only while a directory is attached to fetch them from.
				certVerifier.getRevocationStore().requireCRL(true);
			}
		} else {
			throw new UserFatalException("Directory is not available.");
		}
	}

	/**
	 * Create a User object.
	 * <P>
	 * This constructor will automatically create appropriate objects necessary
	 * for online usage of the User object.
	 * 
	 * @param profileAndKeyPrefix
	 *            The file name of the profile.
	 * @param pwd
	 *            The user's password.
	 * @param iniFileLocation
	 *            The name of the client configuration file.
	 * 
	 * @exception UserFatalException
	 *                If the user cannot be created.
	 * @exception UserCertificateRevokedException
	 *                The user's certificate was revoked.
	 * @exception FileNotFoundException
	 *                If file with given name not found.
	 * @exception UserBadPasswordException
	 *                Password used to authenticate keys is not valid.
	 */
	public User(String profileAndKeyPrefix, SecureStringBuffer pwd,
			String iniFileLocation) throws UserFatalException,
			UserCertificateRevokedException, FileNotFoundException,
			UserBadPasswordException {

		try {
			FilenameProfileReader cr = new FilenameProfileReader(profileAndKeyPrefix);
			FilenameProfileWriter cw = new FilenameProfileWriter(
					profileAndKeyPrefix, null, 0);

			iniFile = new IniFile(iniFileLocation);

			// "Authority", or "Manager" as fallback
			String authority = iniFile.getString("Entrust Settings",
					"Authority");
			// A missing or empty "Authority" entry falls back to "Manager".
			if (authority == null || authority.length() == 0)
				authority = iniFile.getString("Entrust Settings", "Manager");
			String server = iniFile.getString("Entrust Settings", "Server");

			// host + port
			int index = authority.indexOf('+');
			String authorityHostName = authority.substring(0, index);
			int authorityPort = Integer.parseInt(authority.substring(index + 1));

			// server + port
			index = server.indexOf('+');
			String serverHostName = server.substring(0, index);
			int serverPort = Integer.parseInt(server.substring(index + 1));

			// Create the Directory and Manager connections
			LdapDirectory dir = new JNDIDirectory(serverHostName, serverPort);
			ManagerTransport mgr = new ManagerTransport(authorityHostName,
					authorityPort);
			// Connections must be set before login. setConnections only updates an existing
			// verifier, and login builds the verifier from the directory field, so this order
			// makes the new verifier start with the directory and with CRLs required.
			setConnections(dir, mgr);
			// The writer is set while not yet logged in, so the password check in
			// setCredentialWriter is skipped here.
			this.setCredentialWriter(cw);
			this.login(cr, pwd);
		} catch (KeyException keEx) {
			throw new UserFatalException(keEx.getMessage());
		} catch (NoSuchAlgorithmException algEx) {
			throw new UserFatalException(algEx.getMessage());
		} catch (CertificateException certEx) {
			throw new UserFatalException(certEx.getMessage());
		}
	}

	/**
	 * Create a User object.
	 * <P>
	 * This constructor will automatically create a null object with all
	 * connections set to null.
	 */
	public User() {
	}
}
