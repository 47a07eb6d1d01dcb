/*
 * Creates a new user's credentials at a PKI over the user's manager transport. recover validates
 * the user, settings and new password, seeds a random source, and calls createKeys. createKeys
 * builds a 2048-bit RSA encryption pair plus an RSA, DSA or ECDSA signing pair and registers both
 * through a PKIX4 or PKIXCMP object picked at construction. The certificate and key accessors then
 * read from that object. Afterwards the new password is hashed and encrypted for later storage,
 * and writeConfirmation reports completion and wipes the stored authorization secrets.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.PKIXException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.ECDSAKeyPairGenerator;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.NamedCurveFactory;
import com.solrator.toolkit.security.provider.SeedGenerator;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.PKIX;
import com.solrator.toolkit.util.PKIX4;
import com.solrator.toolkit.util.PKIXCMP;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * ECDSA curve parameters; supplied by the first constructor or looked up from keyStrength in
 * createKeys, then reused.
 */
final class SoftwareCredentialCreator  extends Credential 
{	private AlgorithmParameterSpec paramSpec;
 	/**
 	 * Set only by recover, and writeConfirmation needs it, so confirmation depends on a prior
 	 * recover.
 	 */
 	private User user;
 	private int pkixVersion;
 	private int keyStrength;
 	/**
 	 * Signing algorithm code for createKeys: 0 RSA, 1 DSA, 2 ECDSA; anything else is rejected.
 	 */
 	private int signatureAlgorithm;
 	private AuthorizationCode authorizationCode;
 	/**
 	 * Authorization password given at construction and passed to the PKI; it is not the new
 	 * password handed to recover.
 	 */
 	private SecureStringBuffer password;
 	private PKIX pkix;
 	/**
 	 * Seeded freshly in every recover call before createKeys uses it for both key pairs.
 	 */
 	private AnsiRandom random;
 	/**
 	 * Holds one hash of the new password once recover reaches hashPassword; null before that.
 	 */
 	private ByteArray[] passwordHashes;
 	/**
 	 * New password encrypted under the created encryption certificate's public key; null until
 	 * recover encrypts it.
 	 */
 	private byte[] encryptedPassword;

 	/**
 	 * Sends the completion flag through pkix, then wipes the authorization password and code and
 	 * ends the session on success and failure alike. Any write error becomes a UserFatalException
 	 * without the underlying message.
 	 */
 	void writeConfirmation(boolean newState) throws UserFatalException {
     ManagerTransport managerTransport = user.getManagerTransport();
     try {
       pkix.writeComplete(managerTransport, newState);
     } catch (Exception e) {
       password.wipe();
       authorizationCode.wipe();
       managerTransport.endSession();
       throw new UserFatalException("Could not write confirmation to the PKI!");
     }
     password.wipe();
     authorizationCode.wipe();
     managerTransport.endSession();
   }

 	boolean usesPassword() {
 		return true;
 	}

 	/**
 	 * Converts the password to ISO-8859-1 bytes, with two charset spellings tried before the
 	 * platform default. It keeps the hasher result as the sole element of a newly allocated
 	 * passwordHashes array.
 	 */
 	private void hashPassword(SecureStringBuffer password) throws UserFatalException {
     String charSet = null;
     ExtendedHasher eh = new ExtendedHasher();
     try {
       eh.setInput(password.toString().getBytes("iso_8859-1"));
     }
     catch (UnsupportedEncodingException uee) {
       try {
         eh.setInput(password.toString().getBytes("iso8859-1"));
       }
       catch (UnsupportedEncodingException uee2) {
         eh.setInput(password.toString().getBytes());
       }
     }
     passwordHashes = new ByteArray[1];
     passwordHashes[0] = new ByteArray(eh.getOutput(20, 2));
   }	



 	/**
 	 * Uses the given bit size with the seeded random source; createKeys calls it with (2048,
 	 * "RSA") for encryption and with keyStrength for RSA or DSA signing.
 	 */
 	private KeyPair generateKeyPair(int kstrength, String useAlgorithm)
 			throws NoSuchAlgorithmException {
 		KeyPairGenerator kpg;
 		kpg = KeyPairGenerator.getInstance(useAlgorithm);
 		kpg.initialize(kstrength, this.random);
 		return kpg.generateKeyPair();
 	}

