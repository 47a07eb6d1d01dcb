/*
 * Checks the iaik X509Certificate and PKCS7CertList classes against certificates made by TestCerts
 * and the SUN provider. The first test writes a certificate as a PEM file and reads it back
 * through ASN1InputStream. It then examines the subject name, the extensions and the encoding, and
 * verifies the signature. The second reads a PKCS#7 certificate path encoded by the SUN provider
 * and writes it back. The third requires PKCSParsingException when a bare certificate is given as
 * PKCS#7.
 */
package iaik.x509;

import static org.junit.Assert.*;

import iaik.TestCerts;
import iaik.asn1.ASN1;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCS7CertList;
import iaik.utils.ASN1InputStream;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509CertificateTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void certificateFromPemFileGivesNamesExtensionsAndSameBytes() throws Exception {
    TestCerts t = new TestCerts("C=AT,O=Test Org,OU=Unit,CN=Test User");
    File pem = tmp.newFile("cert.pem");
    try (FileOutputStream out = new FileOutputStream(pem)) {
      out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(t.cert.getEncoded())
          + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
    }
    X509Certificate c;
    try (FileInputStream in = new FileInputStream(pem)) {
      c = new X509Certificate(new ASN1InputStream(in));
    }
    Name subject = (Name)c.getSubjectDN();
    assertEquals("Test User", subject.getRDN(ObjectID.commonName));
    assertEquals("Test Org", subject.getRDN(ObjectID.organization));
    // getRDNs returns every value of the attribute, and there is exactly one country here.
    assertArrayEquals(new String[] { "AT" }, subject.getRDNs(ObjectID.country));
    // getName must keep the RDN order of the string given to TestCerts.
    assertEquals("C=AT,O=Test Org,OU=Unit,CN=Test User", subject.getName());
    // Parsing the name's string form must give an equal Name.
    assertEquals(subject, new Name(subject.getName()));
    assertEquals(subject, c.getIssuerDN());

    assertTrue(((BasicConstraints)c.getExtension(BasicConstraints.oid)).ca());
    KeyUsage ku = (KeyUsage)c.getExtension(KeyUsage.oid);
    assertTrue(ku.isCritical());
    // The flags are OR-ed into one value, so get must return exactly these three bits and no
    // others.
    assertEquals(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign, ku.get());
    byte[] ski = ((SubjectKeyIdentifier)c.getExtension(SubjectKeyIdentifier.oid)).get();
    assertArrayEquals(ski, ((AuthorityKeyIdentifier)c.getExtension(AuthorityKeyIdentifier.oid)).getKeyIdentifier());
    assertNull(c.getExtension(new ObjectID("2.5.29.17")));

    assertArrayEquals(t.cert.getEncoded(), c.toByteArray());
    // the ASN.1 tree of the certificate encodes back to the same bytes
    assertArrayEquals(t.cert.getEncoded(), new ASN1(new ASN1(c.toByteArray()).toASN1Object()).toByteArray());
    c.verify(t.keys.getPublic());
  }

  @Test
  public void certificateListReadsPlatformPkcs7AndWritesItBack() throws Exception {
    TestCerts a = new TestCerts("CN=A");
    TestCerts b = new TestCerts("CN=B");
    // The SUN CertificateFactory encodes the two-certificate path as PKCS#7.
    byte[] p7 = java.security.cert.CertificateFactory.getInstance("X.509", "SUN")
        .generateCertPath(Arrays.asList(a.cert, b.cert)).getEncoded("PKCS7");
    X509Certificate[] list = new PKCS7CertList(new ASN1InputStream(new ByteArrayInputStream(p7))).getCertificateList();
    assertEquals(2, list.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second constructor reads from a plain InputStream instead of an ASN1InputStream. Its
    // output must parse on the platform and still hold both certificates.
    new PKCS7CertList(new ByteArrayInputStream(p7)).writeTo(out);
    assertEquals(2, java.security.cert.CertificateFactory.getInstance("X.509", "SUN")
        .generateCertPath(new ByteArrayInputStream(out.toByteArray()), "PKCS7").getCertificates().size());
  }

  @Test(expected = iaik.pkcs.PKCSParsingException.class)
  public void certificateListRefusesOtherContent() throws Exception {
    // A DER certificate is not PKCS#7 content, so the constructor must throw.
    new PKCS7CertList(new ByteArrayInputStream(new TestCerts("CN=X").cert.getEncoded()));
  }
}
