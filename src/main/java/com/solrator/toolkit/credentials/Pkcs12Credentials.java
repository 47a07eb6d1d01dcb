package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.X509CertificateWrapper;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.crypto.Cipher;

class Pkcs12Credentials extends Credential {

    // Shared information:
    private PrivateKey signingKey;
    private PrivateKey encryptionKey;
    private X509Certificate signingCertificate;
    private X509Certificate encryptionCertificate;
    private X509Certificate rootCertificate;
    private X509Certificate caCertificate;
    private byte encryptedPassword[];
    private PKCS12 pkcs12;

    // Local methods:

    private boolean isCertificateAuthority( X509Certificate cert ) {
        BasicConstraints bc = null;
        try {
            bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
        } catch (X509ExtensionInitException e) {
            // An unreadable extension is treated as a CA.
            return true;
        }
        if (bc != null)
            return bc.ca();
        else
            return true; // no BasicConstraints extension: treated as a CA
    }

    private boolean isSelfSigned( X509Certificate cert ) {
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    // End of Local methods.


    // Overriden methods:

    boolean usesPassword() {
        return true;
    }

    private ByteArray[] recoverKey( byte encryptedPassword[] ) throws UserFatalException {
        ExtendedHasher hasher = null;
        ByteArray ba[] = new ByteArray[1];
        hasher = new ExtendedHasher();
        try {
            hasher.setInput(rsaDecrypt(encryptedPassword, encryptionKey));
        } catch (Exception e3) {
            throw new UserFatalException("Could not recover password: " + e3.getMessage());
        }
        ba[0] = new ByteArray(hasher.getOutput(20, 2));
        return ba;
    }

    private synchronized byte[] rsaDecrypt(byte block[], PrivateKey key) throws GeneralSecurityException, InvalidKeyException, NoSuchAlgorithmException {
        Cipher cipher = null;
        cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(block);
    }

    private synchronized byte[] rsaEncrypt(SecureStringBuffer bytes, PublicKey key) throws GeneralSecurityException, InvalidKeyException, NoSuchAlgorithmException {
        Cipher cipher = null;
        byte output[];
        cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        try {
            output = cipher.doFinal(bytes.getStringBuffer().toString().getBytes("iso_8859-1"));
        } catch (java.io.UnsupportedEncodingException e) {
            try {
                output = cipher.doFinal(bytes.getStringBuffer().toString().getBytes("iso8859-1"));
            } catch (java.io.UnsupportedEncodingException e2) {
                output = cipher.doFinal(bytes.getStringBuffer().toString().getBytes());
            }
        }
        return output;
    }

    String getName() {
        return encryptionCertificate.getSubjectDN().getName();
    }

    void reset() {
        // This can be ignored
    }

    int getTimestamp() throws UserFatalException {
        return (int)(System.currentTimeMillis()/1000);
    }

    ByteArray[] getPasswordHashes() throws UserFatalException {
        return recoverKey(encryptedPassword);
    }

    Vector getAuthInfo() {
        try {
            Vector data = new Vector();
            data.addElement(new Integer(5));
            data.addElement(encryptedPassword);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    int getAuthType(){
        return 2;
    }

    int getMode() {
        return 0;
    }

    Vector getProfileSettings() {
        Vector profile = new Vector();
        profile.addElement("ProfileType=Entrust/Solo");
        profile.addElement("EncryptWith=CAST-128");
        profile.addElement("EncryptFiles=1");
        profile.addElement("SignFiles=1");
        profile.addElement("Compression=1");
        return profile;
    }

    String[] getCertificateHistory() throws UserFatalException {
        String names[] = new String[1];
        names[0] = new X509CertificateWrapper(encryptionCertificate).getHistoryName();
        return names;
    }

    X509Certificate getEncryptionCertificate() throws CertificateException {
        return encryptionCertificate;
    }

    X509Certificate getVerificationCertificate() throws CertificateException {
        return signingCertificate;
    }

    PrivateKey[] getDecryptionKeys() {
        PrivateKey keys[] = new PrivateKey[1];
        keys[0] = encryptionKey;
        return keys;
    }

    int getNumberOfPrivateKeys() {
        return 1;
    }

    PrivateKey getSigningKey() {
        return signingKey;
    }

    X509Certificate getRootCertificate() throws CertificateException {
        return rootCertificate;
    }

    X509Certificate getCaCertificate() throws CertificateException {
        return caCertificate;
    }

    int getFormat() {
        return 3;
    }

    void recover(User user, SecureStringBuffer password) throws UserFatalException, CertificateException {

        Vector keys = new Vector();
        Vector certificates = new Vector();
        AuthenticatedSafe a[];
        SafeBag sb[];
        PrivateKey k;
        X509Certificate c;
        int i,j;
        KeyCertificatePair keyPairs[];
        char pwd[] = null;

        // Read the data from the PKCS12 file.

        try {
            pwd = new char[password.getStringBuffer().length()];
            // An empty password has nothing to copy.
            if(pwd.length != 0)
            {
                password.getStringBuffer().getChars(0, password.getStringBuffer().length(), pwd, 0);
            }
            if (!pkcs12.verify(pwd)) {
                throw new iaik.pkcs.PKCSException("Incorrect password.");
            }
            pkcs12.decrypt(pwd);
            // Clean up, security conscious as usual.
            for (i=0;i<pwd.length;i++ )
                pwd[i] = ' ';
        } catch (Exception e) {
            // Clean up, security conscious as usual.
            for (i=0;i<pwd.length;i++ )
                pwd[i] = ' ';
            throw new UserFatalException(e.getMessage());
        }

        // Grab the keys and certificates.

        try {
            pwd = null;
            a = pkcs12.getAuthenticatedSafes();
            if (a==null)
                throw new iaik.pkcs.PKCSException("No authenticated safes.");

            for (i=0;i<a.length;i++) {
                sb = a[i].getSafeBags();
                for (j=0;j<sb.length;j++) {
                    ObjectID type = sb[j].getBagType();
                    if ( type.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag) ||
                         type.equals(ObjectID.pkcs12_keyBag)) {
                        k = ((KeyBag)sb[j]).getPrivateKey();
                        keys.addElement(k);
                    } else if ( type.equals(ObjectID.pkcs12_certBag) ) {
                        c = ((CertificateBag)sb[j]).getCertificate();
                        certificates.addElement(c);
                    }
                }
            }

            if (keys.size() == 0) {
                throw new iaik.pkcs.PKCSException("Did not find any keys.");
            }

            keyPairs = new KeyCertificatePair[keys.size()];

            // Match each of the keys to one of the certificates.  We don't get back the
            // certificate directly, so this part could become a bottleneck as the number
            // of private keys in the file rises.

            Cipher rsaCipher = Cipher.getInstance("RSA/1/PKCS1Padding");
            Cipher rsaCiphera = Cipher.getInstance("RSA/1/PKCS1Padding");
            byte text[] = "mystical hardcoded gobbledygook".getBytes();
            int currentKey=0;
            Signature dsaSignature = Signature.getInstance("DSA");

            for (i=0;i<certificates.size() && currentKey<keys.size(); i++) {
                c = (X509Certificate)certificates.elementAt(i);
                k = (PrivateKey)keys.elementAt(currentKey);
                if (k instanceof RSAPrivateKey) {

                    KeyPair pair = new KeyPair(c.getPublicKey(), k);

                    try {
                        rsaCipher.init(Cipher.ENCRYPT_MODE, (RSAPublicKey)pair.getPublic());
                        rsaCiphera.init(Cipher.DECRYPT_MODE, (RSAPrivateKey)pair.getPrivate());
                        rsaCiphera.doFinal(rsaCipher.doFinal(text));

                        // If successful, copy over the public key and private key to the
                        // keyPairs array, then continue checking the other private keys.
                        // Each private key should match only one certificate (which is not necessary the right one)
                        // although there is nothing preventing the same certificate from belonging to more than one
                        // key pair.
                        keyPairs[currentKey] = new KeyCertificatePair();
                        keyPairs[currentKey].privateKey = k;
                        keyPairs[currentKey].certificate = c;
                        currentKey++;
                        i = -1;
                    } catch (Exception e) {
                        // No worries, this just means that the last one failed and we should
                        // try use the next certificate.
                    }
                } else if (k instanceof DSAPrivateKey) {
                    try {
                        dsaSignature.initSign(k);
                        dsaSignature.update(text);
                        byte sig[] = dsaSignature.sign();
                        dsaSignature.initVerify(c.getPublicKey());
                        dsaSignature.update(text);
                        if (dsaSignature.verify(sig)) {
                            keyPairs[currentKey] = new KeyCertificatePair();
                            keyPairs[currentKey].privateKey = k;
                            keyPairs[currentKey].certificate = c;
                            currentKey++;
                            i = -1;
                        }
                    } catch (Exception e) {
                        // No worries
                    }
                }
            }
            // If we were unable to match all of the keys to certificates, then there is a problem,
            // or the file is corrupt.
            if (currentKey<keys.size())
                throw new iaik.pkcs.PKCSException("Could not match keys to certificates.");

            // Finally, perform a check on the CA certificates.
            // It is still possible that some of the certificates missing because of
            // extensions that were not recognized, but we have to use something as
            // the absolute root authority.

            X509Certificate rootCA = null;
            X509Certificate caCert = null;
            X509Certificate cert;

            // Find the certificate that the user key was signed by
            cert = keyPairs[0].certificate;
            for (i=0; i<certificates.size() && caCert==null;i++) {
                caCert = (X509Certificate)certificates.elementAt(i);
                if (!cert.getIssuerDN().equals(caCert.getSubjectDN()))
                    caCert = null;
                else if (isSelfSigned(caCert)) {
                    if (!isCertificateAuthority(caCert))
                        caCert = null;
                } else if (isCertificateAuthority(caCert)) {
                    // Try and find the parent CA
                    boolean done = false;
                    Name issuer = (Name)caCert.getIssuerDN();
                    while (!done) {
                        X509Certificate val = null;
                        for (j=0;j<certificates.size() && val==null;j++) {
                            c = (X509Certificate)certificates.elementAt(j);
                            if (c.getSubjectDN().equals(issuer))
                                val = c;
                        }
                        if (val == null)
                            throw new UserFatalException("Could not find top-level root CA certificate.");
                        else if (!isCertificateAuthority(val)) {
                            throw new UserFatalException("Could not find valid top-level root CA certificate.");
                        } else if (isSelfSigned(val)) {
                            done = true;
                            rootCA = val;
                        } else {
                            // add the cert to the graph
                            CertificateGraph.Graph().addCertificate(val);
                            // Try and go higher, in case the cert is signed by yet another CA
                            issuer = (Name)val.getIssuerDN();
                        }
                    }
                } else
                    caCert = null;
            }
            if (caCert == null) {
                throw new iaik.pkcs.PKCSException("No valid CA certificate for this user");
            }

            // Finally, check that all of the user keys are signed by the same entity.
            for (i=1; i<keyPairs.length; i++) {
                if (!keyPairs[i].certificate.getIssuerDN().equals(caCert.getSubjectDN())) {
                    throw new iaik.pkcs.PKCSException("User certificates are from different CAs.");
                }
            }

            // Now that we know all of the certificates are okay, we can proceed.
            // So all that remains now is to find if we have two keys. How do we know
            // which is the encryption key and which is the signing key?
            // Step 1: Check the KeyUsage extension, but only if it exists and is
            //         marked as critical.
            // Step 2: If all else fails, DSA keys are obviously used for signing,
            //         and I think RSA keys are usually for encryption.
            // KeyUsage bits 1 and 2 mark a signing key, bits 4 and 8 an encryption key.

            int signingKey = -1;
            int encryptionKey = -1;

            if (keyPairs.length==1) {
                KeyUsage ku = new KeyUsage();
                ku = (KeyUsage)keyPairs[0].certificate.getExtension(ku.getObjectID());
                if (ku != null && ku.isCritical()) {
                    // If the KeyUsage exists but doesn't match the actual data in the file, we
                    // can throw a PKCSException. Otherwise we dont care because we will be
                    // using the data anyway.
                    if ( ((ku.get()&1) == 0) && ((ku.get()&2) == 0) )
                        throw new iaik.pkcs.PKCSException("No signing key is found");
                    if ( ((ku.get()&4) == 0) && ((ku.get()&8) == 0) )
                        throw new iaik.pkcs.PKCSException("No encryption key is found");
                }
                signingKey = 0;
                encryptionKey = 0;
            } else if (keyPairs.length==2) {
                KeyUsage ku[] = new KeyUsage[2];
                ku[0] = new KeyUsage();
                ku[1] = new KeyUsage();
                ku[0] = (KeyUsage)keyPairs[0].certificate.getExtension(ku[0].getObjectID());
                ku[1] = (KeyUsage)keyPairs[1].certificate.getExtension(ku[1].getObjectID());

                if (ku[0] != null && ku[0].isCritical() &&
                    ku[1] != null && ku[1].isCritical()) {
                    // If these are both present then the rest is easy.
                    boolean hasSigningKey0;
                    boolean hasEncryptionKey0;
                    boolean hasSigningKey1;
                    boolean hasEncryptionKey1;

                    hasSigningKey0 = ((ku[0].get()&1) != 0 ||
                                      (ku[0].get()&2) != 0);
                    hasEncryptionKey0 = ((ku[0].get()&4) != 0 ||
                                         (ku[0].get()&8) != 0);

                    hasSigningKey1 = ((ku[1].get()&1) != 0 ||
                                      (ku[1].get()&2) != 0);
                    hasEncryptionKey1 = ((ku[1].get()&4) != 0 ||
                                         (ku[1].get()&8) != 0);

                    if (!hasSigningKey0 && !hasSigningKey1)
                        throw new iaik.pkcs.PKCSException("No key is allowed for signing");
                    else if (!hasEncryptionKey0 && !hasEncryptionKey1)
                        throw new iaik.pkcs.PKCSException("No key is allowed for encryption");

                    if (!hasSigningKey0 && !hasEncryptionKey0) {
                        // only 1 is usable
                        signingKey = 1;
                        encryptionKey = 1;
                    } else if (!hasSigningKey1 && !hasEncryptionKey1) {
                        signingKey = 0;
                        encryptionKey = 0;
                    } else if (hasSigningKey0 && hasEncryptionKey1) {
                        signingKey = 0;
                        encryptionKey = 1;
                    } else {
                        // Either 0 is good for encryption and
                        // 1 is good for signing, or
                        // only 0 can do both.
                        signingKey = 1;
                        encryptionKey = 0;
                    }

                } else if (ku[0] != null && ku[0].isCritical()) {
                    // 0 is either an encryption key or a signing key, and
                    // 1 is its complement, unless one of them can do both.
                    if ( ((ku[0].get()&1) != 0) ||
                         ((ku[0].get()&2) != 0) ) {
                        // 0 is signing and 1 is encryption
                        signingKey = 0;
                        encryptionKey = 1;
                    } else if ( ((ku[0].get()&4) != 0) ||
                                ((ku[0].get()&8) != 0) ) {
                        signingKey = 1;
                        encryptionKey = 0;
                    } else {
                        signingKey = 1;
                        encryptionKey = 1;
                    }
                } else if (ku[1] != null && ku[1].isCritical()) {
                    // 1 is either an encryption key or a signing key, and
                    // 0 is its complement, unless one of them can do both.
                    if ( ((ku[1].get()&1) != 0) ||
                         ((ku[1].get()&2) != 0) ) {
                        // 1 is signing and 0 is encryption
                        signingKey = 1;
                        encryptionKey = 0;
                    } else if ( ((ku[1].get()&4) != 0) ||
                                ((ku[1].get()&8) != 0) ) {
                        signingKey = 0;
                        encryptionKey = 1;
                    } else {
                        signingKey = 0;
                        encryptionKey = 0;
                    }
                } else {
                    // No KeyUsage extensions were recognized, so we take guesses
                    if (keyPairs[0].privateKey instanceof DSAPrivateKey) {
                        signingKey = 0;
                        encryptionKey = 1;
                    } else if (keyPairs[1].privateKey instanceof DSAPrivateKey) {
                        signingKey = 1;
                        encryptionKey = 0;
                    } else {
                        signingKey = 0;
                        encryptionKey = 1;
                    }
                }
            } else
                throw new iaik.pkcs.PKCSException("The Entrust/Java Toolkit does not currently support more than 2 keypairs.");

            if (keyPairs[encryptionKey].privateKey instanceof DSAPrivateKey)
                throw new iaik.pkcs.PKCSException("Decryption Key cannot be a DSA key.");

            if (signingKey == encryptionKey) {
                this.encryptionCertificate = keyPairs[encryptionKey].certificate;
                this.encryptionKey  = new com.solrator.toolkit.security.provider.EntrustPrivateKey(0,
                                                                                  keyPairs[encryptionKey].privateKey.getEncoded(),
                                                                                  true,
                                                                                  true,
                                                                                  null );
                this.signingCertificate = encryptionCertificate;
                this.signingKey = this.encryptionKey;
            }
            else {
                this.encryptionCertificate = keyPairs[encryptionKey].certificate;
                this.encryptionKey  = new com.solrator.toolkit.security.provider.EntrustPrivateKey(0,
                                                                                  keyPairs[encryptionKey].privateKey.getEncoded(),
                                                                                  false,
                                                                                  true,
                                                                                  null );
                this.signingCertificate = keyPairs[signingKey].certificate;
                this.signingKey = new com.solrator.toolkit.security.provider.EntrustPrivateKey(0,
                                                                                  keyPairs[signingKey].privateKey.getEncoded(),
                                                                                  true,
                                                                                  false,
                                                                                  null );
            }

            this.caCertificate = caCert;
            this.rootCertificate = rootCA;
            this.encryptedPassword = rsaEncrypt(password, encryptionCertificate.getPublicKey());


        } catch (Exception e) {
            // Thrown to the layer above.
            throw new UserFatalException("Invalid PKCS12 file: " + e.toString());
        }
    }

    void applySettings(User user, SecureStringBuffer password) throws CertificateException, UserBadPasswordException {
        // This method should never be called, but in case it is, not much we can do
        // about verifying this password against everything, it makes no sense.
    }

    Pkcs12Credentials(InputStream is) throws IOException, PKCSParsingException {
        super();
        pkcs12 = new PKCS12(is);
    }

}