 	/**
 	 * Requires the provider to return an ECDSAKeyPairGenerator and the spec to be ECParameters,
 	 * since both casts throw ClassCastException otherwise. A parameter rejection is turned into
 	 * NoSuchAlgorithmException with its message kept.
 	 */
 	private KeyPair generateEcKeyPair(AlgorithmParameterSpec algorithmParameterSpec, String useAlgorithm) throws NoSuchAlgorithmException {
 		ECDSAKeyPairGenerator signingKeyPairGenerator; 
 		signingKeyPairGenerator =  (ECDSAKeyPairGenerator)KeyPairGenerator.getInstance(useAlgorithm);
 		ECParameters ecParameters=(ECParameters)algorithmParameterSpec;
 		try {
 			signingKeyPairGenerator.initialize(ecParameters, this.random);
 		} catch (InvalidAlgorithmParameterException e) {
 			throw new NoSuchAlgorithmException(e.getMessage());
 		}
 		return signingKeyPairGenerator.generateKeyPair();
 	}

 	/**
 	 * Encrypts the password bytes, encoded as in hashPassword, as a single PKCS#1-padded RSA
 	 * block. With a 2048-bit key, input above 245 bytes (256 minus 11) makes doFinal throw, and
 	 * recover reports that as a failure to encrypt the password.
 	 */
 	private synchronized byte[] encryptWithRsa(SecureStringBuffer ss, PublicKey pk) throws  GeneralSecurityException, InvalidKeyException, NoSuchAlgorithmException {
 		String charSet = null;
 		byte tmp[];
 		Cipher cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
 		cipher.init( Cipher.ENCRYPT_MODE, pk);
 		try {
 			tmp = cipher.doFinal(ss.getStringBuffer().toString().getBytes("iso_8859-1"));
 		} catch (UnsupportedEncodingException uee) {
 			try {
 				tmp = cipher.doFinal(ss.getStringBuffer().toString().getBytes("iso8859-1"));
 			} catch (UnsupportedEncodingException uee2) {
 				tmp = cipher.doFinal(ss.getStringBuffer().toString().getBytes());
 			}
 		}
 		return tmp;
 	}

 	String getName() {
 		return pkix.getName();
 	}

 	void reset() {
 	}

 	/**
 	 * Current time in whole seconds since the epoch, cast to int.
 	 */
 	int getTimestamp() {
 		return (int)(System.currentTimeMillis() / 1000L);
 	}

 	ByteArray[] getPasswordHashes() {
 		return this.passwordHashes;
 	}

 	/**
 	 * Two entries in fixed order: the Integer 1, then encryptedPassword, which is null before
 	 * recover encrypts it.
 	 */
 	Vector getAuthInfo() {
 		Vector authInfo = new Vector(2);
 		authInfo.addElement(new Integer(1));
 		authInfo.addElement(this.encryptedPassword);
 		return authInfo;
 	}

 	int getAuthType() {
 		return 2;
 	}

 	int getMode() {
 		return 0;
 	}

 	/**
 	 * The profile type follows the pkix class (PKIX4 gives PKIX, PKIXCMP gives PKIX_2); the
 	 * encryption, signing and compression entries are constant.
 	 */
 	Vector getProfileSettings() {
 		Vector v = new Vector();

 		if (pkix instanceof PKIX4) {
 			v.addElement("ProfileType=PKIX");
 		}
 		else {
 			v.addElement("ProfileType=PKIX_2");
 		}

 		v.addElement("EncryptWith=CAST-128");
 		v.addElement("EncryptFiles=1");
 		v.addElement("SignFiles=1");
 		v.addElement("Compression=1");
 		return v;
 	}

 	String[] getCertificateHistory() {
 		return this.pkix.getCertificateHistory();
 	}

 	X509Certificate getEncryptionCertificate() {
 		return this.pkix.getEncryptionCertificate();
 	}

 	X509Certificate getVerificationCertificate() {
 		return this.pkix.getVerificationCertificate();
 	}

