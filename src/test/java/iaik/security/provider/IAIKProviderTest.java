/*
 * Installs two providers ahead of the platform's, skipping any already present, and sets the
 * encoding of iaik.utils.Util. It then checks that standard JCA lookups land on IAIK classes while
 * results stay interoperable with the platform. The first test covers digests against known
 * vectors, certificate and key parsing, SHA1withRSA signatures checked by SunRsaSign, AES and
 * CAST5 round trips, and a TLS echo over loopback. The other tests look up SHA-1 by object
 * identifier, and run RC2, RC4 and a PBE cipher through cipher streams, comparing the output with
 * Bouncy Castle.
 */
package iaik.security.provider;

import static org.junit.Assert.*;

import iaik.TestCerts;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** The providers as the com.wm coders install them, and the platform's services beside them. */
public class IAIKProviderTest {

  @BeforeClass
  public static void installLikeTheCoders() {
    // the static block of com.wm.util.coder.Coder
    for (Provider p : new Provider[] { new com.solrator.toolkit.security.provider.Entrust(), new IAIK() }) {
      // A provider already installed under the same name is left alone. Otherwise the first
      // provider goes to position 1 and IAIK to position 2, giving the order the first test
      // asserts.
      if (Security.getProvider(p.getName()) == null)
        Security.insertProviderAt(p, p instanceof IAIK ? 2 : 1);
    }
    iaik.utils.Util.setEncoding("ISO8859_1");
  }

  private static String hex(byte[] b) {
    // The width is two digits per byte, so leading zero bytes are kept; for bytes 0x00 and 0x0f
    // the format is %04x and the result is 000f.
    return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
  }

