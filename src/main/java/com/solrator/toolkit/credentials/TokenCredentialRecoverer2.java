/*
 * Recovers a user's credentials from the PKI onto a PKCS#11 token. A constructor picks the PKIX4
 * or PKIXCMP profile and stores either PINs for a PIN change or a security-officer PIN for
 * re-initialising the token. applySettings checks the password length against the token's limits.
 * recover prepares and logs into the token, seeds the random generator, creates the key pairs,
 * fetches the certificates, then hashes and encrypts the password. writeConfirmation ends the
 * exchange and relies on the user that recover stores, while the certificate and key getters
 * delegate to the chosen profile.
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
 * Credential whose signing private key stays on the token behind TokenRSAPrivateKey or
 * TokenDSAPrivateKey wrappers; the open session handle and the connection are shared with those
 * wrappers.
 */
final class TokenCredentialRecoverer2 extends Credential {

    private String profileLabel;
    private String tokenLabel;
    /**
     * newPin and oldPin are set only by the PIN-change constructor; securityOfficerPin and
     * tokenLabel are set only by the other one, and which of them is non-null selects how recover
     * prepares the token.
     */
    private SecureStringBuffer newPin;
    private SecureStringBuffer oldPin;
    private SecureStringBuffer securityOfficerPin;
    /**
     * Opened in recover and then reused for key creation and by the token private-key wrappers.
     */
    private long sessionHandle;
    private long slotId;
    private PKCS11LibraryConnection connection;
    private User user;
    private int pkixVersion;
    private int keyStrength;
    private int signatureAlgorithm;
    private AuthorizationCode authorizationCode;
    private SecureStringBuffer recoveryPassword;
    private PKIX pkixProfile;
    /**
     * Null until recover seeds it; generateKeyPair depends on it being set.
     */
    private AnsiRandom random;
    /**
     * Replaced by a fresh one-element array on each call to computePasswordHashes.
     */
    ByteArray passwordHashes[];
    byte encryptedPassword[];

    boolean isTokenRequired() {
        return true;
    }

    /**
     * A null handle list means there is nothing to destroy; otherwise every handle in the session
     * is destroyed in order.
     */
    private void destroyAllObjects(JNIPKCS11 jnipkcs11, long session) throws UserFatalException {
        long handles[] = jnipkcs11.getAllObjectHandles(session);
        if(handles != null) {
            for(int i = 0; i < handles.length; i++)
                jnipkcs11.destroyObject(session, handles[i]);

        }
    }

