/*
 * Creates a user credential on a PKCS#11 token and registers it with a PKI chosen by version
 * number. The constructors pick the PKIX implementation and store the PINs. applySettings checks
 * the password length against the token's limits. recover does most of the work: it prepares the
 * token, logs in with the password, makes a signing key pair on the token and an RSA encryption
 * pair in software, and calls pkix.createUser. It then hashes and encrypts the password.
 * writeConfirmation reports the outcome, using the user stored by recover, and wipes the secrets;
 * most getters just delegate to pkix.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.PKIXException;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.DSAParams;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.TokenInfo;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.SeedGenerator;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.PKIX;
import com.solrator.toolkit.util.PKIX4;
import com.solrator.toolkit.util.PKIXCMP;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Token state (slot, session, PINs) and PKI state (pkix, manager password, authorization code)
 * live here between the constructor, recover and writeConfirmation. The token private keys built
 * in recover keep references to the same connection and session.
 */
final class TokenCredentialCreator2 extends Credential {

	private String profile = null;
	private String tokenLabel = null;

	/**
	 * Only the first constructor fills oldPin and newPin, and only the second fills soPin. recover
	 * picks its token preparation from which of these are non-null.
	 */
	private SecureStringBuffer newPin = null;
	private SecureStringBuffer oldPin = null;
	private SecureStringBuffer soPin = null;
	/**
	 * Opened by recover and passed to TokenRSAPrivateKey or TokenDSAPrivateKey, so later signing
	 * goes through this session.
	 */
	private long session;
	private long slotId;
	private PKCS11LibraryConnection connection = null;
	private User user;

	private int pkixVersion;
	private int keyStrength;
	private int signatureAlgorithm;

	private AuthorizationCode authorizationCode;
	private SecureStringBuffer managerPassword;
	private PKIX pkix = null;
	/**
	 * Seeded in recover just before generateKeyPair uses it for the software encryption key pair.
	 */
	private AnsiRandom random;
	/**
	 * Null until hashPassword runs in recover; after that it holds exactly one hash.
	 */
	private ByteArray[] passwordHashes = null;
	private byte[] encryptedPassword = null;

	boolean isTokenRequired() {

		return true;
	}

	private void destroyAllObjects(JNIPKCS11 jnipkcs11, long session)
			throws UserFatalException {

		// A null handle array is treated as an empty token. Every handle found is destroyed in the
		// same session.
		long[] allObjects = jnipkcs11.getAllObjectHandles(session);
		if (allObjects != null) {
			for (int i = 0; i < allObjects.length; i++) {
				jnipkcs11.destroyObject(session, allObjects[i]);
			}
		}
	}

	/**
	 * BigInteger(byte[]) reads two's complement, so a leading byte with its top bit set would give
	 * a negative value. For example, {0x80} becomes {0x00, 0x80}, which reads as 128 instead of
	 * -128. The array must have at least one byte.
	 */
	private byte[] toPositiveBytes(byte[] integer) {

		if (integer[0] < 0) {
			byte[] newb = new byte[integer.length + 1];
			newb[0] = 0;
			System.arraycopy(integer, 0, newb, 1, integer.length);
			return newb;
		} else
			return integer;
	}

	/**
	 * Secrets are wiped and the manager session is ended whether the write confirmation succeeds
	 * or fails.
	 */
	void writeConfirmation(boolean writeSuccessful) throws UserFatalException {

		// user is only set by recover, so this must run after recover.
		ManagerTransport manager = user.getManagerTransport();
		try {
			pkix.writeComplete(manager, writeSuccessful);
		} catch (Exception e) {
			managerPassword.wipe();
			authorizationCode.wipe();
			manager.endSession();
			throw new UserFatalException("Could not write confirmation to the PKI!");
		}
		managerPassword.wipe();
		authorizationCode.wipe();
		manager.endSession();
	}

	boolean usesPassword() {
		return true;
	}