 	PrivateKey[] getDecryptionKeys() throws KeyException {
 		return this.pkix.getDecryptionKeys();
 	}

 	int getNumberOfPrivateKeys() {
 		return this.pkix.getNumberOfPrivateKeys();
 	}

 	PrivateKey getSigningKey() throws KeyException {
 		return this.pkix.getSigningKey();
 	}

 	X509Certificate getRootCertificate() {
 		return this.pkix.getRootCa();
 	}

 	X509Certificate getCaCertificate() {
 		return this.pkix.getCaCertificate();
 	}

 	int getFormat() {
 		return CredentialConstants.STATE_3;
 	}

 	/**
 	 * Makes the encryption pair first, then validates the signing strength. RSA accepts 1024 or
 	 * 2048, DSA only 1024, and ECDSA accepts any strength NamedCurveFactory maps to a curve. With
 	 * mode 1 and keyStrength 2048, the RSA 2048 pair is generated and then a PKIXException for DSA
 	 * is thrown.
 	 */
 	private synchronized void createKeys(SecureStringBuffer passwd, AuthorizationCode authcode, SecureStringBuffer password, ManagerTransport mt, int signatureAlgorithm) throws NoSuchAlgorithmException, PKIXException {
 		KeyPair result = null;
 		String algorithm = null;
 		KeyPair signingKeys;
 		KeyPair encryptionKeys = generateKeyPair(2048, "RSA");
 		if (signatureAlgorithm == 0) {
 			switch (this.keyStrength) {
 			case 1024: 
 			case 2048: {
 				break;
 			}
 			default: {
 				throw new PKIXException(new StringBuffer().append("Signing key strength not supported: ").append(this.keyStrength).append(" For RSA, ").append("only key strengths 1024 and 2048 are supported!").toString());
 			}
 			}
 			signingKeys = generateKeyPair(this.keyStrength, "RSA");
 		} else if (signatureAlgorithm == 1) {
 			switch (this.keyStrength) {
 			case 1024: {
 				break;
 			}
 			default: {
 				throw new PKIXException(new StringBuffer().append("Signing key strength not supported: ").append(this.keyStrength).append(" For DSA, ").append("only key strength 1024 is supported!").toString());
 			}
 			}
 			signingKeys = generateKeyPair(this.keyStrength, "DSA");
 		}		
 		else if (signatureAlgorithm == 2) {
 			if (paramSpec == null) {
 				try {
 					// The derived curve is kept in paramSpec, so a repeated call skips the lookup.
 					paramSpec = NamedCurveFactory.getInstance(keyStrength);
 				} catch (IllegalArgumentException e) {
 					throw new PKIXException("Signing key strength not supported: For ECDSA, " +
 							"only key strengths are supported that match with a hard coded or registered named curve in class NamedCurveFactory !");
 				}
 			}
 			signingKeys = generateEcKeyPair(this.paramSpec, "ECDSA");
 		} else {
 			throw new NoSuchAlgorithmException("Invalid signature algorithm!");
 		}
 		// If registration fails, the session is ended before the PKIXException is rethrown;
 		// recover then wraps it and wipes the secrets.
 		try {
 			pkix.createUser(signingKeys, encryptionKeys, mt, authcode.getValidatedAuthorizationCode(), passwd);
 		} catch (PKIXException pexp) {
 			mt.endSession();
 			throw pexp;
 		}
 	}

