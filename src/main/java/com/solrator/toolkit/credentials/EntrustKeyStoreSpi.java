/*
 * engineLoad logs a User in from the stream, then copies its keys into keys and its certificate
 * chains into chains. Every other method reads only those two tables. Each alias has an entry in
 * chains, and only the key-entry aliases are also in keys; the alias set is therefore chains' key
 * set, and keys marks which entries are key entries. engineStore gives the loaded User back to a
 * writer, and it works only after a successful load.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * KeyStore "Entrust" of the toolkit provider: a user's profile, read from a stream with its
 * password as StreamProfileReader reads it. It holds the key entries "signing" (the signing key
 * with the verification certificate and the CA certificates) and "decryption" (the decryption key
 * with the encryption certificate and the CA certificates), and the certificate entry "ca". Keys
 * are given out for the profile's password only. The entries come from the CA and cannot be set
 * here; store writes the profile as StreamProfileWriter writes it, under the password it was
 * loaded with.
 */
public class EntrustKeyStoreSpi extends KeyStoreSpi {

    /**
     * Non-null only after a load succeeded; engineStore relies on it.
     */
    private User user;

    /**
     * A copy of the load password; both key retrieval and storing compare against it.
     */
    private char[] password;

    /**
     * The only date the store has; every entry reports it.
     */
    private Date loaded;

    private final Hashtable keys = new Hashtable();

    private final Hashtable chains = new Hashtable();

    public void engineLoad(InputStream in, char[] password) throws IOException, CertificateException {
        // Emptied first, so a null stream or a failed load leaves no entries. The previous
        // password and date stay in the fields.
        keys.clear();
        chains.clear();
        user = null;
        // A null stream gives an empty store; no password is needed.
        if (in == null)
            return;
        if (password == null)
            throw new IOException("A profile needs its password");
        try {
            User u = new User();
            // Logging in reads the whole profile, and a wrong password fails here.
            u.login(new StreamProfileReader(in), new SecureStringBuffer(new String(password)));
            Certificate[] ca = u.getCaCertificateChain();
            keys.put("signing", u.getSigningKey());
            chains.put("signing", chain(u.getVerificationCertificate(), ca));
            keys.put("decryption", u.getDecryptionKey());
            chains.put("decryption", chain(u.getEncryptionCertificate(), ca));
            chains.put("ca", new Certificate[] { u.getCaCertificate() });
            user = u;
            this.password = password.clone();
            loaded = new Date();
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the profile: " + e.getMessage());
        }
    }

    /** The certificate, then the CA certificates from the issuing CA up to the root. */
    private static Certificate[] chain(Certificate cert, Certificate[] rootFirst) {
        // Reverses the root-first CA list behind the certificate: CA certificates {root,
        // intermediate} give {cert, intermediate, root}. An empty list gives {cert}.
        Certificate[] chain = new Certificate[rootFirst.length + 1];
        chain[0] = cert;
        for (int i = 0; i < rootFirst.length; i++)
            chain[i + 1] = rootFirst[rootFirst.length - 1 - i];
        return chain;
    }

    public void engineStore(OutputStream out, char[] password) throws IOException {
        if (user == null)
            throw new IOException("No profile loaded");
        // Compares the characters of the two passwords, so a caller cannot store the profile under
        // a new password.
        if (!Arrays.equals(password, this.password))
            throw new IOException("The profile is stored under the password it was loaded with");
        try {
            // Null and 0 leave the profile's own algorithm and hash count, or the defaults, in
            // use. The stream takes this one write only.
            user.setCredentialWriter(new StreamProfileWriter(out, null, 0));
            user.write();
        } catch (Exception e) {
            throw new IOException("Cannot write the profile: " + e.getMessage());
        }
    }

    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        // An unknown alias, or the certificate entry "ca", returns null before the password is
        // checked.
        if (!keys.containsKey(alias))
            return null;
        if (!Arrays.equals(password, this.password))
            throw new UnrecoverableKeyException("Wrong password");
        return (PrivateKey) keys.get(alias);
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = (Certificate[]) chains.get(alias);
        // Only key entries return a chain, so "ca" gives null here. The array is cloned so a
        // caller cannot change the stored chain.
        return keys.containsKey(alias) ? chain.clone() : null;
    }

    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = (Certificate[]) chains.get(alias);
        return chain == null ? null : chain[0];
    }

    public Date engineGetCreationDate(String alias) {
        // Every entry reports the time of the load, not a date of its own.
        return chains.containsKey(alias) ? loaded : null;
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("A profile's entries come from its CA");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("A profile's entries come from its CA");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("A profile's entries come from its CA");
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("A profile's entries come from its CA");
    }

    public Enumeration engineAliases() {
        return chains.keys();
    }

    public boolean engineContainsAlias(String alias) {
        return chains.containsKey(alias);
    }

    public int engineSize() {
        return chains.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        return keys.containsKey(alias);
    }

    /**
     * True only for "ca", the sole alias with a chain but no key.
     */
    public boolean engineIsCertificateEntry(String alias) {
        return chains.containsKey(alias) && !keys.containsKey(alias);
    }

    public String engineGetCertificateAlias(Certificate cert) {
        for (Enumeration e = chains.keys(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            // Compares each entry's first certificate. Hashtable enumeration order is unspecified,
            // so if two entries start with an equal certificate, either alias may be returned.
            if (engineGetCertificate(alias).equals(cert))
                return alias;
        }
        return null;
    }
}
