/*
 * Stores a user's credentials on a PKCS#11 token and, when auxEnabled is set, also keeps the
 * decryption keys in an encrypted .apf profile file. Callers fill fields through the setters, call
 * beginWrite with a settings vector, then call commit. In create/recover mode, writeAndLogout
 * writes every token object and the whole profile. In update mode, saveToToken replaces only the
 * objects whose stored value differs and appends a new decryption key to the profile. Profile
 * entries are sealed by encryptEntry and opened by decryptEntry, using keys that deriveKeys
 * computes from the token's AuxProtSecret, so deriveKeys must run with matching settings before
 * either. Several token writes are tried up to four times, deleting the decryption key with the
 * lowest history index between tries.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.PasswordException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.DSAParams;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.security.provider.SeedGenerator;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only beginWrite and commit drive token I/O; the setters just keep values in fields that commit
 * reads later. Both commit paths iterate options, so setOptions must come before commit.
 * saveToToken also compares passwordHistory, so setPasswordHistory must come before an update
 * commit.
 */
final class TokenCredentialWriter extends CredentialWriter2
{
    /**
     * loadSettings and initializeNew use the literal values 2, 128 and the CAST5 name rather than
     * these constants, so both must be kept in step when a default changes.
     */
    protected static final int DEFAULT_HASH_COUNT = 2;
    protected static final int DEFAULT_PROTECTION_LEN = 128;
    protected static final String DEFAULT_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    
    /**
     * Set by loadSettings when a constructor-supplied algorithm, hash count, path or user differs
     * from the vector's value. It triggers rewriteProfile, and it tells appendKeyToProfile that
     * the derived keys already match the new settings.
     */
    private boolean settingsChanged;
    /**
     * Secret read from the token object AuxProtSecret, or freshly generated and stored there by
     * initializeNew. deriveKeys hashes it into the profile's cipher and MAC keys, so it must be
     * loaded before any profile access.
     */
    private byte[] auxProtSecret;
    /**
     * The cipher key, IV spec and MAC key hold whatever deriveKeys produced last. They are shared
     * state: each deriveKeys call replaces the keys that every later encryptEntry and decryptEntry
     * uses.
     */
    protected SecretKey m_protectionKey;
    protected SecretKey m_tamperKey;
    /**
     * The same IV is reused for every entry sealed under one derivation.
     */
    protected AlgorithmParameterSpec m_protectionParms;
    /**
     * Directory that holds <user>.apf. The constructor and saveToToken strip a trailing backslash,
     * while each method that opens the file appends one first, so the field switches between both
     * forms.
     */
    private String entrustPath;
    private String entrustUser;
    /**
     * Write session opened by loadSettings, initializeNew or a repeated update-mode beginWrite.
     * saveToToken and writeAndLogout close it, so another commit needs another beginWrite first.
     */
    private long session;
    private long slotId;
    private JNIPKCS11 pkcs11;
    /**
     * Full token value of the form pwHistory=<PEM text>, built by setPasswordHistory and stored as
     * the Protected object.
     */
    private String passwordHistory;
    private String spareString;
    private Vector options;
    /**
     * Parallel to decryptionKeys: entry i names the certificate history of key i. addKey,
     * removeCertificate and sortKeysByIndex always replace both arrays together so the two stay
     * aligned.
     */
    private String [] historyNames;
    private X509Certificate userCertificate;
    private X509Certificate signingCertificate;
    private PrivateKey encryptionKey;
    private PrivateKey [] decryptionKeys;
    private int keyCount;
    private PrivateKey signingKey;
    private X509Certificate rootCertificate;
    private X509Certificate caCertificate;
    byte[] spareBytes;
    protected int m_hashCount;
    protected int m_protectionLen;
    protected String m_protectionAlg;
    private int profileVersion;
    /**
     * True for create/recover modes 6 and 7, where commit uses writeAndLogout instead of the
     * incremental saveToToken.
     */
    private boolean writing;
    /**
     * Set only after generateSigningKeyPair succeeds, so that saveToToken stores the signing
     * certificate; saveToToken clears it again.
     */
    private boolean keysGenerated;
    /**
     * The constructor sets this to true. It decides whether decryption keys also go into the .apf
     * file, and which HasAuxProf value writeAllToToken stores.
     */
    private boolean auxEnabled;
    /**
     * Read only by writeAllToToken. When false, only the current encryptionKey is kept; when true,
     * the loaded history is kept minus the signing certificate's entry.
     */
    private boolean createNew;
    /**
     * Starts true. writeAndLogout clears it after logging out, and isOpen reports it.
     */
    private boolean loggedIn;
    /**
     * Makes loadSettings run only on the first update-mode beginWrite; later calls just reopen the
     * session.
     */
    private boolean profileLoaded;
    
    // Prepends a zero byte when the high bit is set, so the value reads as a positive integer.
    private byte[] ensurePositive(byte[] value) {
        // BigInteger(byte[]) reads two's complement, so unsigned bytes with the top bit set would
        // turn negative. For example, {0x80, 0x01} becomes {0x00, 0x80, 0x01}, value 32769. An
        // empty array throws on the index.
        if (value[0] < 0) {
            final byte[] padded = new byte[value.length + 1];
            padded[0] = 0;
            System.arraycopy(value, 0, padded, 1, value.length);
            return padded;
        }
        return value;
    }
    
    /**
     * Drops the history entry, and the key at the same position, whose name equals the
     * certificate's history name. If nothing matches, both arrays are left untouched.
     */
    private void removeCertificate(final X509Certificate x509Certificate) {
        final String historyName = new X509CertificateWrapper(x509Certificate).getHistoryName();
        int found = 0;
        for (int i = 0; i < this.historyNames.length; ++i) {
            if (historyName.compareTo(this.historyNames[i]) == 0) {
                found = 1;
            }
        }
        if (found == 0) {
            return;
        }
        // Both arrays are sized for exactly one removal; for example, names [A, B, C] with B
        // matching give [A, C] and the keys of A and C.
        final PrivateKey[] decryptionKeys = new PrivateKey[this.historyNames.length - 1];
        final String[] historyNames = new String[this.historyNames.length - 1];
        int count = 0;
        for (int j = 0; j < this.historyNames.length; ++j) {
            if (historyName.compareTo(this.historyNames[j]) != 0) {
                decryptionKeys[count] = this.decryptionKeys[j];
                historyNames[count] = this.historyNames[j];
                ++count;
            }
        }
        this.decryptionKeys = decryptionKeys;
        this.historyNames = historyNames;
    }
    
