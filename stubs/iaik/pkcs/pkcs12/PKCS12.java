// Replacement for the outside crypto library's class iaik.pkcs.pkcs12.PKCS12: a PKCS#12 file of
// private keys and certificates, read and written through the platform's KeyStore "PKCS12".
// Reading: new PKCS12(in), verify(password) (the integrity MAC), decrypt(password), then
// getAuthenticatedSafes(). Writing: new PKCS12(keyBags, certificateBags, iterations),
// encrypt(password), writeTo(out). A key's certificate is the certificate bag with the same local
// key id (else the one at the key's index), followed by its issuers found among the bags; the other
// certificates are written as certificate entries.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class PKCS12 {

  private byte[] encoded;
  private KeyBag[] keyBags;
  private CertificateBag[] certificateBags;
  private int iterationCount = 2000;
  private AuthenticatedSafe[] safes;

  public PKCS12(InputStream is) throws IOException, PKCSParsingException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = is.read(buf)) > 0)
      b.write(buf, 0, n);
    encoded = b.toByteArray();
    // Only the leading SEQUENCE tag is checked here and nothing is parsed, so malformed content
    // shows up only later in verify or decrypt; the library class decodes the structure when it is
    // constructed.
    if (encoded.length == 0 || encoded[0] != 0x30)
      throw new PKCSParsingException("Not a PKCS#12 file");
  }

  public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags, int iterationCount) {
    this(new KeyBag[] { keyBag }, certificateBags, iterationCount);
  }

  public PKCS12(KeyBag[] keyBags, CertificateBag[] certificateBags, int iterationCount) {
    this.keyBags = keyBags;
    this.certificateBags = certificateBags;
    if (iterationCount > 0)
      this.iterationCount = iterationCount;
    safes = new AuthenticatedSafe[] { new AuthenticatedSafe(allBags()) };
  }

  private SafeBag[] allBags() {
    SafeBag[] all = new SafeBag[keyBags.length + certificateBags.length];
    System.arraycopy(keyBags, 0, all, 0, keyBags.length);
    System.arraycopy(certificateBags, 0, all, keyBags.length, certificateBags.length);
    return all;
  }

  private KeyStore load(char[] password) throws PKCSException {
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(new ByteArrayInputStream(encoded), password);
      return ks;
    } catch (Exception e) {
      throw new PKCSException("Cannot read PKCS#12 file: " + e.getMessage());
    }
  }

  /** Whether the password opens the file (its integrity check passes). */
  public boolean verify(char[] password) throws PKCSException {
    if (encoded == null)
      throw new PKCSException("Nothing to verify");
    try {
      KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(encoded), password);
      return true;
    } catch (IOException e) {
      return false;
    } catch (Exception e) {
      throw new PKCSException("Cannot read PKCS#12 file: " + e.getMessage());
    }
  }

  /** Reads the keys and certificates with the password. */
  public void decrypt(char[] password) throws PKCSException {
    KeyStore ks = load(password);
    Vector bags = new Vector();
    Vector seen = new Vector();
    try {
      for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
        String alias = (String)e.nextElement();
        if (ks.isKeyEntry(alias)) {
          // Bags read here get the keystore alias as their friendly name but no local key id,
          // unlike the library class, which keeps the bag attributes stored in the file.
          KeyBag kb = new KeyBag((PrivateKey)ks.getKey(alias, password));
          kb.setFriendlyName(alias);
          bags.addElement(kb);
          Certificate[] chain = ks.getCertificateChain(alias);
          for (int i = 0; chain != null && i < chain.length; i++) {
            if (seen.contains(chain[i]))
              continue;
            seen.addElement(chain[i]);
            CertificateBag cb = new CertificateBag((java.security.cert.X509Certificate)chain[i]);
            if (i == 0)
              cb.setFriendlyName(alias);
            bags.addElement(cb);
          }
        } else if (ks.isCertificateEntry(alias)) {
          Certificate c = ks.getCertificate(alias);
          if (seen.contains(c))
            continue;
          seen.addElement(c);
          CertificateBag cb = new CertificateBag((java.security.cert.X509Certificate)c);
          cb.setFriendlyName(alias);
          bags.addElement(cb);
        }
      }
    } catch (Exception e) {
      throw new PKCSException("Cannot read PKCS#12 entries: " + e.getMessage());
    }
    SafeBag[] b = new SafeBag[bags.size()];
    bags.copyInto(b);
    // All entries end up in a single safe, however many safes the file holds, unlike the library
    // class, which returns the file's own safes.
    safes = new AuthenticatedSafe[] { new AuthenticatedSafe(b) };
  }

  /** Encodes the keys and certificates, protected with the password. */
  public void encrypt(char[] password) throws PKCSException {
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      java.util.Set inChains = new java.util.HashSet();
      for (int i = 0; i < keyBags.length; i++) {
        CertificateBag own = null;
        for (int j = 0; j < certificateBags.length && own == null; j++)
          if (keyBags[i].getLocalKeyID() != null && Arrays.equals(keyBags[i].getLocalKeyID(), certificateBags[j].getLocalKeyID()))
            own = certificateBags[j];
        if (own == null && i < certificateBags.length)
          own = certificateBags[i];
        // the key's certificate, then its issuers as far as the certificate bags have them
        Vector chain = new Vector();
        java.security.cert.X509Certificate link = own.getCertificate();
        chain.addElement(link);
        while (!link.getIssuerX500Principal().equals(link.getSubjectX500Principal())) {
          java.security.cert.X509Certificate issuer = null;
          for (int j = 0; j < certificateBags.length && issuer == null; j++)
            if (certificateBags[j].getCertificate().getSubjectX500Principal().equals(link.getIssuerX500Principal()))
              issuer = certificateBags[j].getCertificate();
          if (issuer == null || chain.contains(issuer))
            break;
          chain.addElement(issuer);
          link = issuer;
        }
        inChains.addAll(chain);
        Certificate[] c = new Certificate[chain.size()];
        chain.copyInto(c);
        String alias = keyBags[i].getFriendlyName() != null ? keyBags[i].getFriendlyName() : "key" + i;
        byte[] salt = new byte[20];
        new java.security.SecureRandom().nextBytes(salt);
        ks.setEntry(alias, new KeyStore.PrivateKeyEntry(keyBags[i].getPrivateKey(), c),
          new KeyStore.PasswordProtection(password, "PBEWithHmacSHA256AndAES_256",
            new javax.crypto.spec.PBEParameterSpec(salt, iterationCount)));
      }
      // certificates outside every key's chain are kept as certificate entries
      for (int j = 0; j < certificateBags.length; j++) {
        if (!inChains.contains(certificateBags[j].getCertificate())) {
          String alias = certificateBags[j].getFriendlyName() != null ? certificateBags[j].getFriendlyName() : "cert" + j;
          ks.setCertificateEntry(alias, certificateBags[j].getCertificate());
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ks.store(out, password);
      encoded = out.toByteArray();
    } catch (Exception e) {
      throw new PKCSException("Cannot write PKCS#12 file: " + e);
    }
  }

  public AuthenticatedSafe[] getAuthenticatedSafes() {
    return safes;
  }

  public void writeTo(OutputStream os) throws IOException {
    if (encoded == null)
      throw new IOException("PKCS#12 not encrypted yet");
    os.write(encoded);
  }
}