	private void hashPassword(SecureStringBuffer password) throws UserFatalException {

		byte[] tmp = null;
		// Tries two spellings of the ISO-8859-1 charset name before the platform default.
		// encryptWithPublicKey uses the same chain, so both see the same password bytes.
		ExtendedHasher hasher = new ExtendedHasher();
		try {
			hasher.setInput(password.toString().getBytes("iso_8859-1"));
		} catch (UnsupportedEncodingException uee) {
			try {
				hasher.setInput(password.toString().getBytes("iso8859-1"));
			} catch (UnsupportedEncodingException uee1) {
				hasher.setInput(password.toString().getBytes());
			}
		}
		passwordHashes = new ByteArray[1];
		// Replaces any earlier array, so repeated calls keep only the latest hash.
		passwordHashes[0] = new ByteArray(hasher.getOutput(20, 2));
	}

	private KeyPair generateKeyPair(int keyStrength, String keyType)
			throws NoSuchAlgorithmException {

		KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType);
		// random must already be seeded; recover does this before calling
		// generateKeysAndCreateUser.
		generator.initialize(keyStrength, random);
		return generator.generateKeyPair();
	}

	private synchronized byte[] encryptWithPublicKey(SecureStringBuffer password,
			PublicKey publickey) throws GeneralSecurityException,
			InvalidKeyException, NoSuchAlgorithmException {

		@SuppressWarnings("unused")
		byte[] tmp = null;
		byte[] encrypted;

		// The whole password goes through one doFinal call. With a 2048-bit key and PKCS#1 v1.5
		// padding, that allows at most 256 − 11 = 245 input bytes.
		Cipher forEncrypt = Cipher.getInstance("RSA/2/PKCS1Padding");
		forEncrypt.init(Cipher.ENCRYPT_MODE, publickey);
		try {
			encrypted = forEncrypt.doFinal(password.getStringBuffer()
					.toString().getBytes("iso_8859-1"));
		} catch (UnsupportedEncodingException uee) {
			try {
				encrypted = forEncrypt.doFinal(password.getStringBuffer()
						.toString().getBytes("iso8859-1"));
			} catch (UnsupportedEncodingException uee1) {
				encrypted = forEncrypt.doFinal(password.getStringBuffer()
						.toString().getBytes());
			}
		}

		return encrypted;
	}

	String getName() {

		return pkix.getName();
	}

	void reset() {
	}

	int getTimestamp() {

		// Dividing milliseconds by 1000 gives whole seconds since the epoch. The int cast keeps
		// only the low 32 bits.
		long currTime = System.currentTimeMillis() / 1000L;
		return (int) currTime;
	}

	ByteArray[] getPasswordHashes() {

		return passwordHashes;
	}

	Vector getAuthInfo() {

		// Elements are positional: a type tag, the encrypted password (null before
		// recover), the slot id, and the connection.
		Vector result = new Vector(3);
		result.addElement(new Integer(6));
		result.addElement(encryptedPassword);
		result.addElement(new Long(slotId));
		result.addElement(connection);
		return result;
	}

	int getAuthType() {

		return 3;
	}

	int getMode() {

		return 0;
	}

	Vector getProfileSettings() {

		Vector settings = new Vector();
		// The constructors only create PKIX4 or PKIXCMP, so version 4 gives "PKIX" and version 5
		// gives "PKIX_2".
		if (pkix instanceof PKIX4)
			settings.addElement("ProfileType=PKIX");
		else
			settings.addElement("ProfileType=PKIX_2");
		// These settings are the same for both PKIX versions.
		settings.addElement("EncryptWith=CAST-128");
		settings.addElement("EncryptFiles=1");
		settings.addElement("SignFiles=1");
		settings.addElement("Compression=1");

		return settings;
	}

	String[] getCertificateHistory() {

		return pkix.getCertificateHistory();

	}

	X509Certificate getEncryptionCertificate() {

		return pkix.getEncryptionCertificate();
	}

	X509Certificate getVerificationCertificate() {

		return pkix.getVerificationCertificate();
	}

	PrivateKey[] getDecryptionKeys() throws KeyException {

		return pkix.getDecryptionKeys();
	}

	int getNumberOfPrivateKeys() {

		return pkix.getNumberOfPrivateKeys();
	}

	PrivateKey getSigningKey() throws KeyException {

		return pkix.getSigningKey();
	}

	X509Certificate getRootCertificate() {
		return pkix.getRootCa();
	}

	X509Certificate getCaCertificate() {
		return pkix.getCaCertificate();
	}

	int getFormat() {

		return 3;
	}

	// signatureAlgorithm: 0 = RSA, 1 = DSA
	private synchronized void generateKeysAndCreateUser(
			SecureStringBuffer managerPassword, AuthorizationCode code,
			SecureStringBuffer password, ManagerTransport manager,
			int signatureAlgorithm) throws NoSuchAlgorithmException,
			UserFatalException, PKIXException {

		JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
		@SuppressWarnings("unused")
		BigInteger modulus = null, exponent = null;
		// The encryption pair is always 2048-bit RSA made in software, whatever keyStrength and
		// signatureAlgorithm are. Only the signing pair lives on the token.
		KeyPair keypair_encr = generateKeyPair(2048, "RSA");
		KeyPair keypair_sign = null;
		if (signatureAlgorithm == 0) {
			if ((keyStrength == 1024) || (keyStrength == 2048)) {

				// Handle 0 is read as the public key and handle 1 is wrapped as the private key.
				// The DSA branch below uses the same order.
				long[] createdKeys = jnipkcs11.createRSASigningKeys(session,
						keyStrength);
				modulus = new BigInteger(jnipkcs11.getRSAPublicKeyModulus(
						session, createdKeys[0]));
				exponent = new BigInteger(jnipkcs11.getRSAPublicKeyPublicExp(
						session, createdKeys[0]));
				RSAPublicKey verificationKey = new RSAPublicKey(modulus,
						exponent);
				// The private key never leaves the token; the wrapper keeps the connection, the
				// session and the handle.
				TokenRSAPrivateKey signingKey = new TokenRSAPrivateKey(
						connection, session, createdKeys[1]);
				keypair_sign = new KeyPair(verificationKey, signingKey);

			} else
				throw new PKIXException(
						"Signing key strength not supported: "
								+ keyStrength
								+ " "
								+ "For RSA, only key strengths 1024 and "
								+ "2048 are supported!");
		} else if (signatureAlgorithm == 1) {
			if (keyStrength == 1024) {

				// The same p, q and g go to the token and into DSAPublicKey, so the software
				// public key matches the token's private key.
				DSAParams params = new DSAParams(keyStrength);
				long[] createdKeys = jnipkcs11.createDSASigningKeys(session,
						params.getP(), params.getQ(), params.getG());
				// Here modulus holds the DSA public value Y, made non-negative by toPositiveBytes.
				modulus = new BigInteger(toPositiveBytes(jnipkcs11
						.getDSAPublicKeyY(session, createdKeys[0])));
				DSAPublicKey verificationKey = new DSAPublicKey(modulus,
						new BigInteger(toPositiveBytes(params.getP())),
						new BigInteger(toPositiveBytes(params.getQ())),
						new BigInteger(toPositiveBytes(params.getG())));
				TokenDSAPrivateKey signingKey = new TokenDSAPrivateKey(
						connection, session, createdKeys[1]);
				keypair_sign = new KeyPair(verificationKey, signingKey);
			} else
				throw new PKIXException("Signing key strength not supported: "
						+ keyStrength + " " + "For DSA, only key strength"
						+ " 1024 is supported!");
		} else
			throw new NoSuchAlgorithmException("Invalid signature algorithm!");
		// Only a createUser failure ends the manager session here, and it is rethrown unchanged
		// for recover to wrap.
		try {
			pkix.createUser(keypair_sign, keypair_encr, manager,
					code.getValidatedAuthorizationCode(), managerPassword);
		} catch (PKIXException pe) {
			manager.endSession();
			throw pe;
		}
	}

	void recover(User user, SecureStringBuffer password)
			throws UserBadPasswordException, UserFatalException,
			CertificateException {

		JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
		this.user = user;
		CredentialWriter writer = user.getCredentialWriter();
		if (writer == null)
			throw new UserFatalException("No CredentialWriter set in user!");
		else {
			// The credentials can only be stored by a writer whose type is exactly "TokenWriter".
			if (writer.getType().equals("TokenWriter") == false)
				throw new UserFatalException(
						"When using TokenCredentialCreator, the "
								+ "TokenWriter has to be used to store the " + "credentials!");
		}
		if (user.isOnline() == false)
			throw new UserFatalException(
					"Can't create profile while being offline (in user)!");
		// login user types: 0 = security officer, 1 = normal user
		if (soPin != null) {
        	// Open sessions are closed before initToken, which reinitializes the token with the SO
        	// PIN and label. The SO then logs in and sets the user PIN to password, so the login
        	// below uses the PIN just set.
        	jnipkcs11.closeAllSessions(slotId);
        	jnipkcs11.initToken(slotId, new String(soPin.getStringBuffer()), tokenLabel);
			session = jnipkcs11.openSession(slotId, true);
			try {
				jnipkcs11.login(session, 0,
						new String(soPin.getStringBuffer()));
			} catch (UserAlreadyLoggedInException x) {
			}
			soPin.wipe();
			jnipkcs11.initPin(session, new String(password.getStringBuffer()));
			jnipkcs11.logout(session);
		} else if (oldPin != null && newPin != null) {
			session = jnipkcs11.openSession(slotId, true);
			try {
				jnipkcs11.login(session, 1,
						new String(oldPin.getStringBuffer()));
			} catch (UserAlreadyLoggedInException x) {
			}
			if (newPin != null) {
				jnipkcs11.setPin(session, new String(oldPin.getStringBuffer()),
						new String(newPin.getStringBuffer()));
				oldPin.wipe();
				newPin.wipe();
			}
			jnipkcs11.logout(session);
		} else {
			// No PIN work is done here, so password must already be the token's user PIN.
			session = jnipkcs11.openSession(slotId, true);
		}
		try {
			jnipkcs11.login(session, 1,
					new String(password.getStringBuffer()));
			// Old objects are cleared only when the token was not just reinitialized, and only if
			// the login did not report an existing session login. Destroy failures are ignored so
			// creation goes on.
			if (soPin == null) {
				try {
					destroyAllObjects(jnipkcs11, session);
				} catch (Exception e) {
				}
			}
		} catch (UserAlreadyLoggedInException x) {
		}
		SeedGenerator seedGenerator = new SeedGenerator();
		byte[] seed = new byte[20];
		// The seed comes from getStrongSeed, which replaces the 20-byte array allocated above.
		seed = seedGenerator.getStrongSeed(null);
		random = new AnsiRandom();
		random.setSeed(seed);
		try {
			generateKeysAndCreateUser(managerPassword, authorizationCode,
					password, user.getManagerTransport(), signatureAlgorithm);
		} catch (Exception e) {
			// On failure the manager password and authorization code are wiped here. On success
			// they stay until writeConfirmation.
			managerPassword.wipe();
			authorizationCode.wipe();
			throw new UserFatalException("Could not create user: "
					+ e.getMessage());
		}
		// The hash and the encrypted password are made only after createUser succeeds. The
		// encryption uses the public key of the encryption certificate now held by pkix.
		hashPassword(password);
		try {
			encryptedPassword = encryptWithPublicKey(password,
					getEncryptionCertificate().getPublicKey());
		} catch (Exception e) {
			throw new UserFatalException("Failure by encrypting the Password: "
					+ e.getMessage());
		}
	}

	void applySettings(User user, SecureStringBuffer password)
			throws CertificateException, UserBadPasswordException {

		// Any failure reading the token info is reported as a password-rule failure.
		PKCS11Information info = new PKCS11Information(connection.getJNIPKCS11());
		TokenInfo tokeninfo = null;
		try {
			tokeninfo = info.getTokenInfo(slotId);

		} catch (Exception e) {
			throw new UserBadPasswordException(
					"Failed by checking the password against the password "
							+ "rules: " + e.getMessage());
		}
		long minPinLen = tokeninfo.getMinPinLen();
		long maxPinLen = tokeninfo.getMaxPinLen();
		long actPasswordLen = password.getStringBuffer().length();
		// The token's limits are widened so that 6 to 8 characters always pass. For example, a
		// token reporting 8..8 allows 6..8, while one reporting 4..64 keeps 4..64.
		if (minPinLen > 6)
			minPinLen = 6;
		if (maxPinLen < 8)
			maxPinLen = 8;
		if (actPasswordLen < minPinLen || actPasswordLen > maxPinLen)
			throw new UserBadPasswordException("The length of the password " +
					"is not correct, must be between " + minPinLen + " and " +
					maxPinLen + " characters for writing to this token!");
	}

	/**
	 * Version 5 selects PKIXCMP and 4 selects PKIX4. With both old and new PIN, recover
	 * changes the PIN first. Otherwise it only opens a session.
	 */
	TokenCredentialCreator2(SecureStringBuffer managerPassword,
			AuthorizationCode code, int signatureAlgorithm, int keyStrength,
			int pkixVersion, long slotId, PKCS11LibraryConnection connection,
			SecureStringBuffer oldPin, SecureStringBuffer newPin)
			throws NoSuchAlgorithmException, UserFatalException {

		// Any version other than 4 or 5 throws before a field is assigned.
		if (pkixVersion == 5)
			pkix = new PKIXCMP();
		else if (pkixVersion == 4)
			pkix = new PKIX4();
		else
			throw new UserFatalException(
					"PKIX version not correct, only version "
							+ "for PKI4 (4) and PKI5 (5) supported");
		this.managerPassword = managerPassword;
		this.authorizationCode = code;
		this.signatureAlgorithm = signatureAlgorithm;
		this.keyStrength = keyStrength;
		this.pkixVersion = pkixVersion;
		this.connection = connection;
		this.slotId = slotId;
		this.oldPin = oldPin;
		this.newPin = newPin;
		// The connection check runs after the fields are assigned and throws a
		// NullPointerException with no message.
		if (this.connection == null || connection.getJNIPKCS11() == null)
			throw new NullPointerException();
	}

	/**
	 * Requires an SO PIN and a label, because recover reinitializes the whole token with
	 * them.
	 */
	TokenCredentialCreator2(SecureStringBuffer managerPassword,
			AuthorizationCode code, int signatureAlgorithm, int keyStrength,
			int pkixVersion, long slotId, PKCS11LibraryConnection connection,
			SecureStringBuffer soPin, String label)
			throws NoSuchAlgorithmException, UserFatalException {

		if (pkixVersion == 5)
			pkix = new PKIXCMP();
		else if (pkixVersion == 4)
			pkix = new PKIX4();
		else
			throw new UserFatalException(
					"PKIX version not correct, only version "
							+ "for PKI4 (4) and PKI5 (5) supported");
		this.managerPassword = managerPassword;
		this.authorizationCode = code;
		this.signatureAlgorithm = signatureAlgorithm;
		this.keyStrength = keyStrength;
		this.pkixVersion = pkixVersion;
		this.connection = connection;
		this.slotId = slotId;
		this.soPin = soPin;
		this.tokenLabel = label;
		// soPin and label are checked too, since recover's reinitialization path uses both.
		if (this.connection == null || connection.getJNIPKCS11() == null
				|| this.soPin == null || label == null)
			throw new NullPointerException();
	}
}
