/*
 * Checks Util's loaders and chain builder against a root CA, an intermediate CA and a client
 * certificate made once per class by TestPki. It covers private keys as PKCS#8 and PKCS#1, and
 * certificates as a PEM chain, a PKCS#7 list or a single DER certificate, read from bytes, files
 * and folders. It also covers loading a key with its chain, the SHA-1 digest, and building a chain
 * upwards from a start certificate through candidate CAs that include an impostor and a
 * cross-signed loop. Every input is first written to the temporary folder.
 */
package com.wm.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.security.ssl.KeyAndCert;

import java.io.File;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loading keys and certificates with com.wm.security.Util. */
public class UtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static TestPki ca, inter, leaf;

  @BeforeClass
  public static void pki() throws Exception {
    TestPki.providers();
    ca = TestPki.ca("C=DE,O=Test,CN=Root CA");
    inter = ca.issue("C=DE,O=Test,CN=Sub CA", true, 86400000L);
    leaf = inter.issue("C=DE,O=Test,CN=client");
  }

  @Test
  public void loadsKeysAndCertificates() throws Exception {
    RSAPrivateCrtKey want = (RSAPrivateCrtKey) leaf.keys.getPrivate();
    // Both encodings must load as the same RSA key, compared by modulus and private exponent.
    for (byte[] img : new byte[][] { leaf.pkcs8(), leaf.pkcs1() }) {
      RSAPrivateCrtKey k = (RSAPrivateCrtKey) Util.loadRSAPrivateKey(TestPki.write(tmp.newFile(), img).getPath());
      assertEquals(want.getModulus(), k.getModulus());
      assertEquals(want.getPrivateExponent(), k.getPrivateExponent());
    }

    // a PEM chain, a PKCS#7 list and a single DER certificate, from a file and from bytes
    byte[] pemChain = (TestPki.pem(leaf.cert) + TestPki.pem(inter.cert)).getBytes("US-ASCII");
    // The SUN provider encodes the two-certificate path as a PKCS#7 list.
    byte[] pkcs7 = CertificateFactory.getInstance("X.509", "SUN")
        .generateCertPath(Arrays.asList(new X509Certificate[] { leaf.cert, inter.cert })).getEncoded("PKCS7");
    for (byte[] data : new byte[][] { pemChain, pkcs7 }) {
      for (X509Certificate[] got : new X509Certificate[][] { Util.loadCertificate(data, true),
          Util.loadCertificateFromFile(TestPki.write(tmp.newFile(), data).getPath()) }) {
        assertEquals(2, got.length);
        // Loaded certificates come back as IAIK certificate objects, yet they compare equal to the
        // originals.
        assertTrue(got[0] instanceof iaik.x509.X509Certificate);
        assertEquals(leaf.cert, got[0]);
        assertEquals(inter.cert, got[1]);
      }
    }
    assertEquals(ca.cert, Util.loadCertificate(ca.cert.getEncoded(), true)[0]);
    // The one-argument form returns a single certificate rather than an array.
    assertEquals(ca.cert, Util.loadCertificate(ca.cert.getEncoded()));
    assertNull(Util.loadCertificate(null, true));

    // one certificate per file of a folder; other files are skipped
    File dir = tmp.newFolder();
    TestPki.write(new File(dir, "ca.der"), ca.cert.getEncoded());
    TestPki.write(new File(dir, "sub.pem"), TestPki.pem(inter.cert).getBytes("US-ASCII"));
    TestPki.write(new File(dir, "notes.txt"), "not a certificate".getBytes());
    // The text file is skipped while the DER and PEM files count, giving 2. A folder that does not
    // exist gives an empty array, and an empty path gives null.
    assertEquals(2, Util.loadCertificatesFromDir(dir.getPath()).length);
    assertEquals(0, Util.loadCertificatesFromDir(new File(dir, "none")).length);
    assertNull(Util.loadCertificatesFromDir(""));

    // key and chain, one certificate per file
    String[] chainFiles = { TestPki.write(tmp.newFile(), leaf.cert.getEncoded()).getPath(),
        TestPki.write(tmp.newFile(), TestPki.pem(inter.cert).getBytes("US-ASCII")).getPath() };
    // The key here is PKCS#1, and the chain files mix DER and PEM.
    KeyAndCert kac = Util.loadKeyAndChain(TestPki.write(tmp.newFile(), leaf.pkcs1()).getPath(), chainFiles);
    assertEquals(want.getModulus(), ((RSAPrivateCrtKey) kac.getPrivateKey()).getModulus());
    assertArrayEquals(new X509Certificate[] { leaf.cert, inter.cert }, kac.getCertificateChain());
    // An empty key path gives null rather than an exception.
    assertNull(Util.loadKeyAndChain("", chainFiles));

    // SHA-1 known answer
    assertEquals(new BigInteger("a9993e364706816aba3e25717850c26c9cd0d89d", 16),
        new BigInteger(1, Util.getDigest("abc".getBytes())));
    // Null input gives null rather than a digest.
    assertNull(Util.getDigest(null));
  }

  @Test
  public void pkcs1WithSmallerFirstPrimeGetsCrtValuesRecomputed() throws Exception {
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) leaf.keys.getPrivate();
    BigInteger p = k.getPrimeP(), q = k.getPrimeQ(), d = k.getPrivateExponent(), one = BigInteger.ONE;
    BigInteger small = p.min(q), big = p.max(q);
    // Builds a PKCS#1 sequence by hand (version, n, e, d, p, q, dP, dQ, qInv) with the smaller
    // prime first. Util must swap the primes so that p is the larger one, recompute both
    // exponents, and recompute the coefficient so that coefficient times q is 1 mod p.
    byte[] pkcs1 = new DERSequence(new ASN1Integer[] { new ASN1Integer(0), new ASN1Integer(k.getModulus()),
        new ASN1Integer(k.getPublicExponent()), new ASN1Integer(d), new ASN1Integer(small), new ASN1Integer(big),
        new ASN1Integer(d.mod(small.subtract(one))), new ASN1Integer(d.mod(big.subtract(one))),
        new ASN1Integer(big.modInverse(small)) }).getEncoded();
    RSAPrivateCrtKey got = (RSAPrivateCrtKey) Util.loadRSAPrivateKey(pkcs1);
    assertEquals(big, got.getPrimeP());
    assertEquals(small, got.getPrimeQ());
    assertEquals(d.mod(big.subtract(one)), got.getPrimeExponentP());
    assertEquals(d.mod(small.subtract(one)), got.getPrimeExponentQ());
    assertEquals(one, got.getCrtCoefficient().multiply(small).mod(big));

    try {
      // Bytes that hold no key encoding raise InvalidKeyException.
      Util.loadRSAPrivateKey("no key at all".getBytes());
      fail();
    } catch (InvalidKeyException expected) {
    }
  }

  @Test
  public void buildsChainUpwardsSkippingImpostors() throws Exception {
    // The impostor shares the intermediate's subject name but has another key, so matching on name
    // alone would pick it. It is listed first so that such a match would show, while the expected
    // chain climbs leaf, intermediate, root.
    TestPki impostor = TestPki.ca("C=DE,O=Test,CN=Sub CA");
    X509Certificate[] cas = { new iaik.x509.X509Certificate(impostor.cert), new iaik.x509.X509Certificate(ca.cert),
        new iaik.x509.X509Certificate(inter.cert) };
    X509Certificate start = new iaik.x509.X509Certificate(leaf.cert);
    X509Certificate[] chain = Util.buildCertificateChain(start, cas);
    assertArrayEquals(new X509Certificate[] { leaf.cert, inter.cert, ca.cert }, chain);
    // Without a CA list the chain is just the start certificate, and a null start gives null.
    assertSame(start, Util.buildCertificateChain(start, null)[0]);
    assertNull(Util.buildCertificateChain(null, cas));
  }

  /** The CA certificate of subject (its name and key), issued and signed by issuer. */
  static X509Certificate crossCert(TestPki subject, TestPki issuer) throws Exception {
    long now = System.currentTimeMillis();
    // The serial is the current time in milliseconds, the certificate is valid from a minute ago
    // for one day, and it is marked as a CA.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
        X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(now),
        new Date(now - 60000L), new Date(now + 86400000L),
        X500Name.getInstance(subject.cert.getSubjectX500Principal().getEncoded()), subject.keys.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    return new iaik.x509.X509Certificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(issuer.keys.getPrivate())).getEncoded());
  }

  /**
   * X and Y sign each other, so a builder that follows issuers without noticing repeats would loop
   * forever. The timeout fails such a run.
   */
  @Test(timeout = 20000)
  public void chainThroughCrossSignedCasEnds() throws Exception {
    TestPki x = TestPki.ca("C=DE,O=Test,CN=X CA"), y = TestPki.ca("C=DE,O=Test,CN=Y CA");
    X509Certificate xByY = crossCert(x, y), yByX = crossCert(y, x);
    X509Certificate start = new iaik.x509.X509Certificate(x.issue("C=DE,O=Test,CN=client").cert);
    X509Certificate[] chain = Util.buildCertificateChain(start, new X509Certificate[] { xByY, yByX });
    // The chain stops after yByX, because the next step, a CA named X, would be xByY again.
    assertArrayEquals(new X509Certificate[] { start, xByY, yByX }, chain);
  }
}