    /**
     * Destroys each object the session can reach, one at a time. An object that fails to destroy
     * is skipped so the rest are still tried. writeAndLogout uses this to undo a partial write.
     */
    private void destroyAllObjects() throws UserFatalException {
        final long[] allObjectHandles = this.pkcs11.getAllObjectHandles(this.session);
        if (allObjectHandles != null) {
            for (int i = 0; i < allObjectHandles.length; ++i) {
                try {
                    this.pkcs11.destroyObject(this.session, allObjectHandles[i]);
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Appends a key unless its history name is already present. A key found both on the token and
     * in the profile is therefore kept once, from whichever source was added first;
     * loadKeysFromToken adds token keys first.
     */
    private void addKey(final PrivateKey privateKey, final String historyName) {
        for (int i = 0; i < this.historyNames.length; ++i) {
            if (historyName.equals(this.historyNames[i])) {
                return;
            }
        }
        final PrivateKey[] decryptionKeys = new PrivateKey[this.decryptionKeys.length + 1];
        final String[] historyNames = new String[this.historyNames.length + 1];
        for (int j = 0; j < this.historyNames.length; ++j) {
            decryptionKeys[j] = this.decryptionKeys[j];
            historyNames[j] = this.historyNames[j];
        }
        decryptionKeys[decryptionKeys.length - 1] = privateKey;
        historyNames[historyNames.length - 1] = historyName;
        this.decryptionKeys = decryptionKeys;
        this.historyNames = historyNames;
    }
    
    /**
     * Builds decryptionKeys and historyNames from the token's decryption key objects, whose key
     * IDs are their history names. It then merges in keys held only in the .apf profile and sorts
     * the result by history index. A missing or unreadable profile file is not an error, but a
     * profile entry that fails to decrypt or verify is.
     */
    private void loadKeysFromToken(final PKCS11LibraryConnection connection, final JNIPKCS11 jnipkcs11, final long sessionHandle) throws UserFatalException {
        final long[] allDecryptionKeyHandles = jnipkcs11.getAllDecryptionKeyHandles(sessionHandle);
        this.decryptionKeys = new PrivateKey[allDecryptionKeyHandles.length];
        this.historyNames = new String[allDecryptionKeyHandles.length];
        for (int i = 0; i < allDecryptionKeyHandles.length; ++i) {
            // Token keys are not read out: each one is wrapped together with the connection, the
            // session handle and its object handle.
            this.decryptionKeys[i] = new TokenRSAPrivateKey(connection, sessionHandle, allDecryptionKeyHandles[i]);
            this.historyNames[i] = jnipkcs11.getKeyID(sessionHandle, allDecryptionKeyHandles[i]);
        }
        IniFile ini = null;
        try {
            boolean profileFound = true;
            // Ensures a trailing backslash so the file name can be appended; for example, C:\keys
            // becomes C:\keys\ and the profile read is C:\keys\<user>.apf.
            if (this.entrustPath.length() > 0 && this.entrustPath.charAt(this.entrustPath.length() - 1) != '\\') {
                this.entrustPath = new StringBuffer(String.valueOf(this.entrustPath)).append('\\').toString();
            }
            try {
                ini = new IniFile(new FileInputStream(String.valueOf(this.entrustPath) + this.entrustUser + ".apf"));
            }
            catch (Exception ex) {
                profileFound = false;
            }
            if (profileFound) {
                this.m_protectionAlg = ini.getString("Password Token", "MAC Algorithm");
                this.m_protectionLen = ini.getInt("Password Token", "Protection");
                this.m_hashCount = ini.getInt("Password Token", "HashCount");
                // The profile's own algorithm, length and hash count overwrite the fields before
                // keys are derived, because entries open only under the settings they were sealed
                // with.
                this.deriveKeys(this.auxProtSecret, this.m_protectionLen, this.m_hashCount, this.m_protectionAlg);
                final int storedKeyCount = ini.getInt("Private Keys", "KeyCount");
                String empty = "";
                // Entries are numbered from 1 to KeyCount. The ini key carries a leading ampersand
                // while the name bound into the ciphertext does not; for example, &Name2 is
                // checked against Certificate History + Name2.
                for (int j = 1; j < storedKeyCount + 1; ++j) {
                    String entry = ini.getString("Certificate History", "&Name" + new Integer(j));
                    String historyName = null;
                    byte[] keyData = null;
                    if (entry.compareTo(empty) == 0) {
                        throw new UserFatalException("Certificate history not found in profile!");
                    }
                    try {
                        historyName = new String(this.decryptEntry(entry, "Certificate History", "Name" + new Integer(j), this.m_protectionAlg));
                    }
                    catch (Exception ex) {
                        throw new UserFatalException("Could not get certificate history: " + ex.getMessage());
                    }
                    try {
                        entry = ini.getString("Private Keys", "&Key" + new Integer(j).toString());
                        if (entry.compareTo(empty) == 0) {
                            throw new KeyException("Not all decryption keys found in profile!");
                        }
                        keyData = this.decryptEntry(entry, "Private Keys", "Key" + new Integer(j).toString(), this.m_protectionAlg);
                        // A profile key becomes a software key built from the decrypted bytes.
                        // addKey skips it if the token already supplied the same history name.
                        this.addKey(new EntrustPrivateKey(0, keyData, false, true, null), historyName);
                    }
                    catch (Exception ex) {
                        throw new KeyException("Could not get encryption key: " + ex.getMessage());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Every failure inside, including the KeyException and the nested UserFatalException
            // above, is reported as a single UserFatalException that carries the inner message.
            throw new UserFatalException("Could not get encryption keys: " + ex.getMessage());
        }
        // Orders both arrays by the numeric index inside each history name, lowest first.
        this.sortKeysByIndex();
    }
    
    /**
     * Vector layout shared by the entry points: index 0 is the mode, 2 the slot ID, 3 the library
     * connection, 4 the open session, and 5 to 9 the profile's algorithm, protection length, hash
     * count, path and user. Returns the keys and their names as a two-element array.
     */
    Object[] loadKeysForRead(final Vector vector) throws UserFatalException {
        final PKCS11LibraryConnection connection = (PKCS11LibraryConnection)vector.elementAt(3);
        final Long sessionValue = (Long)vector.elementAt(4);
        final JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
        final long sessionHandle = sessionValue;
        this.loadKeysFromToken(connection, jnipkcs11, sessionHandle);
        final Object[] result = { this.decryptionKeys, this.historyNames };
        return result;
    }
    
    /**
     * Used when the current signing key stays on the token. It destroys the old signing key
     * through a short-lived write session, then wraps the current key as an RSA token key, or as a
     * DSA key for any non-RSA certificate, then reloads the decryption keys. Returns the signing
     * key, the decryption keys and the history names.
     */
    Object[] prepareSigningKey(final Vector vector, final X509Certificate x509Certificate) throws UserFatalException {
        final Long slot = (Long)vector.elementAt(2);
        final PKCS11LibraryConnection connection = (PKCS11LibraryConnection)vector.elementAt(3);
        final Long sessionHandle = (Long)vector.elementAt(4);
        final JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
        // The destroy runs in its own session, which is closed at once; the returned keys are
        // bound to the caller's session from the vector instead.
        final long writeSession = jnipkcs11.openSession(slot, true);
        final long oldSigningKeyHandle = jnipkcs11.getOldSigningKeyHandle(writeSession);
        jnipkcs11.destroyObject(writeSession, oldSigningKeyHandle);
        jnipkcs11.closeSession(writeSession);
        TokenPrivateKey tokenPrivateKey = null;
        final long signingKeyHandle = jnipkcs11.getSigningKeyHandle(sessionHandle);
        if (x509Certificate.getPublicKey().getAlgorithm().equals("RSA")) {
            tokenPrivateKey = new TokenRSAPrivateKey(connection, sessionHandle, signingKeyHandle);
        }
        else {
            tokenPrivateKey = new TokenDSAPrivateKey(connection, sessionHandle, signingKeyHandle);
        }
        this.loadKeysFromToken(connection, jnipkcs11, sessionHandle);
        final Object[] result = { tokenPrivateKey, this.decryptionKeys, this.historyNames };
        return result;
    }
    
    /**
     * Creates a new signing key pair on the token, with the algorithm and size of the given
     * certificate's public key. Any old signing key is destroyed and the current one is relabeled,
     * then the pair is generated, freeing space and retrying on failure. Returns a public key
     * rebuilt from the token's values together with a token-backed private key.
     */
    KeyPair generateSigningKeyPair(final Vector vector, final X509Certificate x509Certificate) throws UserFatalException {
        final Long slot = (Long)vector.elementAt(2);
        final PKCS11LibraryConnection connection = (PKCS11LibraryConnection)vector.elementAt(3);
        final Long sessionHandle = (Long)vector.elementAt(4);
        final JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();
        final long writeSession = jnipkcs11.openSession(slot, true);
        KeyPair keyPair = null;
        try {
            long oldSigningKeyHandle = 0L;
            // Failing to find or destroy an old signing key is ignored, so generation goes ahead
            // on a token that has none.
            try {
                oldSigningKeyHandle = jnipkcs11.getOldSigningKeyHandle(writeSession);
                if (oldSigningKeyHandle != 0L) {
                    jnipkcs11.destroyObject(writeSession, oldSigningKeyHandle);
                }
            }
            catch (Exception ex) {}
            final long signingKeyHandle = jnipkcs11.getSigningKeyHandle(writeSession);
            // The current signing key is not destroyed here; it is only relabeled and stays on the
            // token next to the new pair.
            jnipkcs11.setNewLabel(writeSession, signingKeyHandle, "DELETE THIS");
            if (x509Certificate.getPublicKey().getAlgorithm().equals("RSA")) {
                final int bitLength = ((RSAPublicKey)x509Certificate.getPublicKey()).getModulus().bitLength();
                // Size comes from the modulus bitLength; for example, 2048 passes and 4096 is
                // rejected.
                if (bitLength != 512 && bitLength != 1024 && bitLength != 2048) {
                    throw new UserFatalException("Signing key strength not supported: " + bitLength + " For RSA, only key strengths 512, 1024 and 2048 are supported!");
                }
                long[] rsaSigningKeys = null;
                int attempts = 0;
                boolean created = false;
                String lastMessage = null;
                // On failure, free space on the token by removing an old decryption key and retry.
                while (attempts < 4 && !created) {
                    try {
                        // Handle 0 of the result is the public key and handle 1 the private key,
                        // as the reads below use them.
                        rsaSigningKeys = jnipkcs11.createRSASigningKeys(writeSession, bitLength);
                        created = true;
                    }
                    catch (Exception ex) {
                        lastMessage = ex.getMessage();
                        this.deleteOldestKey(jnipkcs11, writeSession, true);
                        ++attempts;
                    }
                }
                if (!created) {
                    throw new UserFatalException("Could not generate signing keys: " + lastMessage);
                }
                final BigInteger modulus = new BigInteger(jnipkcs11.getRSAPublicKeyModulus(writeSession, rsaSigningKeys[0]));
                final BigInteger publicExponent = new BigInteger(jnipkcs11.getRSAPublicKeyPublicExp(writeSession, rsaSigningKeys[0]));
                final RSAPublicKey rsaPublicKey = new RSAPublicKey(modulus, publicExponent);
                // The private key is bound to the caller's session handle, not to writeSession,
                // because writeSession is closed before this method returns.
                final TokenRSAPrivateKey tokenRSAPrivateKey = new TokenRSAPrivateKey(connection, sessionHandle, rsaSigningKeys[1]);
                keyPair = new KeyPair(rsaPublicKey, tokenRSAPrivateKey);
            }
            else if (x509Certificate.getPublicKey().getAlgorithm().equals("DSA")) {
                final int primeLength = ((DSAPublicKey)x509Certificate.getPublicKey()).getParams().getP().bitLength();
                if (primeLength == 512 || primeLength == 1024) {
                    // Fresh domain parameters of the certificate's prime size are used instead of
                    // the certificate's own P, Q and G, and the public key is built from these
                    // same parameters.
                    final DSAParams dsaParams = new DSAParams(primeLength);
                    long[] dsaSigningKeys = null;
                    int attempts = 0;
                    boolean created = false;
                    String lastMessage = null;
                    while (attempts < 4 && !created) {
                        try {
                            dsaSigningKeys = jnipkcs11.createDSASigningKeys(writeSession, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
                            created = true;
                        }
                        catch (Exception ex) {
                            lastMessage = ex.getMessage();
                            this.deleteOldestKey(jnipkcs11, writeSession, true);
                            ++attempts;
                        }
                    }
                    if (!created) {
                        throw new UserFatalException("Could not generate signing keys: " + lastMessage);
                    }
                    // The token returns unsigned big-endian bytes; ensurePositive stops a set top
                    // bit from making a value negative.
                    final BigInteger publicValue = new BigInteger(ensurePositive(jnipkcs11.getDSAPublicKeyY(writeSession, dsaSigningKeys[0])));
                    final DSAPublicKey dsaPublicKey = new DSAPublicKey(publicValue, new BigInteger(ensurePositive(dsaParams.getP())), new BigInteger(ensurePositive(dsaParams.getQ())), new BigInteger(ensurePositive(dsaParams.getG())));
                    final TokenDSAPrivateKey tokenDSAPrivateKey = new TokenDSAPrivateKey(connection, sessionHandle, dsaSigningKeys[1]);
                    keyPair = new KeyPair(dsaPublicKey, tokenDSAPrivateKey);
                }
                else {
                    throw new UserFatalException("Signing key strength not supported: " + primeLength + " For DSA, only key strengths 512 and 1024 are supported!");
                }
            }
            else {
                throw new UserFatalException("Could not generate signing keys, unknown algorithm!");
            }
        }
        catch (Exception ex) {
            // Any failure, including the size and algorithm checks above, closes the write session
            // and is rethrown as a UserFatalException carrying only the inner message.
            jnipkcs11.closeSession(writeSession);
            throw new UserFatalException(ex.getMessage());
        }
        jnipkcs11.closeSession(writeSession);
        // Only a successful generation sets keysGenerated, which makes the next saveToToken store
        // the signing certificate.
        this.keysGenerated = true;
        return keyPair;
    }
    
    /**
     * Changes the token PIN in its own session; the finally block closes that session even when
     * setPin fails. Both PINs are copied into plain Strings for the call.
     */
    void changePin(final Vector vector, final SecureStringBuffer oldPin, final SecureStringBuffer newPin) throws UserFatalException {
        final Long slot = (Long)vector.elementAt(2);
        final JNIPKCS11 jnipkcs11 = ((PKCS11LibraryConnection)vector.elementAt(3)).getJNIPKCS11();
        final long openSession = jnipkcs11.openSession(slot, true);
        try {
            jnipkcs11.setPin(openSession, new String(oldPin.getStringBuffer()), new String(newPin.getStringBuffer()));
        }
        finally {
            jnipkcs11.closeSession(openSession);
        }
    }
    
    // The stored key is a 17-byte seed followed by the key data XOR-ed with a hash stream of that seed.
    private byte[] unmaskKey(final EntrustPrivateKey entrustPrivateKey) {
        byte[] masked = null;
        byte[] seed = null;
        byte[] maskedData = null;
        byte[] mask = null;
        ExtendedHasher extendedHasher = null;
        try {
            masked = entrustPrivateKey.getMaskedKeyData();
            final int seedLength = 17;
            seed = new byte[seedLength];
            // A masked value shorter than 17 bytes gives a negative array size; the catch below
            // handles that exception and the method returns null.
            maskedData = new byte[masked.length - seedLength];
            System.arraycopy(masked, 0, seed, 0, seedLength);
            System.arraycopy(masked, seedLength, maskedData, 0, maskedData.length);
            extendedHasher = null;
            extendedHasher = new ExtendedHasher();
            extendedHasher.setInput(seed);
            final byte[] unmasked = new byte[maskedData.length];
            // The mask is as long as the data and uses a hash count of 1. For example, 17 + 600
            // stored bytes give a 600-byte mask and a 600-byte key.
            mask = extendedHasher.getOutput(maskedData.length, 1);
            for (int i = 0; i < maskedData.length; ++i) {
                unmasked[i] = (byte)((mask[i] & 0xFF) ^ (maskedData[i] & 0xFF));
            }
            extendedHasher.wipe();
            extendedHasher = null;
            // All intermediate buffers are zeroed, so only the returned copy keeps the key bytes.
            this.wipeBytes(masked);
            masked = null;
            this.wipeBytes(maskedData);
            maskedData = null;
            this.wipeBytes(seed);
            seed = null;
            this.wipeBytes(mask);
            mask = null;
            return unmasked;
        }
        catch (Exception ex) {
            // On failure the same buffers are zeroed and null is returned instead of an exception,
            // so callers see the failure only when they parse the result.
            extendedHasher = null;
            this.wipeBytes(masked);
            masked = null;
            this.wipeBytes(maskedData);
            maskedData = null;
            this.wipeBytes(seed);
            seed = null;
            this.wipeBytes(mask);
            mask = null;
            return null;
        }
    }
    
    /**
     * Zeroes the array in place; null is ignored.
     */
    private synchronized void clearBytes(final byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    /**
     * Opens one profile entry sealed by encryptEntry. It Base64-decodes the text, decrypts it with
     * the current protection key and IV, and checks the trailing 8-byte MAC under the tamper key.
     * It then checks that the plaintext begins with section + entryName and returns the rest. Keys
     * for this algorithm must already be derived; the algorithm argument chooses both the cipher
     * and the MAC.
     */
    private synchronized byte[] decryptEntry(final String encoded, final String section, final String entryName, final String algorithm) throws UserFatalException, Base64Exception, InvalidKeyException, GeneralSecurityException, NoSuchAlgorithmException {
        Cipher instance = null;
        if (algorithm.equals("pbeWithSHA1AndCAST5-CBC")) {
            instance = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
        }
        else if (algorithm.equals("pbeWithSHA1AndDES-CBC")) {
            instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
        }
        else if (algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
            instance = Cipher.getInstance("3DES/CBC/PKCS5Padding");
        }
        else {
            if (!algorithm.equals("pbeWithSHA1AndIDEA-CBC")) {
                throw new NoSuchAlgorithmException("Unknown algorithm: " + algorithm);
            }
            instance = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        instance.init(2, this.m_protectionKey, this.m_protectionParms);
        final byte[] decrypted = instance.doFinal(Util.Base64Decode(encoded.getBytes()));
        // The last 8 bytes are the MAC over everything before them.
        final byte[] content = new byte[decrypted.length - 8];
        System.arraycopy(decrypted, 0, content, 0, content.length);
        final byte[] mac = new byte[8];
        System.arraycopy(decrypted, content.length, mac, 0, 8);
        final ByteArray byteArray = new ByteArray(mac);
        if (!byteArray.isEqual(MacGenerator.generate(algorithm, this.m_tamperKey, content))) {
            throw new UserFatalException("The MAC was not valid on entry " + entryName);
        }
        // The plaintext must start with the section and entry name it was stored under.
        final StringBuffer prefix = new StringBuffer(String.valueOf(section) + entryName);
        // Each character is compared with one byte, matching how encryptEntry copied the ASCII
        // names. Because the names are bound in, a value copied under a different entry name fails
        // this check.
        for (int i = 0; i < prefix.length(); ++i) {
            if (prefix.charAt(i) != (char)content[i]) {
                this.clearBytes(decrypted);
                this.clearBytes(content);
                throw new UserFatalException("The value for entry " + entryName + " has been tampered.");
            }
        }
        // Example: section Private Keys (12 characters) and entry Key1 (4) give a 16-byte prefix,
        // so 616 bytes of content return a 600-byte value.
        final int prefixLength = section.length() + entryName.length();
        final byte[] value = new byte[content.length - prefixLength];
        System.arraycopy(content, prefixLength, value, 0, value.length);
        this.clearBytes(decrypted);
        this.clearBytes(content);
        return value;
    }
    
    /**
     * Re-encrypts the .apf under new settings. It derives keys for the old algorithm, length and
     * hash count, and decrypts every Key and Name entry of the old file into memory. It then
     * derives keys for the new settings and writes a fresh file at the new path under the new user
     * name. The deriveKeys calls overwrite the shared key fields, which afterwards hold the new
     * keys. encryptEntry picks its cipher from m_protectionAlg, so newAlgorithm must equal that
     * field, as it does when loadSettings calls this.
     */
    private void rewriteProfile(final String newAlgorithm, final String oldAlgorithm, final int newProtectionLen, final int oldProtectionLen, final int newHashCount, final int oldHashCount, String newPath, String oldPath, final String newUser, final String oldUser) throws UserFatalException {
        IniFile ini = null;
        if (oldPath.length() > 0 && oldPath.charAt(oldPath.length() - 1) != '\\') {
            oldPath = new StringBuffer(String.valueOf(oldPath)).append('\\').toString();
        }
        try {
            ini = new IniFile(new FileInputStream(String.valueOf(oldPath) + oldUser + ".apf"));
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not read the old apf file!");
        }
        try {
            this.deriveKeys(this.auxProtSecret, oldProtectionLen, oldHashCount, oldAlgorithm);
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not generate symmetric keys to read the apf!");
        }
        final int storedKeyCount = ini.getInt("Private Keys", "KeyCount");
        // Decrypted keys and names are held in memory between the two passes; index counts from 1
        // while i counts from 0.
        final byte[][] keys = new byte[storedKeyCount][0];
        final String[] names = new String[storedKeyCount];
        String empty = "";
        int index = 1;
        for (int i = 0; i < storedKeyCount; ++i) {
            try {
                String entry = ini.getString("Private Keys", "&Key" + new Integer(index).toString());
                if (entry.compareTo(empty) == 0) {
                    throw new KeyException("Not all decryption keys found in auxiliary profile!");
                }
                keys[i] = this.decryptEntry(entry, "Private Keys", "Key" + new Integer(index).toString(), oldAlgorithm);
                entry = ini.getString("Certificate History", "&Name" + new Integer(index));
                if (entry.compareTo(empty) == 0) {
                    throw new UserFatalException("Certificate history not found in profile!");
                }
                names[i] = new String(this.decryptEntry(entry, "Certificate History", "Name" + new Integer(index), oldAlgorithm));
                ++index;
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not get encryption keys and cert history from apf: " + ex.getMessage());
            }
        }
        // The new file records Profile Version 3 whatever profileVersion holds.
        final IniFile newIni = new IniFile();
        newIni.putInt("Password Token", "Protection", newProtectionLen);
        newIni.putInt("Password Token", "Profile Version", 3);
        newIni.putString("Password Token", "MAC Algorithm", newAlgorithm);
        newIni.putInt("Password Token", "HashCount", newHashCount);
        newIni.putInt("Private Keys", "KeyCount", storedKeyCount);
        try {
            this.deriveKeys(this.auxProtSecret, newProtectionLen, newHashCount, newAlgorithm);
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not generate symmetric keys for new apf!");
        }
        index = 1;
        for (int j = 0; j < keys.length; ++j) {
            try {
                // Each value is sealed under its index with both names bound in, so entries come
                // out numbered 1 to KeyCount in the old file's order.
                String encryptEntry = this.encryptEntry(keys[j], "Private Keys", "Key" + new Integer(index).toString());
                newIni.putString("Private Keys", "&Key" + new Integer(index).toString(), encryptEntry);
                encryptEntry = this.encryptEntry(names[j].getBytes(), "Certificate History", "Name" + new Integer(index));
                newIni.putString("Certificate History", "&Name" + new Integer(index), encryptEntry);
                ++index;
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not write keys and cert history to the new apf: " + ex.getMessage());
            }
        }
        FileOutputStream fileOutputStream = null;
        // The same trailing-backslash rule as the read path, applied to the new directory.
        if (newPath.length() > 0 && newPath.charAt(newPath.length() - 1) != '\\') {
            newPath = new StringBuffer(String.valueOf(newPath)).append('\\').toString();
        }
        try {
            fileOutputStream = new FileOutputStream(String.valueOf(newPath) + newUser + ".apf");
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not write new apf, wrong path or wrong name!");
        }
        newIni.writeStream(fileOutputStream);
    }
    
    // Derives the protection key and IV from the secret, and the MAC key from the secret followed by "MAC".
    private void deriveKeys(final byte[] secret, final int keyBits, final int hashCount, final String algorithm) throws NoSuchAlgorithmException {
        final ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(secret);
        // The key takes keyBits/8 bytes from the hasher, then the IV takes 8. For example, CAST5
        // at 128 bits gives a 16-byte key, triple DES at 192 gives 24 bytes, and DES at 64 gives
        // 8.
        if (algorithm.equals("pbeWithSHA1AndCAST5-CBC")) {
            this.m_protectionKey = new SecretKey(hasher.getOutput(keyBits / 8, hashCount), "CAST128");
            this.m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        }
        else if (algorithm.equals("pbeWithSHA1AndDES-CBC")) {
            this.m_protectionKey = new SecretKey(hasher.getOutput(keyBits / 8, hashCount), "DES");
            this.m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        }
        else if (algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
            this.m_protectionKey = new SecretKey(hasher.getOutput(keyBits / 8, hashCount), "3DES");
            this.m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        }
        else {
            if (!algorithm.equals("pbeWithSHA1AndIDEA-CBC")) {
                // An unknown algorithm is rejected here, before any key field has been changed.
                throw new NoSuchAlgorithmException("Unknown algorithm: " + algorithm);
            }
            this.m_protectionKey = new SecretKey(hasher.getOutput(keyBits / 8, hashCount), "IDEA");
            this.m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        }
        // The MAC key is hashed from a separate input, the secret followed by the ASCII bytes MAC,
        // with the same length and hash count as the cipher key.
        final ByteArray macSeed = new ByteArray(secret);
        macSeed.append(new String("MAC").getBytes());
        final ExtendedHasher macHasher = new ExtendedHasher();
        macHasher.setInput(macSeed.getArray());
        if (algorithm.equals("pbeWithSHA1AndCAST5-CBC")) {
            this.m_tamperKey = new SecretKey(macHasher.getOutput(keyBits / 8, hashCount), "CAST128");
            return;
        }
        if (algorithm.equals("pbeWithSHA1AndDES-CBC")) {
            this.m_tamperKey = new SecretKey(macHasher.getOutput(keyBits / 8, hashCount), "DES");
            return;
        }
        if (algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
            this.m_tamperKey = new SecretKey(macHasher.getOutput(keyBits / 8, hashCount), "3DES");
            return;
        }
        if (algorithm.equals("pbeWithSHA1AndIDEA-CBC")) {
            this.m_tamperKey = new SecretKey(macHasher.getOutput(keyBits / 8, hashCount), "IDEA");
            return;
        }
        throw new NoSuchAlgorithmException("Unknown algorithm: " + algorithm);
    }
    
    private final void wipeBytes(final byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    /**
     * Seals one value for the .apf. It builds section + entryName + data, appends the 8-byte MAC
     * of that block under the tamper key, and encrypts the whole with the protection key and IV.
     * The cipher is chosen by m_protectionAlg, and the result is returned as Base64 text wrapped
     * by PEMString. decryptEntry reverses each step.
     */
    private synchronized String encryptEntry(final byte[] data, final String section, final String entryName) throws GeneralSecurityException, InvalidKeyException, NoSuchAlgorithmException, UserFatalException {
        if (this.m_protectionAlg == null) {
            throw new UserFatalException("Protection algorithm not set!");
        }
        // All three derived values must exist, meaning deriveKeys has run; otherwise the method
        // throws.
        if (this.m_tamperKey != null && this.m_protectionKey != null && this.m_protectionParms != null) {
            Cipher instance = null;
            if (this.m_protectionAlg.equals("pbeWithSHA1AndCAST5-CBC")) {
                instance = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
            }
            else if (this.m_protectionAlg.equals("pbeWithSHA1AndDES-CBC")) {
                instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            }
            else if (this.m_protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
                instance = Cipher.getInstance("3DES/CBC/PKCS5Padding");
            }
            else {
                if (!this.m_protectionAlg.equals("pbeWithSHA1AndIDEA-CBC")) {
                    throw new NoSuchAlgorithmException("Unknown algorithm: " + this.m_protectionAlg);
                }
                instance = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
            }
            // Plaintext layout: section + entry name + data, followed by an 8-byte MAC.
            final byte[] content = new byte[section.length() + entryName.length() + data.length];
            // Lengths come from String.length() while the bytes come from getBytes(), so section
            // and entry names must encode to one byte per character, as the ASCII names used here
            // do.
            System.arraycopy(section.getBytes(), 0, content, 0, section.length());
            System.arraycopy(entryName.getBytes(), 0, content, section.length(), entryName.length());
            System.arraycopy(data, 0, content, section.length() + entryName.length(), data.length);
            final byte[] mac = MacGenerator.generate(this.m_protectionAlg, this.m_tamperKey, content);
            final byte[] plain = new byte[content.length + 8];
            System.arraycopy(content, 0, plain, 0, content.length);
            System.arraycopy(mac, 0, plain, content.length, 8);
            // Mode 1 is Cipher.ENCRYPT_MODE.
            instance.init(1, this.m_protectionKey, this.m_protectionParms);
            final String encoded = new String(Util.Base64Encode(instance.doFinal(plain)));
            final PEMString pemString = new PEMString(encoded);
            return pemString.getPemString();
        }
        throw new UserFatalException("The attributes are not set!");
    }
    
    // Drops the leading zero (sign) byte of an odd-length value.
    private byte[] stripPadding(final byte[] value) {
        // BigInteger.toByteArray adds a zero sign byte when the top bit is set, so a 1024-bit
        // modulus comes out as 129 bytes and is cut to 128. A 3-byte exponent 01 00 01 is kept
        // because its first byte is not zero.
        if (value.length % 2 != 0 && value[0] == 0) {
            final byte[] stripped = new byte[value.length - 1];
            System.arraycopy(value, 1, stripped, 0, value.length - 1);
            return stripped;
        }
        return value;
    }
    
    // Skips the DER tag and length bytes and returns the contents.
    private byte[] stripDerHeader(final byte[] value) {
        int offset;
        // Tag bytes above 127 are skipped, then one more for the last tag byte. A short-form
        // length such as 04 14 gives offset 2. A long form such as 04 81 90 adds 0x81 - 128 = 1
        // extra length byte and gives offset 3.
        for (offset = 0; ByteArray.toInt(value[offset]) > 127; ++offset) {}
        ++offset;
        if (ByteArray.toInt(value[offset]) > 127) {
            offset += ByteArray.toInt(value[offset]) - 128;
        }
        ++offset;
        final byte[] contents = new byte[value.length - offset];
        System.arraycopy(value, offset, contents, 0, value.length - offset);
        return contents;
    }
    
    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING; one header level is
     * removed here.
     */
    private byte[] getSubjectKeyId(final X509Certificate x509Certificate) {
        return this.stripDerHeader(x509Certificate.getExtensionValue("2.5.29.14"));
    }
    
    /**
     * Decrypts an RSA block with the given private key and returns the plaintext decoded with the
     * platform default charset.
     */
    private synchronized SecureStringBuffer decryptWithKey(final byte[] data, final PrivateKey privateKey) throws PasswordException, InvalidKeyException, GeneralSecurityException, NoSuchAlgorithmException {
        final Cipher instance = Cipher.getInstance("RSA/2/PKCS1Padding");
        instance.init(2, privateKey);
        return new SecureStringBuffer(new StringBuffer(new String(instance.doFinal(data))));
    }
    
    /**
     * Produces length random bytes from an AnsiRandom seeded with SeedGenerator's strong seed and
     * returns them Base64-encoded. For example, 6 bytes become 8 characters and 16 bytes become
     * 24.
     */
    private String generateRandomString(final int length) throws NoSuchAlgorithmException {
        final SeedGenerator seedGenerator = new SeedGenerator();
        final byte[] seedBuffer = new byte[20];
        final byte[] strongSeed = seedGenerator.getStrongSeed(null);
        final SecRandom secRandom = new AnsiRandom();
        secRandom.setSeed(strongSeed);
        final byte[] randomBytes = new byte[length];
        secRandom.nextBytes(randomBytes);
        return new String(Util.Base64Encode(randomBytes));
    }
    
    /**
     * Reports loggedIn, which is true from construction until writeAndLogout runs.
     */
    boolean isOpen() {
        return this.loggedIn;
    }
    
    /**
     * Appends one decryption key and the newest history name to the .apf as entry KeyCount + 1,
     * starting a new file if the old one cannot be read. The name always comes from the last
     * element of historyNames, so that array must already end with this key's name.
     */
    private void appendKeyToProfile(final byte[] keyData) throws UserFatalException {
        try {
            // When settingsChanged is set, rewriteProfile has already left the new-setting keys in
            // the shared fields; otherwise the keys are derived here from the current settings.
            if (!this.settingsChanged) {
                try {
                    this.deriveKeys(this.auxProtSecret, this.m_protectionLen, this.m_hashCount, this.m_protectionAlg);
                }
                catch (Exception ex) {
                    throw new UserFatalException("Could not generate symmetric keys used for apf!");
                }
            }
            IniFile ini = null;
            int index = 1;
            FileOutputStream fileOutputStream = null;
            if (this.entrustPath.length() > 0 && this.entrustPath.charAt(this.entrustPath.length() - 1) != '\\') {
                this.entrustPath = new StringBuffer(String.valueOf(this.entrustPath)).append('\\').toString();
            }
            try {
                try {
                    ini = new IniFile(new FileInputStream(String.valueOf(this.entrustPath) + this.entrustUser + ".apf"));
                    // Example: a file with KeyCount=3 gets &Key4 and &Name4, and its KeyCount
                    // becomes 4.
                    index = ini.getInt("Private Keys", "KeyCount") + 1;
                }
                catch (Exception ex) {
                    ini = new IniFile();
                    index = 1;
                }
                // The output stream is opened only after the existing file has been read, since
                // opening it truncates the file.
                fileOutputStream = new FileOutputStream(String.valueOf(this.entrustPath) + this.entrustUser + ".apf");
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not create apf file!");
            }
            try {
                // The Password Token section is rewritten each time from the current fields.
                ini.putInt("Password Token", "Protection", this.m_protectionLen);
                ini.putInt("Password Token", "Profile Version", this.profileVersion);
                ini.putString("Password Token", "MAC Algorithm", this.m_protectionAlg);
                ini.putInt("Password Token", "HashCount", this.m_hashCount);
                String entry = this.encryptEntry(keyData, "Private Keys", "Key" + index);
                ini.putString("Private Keys", "&Key" + index, entry);
                entry = this.encryptEntry(this.historyNames[this.historyNames.length - 1].getBytes(), "Certificate History", "Name" + index);
                ini.putString("Certificate History", "&Name" + index, entry);
                ini.putInt("Private Keys", "KeyCount", index);
                ini.writeStream(fileOutputStream);
            }
            finally {
                fileOutputStream.close();
            }
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not add new decryption key to the apf: " + ex.getMessage());
        }
    }
    
    // History names have the form "<text>,<index>,...": returns the numeric second field.
    private int parseIndex(final String historyName) {
        // Example: abc,7,x yields 7. A name without a second comma field, or with a non-numeric
        // one, throws.
        final StringTokenizer stringTokenizer = new StringTokenizer(historyName, ",");
        stringTokenizer.nextToken();
        return new Integer(stringTokenizer.nextToken());
    }
    
    /**
     * Rebuilds both arrays in ascending history-index order. Each entry goes to the position equal
     * to the number of entries with a smaller index; for example, indices 5, 2, 9 land at
     * positions 1, 0, 2.
     */
    private void sortKeysByIndex() {
        final PrivateKey[] decryptionKeys = new PrivateKey[this.decryptionKeys.length];
        final String[] historyNames = new String[this.decryptionKeys.length];
        for (int i = 0; i < this.decryptionKeys.length; ++i) {
            int position = 0;
            final int index = this.parseIndex(this.historyNames[i]);
            for (int j = 0; j < this.decryptionKeys.length; ++j) {
                if (index > this.parseIndex(this.historyNames[j])) {
                    ++position;
                }
            }
            decryptionKeys[position] = this.decryptionKeys[i];
            historyNames[position] = this.historyNames[i];
        }
        this.decryptionKeys = decryptionKeys;
        this.historyNames = historyNames;
    }
    
    /**
     * Destroys the decryption key whose ID has the lowest history index. With keepLast true a
     * single remaining key is kept, and with no keys nothing happens.
     */
    private void deleteOldestKey(final JNIPKCS11 jnipkcs11, final long sessionHandle, final boolean keepLast) throws UserFatalException {
        final long[] allDecryptionKeyHandles = jnipkcs11.getAllDecryptionKeyHandles(sessionHandle);
        if (allDecryptionKeyHandles.length == 0 || (allDecryptionKeyHandles.length == 1 && keepLast)) {
            return;
        }
        long oldest = allDecryptionKeyHandles[0];
        int index = this.parseIndex(jnipkcs11.getKeyID(sessionHandle, allDecryptionKeyHandles[0]));
        for (int i = 1; i < allDecryptionKeyHandles.length; ++i) {
            final int candidate = this.parseIndex(jnipkcs11.getKeyID(sessionHandle, allDecryptionKeyHandles[i]));
            if (candidate < index) {
                oldest = allDecryptionKeyHandles[i];
                index = candidate;
            }
        }
        jnipkcs11.destroyObject(sessionHandle, oldest);
    }
    
    /**
     * Update-mode commit. It compares each token object with the current field and replaces only
     * those that differ, destroying the old object and then creating the new one. It then stores
     * software signing or encryption keys on the token, refreshes the CA and root certificates,
     * and closes the session. A UserFatalException still closes the session before it is rethrown;
     * this path does not log out.
     */
    private void saveToToken() throws UserFatalException {
        try {
            long pathHandle = 0L;
            if (this.entrustPath != null) {
                boolean pathFound = true;
                String storedPath = null;
                try {
                    pathHandle = this.pkcs11.getStringHandle(this.session, false, "Entrust Path");
                    storedPath = this.pkcs11.getStringObject(this.session, pathHandle);
                }
                catch (Exception ex) {
                    pathFound = false;
                }
                if (pathFound) {
                    // Both sides lose a trailing backslash before the comparison, so C:\keys\ and
                    // C:\keys compare equal. The field is left without the backslash, and
                    // appendKeyToProfile adds it back.
                    if (this.entrustPath.length() > 0 && this.entrustPath.charAt(this.entrustPath.length() - 1) == '\\') {
                        this.entrustPath = this.entrustPath.substring(0, this.entrustPath.length() - 1);
                    }
                    if (storedPath.length() > 0 && storedPath.charAt(storedPath.length() - 1) == '\\') {
                        storedPath = storedPath.substring(0, storedPath.length() - 1);
                    }
                    if (this.entrustPath.compareTo(storedPath) != 0) {
                        this.pkcs11.destroyObject(this.session, pathHandle);
                        this.pkcs11.setStringObject(this.session, false, "Entrust Path", this.entrustPath);
                    }
                }
                else {
                    this.pkcs11.setStringObject(this.session, false, "Entrust Path", this.entrustPath);
                }
            }
            // A missing path object is handled above by creating it; the user object is looked up
            // without that fallback.
            if (this.entrustUser != null) {
                final long userHandle = this.pkcs11.getStringHandle(this.session, false, "Entrust User");
                final String storedUser = this.pkcs11.getStringObject(this.session, userHandle);
                if (this.entrustUser.compareTo(storedUser) != 0) {
                    this.pkcs11.destroyObject(this.session, userHandle);
                    this.pkcs11.setStringObject(this.session, false, "Entrust User", this.entrustUser);
                }
            }
            final long protectedHandle = this.pkcs11.getStringHandle(this.session, true, "Protected");
            final String storedProtected = this.pkcs11.getStringObject(this.session, protectedHandle);
            if (this.passwordHistory.compareTo(storedProtected) != 0) {
                this.pkcs11.destroyObject(this.session, protectedHandle);
                this.pkcs11.setStringObject(this.session, true, "Protected", this.passwordHistory);
            }
            final long optionsHandle = this.pkcs11.getStringHandle(this.session, true, "Options");
            final String storedOptions = this.pkcs11.getStringObject(this.session, optionsHandle);
            // Options are joined with newlines and no trailing separator, so the string can be
            // compared with the stored one.
            String joinedOptions = new String();
            for (int i = 0; i < this.options.size(); ++i) {
                joinedOptions = new StringBuffer(String.valueOf(joinedOptions)).append((String)this.options.elementAt(i)).toString();
                if (i != this.options.size() - 1) {
                    joinedOptions = new StringBuffer(String.valueOf(joinedOptions)).append('\n').toString();
                }
            }
            if (joinedOptions.compareTo(storedOptions) != 0) {
                this.pkcs11.destroyObject(this.session, optionsHandle);
                this.pkcs11.setStringObject(this.session, true, "Options", joinedOptions);
            }
            final long tokenHandle = this.pkcs11.getStringHandle(this.session, true, "Password Token");
            final String storedToken = this.pkcs11.getStringObject(this.session, tokenHandle);
            // Token form of the settings, for example Protection=128 and Profile Version=3 on two
            // newline-terminated lines; the hash count and algorithm are not included.
            final String passwordToken = "Protection=" + this.m_protectionLen + '\n' + "Profile Version=" + this.profileVersion + '\n';
            if (passwordToken.compareTo(storedToken) != 0) {
                this.pkcs11.destroyObject(this.session, tokenHandle);
                this.pkcs11.setStringObject(this.session, true, "Password Token", passwordToken);
            }
            // The signing certificate is rewritten after generateSigningKeyPair made token keys,
            // or when a software signing key is being moved onto the token. keysGenerated is reset
            // so that a later commit does not repeat this.
            if (this.keysGenerated || this.signingKey instanceof EntrustPrivateKey) {
                this.keysGenerated = false;
                final long certificateHandle = this.pkcs11.getCertificateHandle(this.session, "Signing Certificate");
                this.pkcs11.destroyObject(this.session, certificateHandle);
                final Name subjectDN = (Name)this.signingCertificate.getSubjectDN();
                int attempts = 0;
                boolean stored = false;
                String lastMessage = null;
                while (attempts < 4 && !stored) {
                    try {
                        this.pkcs11.setCertificate(this.session, "Signing Certificate", subjectDN.getEncoded(), this.signingCertificate.getEncoded());
                        stored = true;
                    }
                    catch (Exception ex) {
                        // Each failed attempt frees space by deleting the oldest decryption key,
                        // never the last one; after four failures the last message is reported.
                        this.deleteOldestKey(this.pkcs11, this.session, true);
                        ++attempts;
                        lastMessage = ex.getMessage();
                    }
                }
                if (!stored) {
                    throw new UserFatalException("New verification certificate could not be stored: " + lastMessage);
                }
            }
            // A software signing key is moved onto the token. The current token signing key is
            // relabeled first, with failures ignored (for example when none exists), and then the
            // unmasked key material is stored.
            if (this.signingKey instanceof EntrustPrivateKey) {
                try {
                    final long signingKeyHandle = this.pkcs11.getSigningKeyHandle(this.session);
                    this.pkcs11.setNewLabel(this.session, signingKeyHandle, "DELETE THIS");
                }
                catch (Exception ex) {}
                byte[] keyData = null;
                try {
                    keyData = this.unmaskKey((EntrustPrivateKey)this.signingKey);
                    if (this.signingKey.getAlgorithm().compareTo("RSA") == 0) {
                        RSAPrivateKey rsaPrivateKey = null;
                        try {
                            rsaPrivateKey = new RSAPrivateKey(keyData);
                        }
                        catch (Exception ex) {
                            throw new UserFatalException("Could not store signing key!");
                        }
                        int attempts = 0;
                        String lastMessage = null;
                        boolean stored = false;
                        while (attempts < 4 && !stored) {
                            try {
                                // Numbers go to the token as big-endian bytes without BigInteger's
                                // sign byte; the public exponent is passed unstripped.
                                this.pkcs11.setRSASigningKey(this.session, stripPadding(rsaPrivateKey.getModulus().toByteArray()), rsaPrivateKey.getPublicExponent().toByteArray(), stripPadding(rsaPrivateKey.getPrivateExponent().toByteArray()), stripPadding(rsaPrivateKey.getPrimeP().toByteArray()), stripPadding(rsaPrivateKey.getPrimeQ().toByteArray()), stripPadding(rsaPrivateKey.getPrimeExponentP().toByteArray()), stripPadding(rsaPrivateKey.getPrimeExponentQ().toByteArray()), stripPadding(rsaPrivateKey.getCrtCoefficient().toByteArray()));
                                stored = true;
                            }
                            catch (Exception ex) {
                                this.deleteOldestKey(this.pkcs11, this.session, true);
                                ++attempts;
                                lastMessage = ex.getMessage();
                            }
                        }
                        if (!stored) {
                            throw new UserFatalException(lastMessage);
                        }
                    }
                    else {
                        if (this.signingKey.getAlgorithm().compareTo("DSA") != 0) {
                            throw new UserFatalException("Signing key of unspecified type!");
                        }
                        DSAPrivateKey dsaPrivateKey = null;
                        try {
                            dsaPrivateKey = new DSAPrivateKey(keyData);
                        }
                        catch (Exception ex) {
                            throw new UserFatalException("Could not store signing key!");
                        }
                        final java.security.interfaces.DSAParams params = dsaPrivateKey.getParams();
                        int attempts = 0;
                        String lastMessage = null;
                        boolean stored = false;
                        while (attempts < 4 && !stored) {
                            try {
                                this.pkcs11.setDSASigningKey(this.session, stripPadding(params.getP().toByteArray()), stripPadding(params.getQ().toByteArray()), stripPadding(params.getG().toByteArray()), stripPadding(dsaPrivateKey.getX().toByteArray()));
                                stored = true;
                            }
                            catch (Exception ex) {
                                this.deleteOldestKey(this.pkcs11, this.session, true);
                                ++attempts;
                                lastMessage = ex.getMessage();
                            }
                        }
                        if (!stored) {
                            throw new UserFatalException(lastMessage);
                        }
                    }
                    // keyData is zeroed on both the success and the failure path.
                    this.wipeBytes(keyData);
                    keyData = null;
                }
                catch (Exception ex) {
                    this.wipeBytes(keyData);
                    keyData = null;
                    throw new UserFatalException("Could not set updated signing key: " + ex.getMessage());
                }
            }
            // A software encryption key is a newly issued key. Its history name replaces the
            // Certificate History object, it is appended to the .apf when auxEnabled, it is added
            // to the token as a decryption key, and the user certificate is replaced.
            if (this.encryptionKey instanceof EntrustPrivateKey) {
                final long historyHandle = this.pkcs11.getStringHandle(this.session, true, "Certificate History");
                this.pkcs11.destroyObject(this.session, historyHandle);
                int historyAttempts = 0;
                boolean historyStored = false;
                String historyMessage = null;
                while (historyAttempts < 4 && !historyStored) {
                    try {
                        // Uses the last history name, so the history array must already end with
                        // the new key's entry.
                        this.pkcs11.setStringObject(this.session, true, "Certificate History", this.historyNames[this.historyNames.length - 1]);
                        historyStored = true;
                    }
                    catch (Exception ex) {
                        this.deleteOldestKey(this.pkcs11, this.session, true);
                        ++historyAttempts;
                        historyMessage = ex.getMessage();
                    }
                }
                if (!historyStored) {
                    throw new UserFatalException("New private key history could not be stored: " + historyMessage);
                }
                final long auxProfileHandle = this.pkcs11.getStringHandle(this.session, true, "HasAuxProf");
                final String hasAuxProfile = this.pkcs11.getStringObject(this.session, auxProfileHandle);
                byte[] keyData = null;
                try {
                    keyData = this.unmaskKey((EntrustPrivateKey)this.encryptionKey);
                    if (this.encryptionKey.getAlgorithm().compareTo("RSA") != 0) {
                        throw new UserFatalException("Encryption key is not an RSA key!");
                    }
                    RSAPrivateKey rsaPrivateKey = null;
                    try {
                        rsaPrivateKey = new RSAPrivateKey(keyData);
                    }
                    catch (Exception ex) {
                        throw new UserFatalException("Could not store signing key!");
                    }
                    // The profile copy is written before the token copy, and keyData stays alive
                    // for the token write below.
                    if (this.auxEnabled) {
                        this.appendKeyToProfile(keyData);
                        // HasAuxProf, read earlier, is replaced with 1 only if it is not 1
                        // already.
                        if (hasAuxProfile.compareTo("1") != 0) {
                            final long newAuxProfileHandle = this.pkcs11.getStringHandle(this.session, true, "HasAuxProf");
                            this.pkcs11.destroyObject(this.session, newAuxProfileHandle);
                            this.pkcs11.setStringObject(this.session, true, "HasAuxProf", "1");
                        }
                    }
                    final X509CertificateWrapper x509CertificateWrapper = new X509CertificateWrapper(this.userCertificate);
                    String keyMessage = null;
                    int keyAttempts = 0;
                    boolean keyStored = false;
                    while (keyAttempts < 4 && !keyStored) {
                        try {
                            // The key's ID is the user certificate's history name, the same form
                            // that deleteOldestKey and loadKeysFromToken parse.
                            this.pkcs11.addDecryptionKey(this.session, x509CertificateWrapper.getHistoryName().getBytes(), stripPadding(rsaPrivateKey.getModulus().toByteArray()), rsaPrivateKey.getPublicExponent().toByteArray(), stripPadding(rsaPrivateKey.getPrivateExponent().toByteArray()), stripPadding(rsaPrivateKey.getPrimeP().toByteArray()), stripPadding(rsaPrivateKey.getPrimeQ().toByteArray()), stripPadding(rsaPrivateKey.getPrimeExponentP().toByteArray()), stripPadding(rsaPrivateKey.getPrimeExponentQ().toByteArray()), stripPadding(rsaPrivateKey.getCrtCoefficient().toByteArray()));
                            keyStored = true;
                        }
                        catch (Exception ex) {
                            this.deleteOldestKey(this.pkcs11, this.session, true);
                            ++keyAttempts;
                            keyMessage = ex.getMessage();
                        }
                    }
                    if (!keyStored) {
                        throw new UserFatalException("New decryption key could not be stored: " + keyMessage);
                    }
                    this.wipeBytes(keyData);
                    keyData = null;
                    final long certificateHandle = this.pkcs11.getCertificateHandle(this.session, "User Certificate");
                    this.pkcs11.destroyObject(this.session, certificateHandle);
                    final Name subjectDN = (Name)this.userCertificate.getSubjectDN();
                    int certificateAttempts = 0;
                    String certificateMessage = null;
                    boolean certificateStored = false;
                    while (certificateAttempts < 4 && !certificateStored) {
                        try {
                            this.pkcs11.setCertificate(this.session, "User Certificate", subjectDN.getEncoded(), this.userCertificate.getEncoded());
                            certificateStored = true;
                        }
                        catch (Exception ex) {
                            this.deleteOldestKey(this.pkcs11, this.session, true);
                            ++certificateAttempts;
                            certificateMessage = ex.getMessage();
                        }
                    }
                    if (!certificateStored) {
                        throw new UserFatalException("New user certificate could not be stored: " + certificateMessage);
                    }
                }
                catch (Exception ex) {
                    this.wipeBytes(keyData);
                    keyData = null;
                    throw new UserFatalException("Could not set decryption key or user certificate: " + ex.getMessage());
                }
            }
            try {
                final long certificateHandle = this.pkcs11.getCertificateHandle(this.session, "CA Certificates");
                final byte[] storedCertificate = this.pkcs11.getCertificate(this.session, certificateHandle);
                final byte[] encoded = this.caCertificate.getEncoded();
                boolean same = true;
                if (storedCertificate.length != encoded.length) {
                    same = false;
                }
                // Byte-by-byte comparison; a length mismatch has already marked the two as
                // different.
                for (int i = 0; same == true && i < encoded.length; ++i) {
                    if (storedCertificate[i] != encoded[i]) {
                        same = false;
                    }
                }
                // The new certificate is created before the old handle is destroyed, so a failed
                // create leaves the stored one in place and ends in the catch below.
                if (!same) {
                    final Name subjectDN = (Name)this.caCertificate.getSubjectDN();
                    this.pkcs11.setCertificate(this.session, "CA Certificates", subjectDN.getEncoded(), this.caCertificate.getEncoded());
                    this.pkcs11.destroyObject(this.session, certificateHandle);
                }
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not store the certificates!");
            }
            // The root certificate is compared and replaced only when one was set.
            if (this.rootCertificate != null) {
                try {
                    final long certificateHandle = this.pkcs11.getCertificateHandle(this.session, "ROOT CA");
                    final byte[] storedCertificate = this.pkcs11.getCertificate(this.session, certificateHandle);
                    final byte[] encoded = this.rootCertificate.getEncoded();
                    boolean same = true;
                    if (storedCertificate.length != encoded.length) {
                        same = false;
                    }
                    for (int i = 0; same == true && i < encoded.length; ++i) {
                        if (storedCertificate[i] != encoded[i]) {
                            same = false;
                        }
                    }
                    if (!same) {
                        final Name subjectDN = (Name)this.rootCertificate.getSubjectDN();
                        this.pkcs11.setCertificate(this.session, "ROOT CA", subjectDN.getEncoded(), this.rootCertificate.getEncoded());
                        this.pkcs11.destroyObject(this.session, certificateHandle);
                    }
                }
                catch (Exception ex) {
                    throw new UserFatalException("Could not store the Root CA!");
                }
            }
            // The session is closed on success as well, so the next commit needs another
            // beginWrite.
            this.pkcs11.closeSession(this.session);
        }
        catch (UserFatalException ex) {
            this.pkcs11.closeSession(this.session);
            throw ex;
        }
    }
    
    /**
     * Create/recover commit. It writes every token object from scratch (salt, path, user,
     * HasAuxProf, Protected, Options, Certificate History, Password Token and all certificates),
     * writes the whole .apf when auxEnabled, and then adds the decryption keys newest first. Every
     * decryption key must be a software key, because each one is unmasked from its stored bytes.
     */
    private void writeAllToToken() throws UserFatalException {
        // Without createNew, only the current encryption key is kept, named after the user
        // certificate's history name.
        if (!this.createNew) {
            this.decryptionKeys = new PrivateKey[1];
            this.historyNames = new String[1];
            final String historyName = new X509CertificateWrapper(this.userCertificate).getHistoryName();
            this.decryptionKeys[0] = this.encryptionKey;
            this.historyNames[0] = historyName;
            this.keyCount = 1;
        }
        else {
            // The signing certificate's history entry is dropped so that no key under that name is
            // written as a decryption key.
            this.removeCertificate(this.signingCertificate);
            this.sortKeysByIndex();
        }
        try {
            // Six random bytes give an 8-character Base64 salt.
            final String salt = this.generateRandomString(6);
            this.pkcs11.setStringObject(this.session, false, "Entrust Salt", salt);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new UserFatalException("Could not generate Entrust Salt value:" + ex.getMessage());
        }
        this.pkcs11.setStringObject(this.session, false, "Entrust Path", this.entrustPath);
        this.pkcs11.setStringObject(this.session, false, "Entrust User", this.entrustUser);
        // saveToToken later reads this flag and changes it to 1 when it appends to the profile.
        if (this.auxEnabled) {
            this.pkcs11.setStringObject(this.session, true, "HasAuxProf", "1");
        }
        else {
            this.pkcs11.setStringObject(this.session, true, "HasAuxProf", "0");
        }
        this.pkcs11.setStringObject(this.session, true, "Protected", this.passwordHistory);
        String joinedOptions = new String();
        for (int i = 0; i < this.options.size(); ++i) {
            joinedOptions = new StringBuffer(String.valueOf(joinedOptions)).append((String)this.options.elementAt(i)).toString();
            if (i != this.options.size() - 1) {
                joinedOptions = new StringBuffer(String.valueOf(joinedOptions)).append('\n').toString();
            }
        }
        this.pkcs11.setStringObject(this.session, true, "Options", joinedOptions);
        final X509CertificateWrapper x509CertificateWrapper = new X509CertificateWrapper(this.userCertificate);
        this.pkcs11.setStringObject(this.session, true, "Certificate History", x509CertificateWrapper.getHistoryName());
        final String passwordToken = "Protection=" + this.m_protectionLen + '\n' + "Profile Version=" + this.profileVersion + '\n';
        this.pkcs11.setStringObject(this.session, true, "Password Token", passwordToken);
        final Name signingSubject = (Name)this.signingCertificate.getSubjectDN();
        try {
            this.pkcs11.setCertificate(this.session, "Signing Certificate", signingSubject.getEncoded(), this.signingCertificate.getEncoded());
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not set verification certificate: " + ex.getMessage());
        }
        try {
            final Name userSubject = (Name)this.userCertificate.getSubjectDN();
            this.pkcs11.setCertificate(this.session, "User Certificate", userSubject.getEncoded(), this.userCertificate.getEncoded());
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not store encryption certificate!");
        }
        try {
            final Name caSubject = (Name)this.caCertificate.getSubjectDN();
            this.pkcs11.setCertificate(this.session, "CA Certificates", caSubject.getEncoded(), this.caCertificate.getEncoded());
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not store the CA certificate!");
        }
        if (this.rootCertificate != null) {
            try {
                final Name rootSubject = (Name)this.rootCertificate.getSubjectDN();
                this.pkcs11.setCertificate(this.session, "ROOT CA", rootSubject.getEncoded(), this.rootCertificate.getEncoded());
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not store the root CA cert.");
            }
        }
        // Runs in both branches; in the createNew branch the arrays were already filtered and
        // sorted above.
        this.removeCertificate(this.signingCertificate);
        this.sortKeysByIndex();
        final byte[][] keyData = new byte[this.decryptionKeys.length][];
        final RSAPrivateKey[] rsaKeys = new RSAPrivateKey[this.decryptionKeys.length];
        for (int j = 0; j < this.decryptionKeys.length; ++j) {
            // Every key is unmasked and parsed before the .apf or any decryption key is written,
            // so a bad key stops the commit here.
            keyData[j] = this.unmaskKey((EntrustPrivateKey)this.decryptionKeys[j]);
            try {
                rsaKeys[j] = new RSAPrivateKey(keyData[j]);
            }
            catch (InvalidKeyException ex) {
                throw new UserFatalException("Could not store private keys: " + ex.getMessage());
            }
        }
        // The .apf is built complete in memory and written in one stream, replacing any existing
        // file.
        if (this.auxEnabled) {
            final IniFile ini = new IniFile();
            ini.putInt("Password Token", "Protection", this.m_protectionLen);
            ini.putInt("Password Token", "Profile Version", this.profileVersion);
            ini.putString("Password Token", "MAC Algorithm", this.m_protectionAlg);
            ini.putInt("Password Token", "HashCount", this.m_hashCount);
            int index = 1;
            for (int k = 0; k < this.decryptionKeys.length; ++k) {
                try {
                    if (!(this.decryptionKeys[k] instanceof EntrustPrivateKey)) {
                        throw new UserFatalException("Encryption key is not an EntrustPrivate key!");
                    }
                    // Keys are derived once, on the first entry, and all entries share them.
                    if (k == 0) {
                        try {
                            this.deriveKeys(this.auxProtSecret, this.m_protectionLen, this.m_hashCount, this.m_protectionAlg);
                        }
                        catch (Exception ex) {
                            throw new UserFatalException("Could not generate symmetric keys used to store data in the apf file!");
                        }
                    }
                    final String entry = this.encryptEntry(keyData[k], "Private Keys", "Key" + new Integer(index).toString());
                    ini.putString("Private Keys", "&Key" + new Integer(index).toString(), entry);
                    ++index;
                }
                catch (Exception ex) {
                    for (int l = 0; l < keyData.length; ++l) {
                        this.wipeBytes(keyData[l]);
                        keyData[l] = null;
                    }
                    throw new UserFatalException("Could not set decryption key or user certificate: " + ex.getMessage());
                }
            }
            // Names are numbered to match the keys (Name1 with Key1), and KeyCount equals the
            // number of names.
            for (int nameIndex = 1; nameIndex <= this.historyNames.length; ++nameIndex) {
                String encryptEntry;
                try {
                    encryptEntry = this.encryptEntry(this.historyNames[nameIndex - 1].getBytes(), "Certificate History", "Name" + new Integer(nameIndex));
                }
                catch (Exception ex) {
                    throw new UserFatalException("Could not set certificate history: " + ex.getMessage());
                }
                ini.putString("Certificate History", "&Name" + new Integer(nameIndex), encryptEntry);
            }
            ini.putInt("Private Keys", "KeyCount", this.historyNames.length);
            FileOutputStream fileOutputStream = null;
            if (this.entrustPath.length() > 0 && this.entrustPath.charAt(this.entrustPath.length() - 1) != '\\') {
                this.entrustPath = new StringBuffer(String.valueOf(this.entrustPath)).append('\\').toString();
            }
            try {
                fileOutputStream = new FileOutputStream(String.valueOf(this.entrustPath) + this.entrustUser + ".apf");
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not create apf file!");
            }
            ini.writeStream(fileOutputStream);
        }
        int storedCount = 0;
        try {
            // Newest keys first; once at least one is stored, later failures are ignored.
            for (int i = 0; i < this.decryptionKeys.length; ++i) {
                // Example: indices 1, 2, 3 are stored in the order 3, 2, 1; if storing 1 fails,
                // two keys are kept and no error is raised.
                final String historyName = this.historyNames[this.historyNames.length - i - 1];
                final RSAPrivateKey rsaPrivateKey = rsaKeys[rsaKeys.length - i - 1];
                this.pkcs11.addDecryptionKey(this.session, historyName.getBytes(), stripPadding(rsaPrivateKey.getModulus().toByteArray()), rsaPrivateKey.getPublicExponent().toByteArray(), stripPadding(rsaPrivateKey.getPrivateExponent().toByteArray()), stripPadding(rsaPrivateKey.getPrimeP().toByteArray()), stripPadding(rsaPrivateKey.getPrimeQ().toByteArray()), stripPadding(rsaPrivateKey.getPrimeExponentP().toByteArray()), stripPadding(rsaPrivateKey.getPrimeExponentQ().toByteArray()), stripPadding(rsaPrivateKey.getCrtCoefficient().toByteArray()));
                ++storedCount;
            }
        }
        catch (Exception ex) {
            if (storedCount == 0) {
                throw new UserFatalException("Could not store decryption keys on the token: " + ex.getMessage());
            }
        }
    }
    
    /**
     * If writeAllToToken throws a UserFatalException, every object in the session is destroyed to
     * undo the partial write, ignoring cleanup errors, and the session is logged out and closed
     * before the rethrow. Success also logs out and closes, and both paths clear loggedIn.
     */
    private void writeAndLogout() throws UserFatalException {
        try {
            this.writeAllToToken();
        }
        catch (UserFatalException ex) {
            try {
                this.destroyAllObjects();
            }
            catch (Exception ignored) {}
            this.loggedIn = false;
            this.pkcs11.logout(this.session);
            this.pkcs11.closeSession(this.session);
            throw ex;
        }
        this.loggedIn = false;
        this.pkcs11.logout(this.session);
        this.pkcs11.closeSession(this.session);
    }
    
    /**
     * Picks the path set by beginWrite: a full write with logout, or an incremental update. Both
     * leave the session closed.
     */
    synchronized void commit() throws UserFatalException {
        if (this.writing) {
            this.writeAndLogout();
        }
        else {
            this.saveToToken();
        }
    }
    
    public void setName(final String name) {
    }
    
    private void setHashCount(final int m_hashCount) {
        this.m_hashCount = m_hashCount;
    }
    
    private void setProtectionLength(final int m_protectionLen) {
        this.m_protectionLen = m_protectionLen;
    }
    
    private void setProtectionAlgorithm(final String m_protectionAlg) {
        this.m_protectionAlg = m_protectionAlg;
    }
    
    /**
     * Closes the write session and ignores any error, for example when it is already closed.
     */
    void closeSessionQuietly() {
        try {
            this.pkcs11.closeSession(this.session);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Encodes SEQUENCE { INTEGER count, SEQUENCE OF OCTET STRING hashes } with the ASN.1 library,
     * Base64-encodes it, wraps it with PEMString and prefixes pwHistory=. Both commit paths store
     * the result as the Protected object.
     */
    void setPasswordHistory(final int count, final ByteArray[] hashes) throws UserFatalException {
        // Big-endian 4-byte encoding of the count.
        final byte[] countBytes = new byte[4];
        int remaining = count;
        // Trace for 300: step 0 puts 300 mod 256 = 44 in the last byte and leaves 256; step 1
        // takes 256 mod 65536 = 256 and stores 256/256 = 1; the other bytes are 0, giving 00 00 01
        // 2C.
        for (int i = 0; i < 4; ++i) {
            final int digit = remaining % (int)Math.pow(256.0, i + 1);
            remaining -= digit;
            countBytes[3 - i] = (byte)(digit / Math.pow(256.0, i));
        }
        final ConstructedType history = new SEQUENCE();
        final BigInteger countValue = new BigInteger(countBytes);
        history.addComponent(new INTEGER(countValue));
        final ConstructedType hashSequence = new SEQUENCE();
        new OCTET_STRING();
        for (int j = 0; j < hashes.length; ++j) {
            hashSequence.addComponent(new OCTET_STRING(hashes[j].getArray()));
        }
        history.addComponent(hashSequence);
        ASN1 asn1 = null;
        try {
            asn1 = new ASN1(history);
            final String encoded = new String(Util.Base64Encode(asn1.toByteArray()));
            final PEMString pemString = new PEMString(encoded);
            this.passwordHistory = "pwHistory=" + pemString.getPemString();
        }
        catch (Exception ex) {
            throw new UserFatalException("Could not set password history token: " + ex.getMessage());
        }
    }
    
    /**
     * Kept by reference; both commit paths read it as a Vector of Strings.
     */
    void setOptions(final Vector options) {
        this.options = options;
    }
    
    /**
     * Replaces the history names, which must stay index-aligned with the keys given to
     * setDecryptionKeys.
     */
    void setHistoryNames(final String[] historyNames, final int count) throws UserFatalException {
        this.historyNames = historyNames;
    }
    
    void setUserCertificate(final X509Certificate userCertificate) throws CertificateException {
        this.userCertificate = userCertificate;
    }
    
    void setSigningCertificate(final X509Certificate signingCertificate) throws CertificateException {
        this.signingCertificate = signingCertificate;
    }
    
    /**
     * In writeAllToToken's createNew branch, each of these keys must be a software key, because it
     * is unmasked there.
     */
    void setDecryptionKeys(final PrivateKey[] decryptionKeys, final int count) throws KeyException {
        this.decryptionKeys = decryptionKeys;
    }
    
    void setKeyCount(final int keyCount) {
        this.keyCount = keyCount;
    }
    
    /**
     * The key's class decides what saveToToken does: only a software EntrustPrivateKey is copied
     * onto the token.
     */
    void setSigningKey(final PrivateKey signingKey) throws KeyException {
        this.signingKey = signingKey;
    }
    
    void setRootCertificate(final X509Certificate rootCertificate) throws CertificateException {
        this.rootCertificate = rootCertificate;
    }
    
    void setCaCertificate(final X509Certificate caCertificate) throws CertificateException {
        this.caCertificate = caCertificate;
    }
    
    void setAuxProfileName(final String name) throws UserFatalException {
    }
    
    void setOptionsMac(final Vector vector) throws UserFatalException {
    }
    
    void setCrc(final int mode) {
    }
    
    void setDescription(final String description) {
    }
    
    void setProfileVersion(final int profileVersion) {
        this.profileVersion = profileVersion;
    }
    
    /**
     * First update-mode setup. Each setting the constructor supplied is checked against the
     * vector's profile value, and a mismatch sets settingsChanged. A setting left unset is taken
     * from the vector, with defaults of CAST5/128 and hash count 2. The method then reads
     * AuxProtSecret from the token, rewrites the .apf under the new settings if needed, and opens
     * the write session.
     */
    private void loadSettings(final Vector vector) throws UserFatalException {
        if (this.m_protectionAlg != null) {
            final String storedAlgorithm = (String)vector.elementAt(5);
            // A missing stored algorithm also counts as a change.
            if (storedAlgorithm == null || !this.m_protectionAlg.equals(storedAlgorithm)) {
                this.settingsChanged = true;
            }
        }
        else {
            this.m_protectionAlg = (String)vector.elementAt(5);
            this.m_protectionLen = (Integer)vector.elementAt(6);
            if (this.m_protectionAlg == null) {
                this.m_protectionAlg = "pbeWithSHA1AndCAST5-CBC";
                this.m_protectionLen = 128;
            }
        }
        // Example: a constructor hash count of 0 with a stored 3 adopts 3, while a constructor 5
        // with a stored 3 forces a rewrite.
        if (this.m_hashCount != 0) {
            if (this.m_hashCount != ((Integer)vector.elementAt(7)).intValue()) {
                this.settingsChanged = true;
            }
        }
        else {
            this.m_hashCount = (Integer)vector.elementAt(7);
            if (this.m_hashCount == 0) {
                this.m_hashCount = 2;
            }
        }
        if (this.entrustPath != null) {
            // Compared exactly. The constructor drops a trailing backslash, so a stored path that
            // keeps one registers as a change.
            final String storedPath = (String)vector.elementAt(8);
            if (storedPath == null || !this.entrustPath.equals(storedPath)) {
                this.settingsChanged = true;
            }
        }
        else {
            this.entrustPath = (String)vector.elementAt(8);
        }
        if (this.entrustUser != null) {
            final String storedUser = (String)vector.elementAt(9);
            if (storedUser == null || !this.entrustUser.equals(storedUser)) {
                this.settingsChanged = true;
            }
        }
        else {
            this.entrustUser = (String)vector.elementAt(9);
        }
        this.slotId = (Long)vector.elementAt(2);
        final PKCS11LibraryConnection connection = (PKCS11LibraryConnection)vector.elementAt(3);
        final Long sessionValue = (Long)vector.elementAt(4);
        this.pkcs11 = connection.getJNIPKCS11();
        final JNIPKCS11 jnipkcs11 = this.pkcs11;
        final long sessionHandle = sessionValue;
        // The secret is read through the caller's session before rewriteProfile needs it for
        // deriveKeys.
        final long byteArrayHandle = jnipkcs11.getByteArrayHandle(sessionHandle, true, "AuxProtSecret");
        this.auxProtSecret = this.pkcs11.getByteArrayObject(sessionHandle, byteArrayHandle);
        if (this.settingsChanged) {
            if (this.entrustPath == null || this.entrustUser == null) {
                throw new UserFatalException("Entrust path and entrust user must be set, otherwise the apfcan't be written!");
            }
            final String oldAlgorithm = (String)vector.elementAt(5);
            final int oldProtectionLen = (Integer)vector.elementAt(6);
            final int oldHashCount = (Integer)vector.elementAt(7);
            final String oldPath = (String)vector.elementAt(8);
            final String oldUser = (String)vector.elementAt(9);
            try {
                this.rewriteProfile(this.m_protectionAlg, oldAlgorithm, this.m_protectionLen, oldProtectionLen, this.m_hashCount, oldHashCount, this.entrustPath, oldPath, this.entrustUser, oldUser);
            }
            catch (Exception ex) {
                throw new UserFatalException("Could not rewrite auxiliary profile with new settings: " + ex.getMessage());
            }
        }
        // The write session is opened last; saveToToken uses it and then closes it.
        this.session = this.pkcs11.openSession(this.slotId, true);
    }
    
    /**
     * Create/recover setup. It requires both path and user, fills in the default algorithm and
     * hash count, and opens the write session. It then creates a fresh random profile secret, kept
     * in auxProtSecret and stored on the token as AuxProtSecret.
     */
    private void initializeNew(final Vector vector) throws UserFatalException {
        if (this.entrustUser == null || this.entrustPath == null) {
            throw new UserFatalException("The auxiliary profile name and the entrust path have to be set when credentials are created or recovered!");
        }
        if (this.m_protectionAlg == null) {
            this.m_protectionAlg = "pbeWithSHA1AndCAST5-CBC";
            this.m_protectionLen = 128;
        }
        if (this.m_hashCount == 0) {
            this.m_hashCount = 2;
        }
        this.slotId = (Long)vector.elementAt(2);
        this.pkcs11 = ((PKCS11LibraryConnection)vector.elementAt(3)).getJNIPKCS11();
        this.session = this.pkcs11.openSession(this.slotId, true);
        String secret = null;
        try {
            secret = this.generateRandomString(16);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new UserFatalException("Could not generate auxiliary profile protected secret!");
        }
        // The bytes of the Base64 text, not the 16 random bytes, are the secret that deriveKeys
        // hashes.
        this.auxProtSecret = secret.getBytes();
        this.pkcs11.setStringObject(this.session, true, "AuxProtSecret", secret);
    }
    
    /**
     * The mode at vector index 0 decides the path: 6 and 7 start a full write, 2 and 4 an update.
     * The first update call loads settings and opens the session; later calls only reopen it,
     * since commit closes it. Any other mode is refused.
     */
    void beginWrite(final Vector vector, final PrivateKey encryptionKey) throws UserFatalException {
        this.encryptionKey = encryptionKey;
        final int mode = (Integer)vector.elementAt(0);
        if (mode == 6 || mode == 7) {
            this.writing = true;
            this.initializeNew(vector);
        }
        else {
            if (mode != 2 && mode != 4) {
                throw new UserFatalException("Credentials read with the used CredentialReader can't be written with that CredentialWriter!");
            }
            if (!this.profileLoaded) {
                this.writing = false;
                this.loadSettings(vector);
                this.profileLoaded = true;
                return;
            }
            this.session = this.pkcs11.openSession(this.slotId, true);
        }
    }
    
    void setCreateNew(final boolean createNew) {
        this.createNew = createNew;
    }
    
    /**
     * Turns .apf writing on or off; the constructor leaves it on.
     */
    public void createAuxProfile(final boolean auxEnabled) {
        this.auxEnabled = auxEnabled;
    }
    
    void checkPassword(final User user, final SecureStringBuffer password) throws CertificateException, UserBadPasswordException {
    }
    
    /**
     * Sets the initial flags and the requested settings. A null protectionAlg or a zero hashCount
     * leaves that field unset, so loadSettings or initializeNew can take the profile's value or a
     * default.
     */
    TokenCredentialWriter(final String path, final String entrustUser, final String protectionAlg, final int hashCount) throws NoSuchAlgorithmException, UserFatalException {
        this.settingsChanged = false;
        this.writing = false;
        this.keysGenerated = false;
        this.auxEnabled = true;
        this.createNew = true;
        this.loggedIn = true;
        this.profileLoaded = false;
        String entrustPath = path;
        // Kept without a trailing backslash; for example, C:\keys\ becomes C:\keys.
        if (entrustPath != null && entrustPath.length() > 0 && entrustPath.charAt(entrustPath.length() - 1) == '\\') {
            entrustPath = entrustPath.substring(0, entrustPath.length() - 1);
        }
        this.entrustPath = entrustPath;
        this.entrustUser = entrustUser;
        // Each known algorithm fixes its key length: CAST5 128, DES 64, triple DES 192 and IDEA
        // 128 bits. Any other name leaves the length at 0 and is rejected below.
        if (protectionAlg != null) {
            this.m_protectionAlg = protectionAlg;
            if (protectionAlg.equals("pbeWithSHA1AndCAST5-CBC")) {
                this.m_protectionLen = 128;
            }
            if (protectionAlg.equals("pbeWithSHA1AndDES-CBC")) {
                this.m_protectionLen = 64;
            }
            if (protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
                this.m_protectionLen = 192;
            }
            if (protectionAlg.equals("pbeWithSHA1AndIDEA-CBC")) {
                this.m_protectionLen = 128;
            }
            if (this.m_protectionLen == 0) {
                throw new NoSuchAlgorithmException("Invalid algorithm: " + protectionAlg);
            }
        }
        if (hashCount != 0) {
            this.m_hashCount = hashCount;
        }
    }
}