  @Test
  public void installedProvidersServeAndThePlatformStillWorks() throws Exception {
    assertEquals("Entrust", Security.getProviders()[0].getName());
    assertEquals("IAIK", Security.getProviders()[1].getName());

    // With no provider named, lookup takes the first installed provider offering SHA-1, which the
    // test expects to be the SHA class from IAIK.
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    assertTrue(sha instanceof iaik.security.md.SHA);
    // The standard SHA-1 test vector for abc.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.digest("abc".getBytes())));
    // The standard MD5 test vector for abc, produced alike by IAIK.getMd5 and by a provider
    // lookup.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(IAIK.getMd5().digest("abc".getBytes())));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(MessageDigest.getInstance("MD5").digest("abc".getBytes())));

    TestCerts t = new TestCerts("CN=Provider Test");
    // Reparsing the encoded certificate through CertificateFactory shows which provider serves
    // X.509.
    java.security.cert.X509Certificate parsed = (java.security.cert.X509Certificate)CertificateFactory
        .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(t.cert.getEncoded()));
    assertTrue(parsed instanceof iaik.x509.X509Certificate);
    assertTrue(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(t.keys.getPublic().getEncoded()))
        instanceof iaik.security.rsa.RSAPublicKey);

    // SHA-1 with RSA through the providers, checked by the platform, and back
    Signature s = Signature.getInstance("SHA1withRSA");
    // The signature is made through provider lookup, which the IAIK key-factory check above routes
    // to the installed providers.
    s.initSign(t.keys.getPrivate());
    s.update("data".getBytes());
    byte[] sig = s.sign();
    // Pinned to SunRsaSign, so that the platform's own code checks the signature.
    Signature v = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    v.initVerify(parsed.getPublicKey());
    v.update("data".getBytes());
    assertTrue(v.verify(sig));
    Signature v2 = Signature.getInstance("SHA1withRSA");
    v2.initVerify(parsed);
    // A one-character change in the data must fail when the certificate's key verifies it.
    v2.update("datA".getBytes());
    assertFalse(v2.verify(sig));

    // AES and CAST5 (which only the providers have)
    for (String alg : new String[] { "AES", "CAST5" }) {
      // The key generator is looked up as CAST128, while the cipher is looked up as CAST5.
      SecretKey key = KeyGenerator.getInstance(alg.equals("AES") ? "AES" : "CAST128").generateKey();
      Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
      // No IV is given, so the cipher makes one, which decryption must reuse through getIV.
      c.init(Cipher.ENCRYPT_MODE, key);
      byte[] ct = c.doFinal("some plain text".getBytes());
      Cipher d = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
      d.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(c.getIV()));
      assertEquals("some plain text", new String(d.doFinal(ct)));
    }

    // TLS on this machine with a key and certificate made here
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("server", t.keys.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { t.cert });
    // The same self-signed key and certificate serve as the server's key entry and as the only
    // trust anchor, so one context works for both ends.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "pw".toCharArray());
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("server", t.cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trust);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Port 0 picks a free port, the backlog is 1, and the socket is bound to loopback only.
    try (final SSLServerSocket server = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0, 1,
        java.net.InetAddress.getByName("127.0.0.1"))) {
      Thread echo = new Thread() {
        public void run() {
          try (SSLSocket a = (SSLSocket)server.accept()) {
            // Reads one byte and answers with that value plus one. Exceptions here are swallowed,
            // so any failure shows up at the client's read.
            a.getOutputStream().write(a.getInputStream().read() + 1);
            a.getOutputStream().flush();
          } catch (Exception e) {
          }
        }
      };
      echo.start();
      try (SSLSocket c = (SSLSocket)ctx.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
        OutputStream out = c.getOutputStream();
        out.write(41);
        out.flush();
        InputStream in = c.getInputStream();
        // 41 is sent and 42 is expected back.
        assertEquals(42, in.read());
      }
      // Waits at most 10 seconds for the echo thread before the server socket closes.
      echo.join(10000);
    }
  }

  @Test
  public void sha1IsFoundByItsObjectIdentifier() throws Exception {
    // 1.3.14.3.2.26 is the well-known object identifier of SHA-1.
    MessageDigest sha = MessageDigest.getInstance("1.3.14.3.2.26", "IAIK");
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.digest("abc".getBytes())));
  }

  @Test
  public void platformCiphersRunThroughCipherStreams() throws Exception {
    // RC2, RC4 and a PBE cipher: the streams end with a doFinal that has no input
    Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    byte[] plain = "some plain text, longer than two blocks".getBytes();
    SecretKey pw = SecretKeyFactory.getInstance("PBEWithMD5AndDES", bc).generateSecret(new PBEKeySpec("pw".toCharArray()));
    // Each case gives the transformation name for IAIK, the name for Bouncy Castle, the key, and
    // the parameters; the PBE case uses iteration count 5.
    Object[][] cases = {
      { "RC2/CBC/PKCS5Padding", "RC2/CBC/PKCS5Padding", new SecretKeySpec(new byte[16], "RC2"), new IvParameterSpec(new byte[8]) },
      { "RC4", "RC4", new SecretKeySpec(new byte[16], "RC4"), null },
      { "PbeWithMD5AndDES_CBC", "PBEWithMD5AndDES", pw, new PBEParameterSpec(new byte[8], 5) } };
    for (Object[] c : cases) {
      Cipher enc = Cipher.getInstance((String)c[0], "IAIK");
      enc.init(Cipher.ENCRYPT_MODE, (SecretKey)c[2], (java.security.spec.AlgorithmParameterSpec)c[3]);
      java.io.ByteArrayOutputStream ct = new java.io.ByteArrayOutputStream();
      // With 8-byte blocks, the 39-byte text pads to 40 bytes for RC2, while RC4 output stays at
      // 39 bytes.
      try (OutputStream out = new CipherOutputStream(ct, enc)) {
        out.write(plain);
      }
      Cipher ref = Cipher.getInstance((String)c[1], bc);
      ref.init(Cipher.ENCRYPT_MODE, (SecretKey)c[2], (java.security.spec.AlgorithmParameterSpec)c[3]);
      // The streamed ciphertext must match a single Bouncy Castle doFinal over the whole text.
      assertEquals((String)c[0], hex(ref.doFinal(plain)), hex(ct.toByteArray()));

      Cipher dec = Cipher.getInstance((String)c[0], "IAIK");
      dec.init(Cipher.DECRYPT_MODE, (SecretKey)c[2], (java.security.spec.AlgorithmParameterSpec)c[3]);
      try (InputStream in = new CipherInputStream(new java.io.ByteArrayInputStream(ct.toByteArray()), dec)) {
        // Decrypting through CipherInputStream must give back the original text.
        assertEquals(new String(plain), new String(in.readAllBytes()));
      }
    }
  }
}
