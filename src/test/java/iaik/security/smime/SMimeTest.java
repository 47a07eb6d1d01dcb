/*
 * Round-trips S/MIME content through the iaik classes and checks that each reader recovers what
 * its writer produced. The cases are encrypted content for one recipient, enveloped data under RC2
 * and DES, implicitly signed data with one flipped byte, a clear-signed message parsed from its
 * MIME form and then enveloped, and a PKCS#10 request carried as content. Each test makes keys and
 * certificates with TestCerts and serializes the writer to bytes. It then builds a separate reader
 * from those bytes and asserts on it. installLikeTheCoders runs once before all tests and puts the
 * two providers at the head of the provider list.
 */
package iaik.security.smime;

import static org.junit.Assert.*;

import iaik.TestCerts;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class SMimeTest {

  /**
   * Positions 1 and 2 give these providers priority over the platform's for lookups by algorithm
   * name. The null checks skip construction when a provider of that name is already installed, for
   * example when another test class has run in the same JVM.
   */
  @BeforeClass
  public static void installLikeTheCoders() {
    if (java.security.Security.getProvider("Entrust") == null)
      java.security.Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
    if (java.security.Security.getProvider("IAIK") == null)
      java.security.Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int n;
    // The loop ends at the first read that returns 0 or -1 (end of stream) and returns everything
    // read so far as one array.
    while ((n = in.read(buf)) > 0)
      b.write(buf, 0, n);
    return b.toByteArray();
  }

  @Test
  public void encryptedContentGoesToTheRecipientAndBack() throws Exception {
    TestCerts r = new TestCerts("CN=Recipient");
    X509Certificate cert = new X509Certificate(r.cert.getEncoded());
    EncryptedContent ec = new EncryptedContent();
    ec.setText("Secret text");
    ec.addRecipient(cert, AlgorithmID.rsaEncryption);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ec.writeTo(out);
    // No algorithm was set, so this pins triple-DES CBC as what writeTo uses by default.
    assertEquals(AlgorithmID.des_EDE3_CBC, ec.getEncryptionAlgorithm());

    // The reader gets the writer's own content type together with the bytes, so it parses them
    // under the same MIME type they were written with.
    EncryptedContent back = new EncryptedContent(new ByteArrayDataSource(out.toByteArray(), ec.getContentType()));
    // -1 is the answer for a certificate that matches no recipient info. A freshly made "CN=Other"
    // certificate was never added as a recipient.
    assertEquals(-1, back.getRecipientInfoIndex(new X509Certificate(new TestCerts("CN=Other").cert.getEncoded())));
    // getContent can return the text only after the recipient's private key has unwrapped the
    // symmetric key. The index chosen for cert selects which recipient info is decrypted.
    back.decryptSymmetricKey(r.keys.getPrivate(), back.getRecipientInfoIndex(cert));
    assertEquals("Secret text", back.getContent());
  }

  @Test
  public void encryptionAlgorithmIsKnownBeforeWriting() {
    EncryptedContent ec = new EncryptedContent();
    // 40 is the RC2 key size. The getter must report the chosen algorithm at once, before anything
    // is written.
    ec.setEncryptionAlgorithm(AlgorithmID.rc2_CBC, 40);
    assertEquals(AlgorithmID.rc2_CBC, ec.getEncryptionAlgorithm());
  }

  @Test
  public void rc2EnvelopedDataKeepsItsKeySize() throws Exception {
    TestCerts r = new TestCerts("CN=Recipient");
    SMimeEncrypted enc = new SMimeEncrypted("rc2 data".getBytes(), AlgorithmID.rc2_CBC, 40);
    enc.addRecipient(r.cert, AlgorithmID.rsaEncryption);
    SMimeEncrypted dec = new SMimeEncrypted(new ByteArrayInputStream(enc.toByteArray()));
    // decryptSymmetricKey returns the key size in bits, so the 40 given when encrypting must
    // survive the encoding.
    assertEquals(40, dec.decryptSymmetricKey(r.keys.getPrivate(), dec.getRecipientInfoIndex(r.cert)));
    assertEquals("rc2 data", new String(readAll(dec.getInputStream())));
  }

  @Test
  public void desEnvelopedDataIgnoresTheKeySize() throws Exception {
    TestCerts r = new TestCerts("CN=Recipient");
    AlgorithmID[] algs = { AlgorithmID.des_EDE3_CBC, AlgorithmID.des_CBC };
    int[] sizes = { 168, 56 };
    for (int i = 0; i < algs.length; i++) {
      SMimeEncrypted enc = new SMimeEncrypted("des data".getBytes(), algs[i], 128);
      enc.addRecipient(r.cert, AlgorithmID.rsaEncryption);
      SMimeEncrypted dec = new SMimeEncrypted(new ByteArrayInputStream(enc.toByteArray()));
      assertEquals(sizes[i], dec.decryptSymmetricKey(r.keys.getPrivate(), dec.getRecipientInfoIndex(r.cert)));
      assertEquals("des data", new String(readAll(dec.getInputStream())));
    }
  }

  @Test
  public void signedDataVerifiesAndRefusesAChangedByte() throws Exception {
    TestCerts s = new TestCerts("CN=Signer");
    JMailSMimeSigned signed = new JMailSMimeSigned("signed content".getBytes(), SignedDataStream.IMPLICIT);
    signed.addSigner(s.keys.getPrivate(), s.cert);
    byte[] der = signed.toByteArray();

    JMailSMimeSigned read = new JMailSMimeSigned(new ByteArrayInputStream(der));
    assertEquals("signed content", new String(readAll(read.getInputStream())));
    // verify returns the signer's certificate, which must equal the one used for signing.
    assertEquals(s.cert, read.verify());

    // ISO-8859-1 maps each byte to one char, so the string index is the byte offset. Flipping the
    // low bit of 's' gives 'r'. The ASN.1 structure stays parseable, so construction succeeds and
    // only verify must throw SignatureException.
    int at = new String(der, "ISO-8859-1").indexOf("signed content");
    der[at] ^= 1;
    JMailSMimeSigned changed = new JMailSMimeSigned(new ByteArrayInputStream(der));
    try {
      changed.verify();
      fail("changed content verified");
    } catch (SignatureException expected) {
    }
  }

  @Test
  public void clearSignedMessageVerifiesFromItsMimeFormAlsoInsideEncryption() throws Exception {
    TestCerts s = new TestCerts("CN=Signer");
    SignedContent sc = new SignedContent(false);
    sc.setText("line one\nline two\n");
    sc.addSigner(s.keys.getPrivate(), s.cert);
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    msg.setContent(sc, sc.getContentType());
    // saveChanges makes JavaMail set the MIME headers, including Content-Type, before the message
    // is written.
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    // Parsing the written bytes as a new message makes the data source carry the content type read
    // back from the headers.
    MimeMessage in = new MimeMessage(null, new ByteArrayInputStream(out.toByteArray()));
    SignedContent read = new SignedContent(in.getDataHandler().getDataSource());
    assertEquals(s.cert, read.verify());
    // The LF line ends come back as CRLF, the canonical form in which the text was signed.
    assertEquals("line one\r\nline two\r\n", read.getContent());

    // signed, then encrypted for a recipient
    TestCerts r = new TestCerts("CN=Recipient");
    // The SignedContent object itself, not its bytes, becomes the content that is enveloped.
    EncryptedContent ec = new EncryptedContent(sc);
    X509Certificate rc = new X509Certificate(r.cert.getEncoded());
    ec.addRecipient(rc, AlgorithmID.rsaEncryption);
    ByteArrayOutputStream enc = new ByteArrayOutputStream();
    ec.writeTo(enc);
    EncryptedContent back = new EncryptedContent(new ByteArrayDataSource(enc.toByteArray(), ec.getContentType()));
    back.decryptSymmetricKey(r.keys.getPrivate(), back.getRecipientInfoIndex(rc));
    // The decrypted inner data source is parsed again as SignedContent and must still verify
    // against the signer.
    assertEquals(s.cert, new SignedContent(back.getDataHandler().getDataSource()).verify());
  }

  @Test
  public void pkcs10ContentCarriesACertificateRequest() throws Exception {
    TestCerts s = new TestCerts("CN=Requester");
    // The request is signed through SunRsaSign by name, so the RSA signature comes from the
    // platform and not from the providers installed at positions 1 and 2.
    byte[] req = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Requester"), s.keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(s.keys.getPrivate()))
        .getEncoded();
    PKCS10Content p = new PKCS10Content(new ByteArrayDataSource(req, "application/pkcs10"));
    assertTrue(p.getCertRequest().verify());
    assertEquals("CN=Requester", p.getCertRequest().getSubject().getName());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.writeTo(out);
    // writeTo must reproduce the parsed request byte for byte.
    assertArrayEquals(req, out.toByteArray());
    // startsWith allows parameters after the media type.
    assertTrue(p.getContentType().startsWith("application/pkcs10"));
  }
}