 	/**
 	 * Checks the credential writer and online state, applies client settings and validates the new
 	 * password before any key work. On a key or PKI failure it wipes the authorization password
 	 * and code and throws UserFatalException with "Could not create user" plus the cause. The
 	 * certificate used for password encryption is read from pkix only after createKeys returns.
 	 */
 	void recover(User user, SecureStringBuffer password) throws UserBadPasswordException, UserFatalException, CertificateException {
 		this.user = user;
 		CredentialWriter credentialWriter = user.getCredentialWriter();
 		if (credentialWriter == null)  {
 			throw new UserFatalException("No ProfileWriter set in user!");
 		}
 		if (!user.isOnline())  {
 			throw new UserFatalException("Can't create profile while being offline (in user)!");
 		}
 		ClientSettings clientSettings = new ClientSettings(pkix, user.getManagerTransport(), this.password, this.authorizationCode);
 		user.getClientSettings().init(clientSettings);
 		clientSettings.getPasswordRuleTester().validatePassword(password);
 		// When settings enforce token use, any writer other than TokenWriter or TokenInitializer
 		// is refused here, before keys are generated.
 		if ((!credentialWriter.getType().equals("TokenWriter")) && (!credentialWriter.getType().equals("TokenInitializer")) && clientSettings.getEnforceTokenUse()){
 			throw new UserFatalException("The user is required to create the credentials on a Cryptoki device");
 		}
 		SeedGenerator seedGenerator = new SeedGenerator();
 		byte[] inData = new byte[20];
 		byte[] randomBytes = seedGenerator.getStrongSeed(null);
 		// Seeding precedes createKeys because both generators draw from this random source.
 		random = new AnsiRandom();
 		random.setSeed(randomBytes);
 		try {
 			createKeys(this.password, this.authorizationCode, password, user.getManagerTransport(), signatureAlgorithm);
 		}
 		catch (Exception e) {
 			this.password.wipe();
 			authorizationCode.wipe();
 			throw new UserFatalException(new StringBuffer().append("Could not create user: ").append(e.getMessage()).toString());
 		}
 		hashPassword(password);		
 		try {
 			this.encryptedPassword = encryptWithRsa(password, getEncryptionCertificate().getPublicKey());
 		} catch (Exception e) {
 			throw new UserFatalException(new StringBuffer().append("Failure by encrypting the Password: ").append(e.getMessage()).toString());
 		}
 	}

 	/**
 	 * Performs only the client-settings setup and password-rule validation that recover begins
 	 * with; no connectivity, writer or token checks and no keys.
 	 */
 	void applySettings(User user, SecureStringBuffer password) throws CertificateException, UserBadPasswordException {
 		// Save the ClientSettings in the User instance
 		ClientSettings clientSettings = new ClientSettings(this.pkix, user.getManagerTransport(), this.password, this.authorizationCode);
 		user.getClientSettings().init(clientSettings);
 		clientSettings.getPasswordRuleTester().validatePassword(password);
 	}

 	/**
 	 * Curve-parameter constructor that fixes keyStrength at 0, so RSA and DSA modes will fail
 	 * createKeys' strength checks. Version 5 picks PKIXCMP, version 4 picks PKIX4, and any other
 	 * value throws before fields are assigned.
 	 */
 	SoftwareCredentialCreator(SecureStringBuffer authpwd, AuthorizationCode authcode, int mode, AlgorithmParameterSpec paramSpec, int pkiVersion) throws NoSuchAlgorithmException, UserFatalException {
 		if (pkiVersion == 5) {
 			this.pkix = new PKIXCMP();
 		} else if (pkiVersion == 4) {
 			this.pkix = new PKIX4();
 		} else {
 			throw new UserFatalException("PKIX version not correct, only version for PKI4 (4) and PKI5 (5) supported");
 		}
 		this.password = authpwd;
 		this.authorizationCode = authcode;
 		this.signatureAlgorithm = mode;
 		this.paramSpec = paramSpec;
 		this.pkixVersion = pkiVersion;
 		keyStrength = 0;
 	}
 		
 	/**
 	 * Strength-based constructor with paramSpec null, so an ECDSA mode resolves its curve from
 	 * keystrength on first use.
 	 */
 	SoftwareCredentialCreator(SecureStringBuffer authpwd, AuthorizationCode authcode, int mode, int keystrength, int pkiVersion) throws NoSuchAlgorithmException, UserFatalException {
 		if (pkiVersion == 5) {
 			this.pkix = new PKIXCMP();
 		} else if (pkiVersion == 4) {
 			this.pkix = new PKIX4();
 		}
 		else {
 			throw new UserFatalException("PKIX version not correct, only version for PKI4 (4) and PKI5 (5) supported");
 		}
 		this.password = authpwd;
 		this.authorizationCode = authcode;
 		this.signatureAlgorithm = mode;
 		this.keyStrength = keystrength;
 		this.pkixVersion = pkiVersion;
 		this.paramSpec = null;
 	}
 }
