/*
 * Puts a user's credentials onto a PKCS#11 token through the JNIPKCS11 wrapper and, when
 * hasAuxProfile is set, also seals the decryption keys and certificate history into a user-named
 * .apf file in the profile directory. beginWrite decrypts the token password from the credential
 * vector with the encryption key. It may initialize the token or change its PIN, then logs in as
 * user, clears old objects unless the token was just initialized, and stores a fresh random
 * secret. writeToToken, run by commit, turns the setter values, the password history and that
 * secret into token objects and apf entries. On a UserFatalException, commit destroys the
 * session's objects before logging out. Every step communicates only through the instance fields,
 * so one writer serves one write.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.PasswordException;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.TokenInfo;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.MaskedPrivateKey;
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
import iaik.security.random.SecRandom;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.spec.IvParameterSpec;

/**
 * Writes a profile's keys, certificates and settings as objects on a PKCS#11 token and,
 * optionally, to an .apf auxiliary file. Calls are expected in this order: a constructor, the
 * setters, beginWrite (which opens and logs in the session), setPasswordHistory, then
 * commit. Methods marked noop exist only to satisfy CredentialWriter2.
 */
final class PKCS11CredentialWriter extends CredentialWriter2 {

    /**
     * True selects the path in writeToToken that keeps the supplied key history; false keeps only
     * the key given to beginWrite.
     */
    private boolean isNew = true;
    /**
     * When true, writeToToken writes the apf file and stores "1" in the HasAuxProf object,
     * otherwise "0".
     */
    private boolean hasAuxProfile = true;
    /**
     * Cleared at the start of writeToToken's writes and never set again, so isOpen turns false
     * once a write has been attempted.
     */
    private boolean unwritten = true;
    /**
     * These defaults apply only in beginWrite for credential types 1 and 5, and only where the
     * constructor left the algorithm null or the hash count 0.
     */
    protected static final int DEFAULT_HASH_COUNT = 2;
    protected static final int DEFAULT_PROTECTION_LEN = 128;
    protected static final String DEFAULT_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    /**
     * The three protection fields are filled by deriveProtectionKeys from auxProtSecret and read
     * by sealProtectedValue; until then they are null and sealing throws.
     */
    protected SecretKey m_protectionKey; //encrypting values
    protected SecretKey m_tamperKey; //MAC'ing values
    protected java.security.spec.AlgorithmParameterSpec m_protectionParms; //CBC init vector for encrypting
    private String path; // path of profile
    private String tokenLabel; // label of token with which it is about to be initialized, when SO pin is inserted
    private SecureStringBuffer newPin; // new pin for token
    private SecureStringBuffer oldPin; // current pin for token
    private SecureStringBuffer soPin; // SO pin of token
    private long sessionHandle; // session handle retrieved when logging in
    private long slotId;  // nr of slot containing the token-to-be-written-to
    private JNIPKCS11 pkcs11; //interface for the JNI wrapper
    /**
     * Built by setPasswordHistory as "pwHistory=" plus a PEM string and stored on the token as the
     * "Protected" object.
     */
    private String protectedHistory;
    /**
     * Stays null unless beginWrite reads one from a type 0 or 3 credential; writeToToken then
     * generates it.
     */
    private String salt;  // salt stored on the token: 6 Base64 encoded random Bytes
    private String auxProtSecret; //secret for aux profile decryption keys: 16 Base64 encoded random bytes
    private String user; // user name
    /**
     * Each element must be a String; writeToToken joins them with newlines.
     */
    private java.util.Vector options;
    /**
     * Parallel to privateKeys; each entry must hold a comma followed by a decimal number, which
     * parseIntAfterComma reads for sorting.
     */
    private String [] historyNames;
    private X509Certificate userCertificate;
    private X509Certificate signingCertificate;
    private java.security.PrivateKey userKey;
    /**
     * Every element must be a MaskedPrivateKey holding an RSA key, since writeToToken casts and
     * parses each one as RSA.
     */
    private java.security.PrivateKey [] privateKeys;
    private int keyCount;
    private java.security.PrivateKey signingKey;
    private X509Certificate rootCertificate;
    private X509Certificate caCertificate;
    byte reserved[];
    /**
     * Zero means not yet chosen; configureProtection or beginWrite fills it in.
     */
    protected int m_hashCount;
    protected int m_protectionLen;
    protected String m_protectionAlg;
    /**
     * Written both into the token's Password Token object and into the apf Password Token section.
     */
    private int profileVersion;

    void destroyKeys()
    {/* noop in PKCS11CredentialWriter*/}

    void setSilent(boolean silent) throws UserFatalException
    {/* noop in PKCS11CredentialWriter*/}

    public void setName(String name)
    {/* noop in PKCS11CredentialWriter*/}


    /**
     * Returns null, as do prepareSigningKey and generateSigningKeyPair; this writer hands no key
     * material back to callers.
     */
    Object [] loadKeysForRead(java.util.Vector answers) throws UserFatalException
    {
        return null;
    }

    Object [] prepareSigningKey(java.util.Vector answers, X509Certificate cert) throws UserFatalException
    {
        return null;
    }

    java.security.KeyPair generateSigningKeyPair(java.util.Vector answers, X509Certificate userCert) throws UserFatalException
    {
        return null;
    }

    void changePin(java.util.Vector answers, SecureStringBuffer newpin, SecureStringBuffer finalpin)
    throws UserFatalException
    {/* noop in PKCS11CredentialWriter*/ }

    private void setHashCount(int hashCount)
    {
        m_hashCount = hashCount;
        return;
    }

    private void setProtectionLen(int protectionLen)
    {
        m_protectionLen = protectionLen;
        return;
    }

    private void setProtectionAlg(String protectionAlg)
    {
        m_protectionAlg = protectionAlg;
        return;
    }

    // destroy all objects of the current session
    private void destroyAllObjects() throws UserFatalException
    {
        long [] objHandles = pkcs11.getAllObjectHandles(sessionHandle);
        if (objHandles != null)
            for(int i = 0; i < objHandles.length; i++) {
                // Each failure is swallowed, so one object the token refuses to delete does not
                // stop the loop; such objects stay on the token.
                try
                {
                    pkcs11.destroyObject(sessionHandle, objHandles[i]);
                }
                catch (Exception e)
                {
                    // object can not be deleted, ignore
                }
            }
        else
            return;
    }

