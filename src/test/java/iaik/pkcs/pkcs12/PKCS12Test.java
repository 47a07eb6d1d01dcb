/*
 * Writes a PKCS#12 file with the platform KeyStore, holding one user key with its certificate and
 * one trusted CA certificate. It reads that file back with PKCS12 to check the password, the
 * decrypted bags and their contents. It then builds a new PKCS12 from a KeyBag and two
 * CertificateBags, encrypts and writes it, and loads it with the platform KeyStore to check that
 * the key, the chain and the trusted entry come through.
 */
package iaik.pkcs.pkcs12;

import static org.junit.Assert.*;

import iaik.TestCerts;
import iaik.asn1.ObjectID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS12Test {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void keystoreFileReadsIntoBagsAndWritesBack() throws Exception {
    TestCerts user = new TestCerts("CN=User");
    TestCerts ca = new TestCerts("CN=CA");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with nulls creates an empty store to fill.
    ks.load(null, null);
    ks.setKeyEntry("user", user.keys.getPrivate(), "secret".toCharArray(), new Certificate[] { user.cert });
    ks.setCertificateEntry("ca", ca.cert);
    File f = tmp.newFile("user.p12");
    try (FileOutputStream out = new FileOutputStream(f)) {
      ks.store(out, "secret".toCharArray());
    }

    PKCS12 p12;
    try (FileInputStream in = new FileInputStream(f)) {
      p12 = new PKCS12(in);
    }
    // The integrity check fails with a wrong password and passes with the one the file was stored
    // under.
    assertFalse(p12.verify("wrong".toCharArray()));
    assertTrue(p12.verify("secret".toCharArray()));
    p12.decrypt("secret".toCharArray());
    SafeBag[] bags = p12.getAuthenticatedSafes()[0].getSafeBags();
    // The platform file is expected to yield three bags in the first authenticated safe: one
    // shrouded key and two certificates.
    assertEquals(3, bags.length);
    PrivateKey key = null;
    java.util.Set certs = new java.util.HashSet();
    for (SafeBag b : bags) {
      if (b.getBagType().equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag))
        key = ((KeyBag)b).getPrivateKey();
      else if (b.getBagType().equals(ObjectID.pkcs12_certBag))
        certs.add(((CertificateBag)b).getCertificate());
    }
    // Keys from different providers are compared through their encodings.
    assertArrayEquals(user.keys.getPrivate().getEncoded(), key.getEncoded());
    assertEquals(new java.util.HashSet(java.util.Arrays.asList(user.cert, ca.cert)), certs);

    KeyBag kb = new KeyBag(key);
    kb.setFriendlyName("again");
    // Giving the key and the user's certificate the same local key ID ties them together. The
    // platform then loads them as one key entry, named by the friendly name again, and leaves the
    // CA as a trusted certificate.
    byte[] id = user.cert.getSerialNumber().toByteArray();
    kb.setLocalKeyID(id);
    CertificateBag own = new CertificateBag(user.cert);
    own.setLocalKeyID(id);
    PKCS12 out = new PKCS12(kb, new CertificateBag[] { new CertificateBag(ca.cert), own }, 2048);
    out.encrypt("new".toCharArray());
    File f2 = tmp.newFile("again.p12");
    try (FileOutputStream o = new FileOutputStream(f2)) {
      out.writeTo(o);
    }
    KeyStore back = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(f2)) {
      back.load(in, "new".toCharArray());
    }
    assertArrayEquals(user.keys.getPrivate().getEncoded(), back.getKey("again", "new".toCharArray()).getEncoded());
    assertArrayEquals(new Certificate[] { user.cert }, back.getCertificateChain("again"));
    assertTrue(back.isCertificateEntry(back.getCertificateAlias(ca.cert)));
  }
}
