/*
 * Writes certificate caches to files and reads them back, checking what each dump type keeps and
 * that a tampered file is refused. A self-signed CA and one user certificate issued by it are made
 * once for the class, after the Entrust and IAIK providers are registered if they are absent.
 */
package com.solrator.toolkit.x509.certstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.x509.TestPki;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The encrypted certificate cache file written and read back.
 */
public class ArchiveCertCacheTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static X509Certificate ca;
  private static X509Certificate user;

  @BeforeClass
  public static void makeCertificates() throws Exception {
    if (Security.getProvider("Entrust") == null)
      Security.insertProviderAt(new Entrust(), 1);
    if (Security.getProvider("IAIK") == null)
      Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
    KeyPair caKeys = TestPki.rsaKeyPair();
    // The CA has path length 1; the user certificate, made with path length -1, is an end
    // certificate.
    ca = new X509Certificate(TestPki.certificate("CN=Cache CA,O=Test,C=US", caKeys.getPublic(), "CN=Cache CA,O=Test,C=US", caKeys, 1, 1));
    user = new X509Certificate(TestPki.certificate("CN=Cache User,O=Test,C=US", TestPki.rsaKeyPair().getPublic(), "CN=Cache CA,O=Test,C=US", caKeys, 2, -1));
  }

  /**
   * Writes the cache with the given dump type to a new temporary file and closes the stream before
   * returning, so the file is complete before anyone reads it.
   */
  private File write(ArchiveCertCache cache, int type) throws Exception {
    File f = folder.newFile();
    FileOutputStream out = new FileOutputStream(f);
    cache.write(out, type);
    out.close();
    return f;
  }

  @Test
  public void writesACacheAndReadsItBack() throws Exception {
    ArchiveCertCache cache = new ArchiveCertCache();
    // The CA is given twice; lookups below still find the user exactly once and the CA as the
    // first match.
    cache.addCertificates(new X509Certificate[] { ca, user, ca });
    File f = write(cache, ArchiveCertCache.USER_AND_CROSS_CERT);
    ArchiveCertCache read = new ArchiveCertCache(new FileInputStream(f));
    CertificateSet users = read.find(user.getSubjectDN());
    assertEquals(1, users.size());
    assertEquals(user, users.getCertificates()[0]);
    assertEquals(ca, read.find(new Name("CN=Cache CA,O=Test,C=US")).getCertificates()[0]);
    // the cache feeds the certificate graph
    read.initMemoryCache();
    // The graph is shared across the JVM, so the test requires at least one match rather than
    // exactly one.
    assertTrue(CertificateGraph.Graph().find(user.getSubjectDN()).size() >= 1);

    // a user-only dump leaves the CA out
    ArchiveCertCache usersOnly = new ArchiveCertCache(new FileInputStream(write(cache, ArchiveCertCache.USER_CERT_ONLY)));
    // An absent subject yields null rather than an empty set.
    assertNull(usersOnly.find(ca.getSubjectDN()));
    assertEquals(1, usersOnly.find(user.getSubjectDN()).size());
  }

  @Test
  public void refusesATamperedCache() throws Exception {
    ArchiveCertCache cache = new ArchiveCertCache();
    cache.addCertificate(user);
    File f = write(cache, ArchiveCertCache.USER_AND_CROSS_CERT);
    // the entry moved to another section no longer matches its name
    String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
    // ISO-8859-1 maps each byte to one character and back, so only the section header changes.
    // Sections are named by the lowercased subject DN, and moving the user's entry under the CA's
    // name tests that each entry is checked against its section.
    String moved = text.replace("[cn=cache user,o=test,c=us]", "[cn=cache ca,o=test,c=us]");
    // Makes sure the header was actually found, so the test cannot pass with an unchanged file.
    assertTrue(!moved.equals(text));
    try {
      new ArchiveCertCache(new java.io.ByteArrayInputStream(moved.getBytes("ISO-8859-1")));
      fail();
    } catch (UserFatalException expected) {
    }
  }
}