    // get the real private key of this one, which is masked
    private byte [] unmaskKeyBytes(MaskedPrivateKey pk)
    {
        // The result is the plain key encoding that writeToToken parses as an RSA or DSA key; the
        // caller owns it and must wipe it. Any exception yields null.
        byte [] keyBytes = null;
        byte [] derivationData = null;
        byte [] retval = null;
        byte [] maskedKeyBytes = null;
        byte [] mask = null;
        try
        {
            keyBytes = pk.getKeyBytes();

            // the first 17 bytes are the data for deriving the mask,
            // the rest is the masked key
            final int derivationDataLength = 17;
            derivationData = new byte[derivationDataLength];
            // A key encoding shorter than 17 bytes gives a negative array size here; the exception
            // is caught and the method returns null.
            maskedKeyBytes = new byte[keyBytes.length-derivationDataLength];

            // get derivation data and masked key
            System.arraycopy(keyBytes, 0, derivationData, 0, derivationDataLength);
            System.arraycopy(keyBytes, derivationDataLength, maskedKeyBytes, 0, maskedKeyBytes.length);

            // the mask is derived by hashing the derivation data
            ExtendedHasher hasher = new ExtendedHasher();
            hasher.setInput(derivationData);

            retval = new byte[maskedKeyBytes.length];
            // One mask byte is requested per masked key byte, so a 617-byte encoding yields 17
            // derivation bytes, a 600-byte mask and a 600-byte key.
            mask = hasher.getOutput(maskedKeyBytes.length, 1);
            for(int unmask = 0; unmask < maskedKeyBytes.length; unmask++)
                retval[unmask] = (byte) ((mask[unmask]&0xFF) ^ (maskedKeyBytes[unmask]&0xFF));

            // All intermediate buffers are zeroed so that only retval still holds plaintext key
            // bytes.
            hasher.wipe(); // wipe the hasher
            wipeBytes(keyBytes);
            keyBytes = null;
            wipeBytes(maskedKeyBytes);
            maskedKeyBytes = null;
            wipeBytes(derivationData);
            derivationData = null;
            wipeBytes(mask);
            mask = null;

            return retval;
        }
        catch (Exception e)
        {
            // Some of these buffers may still be null when the exception hits; wipeBytes ignores
            // null, so the same clean-up serves every failure point.
            wipeBytes(keyBytes);
            keyBytes = null;
            wipeBytes(maskedKeyBytes);
            maskedKeyBytes = null;
            wipeBytes(derivationData);
            derivationData = null;
            wipeBytes(mask);
            mask = null;
            return null;
        }
    }

    /**
     * Returns the number after the first comma, so "Cert,3" gives 3. A missing comma throws
     * NoSuchElementException and a non-numeric token throws NumberFormatException, both unchecked.
     */
    private int parseIntAfterComma(String s)
    {
        java.util.StringTokenizer st = new java.util.StringTokenizer(s, ",");
        st.nextToken();
        return new Integer(st.nextToken()).intValue();
    }

    // historyNames names end with corresponding numbers
    private void sortKeysByNumber()
    {
        // Each key's target slot is the count of entries with a smaller number, so numbers 5, 2, 9
        // land in slots 1, 0, 2. Numbers must be distinct: equal numbers share a slot, the later
        // entry overwrites the earlier and another slot stays null. historyNames must be at least
        // as long as privateKeys.
        PrivateKey [] privateKeysOut = new PrivateKey[privateKeys.length];
        String [] historyNamesOut = new String[privateKeys.length];

        // put the keys in order of their history numbers
        for(int ndx1 = 0; ndx1 < privateKeys.length; ndx1++)
        {
            int targetNum = 0;
            int myNum = parseIntAfterComma(historyNames[ndx1]);
            for(int ndx2 = 0; ndx2 < privateKeys.length; ndx2++)
                if (myNum > parseIntAfterComma(historyNames[ndx2]))
                    targetNum++;
            privateKeysOut[targetNum] = privateKeys[ndx1];
            historyNamesOut[targetNum] = historyNames[ndx1];
        }

        // copy arrays
        privateKeys = privateKeysOut;
        historyNames = historyNamesOut;

    }

    // remove historyName entry of certificate from privateKeys and historyNames
    private void removeHistoryEntry(X509Certificate xcert)
    {
        // writeToToken passes the signing certificate here, so a history entry under that
        // certificate's name is dropped before the decryption keys are stored.
        X509CertificateWrapper wcert = new X509CertificateWrapper(xcert);
        String historyName = wcert.getHistoryName();

        // check if this cert is in the history
        boolean found = false;
        for(int i = 0; i <historyNames.length; i++)
        if (historyName.compareTo(historyNames[i]) == 0)
            found = true;
        // With no match both arrays are left unchanged.
        if (!found) return;

        // create new, smaller arrays
        PrivateKey [] privateKeysOut = new PrivateKey[historyNames.length-1];
        String [] historyNamesOut = new String[historyNames.length-1];
        int j = 0;
        // Keys and names are dropped at the same index, so privateKeys must be at least as long as
        // historyNames. If the name occurs twice, both copies are skipped and the last slot of
        // each new array stays null.
        for(int i = 0; i < historyNames.length; i++)
        if (historyName.compareTo(historyNames[i]) != 0)
        {
            privateKeysOut[j] = privateKeys[i];
            historyNamesOut[j] = historyNames[i];
            j++;
        }
        privateKeys = privateKeysOut;
        historyNames = historyNamesOut;
    }

    // byte-wise array comparison
    private boolean bytesEqual(byte [] b1, byte [] b2)
    {
        // Two nulls compare unequal, as does null against any array.
        if (b1 == null || b2 == null)
            return false;
        if (b1.length != b2.length)
            return false;
        for(int i = 0; i < b1.length; i++)
        if (b1[i] != b2[i]) return false;
        return true;
    }