    /** Prepends a zero byte when the value would otherwise be read as a negative number. */
    private byte[] withLeadingZero(byte bytes[]) {
        // BigInteger(byte[]) reads two's complement, so {0x80, 0x01} would be -32767; padded to
        // {0x00, 0x80, 0x01} it reads as 32769. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        if(bytes[0] < 0) {
            byte padded[] = new byte[bytes.length + 1];
            padded[0] = 0;
            System.arraycopy(bytes, 0, padded, 1, bytes.length);
            return padded;
        } else {
            return bytes;
        }
    }

    /**
     * Both secrets are wiped and the manager session is ended whether or not the write succeeds.
     */
    void writeConfirmation(boolean confirm) throws UserFatalException {
        // user is only assigned in recover, so recover must have run before this call.
        ManagerTransport managertransport = user.getManagerTransport();
        try {
            // Any failure is replaced by a UserFatalException with a fixed message, after the same
            // cleanup that the success path does.
            pkixProfile.writeComplete(managertransport, confirm);
        } catch (Exception exception) {
        	recoveryPassword.wipe();
            authorizationCode.wipe();
            managertransport.endSession();
            throw new UserFatalException("Could not write confirmation to the PKI!");
        }
        recoveryPassword.wipe();
        authorizationCode.wipe();
        managertransport.endSession();
    }

    boolean usesPassword() {
        return true;
    }

    private void computePasswordHashes(SecureStringBuffer password) throws UserFatalException {
        ExtendedHasher extendedhasher = null;
        extendedhasher = new ExtendedHasher();
        try {
            // Encoding falls back from "iso_8859-1" to "iso8859-1" and then to the platform
            // default, so the hashed bytes can depend on the platform only if neither name is
            // recognised.
            extendedhasher.setInput(password.toString().getBytes("iso_8859-1"));
        } catch(UnsupportedEncodingException unsupportedencodingexception) {
            try {
                extendedhasher.setInput(password.toString().getBytes("iso8859-1"));
            } catch(UnsupportedEncodingException ignored) {
                extendedhasher.setInput(password.toString().getBytes());
            }
        }
        passwordHashes = new ByteArray[1];
        passwordHashes[0] = new ByteArray(extendedhasher.getOutput(20, 2));
    }

    private KeyPair generateKeyPair(int keySize, String algorithm)
            throws NoSuchAlgorithmException {
        KeyPairGenerator keypairgenerator = KeyPairGenerator.getInstance(algorithm);
        // Uses the seeded AnsiRandom, so this must run after recover has set random.
        keypairgenerator.initialize(keySize, random);
        return keypairgenerator.generateKeyPair();
    }

    private synchronized byte[] encryptPassword(SecureStringBuffer password, PublicKey publickey)
            throws GeneralSecurityException, InvalidKeyException,
            NoSuchAlgorithmException {
        byte encrypted[] = null;
        Cipher cipher = null;
        cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
        // Mode 1 is Cipher.ENCRYPT_MODE; the password bytes are chosen with the same encoding
        // fallback order as the hashing.
        cipher.init(1, publickey);
        try {
            encrypted = cipher.doFinal(password.getStringBuffer().toString().getBytes("iso_8859-1"));
        }catch (UnsupportedEncodingException unsupportedencodingexception) {
            try {
                encrypted = cipher.doFinal(password.getStringBuffer().toString().getBytes("iso8859-1"));
            }catch (UnsupportedEncodingException ignored) {
                encrypted = cipher.doFinal(password.getStringBuffer().toString().getBytes());
            }
        }
        return encrypted;
    }

    String getName() {
        return pkixProfile.getName();
    }

    void reset() {
    }

    int getTimestamp() {
        // Seconds since the epoch, narrowed to int.
        return (int)(System.currentTimeMillis() / 1000L);
    }

    ByteArray[] getPasswordHashes() {
        return passwordHashes;
    }

    /**
     * encryptedPassword is null until recover has completed. The initial capacity of 3 is
     * exceeded, and Vector grows to hold all four elements.
     */
    Vector getAuthInfo() {
    	Vector vector;
        vector = new Vector(3);
        // Elements are in a fixed order: the constant 7, the encrypted password, the slot id as a
        // Long, and the library connection.
        vector.addElement(new Integer(7));
        vector.addElement(encryptedPassword);
        vector.addElement(new Long(slotId));
        vector.addElement(connection);
        return vector;
    }

    int getAuthType() {
        return 3;
    }

    int getMode() {
        return 0;
    }

    Vector getProfileSettings() {
        Vector vector = new Vector();
        // Version 4 profiles report "PKIX"; PKIXCMP profiles, built for version 5, report
        // "PKIX_2".
        if(pkixProfile instanceof PKIX4) {
            vector.addElement("ProfileType=PKIX");
        } else {
            vector.addElement("ProfileType=PKIX_2");
        }
        vector.addElement("EncryptWith=CAST-128");
        vector.addElement("EncryptFiles=1");
        vector.addElement("SignFiles=1");
        vector.addElement("Compression=1");
        return vector;
    }

    String[] getCertificateHistory() {
        return pkixProfile.getCertificateHistory();
    }

    X509Certificate getEncryptionCertificate() {
        return pkixProfile.getEncryptionCertificate();
    }

    X509Certificate getVerificationCertificate() {
        return pkixProfile.getVerificationCertificate();
    }

    PrivateKey[] getDecryptionKeys()
            throws KeyException {
        return pkixProfile.getDecryptionKeys();
    }

    int getNumberOfPrivateKeys() {
        return pkixProfile.getNumberOfPrivateKeys();
    }

    PrivateKey getSigningKey()
            throws KeyException {
        return pkixProfile.getSigningKey();
    }

    X509Certificate getRootCertificate() {
        return pkixProfile.getRootCa();
    }

    X509Certificate getCaCertificate() {
        return pkixProfile.getCaCertificate();
    }

    int getFormat() {
        return 3;
    }

    /**
     * Creates the signing key pair on the token (RSA for algorithm 0, DSA for algorithm 1)
     * and a software RSA encryption key pair, then recovers the certificates from the PKI.
     */
    private synchronized void recoverKeysAndCertificates(SecureStringBuffer password, AuthorizationCode authorizationcode, SecureStringBuffer userPassword, ManagerTransport managertransport, int algorithm)
            throws UserFatalException, NoSuchAlgorithmException, PKIXException {
        Object obj = null;
        JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
        // The encryption key pair is always a 2048-bit software RSA pair, whatever keyStrength is.
        // Only the signing pair lives on the token.
        KeyPair keypair = generateKeyPair(2048, "RSA");
        KeyPair signingKeyPair;
        if(algorithm == 0) {
            // RSA accepts only 1024 or 2048; for example keyStrength 4096 throws a PKIXException,
            // which recover turns into a UserFatalException.
            if(keyStrength == 1024 || keyStrength == 2048) {
                long keyHandles[] = jnipkcs11.createRSASigningKeys(sessionHandle, keyStrength);
                // Element 0 of the returned handles is the public key object, read back to build a
                // software RSAPublicKey, and element 1 is the private key, which stays on the
                // token.
                BigInteger modulus = new BigInteger(jnipkcs11.getRSAPublicKeyModulus(sessionHandle, keyHandles[0]));
                BigInteger publicExponent = new BigInteger(jnipkcs11.getRSAPublicKeyPublicExp(sessionHandle, keyHandles[0]));
                RSAPublicKey rsapublickey = new RSAPublicKey(modulus, publicExponent);
                TokenRSAPrivateKey tokenrsaprivatekey = new TokenRSAPrivateKey(connection, sessionHandle, keyHandles[1]);
                signingKeyPair = new KeyPair(rsapublickey, tokenrsaprivatekey);
            } else {
                throw new PKIXException((new StringBuffer("Signing key strength not supported: ")).append(keyStrength).append(" For RSA, only key strengths 1024 and 2048 are supported!").toString());
            }
        } else if(algorithm == 1) {
            if(keyStrength == 1024) {
                // New 1024-bit domain parameters are passed raw to the token, but are padded
                // before becoming BigIntegers so that a set high bit does not make P, Q or G
                // negative.
                DSAParams dsaparams = new DSAParams(keyStrength);
                long dsaKeyHandles[] = jnipkcs11.createDSASigningKeys(sessionHandle, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG());
                BigInteger publicValue = new BigInteger(withLeadingZero(jnipkcs11.getDSAPublicKeyY(sessionHandle, dsaKeyHandles[0])));
                DSAPublicKey dsapublickey = new DSAPublicKey(publicValue, new BigInteger(withLeadingZero(dsaparams.getP())), new BigInteger(withLeadingZero(dsaparams.getQ())), new BigInteger(withLeadingZero(dsaparams.getG())));
                TokenDSAPrivateKey tokendsaprivatekey = new TokenDSAPrivateKey(connection, sessionHandle, dsaKeyHandles[1]);
                signingKeyPair = new KeyPair(dsapublickey, tokendsaprivatekey);
            } else {
                throw new PKIXException((new StringBuffer("Signing key strength not supported: ")).append(keyStrength).append(" For DSA, only key strength 1024 is supported!").toString());
            }
        } else {
            // Any signature algorithm other than 0 (RSA) or 1 (DSA) ends here.
            throw new NoSuchAlgorithmException("Invalid signature algorithm!");
        }
        // The password passed in here is the recovery password from the constructor, sent with the
        // validated authorization code to fetch certificates for both key pairs.
        pkixProfile.recoverCertificates(signingKeyPair, keypair, managertransport, authorizationcode.getValidatedAuthorizationCode(), password);
    }

    void recover(User user, SecureStringBuffer password) throws UserBadPasswordException, UserFatalException, CertificateException {
        this.user = user;
        JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
        CredentialWriter credentialwriter = user.getCredentialWriter();
        // The checks require a TokenWriter and an online user before anything on the token is
        // touched.
        if(credentialwriter == null) {
            throw new UserFatalException("No ProfileWriter set in user!");
        }
        if(!credentialwriter.getType().equals("TokenWriter")) {
            throw new UserFatalException("When using TokenCredentialRecoverer, the TokenWriter has to be used to store the credentials!");
        }
        if(!user.isOnline()) {
            throw new UserFatalException("Can't create profile while being offline (in user)!");
        }
        if(securityOfficerPin != null) {
            // Security-officer branch: initToken re-initialises the token under tokenLabel, the
            // officer logs in as user type 0, and initPin sets the user PIN to password. An
            // already-logged-in state is tolerated.
            jnipkcs11.closeAllSessions(slotId);
            jnipkcs11.initToken(slotId, new String(securityOfficerPin.getStringBuffer()), tokenLabel);
            sessionHandle = jnipkcs11.openSession(slotId, true);
            try {
                jnipkcs11.login(sessionHandle, 0, new String(securityOfficerPin.getStringBuffer()));
            } catch(UserAlreadyLoggedInException ignored) {
            }
            // The officer PIN is wiped but the field stays non-null, so the later check skips
            // destroyAllObjects on the freshly initialised token.
            securityOfficerPin.wipe();
            jnipkcs11.initPin(sessionHandle, new String(password.getStringBuffer()));
            jnipkcs11.logout(sessionHandle);
        } else if(oldPin != null && newPin != null) {
            // PIN-change branch, taken only when both PINs are non-null: the old PIN logs in as
            // user type 1 and setPin replaces it. The later login uses password, so it succeeds
            // only if password matches the token PIN after this step.
            sessionHandle = jnipkcs11.openSession(slotId, true);
            try {
                jnipkcs11.login(sessionHandle, 1, new String(oldPin.getStringBuffer()));
            } catch(UserAlreadyLoggedInException ignored) {
            }
            if(newPin != null) {
                jnipkcs11.setPin(sessionHandle, new String(oldPin.getStringBuffer()), new String(newPin.getStringBuffer()));
                oldPin.wipe();
                newPin.wipe();
            }
            jnipkcs11.logout(sessionHandle);
        } else
            sessionHandle = jnipkcs11.openSession(slotId, true);
        try {
            // If the login reports the user is already logged in, control jumps past the object
            // cleanup, so existing objects survive in that case.
            jnipkcs11.login(sessionHandle, 1, new String(password.getStringBuffer()));
            if(securityOfficerPin == null) {
                try {
                    // Errors while clearing old objects are ignored so that recovery can go on.
                    destroyAllObjects(jnipkcs11, sessionHandle);
                } catch(Exception ignored) {
                }
            }
        } catch(UserAlreadyLoggedInException ignored) {
        }
        SeedGenerator seedgenerator = new SeedGenerator();
        byte seed[] = new byte[20];
        // The strong seed returned here replaces the preallocated array, and it must be set before
        // key generation uses random.
        seed = seedgenerator.getStrongSeed(null);
        random = new AnsiRandom();
        random.setSeed(seed);
        try {
            recoverKeysAndCertificates(recoveryPassword, authorizationCode, password, user.getManagerTransport(), signatureAlgorithm);
        } catch(Exception exception) {
        	// On failure both secrets are wiped here; on success they stay until writeConfirmation
        	// wipes them.
        	recoveryPassword.wipe();
        	authorizationCode.wipe();
            throw new UserFatalException((new StringBuffer("Could not recover user: ")).append(exception.getMessage()).toString());
        }
        // The hash is of the token password, not of the recovery password.
        computePasswordHashes(password);
        try
        {
            X509Certificate x509certificate = getEncryptionCertificate();
            // The password is encrypted to the public key of the encryption certificate just
            // recovered; getAuthInfo hands out this result.
            encryptedPassword = encryptPassword(password, x509certificate.getPublicKey());
        } catch(Exception encryptionException) {
            throw new UserFatalException((new StringBuffer("Failure by encrypting the Password: ")).append(encryptionException.getMessage()).toString());
        }
        return;
    }

    void applySettings(User user, SecureStringBuffer password) throws CertificateException, UserBadPasswordException {
        PKCS11Information pkcs11information = new PKCS11Information(connection.getJNIPKCS11());
        TokenInfo tokeninfo = null;
        try {
            // A failure to read token info is reported as a bad password, not as a fatal error.
            tokeninfo = pkcs11information.getTokenInfo(slotId);
        }catch (Exception exception) {
            throw new UserBadPasswordException((new StringBuffer("Failed by checking the password against the password rules: ")).append(exception.getMessage()).toString());
        }
        long maxPinLenFloor = 8L;
        long minPinLenCap = 6L;
        long minPinLen = tokeninfo.getMinPinLen();
        long maxPinLen = tokeninfo.getMaxPinLen();
        long passwordLength = password.getStringBuffer().length();
        // The limits are clamped so the minimum is never above 6 and the maximum never below 8.
        // For example, a token reporting min 10 and max 4 gives the range 6 to 8, so a 7-character
        // password passes.
        if(minPinLen > minPinLenCap)
            minPinLen = minPinLenCap;
        if(maxPinLen < maxPinLenFloor)
            maxPinLen = maxPinLenFloor;
        if(passwordLength < minPinLen || passwordLength > maxPinLen)
            throw new UserBadPasswordException((new StringBuffer("The length of the password is not correct, must be between ")).append(minPinLen).append(" and ").append(maxPinLen).append(" characters for writing to this token!").toString());
        else
            return;
    }

    /**
     * PIN-change constructor; if oldPin or newPin is null, recover simply opens a session without
     * changing the PIN.
     */
    TokenCredentialRecoverer2(SecureStringBuffer recoveryPassword, AuthorizationCode authorizationCode, int signatureAlgorithm, int keyStrength, int pkixVersion, long slotId, PKCS11LibraryConnection pkcs11libraryconnection, SecureStringBuffer oldPin, SecureStringBuffer newPin)
            throws NoSuchAlgorithmException, UserFatalException {
        // Version 5 selects PKIXCMP, version 4 selects PKIX4, and any other value is rejected
        // before any field is set.
        if(pkixVersion == 5) {
            pkixProfile = new PKIXCMP();
        } else if(pkixVersion == 4) {
            pkixProfile = new PKIX4();
        } else {
            throw new UserFatalException("PKIX version not correct, only version for PKI4 (4) and PKI5 (5) supported");
        }
        this.recoveryPassword = recoveryPassword;
        this.authorizationCode = authorizationCode;
        this.signatureAlgorithm = signatureAlgorithm;
        this.keyStrength = keyStrength;
        this.pkixVersion = pkixVersion;
        connection = pkcs11libraryconnection;
        this.slotId = slotId;
        this.oldPin = oldPin;
        this.newPin = newPin;
        // The null check runs after the fields are assigned and throws a bare
        // NullPointerException.
        if(connection == null || pkcs11libraryconnection.getJNIPKCS11() == null)
            throw new NullPointerException();
        else
            return;
    }

    /**
     * Re-initialising constructor: recover will wipe the token with the security-officer PIN,
     * relabel it with tokenLabel and set password as the user PIN.
     */
    TokenCredentialRecoverer2(SecureStringBuffer recoveryPassword, AuthorizationCode authorizationCode, int signatureAlgorithm, int keyStrength, int pkixVersion, long slotId, PKCS11LibraryConnection pkcs11libraryconnection, SecureStringBuffer securityOfficerPin, String tokenLabel)
            throws NoSuchAlgorithmException, UserFatalException {
        if(pkixVersion == 5) {
            pkixProfile = new PKIXCMP();
        } else if(pkixVersion == 4) {
            pkixProfile = new PKIX4();
        } else {
            throw new UserFatalException("PKIX version not correct, only version for PKI4 (4) and PKI5 (5) supported");
        }
        this.recoveryPassword = recoveryPassword;
        this.authorizationCode = authorizationCode;
        this.signatureAlgorithm = signatureAlgorithm;
        this.keyStrength = keyStrength;
        this.pkixVersion = pkixVersion;
        connection = pkcs11libraryconnection;
        this.slotId = slotId;
        this.securityOfficerPin = securityOfficerPin;
        this.tokenLabel = tokenLabel;
        // The officer PIN and the label are both required here, because recover's
        // re-initialisation branch uses them unconditionally.
        if(connection == null || connection.getJNIPKCS11() == null || this.securityOfficerPin == null || tokenLabel == null)
            throw new NullPointerException();
        else
            return;
    }
}
