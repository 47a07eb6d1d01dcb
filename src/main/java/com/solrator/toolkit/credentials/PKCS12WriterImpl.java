/*
 * Builds a PKCS #12 container from keys and certificates supplied through setters, then encrypts
 * it and writes it in commit. The expected order is: the constructor, then checkPassword to set
 * the user, then the certificate and key setters, then beginWrite for the decryption key and the
 * encrypted password data, and finally commit. commit checks export permission and the minimum
 * hash count, unwraps provider-protected keys through unwrapKey, and packs key bags and
 * certificate bags according to mode. It then derives the container password with decryptToChars.
 * destroyKeys clears the held key material afterwards.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.PasswordException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ProtectedPrivateKey;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Writes the user's signing key, decryption key or both, with the matching certificates and the
 * user's CA chain, to one PKCS #12 stream. The constructor sets pending, and only a completed
 * write in commit clears it.
 */
class PKCS12WriterImpl extends CredentialWriter2 {
	// 0 = signing key, 1 = decryption key, 2 = both
	private int mode = -1;
	/**
	 * Set by setSigningKey; it may be a ProtectedPrivateKey, which commit unwraps before packing
	 * and destroyKeys clears.
	 */
	private PrivateKey signingKey;
	/**
	 * Set only by beginWrite. commit uses it for the decryption key bag and also to decrypt
	 * encryptedKeyData into the container password, so it is needed in every mode.
	 */
	private PrivateKey decryptionKey;
	private X509Certificate certificate, caCertificate;
	/**
	 * The serial number of each certificate becomes the local key ID that ties a key bag to its
	 * certificate bag; the decryption certificate is set through setUserCertificate.
	 */
	private X509Certificate signingCertificate, decryptionCertificate;
	/**
	 * commit writes the finished container here without closing the stream.
	 */
	OutputStream outputStream;
	/**
	 * The constructor overwrites this value. commit rejects any count below the minimum in
	 * the user's client settings.
	 */
	private int hashCount = 2000;

	/**
	 * True from construction until a commit completes; a failed commit leaves it true.
	 */
	private boolean pending = false;

	/**
	 * Null until checkPassword runs; while it is null canExport returns false, so commit refuses
	 * the export.
	 */
	private User user;

	/**
	 * Sets the user and validates the password against the user's password
	 * rules.
	 * 
	 * @param user ToolKit User object
	 * @param password the password to be validated
	 * @throws CertificateException if the certificate is incorrectly encoded
	 */
	void checkPassword(User user, SecureStringBuffer password)
			throws CertificateException, UserBadPasswordException {
		// The user is stored before validation, so it stays set even when validatePassword throws.
		this.user = user;
		this.user.getClientSettings().getPasswordRuleTester()
				.validatePassword(password);
	}

	/**
	 * Constructs a writer object with the specified destination output stream.
	 * 
	 * @param outputStream the OutputStream object to be used for exporting
	 * @param mode the export mode (0 = signing, 1 = decryption, 2 = both)
	 * @param hashCount Number of hash iterations to use in deriving the new key. 
	 */
	PKCS12WriterImpl(OutputStream outputStream, int mode, int hashCount) {
		this.outputStream = outputStream;
		this.hashCount = hashCount;
		pending = true;
		this.mode = mode;
	}

	void setName(String name) {
	}

	void setCaCertificate(X509Certificate caCertificate) {
		this.caCertificate = caCertificate;
	}

	void setRootCertificate(X509Certificate certificate)
			throws CertificateException {
		this.certificate = certificate;
	}