    private void deriveProtectionKeys(String seed, int protectionLen, int hashCount, String protectionAlg)
    throws NoSuchAlgorithmException
    {
        // The seed's bytes come from the platform default charset, so the same seed string must be
        // hashed the same way wherever the keys are rederived.
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(seed.getBytes());

        if (protectionAlg.equals("pbeWithSHA1AndCAST5-CBC")) {
            // Key length in bytes is protectionLen/8, so 128 bits gives a 16-byte key, 192 gives
            // 24 and 64 gives 8; the IV is always 8 bytes, the block size of all four ciphers.
            m_protectionKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "CAST128");
            m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        } else if (protectionAlg.equals("pbeWithSHA1AndDES-CBC")) {
            m_protectionKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "DES");
            m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        } else if (protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
            m_protectionKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "3DES");
            m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        } else if (protectionAlg.equals("pbeWithSHA1AndIDEA-CBC")) {
            m_protectionKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "IDEA");
            m_protectionParms = new IvParameterSpec(hasher.getOutput(8, hashCount));
        } else {
            // An unknown name throws before any of the three fields is assigned.
            throw new NoSuchAlgorithmException("Unknown algorithm: "+protectionAlg);
        }

        //The 'MAC' string is used to generate a separate key for MAC'ing.
        hasher = new ExtendedHasher();
        // Appending "MAC" to the seed makes the MAC key come from different hash input than the
        // encryption key and IV.
        hasher.setInput((seed+"MAC").getBytes());

        if (protectionAlg.equals("pbeWithSHA1AndCAST5-CBC")) {
            m_tamperKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "CAST128");
            return;
        } else if (protectionAlg.equals("pbeWithSHA1AndDES-CBC")) {
            m_tamperKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "DES");
            return;
        } else if (protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
            m_tamperKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "3DES");
            return;
        } else if (protectionAlg.equals("pbeWithSHA1AndIDEA-CBC")) {
            m_tamperKey = new SecretKey(hasher.getOutput(protectionLen/8, hashCount), "IDEA");
            return;
        }
        throw new NoSuchAlgorithmException("Unknown algorithm: "+protectionAlg);
    }

    // seal a value
    private synchronized String sealProtectedValue(
        byte [] unprotectedValue,
        String section,
        String key)
    throws
        java.security.GeneralSecurityException,
        java.security.InvalidKeyException,
        java.security.NoSuchAlgorithmException,
        UserFatalException
    {
        // deriveProtectionKeys must have run first, or this fails on the null checks.
        if (m_protectionAlg == null)
            throw new UserFatalException("Protection algorithm not set!");
        if (m_tamperKey == null || m_protectionKey == null || m_protectionParms == null)
            throw new UserFatalException("The attributes are not set!");

        javax.crypto.Cipher encrypter = null;

        if (m_protectionAlg.equals("pbeWithSHA1AndCAST5-CBC")) {
            encrypter = javax.crypto.Cipher.getInstance("CAST5/CBC/PKCS5Padding");
        } else if (m_protectionAlg.equals("pbeWithSHA1AndDES-CBC")) {
            encrypter = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
        } else if (m_protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
            encrypter = javax.crypto.Cipher.getInstance("3DES/CBC/PKCS5Padding");
        } else if (m_protectionAlg.equals("pbeWithSHA1AndIDEA-CBC")) {
            encrypter = javax.crypto.Cipher.getInstance("IDEA/CBC/PKCS5Padding");
        } else {
            throw new NoSuchAlgorithmException("Unknown algorithm: "+m_protectionAlg);
        }

        // hash includes section+keyname+keyvalue
        byte [] hashInput = new byte[section.length()+key.length()+unprotectedValue.length];

        // The byte counts come from String.length(), so section and key must contain only
        // characters that encode to one byte each in the platform charset.
        System.arraycopy(section.getBytes(), 0, hashInput, 0, section.length());
        System.arraycopy(key.getBytes(), 0, hashInput, section.length(), key.length());
        System.arraycopy(unprotectedValue, 0, hashInput, section.length()+key.length(), unprotectedValue.length);

        byte [] macedValue;
        byte [] protectedValue;

        macedValue  = MacGenerator.generate(m_protectionAlg, m_tamperKey, hashInput);

        // Only the first 8 MAC bytes are appended. Example: section "Private Keys" (12 bytes), key
        // "Key1" (4) and a 600-byte value give 616 input bytes, 624 after the MAC, and 632
        // ciphertext bytes after PKCS#5 padding adds a full 8-byte block.
        protectedValue  = new byte[hashInput.length+8];
        System.arraycopy(hashInput, 0, protectedValue, 0, hashInput.length);
        System.arraycopy(macedValue, 0, protectedValue, hashInput.length, 8);

        // The key and IV are the same for every value sealed after one deriveProtectionKeys call.
        encrypter.init(javax.crypto.Cipher.ENCRYPT_MODE, m_protectionKey, m_protectionParms);

        String result = new String(Util.Base64Encode(encrypter.doFinal(protectedValue)));

        // The Base64 text is wrapped by PEMString before it goes into the ini file.
        return (new PEMString(result).getPemString());
    }

    // wipe array content
    private final void wipeBytes(byte[] array)
    {
        // Zeroes the caller's array in place, so every reference to it sees zeros afterwards.
        if (array == null)
            return;
        for(int wipe = 0; wipe < array.length; wipe++)
        array[wipe] = 0;
        array = null;
    }

    // strip the leading sign byte of an array of odd length
    private byte [] stripLeadingByte(byte [] original)
    {
        // An odd-length array loses its first byte only when that is the zero sign byte. Other
        // input is returned as the same array, not a copy.
        byte [] result;
        if (original.length%2 != 0 && original[0] == 0)
        {
            result = new byte[original.length-1];
            System.arraycopy(original, 1, result, 0, original.length-1);
            return result;
        }
        else
            return original;
    }

    // strip DER header
    private byte [] stripAsn1Header(byte [] extVal)
    {
        // Skips bytes with the high bit set, then one more byte as the tag. For input 04 16 04 14
        // and then 20 bytes, i reaches 1 and then 2, and the last 22 bytes are returned.
        int i = 0;
        while(ByteArray.toInt(extVal[i])>127) i++;
        i++;

        // long form:
        if (ByteArray.toInt(extVal[i])>127) i+=ByteArray.toInt(extVal[i])-128;
        i++;

        byte [] kid = new byte[extVal.length-i];
        System.arraycopy(extVal, i, kid, 0, extVal.length-i);
        return kid;
    }

    // retrieve subjectkeyidentifier from cert
    private byte []getSubjectKeyId(X509Certificate x509Cert)
    {

        // getExtensionValue returns null when the certificate has no such extension, and
        // stripAsn1Header then throws NullPointerException.
        byte [] extVal = x509Cert.getExtensionValue("2.5.29.14");
        return stripAsn1Header(extVal);
    }

    // RSA decryption with PKCS#1 padding
    private synchronized SecureStringBuffer decryptWithKey(byte [] cipherText, java.security.PrivateKey pk)
    throws
        PasswordException,
        java.security.InvalidKeyException,
        java.security.GeneralSecurityException,
        java.security.NoSuchAlgorithmException
    {
        javax.crypto.Cipher decrypter = null;

        decrypter = javax.crypto.Cipher.getInstance("RSA/2/PKCS1Padding");
        // The cipher's GeneralSecurityException on a wrong key or bad padding propagates;
        // beginWrite turns it into a UserFatalException.
        decrypter.init(javax.crypto.Cipher.DECRYPT_MODE, pk);

        // The decrypted bytes become characters through the platform default charset before they
        // are wrapped.
        return (new SecureStringBuffer(new StringBuffer(new String(decrypter.doFinal(cipherText)))));
    }

    // generate a random byte string
    private String generateRandomString(int length)
    throws
        NoSuchAlgorithmException
    {
        // generate a strong seed
        SeedGenerator generator = new SeedGenerator();
        byte[] newSeed = new byte[20];
        // A strong seed from SeedGenerator seeds a new AnsiRandom on every call, so calls do not
        // share generator state.
        byte[] seedData = generator.getStrongSeed(null);

        SecRandom rand = new AnsiRandom();
        rand.setSeed(seedData);

        // convert to base 64
        byte [] randomBytes = new byte[length];
        rand.nextBytes(randomBytes);

        // Base64 turns 6 bytes into 8 characters and 16 bytes into 24, two of them padding.
        return new String(Util.Base64Encode(randomBytes));
    }

    boolean isOpen()
    {
        // True until writeToToken has started, whether or not that write succeeded.
        if (unwritten)
            return true;
        else
            return false;
    }

    /**
     * Writes in this order: string objects, signing key and certificate, user, CA and root
     * certificates, the apf file, then the decryption keys. A UserFatalException can leave some
     * objects already written; commit then destroys them.
     */
    private void writeToToken() throws UserFatalException
    {
        // retiring an old profile: keep only the current encryption key
        if (!isNew)
        {
            // userKey comes from beginWrite. The keys and history names passed in through the
            // setters are discarded on this path.
            privateKeys = new PrivateKey[1];
            historyNames = new String[1];

            // get new value of history entry
            X509CertificateWrapper
                wcert = new X509CertificateWrapper(userCertificate);
            String historyName = wcert.getHistoryName();
            // userKey is the encryption key passed to beginWrite; its history name comes from the
            // user certificate.
            privateKeys[0] = userKey;
            historyNames[0] = historyName;
            keyCount = 1;
        }
        else
        {
            // if cert with same name is in history, remove
            removeHistoryEntry(signingCertificate);

            // order keys by their history numbers
            sortKeysByNumber();
        }

        // This flag is cleared before anything is written, so after a failed attempt isOpen()
        // still reports false.
        unwritten = false;
        // prepare all the values

        // set salt
        try
        {
            // A salt read by beginWrite (credential types 0 and 3) is written back unchanged.
            // Otherwise 6 random bytes give an 8-character Base64 string.
            if (salt == null)
                salt = generateRandomString(6);
            // The boolean passed to setStringObject differs per object: false for salt, path and
            // user, true for the rest.
            pkcs11.setStringObject(sessionHandle, false, "Entrust Salt", salt);
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new UserFatalException("Could not generate Entrust Salt value:"+e.getMessage());
        }

        // set profile path
        pkcs11.setStringObject(sessionHandle, false, "Entrust Path", path);

        // set user name
        pkcs11.setStringObject(sessionHandle, false, "Entrust User", user);

        // set HasAuxProf
        if (hasAuxProfile)
        pkcs11.setStringObject(sessionHandle, true, "HasAuxProf", "1");
        else
        pkcs11.setStringObject(sessionHandle, true, "HasAuxProf", "0");

        // set Protected
        pkcs11.setStringObject(sessionHandle, true, "Protected", protectedHistory);

        // set Options
        String sOptions = new String();
        // Elements are joined with newlines and no trailing one, so "a" and "b" give "a\nb"; an
        // empty vector gives an empty string and a null one throws NullPointerException.
        for (int i=0; i < options.size(); i++) {
            sOptions = sOptions + (String)options.elementAt(i);
            if (i != options.size()-1) sOptions = sOptions+'\n';
        }
        pkcs11.setStringObject(sessionHandle, true, "Options", sOptions);

        // The history name of the current encryption certificate becomes the token's Certificate
        // History object.
        X509CertificateWrapper
            wcert = new X509CertificateWrapper(userCertificate);

        // set certificate history
        pkcs11.setStringObject(sessionHandle, true, "Certificate History", wcert.getHistoryName());

        // set Password Token
        String passwordToken =
            "Protection="+m_protectionLen+'\n'+
            "Profile Version="+profileVersion+'\n';
        // With protection 128 and version 2 the value is "Protection=128\nProfile Version=2\n",
        // newline included at the end.
        pkcs11.setStringObject(sessionHandle, true, "Password Token", passwordToken);

        // set signing key
        byte [] privateKeyBytes = null;
        // Signing key and signing certificate share one try, so any failure in either, including a
        // ClassCastException or a parse error, gets the same message and the unmasked key bytes
        // are wiped.
        try
        {
            // only works for masked private keys
            if (!(signingKey instanceof MaskedPrivateKey))
            throw new UserFatalException("The encryption key is not an EntrustPrivateKey!");

            privateKeyBytes = unmaskKeyBytes((MaskedPrivateKey)signingKey);
            // The algorithm names are compared case-sensitively; anything other than exactly "RSA"
            // or "DSA" is rejected below.
            if (signingKey.getAlgorithm().compareTo("RSA") == 0)
            {
                iaik.security.rsa.RSAPrivateKey privateRSAKey = null;

                try
                {
                    privateRSAKey = new iaik.security.rsa.RSAPrivateKey(privateKeyBytes);
                }
                catch (Exception e)
                {
                    throw new UserFatalException("Could not store signing key!");
                }
                // On odd lengths stripLeadingByte drops the sign byte that BigInteger.toByteArray
                // adds when the top bit is set, so a 1024-bit modulus comes back as 129 bytes and
                // is passed as 128. The public exponent is passed unstripped; 65537 encodes as
                // the three bytes 01 00 01, with no sign byte.
                pkcs11.setRSASigningKey(
                    sessionHandle,
                    stripLeadingByte(privateRSAKey.getModulus().toByteArray()),
                    privateRSAKey.getPublicExponent().toByteArray(),
                    stripLeadingByte(privateRSAKey.getPrivateExponent().toByteArray()),
                    stripLeadingByte(privateRSAKey.getPrimeP().toByteArray()),
                    stripLeadingByte(privateRSAKey.getPrimeQ().toByteArray()),
                    stripLeadingByte(privateRSAKey.getPrimeExponentP().toByteArray()),
                    stripLeadingByte(privateRSAKey.getPrimeExponentQ().toByteArray()),
                    stripLeadingByte(privateRSAKey.getCrtCoefficient().toByteArray()));
            }
            else
            if (signingKey.getAlgorithm().compareTo("DSA") == 0)
            {
                iaik.security.dsa.DSAPrivateKey privateDSAKey = null;

                try
                {
                    privateDSAKey = new iaik.security.dsa.DSAPrivateKey(privateKeyBytes);
                }
                catch (Exception e)
                {
                    throw new UserFatalException("Could not store signing key!");
                }
                java.security.interfaces.DSAParams dsaParams = privateDSAKey.getParams();
                // Only the domain parameters P, Q, G and the private value X reach the token.
                pkcs11.setDSASigningKey(
                    sessionHandle,
                    stripLeadingByte(dsaParams.getP().toByteArray()),
                    stripLeadingByte(dsaParams.getQ().toByteArray()),
                    stripLeadingByte(dsaParams.getG().toByteArray()),
                    stripLeadingByte(privateDSAKey.getX().toByteArray()));
            }
            else
                throw new UserFatalException("Signing key of unspecified type!");

            // The plaintext key bytes are wiped as soon as the token holds the key, before the
            // certificate is written.
            wipeBytes(privateKeyBytes);
            privateKeyBytes = null;

        // retrieve certificate
        Name name = (iaik.asn1.structures.Name) signingCertificate.getSubjectDN();

        // The subject DN must be an IAIK Name; any other type throws ClassCastException, which the
        // catch below converts.
        pkcs11.setCertificate(
            sessionHandle,
            "Signing Certificate",
            name.getEncoded(),
            signingCertificate.getEncoded());
        }
        catch (Exception e)
        {
            wipeBytes(privateKeyBytes);
            privateKeyBytes = null;
            throw new UserFatalException("Could not set signing key or verification certificate: "+e.getMessage());
        }

        try
        {
            Name name = (iaik.asn1.structures.Name) userCertificate.getSubjectDN();
            pkcs11.setCertificate(
                sessionHandle,
                "User Certificate",
                name.getEncoded(),
                userCertificate.getEncoded());
        }
        catch (Exception e)
        {
            throw new UserFatalException("Could not store encryption certificate!");
        }


        try
        {
            // caCertificate must be set: a null one throws inside the try and surfaces as "Could
            // not store the CA certificate!".
            Name name = (iaik.asn1.structures.Name) caCertificate.getSubjectDN();
            pkcs11.setCertificate(
                sessionHandle,
                "CA Certificates",
                name.getEncoded(),
                caCertificate.getEncoded());
        }
        catch (Exception e)
        {
            throw new UserFatalException("Could not store the CA certificate!");
        }

            // The root certificate is optional; with none set, no ROOT CA object is written.
            if (rootCertificate != null)
                try
                {
                    Name name = (iaik.asn1.structures.Name) rootCertificate.getSubjectDN();
                    pkcs11.setCertificate(
                    sessionHandle,
                    "ROOT CA",
                    name.getEncoded(),
                    rootCertificate.getEncoded());
                }
                catch (Exception e)
                {
                    throw new UserFatalException("Could not store the root CA cert.");
                }

        // prepare private keys
        // normalised decryption keys in privateKeysBytes
        byte [][] privateKeysBytes = new byte[privateKeys.length][];
        // Every decryption key is unmasked and parsed as RSA up front, so a bad key fails before
        // the apf file or any decryption key is written. Only InvalidKeyException is converted; a
        // key that is not a MaskedPrivateKey throws ClassCastException here.
        iaik.security.rsa.RSAPrivateKey [] privateRSAKeys =
        new iaik.security.rsa.RSAPrivateKey[privateKeys.length];
        for(int i = 0; i < privateKeys.length; i++) {
            privateKeysBytes[i] = unmaskKeyBytes((MaskedPrivateKey)privateKeys[i]);
            try
            {
                privateRSAKeys[i] = new iaik.security.rsa.RSAPrivateKey(privateKeysBytes[i]);
            }
            catch (java.security.InvalidKeyException e)
            {
                throw new UserFatalException("Could not store private keys: "+e.getMessage());
            }
        }

        // store decryption keys in the apf file
        if (hasAuxProfile)
        {
            // create apf file
            IniFile iniFile = new IniFile();

            // set Password Token
            iniFile.putInt("Password Token", "Protection", m_protectionLen);
            // Besides the values on the token, the apf records the MAC algorithm and hash count
            // that a reader needs, with AuxProtSecret, to rederive the sealing keys.
            iniFile.putInt("Password Token", "Profile Version", profileVersion);
            iniFile.putString("Password Token", "MAC Algorithm", m_protectionAlg);
            iniFile.putInt("Password Token", "HashCount", m_hashCount);

            // set decryption keys
            int keyCount;
            // This local counter shadows the field and numbers the apf entries from 1; after
            // sorting, Key1 holds the key with the lowest history number.
            keyCount = 1;
            for(int i = 0; i < privateKeys.length; i++) {
                try
                {
                    if (privateKeys[i] instanceof MaskedPrivateKey)
                    {
                        try
                        {
                            // The apf keys are derived once, from auxProtSecret, which
                            // beginWrite generated and stored on the token. beginWrite
                            // must therefore run before commit, or the seed is null and
                            // this fails with UserFatalException.
                            if (i == 0)
                                deriveProtectionKeys(auxProtSecret, m_protectionLen, m_hashCount, m_protectionAlg);
                        }
                        catch (Exception e)
                        {
                            throw new UserFatalException("Could not generate symmetric keys used to store data in the apf file!");
                        }
                        String mac = "";
                        String sealedKey = sealProtectedValue(
                            privateKeysBytes[i],
                            "Private Keys",
                            "Key"+new Integer(keyCount).toString());
                        // The MAC covers the name "Key1" while the entry is stored under "&Key1";
                        // the ampersand is not part of the sealed input.
                        iniFile.putString("Private Keys", "&Key"+new Integer(keyCount).toString(), sealedKey);
                        keyCount++;
                    }
                    else
                    throw new UserFatalException("Encryption key is not an EntrustPrivate key!");
                }
                catch (Exception e)
                {
                    // Any sealing failure wipes every unmasked key buffer before the exception is
                    // rethrown.
                    for(int j = 0; j < privateKeysBytes.length; j++)
                    {
                        wipeBytes(privateKeysBytes[j]);
                        privateKeysBytes[j] = null;
                    }
                    throw new UserFatalException("Could not set decryption keys in apf: "+e.getMessage());
                }
            }

            // set certificate history
            String certName;
            // Names are sealed as "Name1" to "NameN" and stored under "&Name1" and so on. KeyCount
            // is then set to historyNames.length, which the sort has made equal to
            // privateKeys.length.
            for(int i = 1; i <= historyNames.length; i++) {
                try
                {
                    certName = sealProtectedValue(
                    historyNames[i-1].getBytes(),
                    "Certificate History",
                    "Name"+new Integer(i));
                }
                catch (Exception e)
                {
                    throw new UserFatalException("Could not set certificate history in apf: "+e.getMessage());
                }
                iniFile.putString("Certificate History", "&Name"+new Integer(i), certName);
            }

            // set KeyCount
            iniFile.putInt("Private Keys", "KeyCount", historyNames.length);

            // write the iniFile
                java.io.FileOutputStream fos = null;
            if (path.length() > 0 && path.charAt(path.length()-1) != '\\')
                path += '\\';

            try
            {
                // FileOutputStream truncates an existing file of that name.
                fos = new java.io.FileOutputStream(
                    path+
                    user+
                    ".apf");
            }
            catch (Exception e)
            {
                throw new UserFatalException("Could not create apf file!");
            }

            try
            {
                iniFile.writeStream(fos);
            }
            finally
            {
                // close runs in finally, so a failing close replaces any exception from
                // writeStream with "Could not write apf file!".
                try
                {
                    fos.close();
                }
                catch (java.io.IOException e)
                {
                    throw new UserFatalException("Could not write apf file!");
                }
            }
        }

        // load the keys on the token
        int pks = 0;
        // Keys go onto the token in reverse sorted order, highest history number first; with three
        // keys, i = 0 uses index 2.
        try
        {
            for(int i = 0; i < privateKeys.length; i++)
            {
                String keyName = historyNames[historyNames.length-i-1];
                iaik.security.rsa.RSAPrivateKey key = privateRSAKeys[privateKeys.length-i-1];
                pkcs11.addDecryptionKey(
                    sessionHandle,
                    keyName.getBytes(),
                    stripLeadingByte(key.getModulus().toByteArray()),
                    key.getPublicExponent().toByteArray(),
                    stripLeadingByte(key.getPrivateExponent().toByteArray()),
                    stripLeadingByte(key.getPrimeP().toByteArray()),
                    stripLeadingByte(key.getPrimeQ().toByteArray()),
                    stripLeadingByte(key.getPrimeExponentP().toByteArray()),
                    stripLeadingByte(key.getPrimeExponentQ().toByteArray()),
                    stripLeadingByte(key.getCrtCoefficient().toByteArray()));
                pks++;
            }
        }
        catch (Exception e)
        {
            // A failure after at least one key was stored is swallowed, so the write completes
            // with only the keys loaded so far.
            if (pks == 0)
                throw new UserFatalException("Could not store decryption keys on the token: "+e.getMessage());
        }
    }

    /**
     * Only a UserFatalException takes the clean-up path; an unchecked exception from writeToToken
     * leaves without destroyAllObjects, logout or closeSession.
     */
    synchronized void commit() throws UserFatalException
    {
        try {
            writeToToken();
        } catch (UserFatalException e) {
            try {
                // The objects are destroyed while the session is still logged in as user, then the
                // original exception is rethrown.
                destroyAllObjects();
            } catch (Exception ex) {
            /*ignore*/
            }
            pkcs11.logout(sessionHandle);
            pkcs11.closeSession(sessionHandle);
            throw e;
        }

        // On success the session is logged out and closed, so the writer cannot be used for
        // another write without a new beginWrite.
        pkcs11.logout(sessionHandle);
        pkcs11.closeSession(sessionHandle);
    }

    // build password history
    void setPasswordHistory(int seqLen, ByteArray [] pwHistArray) throws UserFatalException
    {
        // convert to 4-byte big-endian format
        byte [] sequenceLengthBytes = new byte[4];


        // Peels off one byte per round, least significant first. For seqLen 300: round 0 takes 44
        // into byte 3, leaving 256; round 1 takes 256, giving 1 into byte 2; the result is 00 00
        // 01 2C.
        for (int i = 0; i < 4; i++)
        {
            int LowOrderByte = seqLen % (int)(Math.pow(256, i+1));
            seqLen -= LowOrderByte;
            sequenceLengthBytes[3-i] = (byte) (LowOrderByte/Math.pow(256, i));
        }

        // sequence of
        // integer, sequence of octet string
        ConstructedType pwHist = new SEQUENCE();
        // The structure is SEQUENCE { INTEGER sequence length, SEQUENCE OF OCTET STRING }. An
        // empty array gives an empty inner sequence, and a null element throws
        // NullPointerException outside the try.
        pwHist.addComponent(new INTEGER(new BigInteger(sequenceLengthBytes)));
        ConstructedType pwHistSeq = new SEQUENCE();
        OCTET_STRING pwHistOctetString = new OCTET_STRING();
        for(int i = 0; i < pwHistArray.length; i++)
            pwHistSeq.addComponent(new OCTET_STRING(pwHistArray[i].getArray()));
        pwHist.addComponent(pwHistSeq);

        ASN1 pwHistASN1;

        try
        {
            // Encodes the structure as DER, then Base64, then wraps it as a PEM string.
            pwHistASN1 = new ASN1(pwHist);
            byte [] pwAsn1Bytes = pwHistASN1.toByteArray();
            String PEMpwHist =
                new String(Util.Base64Encode(pwAsn1Bytes));
            // writeToToken stores this as the "Protected" object, so this method must be called
            // before commit.
            protectedHistory =
                "pwHistory="+((new PEMString(PEMpwHist)).getPemString());
        }
        catch (Exception e)
        {
            throw new UserFatalException("Could not set password history token: "+e.getMessage());
        }
    }

    // set attributes
    void setOptionsMac(java.util.Vector certHist)
            throws UserFatalException
    {/* noop in PKCS11CredentialWriter*/}

    void setCrc(int flags) {/* noop in PKCS11CredentialWriter*/}

    void setAuxProfileName(String location) throws UserFatalException
    {/* noop in PKCS11CredentialWriter*/}

    void setDescription(String description)
    {/* noop in PKCS11CredentialWriter*/}

    void setOptions(java.util.Vector options)
    {
        // The caller's vector itself is kept, so later changes to it show up in writeToToken.
        this.options = options;
    }

    void setHistoryNames(String[] historyNames, int currentEntry)
            throws UserFatalException {
        // writeToToken replaces this reference with new sorted or trimmed arrays, so the caller's
        // array is never reordered.
        this.historyNames = historyNames;
    }

    void setUserCertificate(X509Certificate userCertificate)
            throws java.security.cert.CertificateException {
        this.userCertificate = userCertificate;
    }

    void setSigningCertificate(X509Certificate signingCertificate)
            throws java.security.cert.CertificateException {
        this.signingCertificate = signingCertificate;
    }

    void setDecryptionKeys(java.security.PrivateKey[] keys, int numberOfKeys)
            throws java.security.KeyException {
        // Must line up index by index with the history names; sorting and removal move keys and
        // names together.
        this.privateKeys = keys;
    }

    void setKeyCount(int keyCount)
    {
        this.keyCount = keyCount;
        return;
    }

    void setSigningKey(java.security.PrivateKey signingKey)
            throws java.security.KeyException {
        this.signingKey = signingKey;
    }

    void setRootCertificate(X509Certificate rootCertificate)
            throws java.security.cert.CertificateException {
        this.rootCertificate = rootCertificate;
    }

    void setCaCertificate(X509Certificate caCertificate)
            throws java.security.cert.CertificateException {
        this.caCertificate = caCertificate;
    }
    // constructor for SO-based PIN management
    PKCS11CredentialWriter(
        long slot,
        PKCS11LibraryConnection connection,
        SecureStringBuffer newSOPin,
        String tokenLabel,
        String profilePath,
        String userName,
        String protectionAlg,
        int hashCount
        )
        throws NoSuchAlgorithmException, UserFatalException
    {
        // Constructor for a token that beginWrite will initialize with the SO PIN. A trailing
        // backslash is chopped, so "C:\\prof\\" becomes "C:\\prof". A null SO PIN, label, path or
        // user throws a NullPointerException with no message.
        pkcs11 = connection.getJNIPKCS11();
        slotId = slot;
        this.soPin = newSOPin;
        this.tokenLabel = tokenLabel;

        // chop \\ if necessary
        if (profilePath != null
        && profilePath.length() > 0
        && profilePath.charAt(profilePath.length() - 1) == '\\')
        profilePath = profilePath.substring(0, profilePath.length() - 1);

        this.path = profilePath;
        this.user = userName;
        if (pkcs11 == null
        || this.soPin == null
        || this.tokenLabel == null
        || this.path == null
        || this.user == null)
            throw new NullPointerException();

        // A null algorithm or zero hash count leaves those values for beginWrite to fill from the
        // credential or the defaults.
        configureProtection(protectionAlg, hashCount);
    }
    // constructor for changing the user PIN
    PKCS11CredentialWriter(
        long slot,
        PKCS11LibraryConnection connection,
        SecureStringBuffer currentPin,
        SecureStringBuffer newPin,
        String tokenLabel,
        String profilePath,
        String userName,
        String protectionAlg,
        int hashCount
        )
        throws NoSuchAlgorithmException, UserFatalException
    {
        // The PINs may be null; beginWrite changes the PIN only when both are given and otherwise
        // just opens a session.
        pkcs11 = connection.getJNIPKCS11();
        slotId = slot;
        this.oldPin = currentPin;
        this.newPin = newPin;
        this.tokenLabel = tokenLabel;

        // chop \\ if necessary
        if (profilePath != null
        && profilePath.length() > 0
        && profilePath.charAt(profilePath.length() - 1) == '\\')
        profilePath = profilePath.substring(0, profilePath.length() - 1);

        this.path = profilePath;
        this.user = userName;
        if (pkcs11 == null || this.user == null || this.path == null)
            throw new NullPointerException();

        configureProtection(protectionAlg, hashCount);
    }

    // load existing credentials
    void beginWrite(java.util.Vector credential, java.security.PrivateKey encryptionKey) throws UserFatalException
    {
        // save the encryption key, is needed later
        userKey = encryptionKey;

        // decrypt password
        if (((Integer) credential.elementAt(0)).intValue() == 0
        || ((Integer) credential.elementAt(0)).intValue() == 3)
        {
            // Values set by the constructor win; the credential only fills an algorithm still null
            // or a hash count still 0.
            if (m_protectionAlg == null)
            {m_protectionAlg = (String) credential.elementAt(2);
            m_protectionLen = ((Integer) credential.elementAt(3)).intValue();
            }
            if (m_hashCount == 0)
                m_hashCount = ((Integer) credential.elementAt(4)).intValue();
            salt = (String) credential.elementAt(5);
        }
        else if (((Integer) credential.elementAt(0)).intValue() == 1
            || ((Integer) credential.elementAt(0)).intValue() == 1
        || ((Integer) credential.elementAt(0)).intValue() == 5)
        {
        // Types 1 and 5 carry no protection settings or salt, so the defaults apply and
        // writeToToken generates the salt.
        if (m_protectionAlg == null)
        {m_protectionAlg = DEFAULT_ALGORITHM;
            m_protectionLen = DEFAULT_PROTECTION_LEN;
        }
        if (m_hashCount == 0)
            m_hashCount = DEFAULT_HASH_COUNT;
        }
        else
            throw new UserFatalException("Credentials read with the used CredentialReader can't be written with that CredentialWriter!");

        byte [] substitutionSecret = (byte[]) credential.elementAt(1);
        SecureStringBuffer secret = null;

        try {
            // The decrypted secret is the user PIN used for the login below and, when
            // initializing, for initPin.
            secret = decryptWithKey(substitutionSecret, encryptionKey);
        } catch (Exception e) {
            throw new UserFatalException("Could not decrypt password: "+e.getMessage());
        }

        if (soPin != null)
        {
            // initialize a new token
            pkcs11.closeAllSessions(slotId);
            // Per PKCS#11, initializing a token wipes its objects; all sessions on the slot are
            // closed first so the token can be initialized.
            pkcs11.initToken(
                slotId,
                new String(
                    soPin.getStringBuffer()),
                tokenLabel);
            sessionHandle = pkcs11.openSession(slotId, true);
            try
            {
                pkcs11.login(sessionHandle, 0, new String(soPin.getStringBuffer())); // login as SO
            }
            catch (UserAlreadyLoggedInException e)
            { /* ignore */ }
            // soPin is wiped but stays non-null, so the soPin check below still skips
            // destroyAllObjects on the freshly initialized token.
            soPin.wipe();

            // initialize the PIN
            pkcs11.initPin(sessionHandle, new String(secret.getStringBuffer()));

            pkcs11.logout(sessionHandle);
        }
        else if (oldPin != null && newPin != null)
        {
            // Logs in as user type 1 with the old PIN and changes it to the new one. The login
            // below uses the decrypted secret, so it only succeeds if the new PIN equals that
            // secret.
            sessionHandle = pkcs11.openSession(slotId, true);
            try
            {
                pkcs11.login(sessionHandle, 1, new String(oldPin.getStringBuffer()));
            }
            catch (UserAlreadyLoggedInException e)
            {
                // this is ok
            }

            // issue setPin challenge
            if (newPin != null ) {
               pkcs11.setPin(sessionHandle, new String(oldPin.getStringBuffer()), new String(newPin.getStringBuffer()));
                oldPin.wipe();
                newPin.wipe();
            }

            pkcs11.logout(sessionHandle);
        }
        else
        {
            sessionHandle = pkcs11.openSession(slotId, true);
        }

        try
        {
            // Every branch ends logged out, or never logged in, so this user login with the
            // decrypted secret starts the session that commit later uses.
            pkcs11.login(sessionHandle, 1, new String(secret.getStringBuffer()));
        }
        catch (UserAlreadyLoggedInException e)
        {
            // this is ok
        }

            // On an existing token all objects visible to the session are deleted first, so
            // writeToToken starts from an empty token; failures are ignored.
            if (soPin == null)
                try {
                    destroyAllObjects();
                } catch (Exception e) {
                /*ignore*/
                }
        // generate secret for autogenerated symmetric keys
        String AuxProtSecret;

        try {
            // 16 random bytes give a 24-character secret, stored on the token and kept in
            // auxProtSecret for writeToToken to derive the apf sealing keys.
            AuxProtSecret = generateRandomString(16);
        } catch(java.security.NoSuchAlgorithmException e) {
            throw new UserFatalException("Could not generate auxiliary profile protected secret!");
        }

        auxProtSecret = AuxProtSecret;
        pkcs11.setStringObject(sessionHandle, true, "AuxProtSecret", AuxProtSecret);

        // The decrypted PIN is wiped only here, after the last step that needs it.
        secret.wipe();
    }

    // set protection algorithm, key length and hash count
    private void configureProtection(String protectionAlg, int hashCount) throws NoSuchAlgorithmException, UserFatalException
    {
        // Key lengths in bits are 128 for CAST5 and IDEA, 64 for DES and 192 for 3DES.
        // m_protectionLen is still 0 when this runs from a constructor, so an unknown name is
        // rejected. A null algorithm or a hash count of 0 leaves that value for beginWrite to
        // fill in.
        if (protectionAlg != null)
        {
            m_protectionAlg = protectionAlg;
            if (protectionAlg.equals("pbeWithSHA1AndCAST5-CBC"))
            {
                m_protectionLen = 128;
            }
            if (protectionAlg.equals("pbeWithSHA1AndDES-CBC"))
            {
                m_protectionLen = 64;
            }
            if (protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC"))
            {
                m_protectionLen = 192;
            }
            if (protectionAlg.equals("pbeWithSHA1AndIDEA-CBC"))
            {
                m_protectionLen = 128;
            }
            if (m_protectionLen == 0)
                throw new NoSuchAlgorithmException("Invalid algorithm: "+protectionAlg);
        }
        if (hashCount != 0)
        {
            m_hashCount = hashCount;
        }
    }

    void setProfileVersion(int version)
    {
        // Goes into the Password Token on the token and, with an aux profile, into the apf file.
        profileVersion = version;
    }

    // set to new or retire an old profile
    void setNew(boolean isNew)
    {
        // False makes writeToToken discard the supplied keys and history and store only the
        // beginWrite key.
        this.isNew = isNew;
    }

    // set this profile to have an Aux Profile or not
    void setHasAuxProfile(boolean hasAuxProfile)
    {
        this.hasAuxProfile = hasAuxProfile;
    }

    // check if new password complies with PKCS11 requirements
    void checkPassword(User user, SecureStringBuffer secureNewPin)
    throws
        java.security.cert.CertificateException,
        UserBadPasswordException
    {
        // get slot info in order to check pin strength
        PKCS11Information pi = new PKCS11Information(pkcs11);
        // Reads the PIN limits of the token in this writer's slot; any failure to read them
        // rejects the password.
        TokenInfo token = null;
        try
        {
            // take the pin from the slot that gets the newly initialized token
            token = pi.getTokenInfo(
            this.slotId);
        }
        catch (Exception e)
        {
            throw new UserBadPasswordException("Failed by checking the password against the password rules: "+e.getMessage());
        }
        // The token's limits are widened so the accepted range always covers 6 to 8: a token
        // reporting 8 to 8 allows 6 to 8, and 4 to 255 stays 4 to 255.
        long minPinLen = token.getMinPinLen();
        long maxPinLen = token.getMaxPinLen();
        // Length counts characters in the buffer, not encoded bytes.
        long pinLen = secureNewPin.getStringBuffer().length();

        // the minimum pin length is at most 6
        if (minPinLen > 6)
            minPinLen = 6;

        // the maximum pin length is at least 8
        if (maxPinLen < 8)
            maxPinLen = 8;

        if (pinLen < minPinLen || pinLen > maxPinLen)
            throw new UserBadPasswordException("The length of the password is not correct, must be between "+minPinLen+" and "+maxPinLen+" characters for writing to this token!");
    }
}