	/**
	 * Decrypts data with the given key and widens each plaintext byte to one char, giving an array
	 * the same length as the plaintext; commit passes the result to the container as its password.
	 */
	private synchronized char[] decryptToChars(byte[] data, PrivateKey key)
			throws PasswordException, InvalidKeyException,
			GeneralSecurityException, NoSuchAlgorithmException {
		Cipher cipher=Cipher.getInstance("RSA/2/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] b = cipher.doFinal(data);
		char c[] = new char[b.length];
		for (int i=0; i<b.length; i++)
			c[i]=(char)b[i];
		return c;
	}

	/**
	 * For a ProtectedPrivateKey, splits its bytes into a 17-byte seed and the rest, XORs the rest
	 * with the same number of hasher output bytes, and parses the result as an RSA or DSA key
	 * according to getAlgorithm. Example: 100 key bytes give a 17-byte seed and 83 bytes, which
	 * are XORed with 83 hasher bytes. Input shorter than 17 bytes fails at the array allocation
	 * and, like every failure here, surfaces as a KeyException.
	 */
	private final PrivateKey unwrapKey(PrivateKey key) throws KeyException {// Only provider-protected keys are unwrapped; others are returned as is.

		byte[] b = null;
		byte[] vec = null;
		byte[] key_enc_rest = null;
		byte[] t = null;
		byte[] k = null;

		try {
			if (key instanceof ProtectedPrivateKey) {
				b = ((ProtectedPrivateKey) key)
						.getKeyBytes();

				// The first 17 bytes seed the hasher that masks the remaining key bytes
				int IV_size = 17;
				vec = new byte[IV_size];
				key_enc_rest = new byte[b.length - IV_size];
				System.arraycopy(b, 0, vec, 0, IV_size);
				System.arraycopy(b, IV_size, key_enc_rest, 0, key_enc_rest.length);
				
				int tlen;
				ExtendedHasher hasher = new ExtendedHasher();
				hasher.setInput(vec);
				try {
					k = new byte[key_enc_rest.length];

					// Requests exactly as many output bytes as there are masked bytes, so t and
					// key_enc_rest line up index for index.
					t = hasher.getOutput(key_enc_rest.length, 1);
					for (int i = 0; i < key_enc_rest.length; i++)
						k[i] = (byte) ((key_enc_rest[i] & 0xff) ^ (t[i] & 0xff));
					
				} finally {

				}
				PrivateKeyInfo newKey = null;
				// Only RSA and DSA are accepted; any other algorithm throws, and the outer catch
				// turns that into a KeyException after wiping the buffers.
				if (key.getAlgorithm().equals("RSA")) {
					newKey = new RSAPrivateKey(k);
				} else if (key.getAlgorithm().equals("DSA")) {
					newKey = new DSAPrivateKey(k);
				} else {
					throw new KeyException("Invalid private key type!");
				}
				// The buffers holding plaintext key bytes are zeroed once the key object has been
				// built from k.
				hasher.wipe(); hasher = null;
				wipe(k); k = null;
				wipe(b); b = null;
				wipe(key_enc_rest); key_enc_rest = null;
				wipe(vec); vec = null;
				wipe(t); t = null;
				
				return newKey;
			} else {
				return key;
			}

		} catch (Exception e) {
			// Every buffer allocated before the failure is zeroed; wipe skips those that are still
			// null.
			wipe(k); k = null;
			wipe(b); b = null;
			wipe(key_enc_rest); key_enc_rest = null;
			wipe(vec); vec = null;
			wipe(t); t = null;
			e.printStackTrace();
			throw new KeyException("Could not parse key: " + e.getMessage());
		}
	}

	/**
	 * Zeroes the array in place, so the caller's reference sees zeros; null input is ignored.
	 */
	private final void wipe(byte[] byteArray) {
		if (byteArray == null) {
			return;
		}
		for (int i = 0; i < byteArray.length; i++) {
			byteArray[i] = 0;
		}
		byteArray = null;
	}

	/**
	 * Reads the PKCS12ExportPermission extension; a missing extension, a null certificate or any
	 * other exception counts as not exportable.
	 */
	private boolean isExportable(X509Certificate cert) {
		try {
			PKCS12ExportPermission perm = (PKCS12ExportPermission) cert
					.getExtension(PKCS12ExportPermission.oid);

			if (perm == null)
				return false;

			return perm.exportPermitted();

			
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Decides whether commit may proceed. A user whose credential reader type is PKCS12Reader and
	 * who has not performed a key update passes without the settings or certificate checks.
	 * Otherwise, client settings must exist and permit export, and each certificate whose key the
	 * mode includes must carry an export permission.
	 */
	private boolean canExport(){
		if(user==null)
			return false;
		if(user.getCredentialReader().getType().equals("PKCS12Reader") && user.keyUpdatePerformed()==false)
			return true;
		
		if(user.getClientSettings()==null)
			return false;
		if(user.getClientSettings().getPermitP12Export()==false)
			return false;
		if(mode == PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS  || mode == PKCS12Writer.DECRYPTION_KEY){
			if(isExportable(decryptionCertificate)==false)
				return false;
		}
		if(mode == PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS  || mode == PKCS12Writer.SIGNING_KEY)
			if(isExportable(signingCertificate)==false)
			return false;

		return true;
	}
	/**
	 * Reads the minimum from the user's client settings and throws when the user or the settings
	 * are absent.
	 */
	private int getMinimumHashCount() throws UserFatalException{
		if(user == null)
			throw new UserFatalException("User is not logged in.");
		if(user.getClientSettings()==null)
			throw new UserFatalException("Client Settings are not available.");
		
		return user.getClientSettings().getPKCS12ExportMinimumHashCount();
	}
	/**
	 * Determines whether an export is pending
	 * 
	 * @return true if an export is pending false otherwise
	 */
	boolean isOpen() {
		return pending;
	}

	/**
	 * Exports to PKCS12 file
	 */
	void commit() throws UserFatalException {
		// Every exception inside, including the invalid-mode RuntimeException and any key or
		// encoding failure, is rethrown as a UserFatalException that carries only the message.
		try {
			if(canExport()==false)
				throw new UserFatalException("PKCS-12 Export is forbidden for the requested key(s).");
				
			// canExport has already ruled out a null user here; the minimum is read a second time
			// only when the check fails, to build the message.
			if(hashCount < getMinimumHashCount())
				throw new UserFatalException("Hash count is lower than the minimum permitted value (" + getMinimumHashCount() + ").");
			PKCS12 p12 = null;

			// The user's CA chain follows the user certificate in the bag array. Example: a chain
			// of 2 gives 3 bags in the single-key modes, with index 0 for the user certificate and
			// 1 and 2 for the CA certificates.
			X509Certificate[] caCertificates = user.getCaCertificateChain();
			if (mode == PKCS12Writer.DECRYPTION_KEY) {
				CertificateBag[] caBags = new CertificateBag[caCertificates.length + 1];
				PrivateKey rawKey = unwrapKey(decryptionKey);
				KeyBag keyBag = new KeyBag(rawKey);
				keyBag.setFriendlyName(decryptionCertificate.getSubjectDN().toString());
				// The serial number bytes serve as the shared local key ID, pairing this key bag
				// with certificate bag 0.
				byte[] id = decryptionCertificate.getSerialNumber().toByteArray();
				keyBag.setLocalKeyID(id);
				caBags[0] = new CertificateBag(decryptionCertificate);
				caBags[0].setLocalKeyID(id);

				for (int i = 0; i < caCertificates.length; i++) {
					caBags[i + 1] = new CertificateBag(caCertificates[i]);
				}

				p12 = new PKCS12(keyBag, caBags, hashCount);
			} else if (mode == PKCS12Writer.SIGNING_KEY) {
				CertificateBag[] caBags = new CertificateBag[caCertificates.length + 1];
				PrivateKey rawKey = unwrapKey(signingKey);
				KeyBag keyBag = new KeyBag(rawKey);
				// The friendly name is the signing certificate's subject plus a suffix naming the
				// key's role.
				keyBag.setFriendlyName(signingCertificate.getSubjectDN().toString() + " Signing Key");
				byte[] id = signingCertificate.getSerialNumber().toByteArray();
				keyBag.setLocalKeyID(id);
				
				caBags[0] = new CertificateBag(signingCertificate);
				caBags[0].setLocalKeyID(id);


				for (int i = 0; i < caCertificates.length; i++) {
					caBags[i + 1] = new CertificateBag(caCertificates[i]);
				}

				p12 = new PKCS12(keyBag, caBags, hashCount);
			} else if (mode == PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS) {
				PrivateKey rawDecryptionKey = unwrapKey(decryptionKey);
				PrivateKey rawSigningKey = unwrapKey(signingKey);

				// When the two unwrapped keys are equal, one key bag is written under the signing
				// certificate and the decryption certificate is not added.
				if (rawDecryptionKey.equals(rawSigningKey)) {

					KeyBag keyBag = new KeyBag(rawSigningKey);
					// One single key
					CertificateBag[] caBags = new CertificateBag[caCertificates.length + 1];

					keyBag.setFriendlyName(signingCertificate.getSubjectDN().toString() + " Signing and Decryption Key");
					
					byte[] id = signingCertificate.getSerialNumber().toByteArray();
					keyBag.setLocalKeyID(id);

					caBags[0] = new CertificateBag(signingCertificate);
					caBags[0].setLocalKeyID(id);

					for (int i = 0; i < caCertificates.length; i++) {
						caBags[i + 1] = new CertificateBag(caCertificates[i]);
					}
					p12 = new PKCS12(keyBag, caBags, hashCount);
				} else {

					// With two distinct keys, bags 0 and 1 hold the signing and decryption
					// certificates, so the CA chain starts at index 2; a chain of 2 gives 4
					// certificate bags.
					KeyBag[] keyBags = new KeyBag[2];
					CertificateBag[] caBags = new CertificateBag[caCertificates.length + 2];

					keyBags[0] = new KeyBag(rawSigningKey);
					keyBags[0].setFriendlyName(signingCertificate.getSubjectDN().toString() + " Signing Key");
					byte[] idsigning = signingCertificate.getSerialNumber().toByteArray();
					keyBags[0].setLocalKeyID(idsigning);

					keyBags[1] = new KeyBag(rawDecryptionKey);
					keyBags[1].setFriendlyName(decryptionCertificate.getSubjectDN().toString() + " Decryption Key");
					byte[] iddecryption = decryptionCertificate.getSerialNumber().toByteArray();
					keyBags[1].setLocalKeyID(iddecryption);
					
					caBags[0] = new CertificateBag(signingCertificate);
					caBags[0].setLocalKeyID(idsigning);
					caBags[1] = new CertificateBag(decryptionCertificate);
					caBags[1].setLocalKeyID(iddecryption);


					for (int i = 0; i < caCertificates.length; i++) {
						caBags[i + 2] = new CertificateBag(caCertificates[i]);
					}

					p12 = new PKCS12(keyBags, caBags, hashCount);
				}
			} else {
				throw new RuntimeException("Invalid mode.");
			}

			// The container password comes from decrypting encryptedKeyData with the decryption
			// key, so beginWrite must precede export even in signing-only mode.
			p12.encrypt(decryptToChars(encryptedKeyData, decryptionKey));
			p12.writeTo(outputStream);		
			pending = false;
			
			
		} catch (Exception e) {
			throw new UserFatalException(e.getMessage());
		}
	}

	/**
	 * The encrypted container password, taken from beginWrite; commit decrypts it through
	 * decryptToChars and destroyKeys zeroes it.
	 */
	byte[] encryptedKeyData;

	void setPasswordHistory(int index, ByteArray[] data) {

	}

	void setHistoryNames(String[] strings, int length) {

	}

	/**
	 * Stores the argument as the decryption certificate, which commit pairs with the decryption
	 * key and canExport checks in modes that include that key.
	 */
	void setUserCertificate(X509Certificate decryptionCertificate) {
		this.decryptionCertificate = decryptionCertificate;

	}

	void setSigningCertificate(X509Certificate signingCertificate) {
		this.signingCertificate = signingCertificate;
	}

	void setSigningKey(PrivateKey signingKey) throws KeyException {
		this.signingKey = signingKey;
	}

	void setProfileVersion(int hashCount) {

	}

	/**
	 * Sets the decryption key and takes the encrypted password data from the
	 * second element of the vector.
	 * 
	 * @param key
	 *            PrivateKey to be set as the decryption key
	 */
	void beginWrite(Vector passwords, PrivateKey key)
			throws UserFatalException {
		// The vector needs at least two elements, with a byte[] at index 1. A shorter vector or a
		// different element type throws, and that is rethrown as UserFatalException after
		// decryptionKey has already been set.
		try {
			decryptionKey = key;

			encryptedKeyData = (byte[]) passwords.elementAt(1);

		} catch (Exception e) {
			throw new UserFatalException(e.getMessage());
		}

	}

	void setOptionsMac(Vector passwords) {
	}

	Object[] prepareSigningKey(Vector pws, X509Certificate certToMatch)
			throws UserFatalException {
		return null;
	}

	void storeKeyData(Vector passwords, X509Certificate certificate)
			throws UserFatalException {
	}

	void setDecryptionKeys(PrivateKey[] keys, int size) {
	}

	void setKeyCount(int size) {
	}

	Object[] loadKeysForRead(Vector passwords) throws UserFatalException {
		return null;
	}

	KeyPair generateSigningKeyPair(Vector passwords, X509Certificate certToMatch)
			throws UserFatalException {
		return null;
	}

	void setOptions(Vector passwords) {

	}

	void changePin(Vector passwords, SecureStringBuffer ssb1,
			SecureStringBuffer ssb2) throws UserFatalException {

	}

	void setCrc(int mode) {
	}


	void setAuxProfileName(String label) {

	}

	/**
	 * Clears critical data only for keys that are ProtectedPrivateKey instances and zeroes
	 * encryptedKeyData in place; other key types and the fields themselves are left unchanged.
	 */
	void destroyKeys() {
		if(signingKey != null)
		{
			if(signingKey instanceof ProtectedPrivateKey)
				((ProtectedPrivateKey)signingKey).destroyCriticalData();
		}
		if(decryptionKey != null)
		{
			if(decryptionKey instanceof ProtectedPrivateKey)
				((ProtectedPrivateKey)decryptionKey).destroyCriticalData();
	
		}
		if(encryptedKeyData != null)
			wipe( encryptedKeyData);
	}

}
