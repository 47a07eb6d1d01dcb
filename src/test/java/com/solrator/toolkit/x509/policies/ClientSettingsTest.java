/*
 * Builds policy certificates by hand in DER and checks the client settings derived from them. A
 * main policy signed by the CA names the client settings certificate SETTINGS in its role map. The
 * certificates are stored either Base64 in an ini file that becomes the user's policy cache, or in
 * a map served through an LdapDirectory. The tests check which settings load, that certificates
 * signed by another key or expired are not valid, that an attribute certificate can serve as the
 * main policy, and that an updated CA certificate is found through the directory.
 */
package com.solrator.toolkit.x509.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.TestPki;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Client settings read from a main policy certificate and a client settings certificate that a CA
 * signed, found in the user's policy cache file.
 */
public class ClientSettingsTest {

  private static final String CA = "CN=Policy CA,O=Test,C=US";
  private static final String SETTINGS = "CN=Settings,O=Test,C=US";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static DERSequence seq(ASN1Encodable[] items) {
    return new DERSequence(items);
  }

  /**
   * An attribute is its type identifier followed by a set holding its one value.
   */
  private static ASN1Encodable attribute(String type, ASN1Encodable value) {
    return seq(new ASN1Encodable[] { new ASN1ObjectIdentifier(type), new DERSet(value) });
  }

  /**
   * A single directory name, tagged [4], wrapped in a general-names sequence.
   */
  private static ASN1Encodable generalNames(String dn) {
    return seq(new ASN1Encodable[] { new DERTaggedObject(true, 4, new X500Name(dn)) });
  }

  /** rules: min, max, expiry weeks, history, rule bits */
  private static ASN1Encodable rules(int min, int max, int bits) {
    // Expiry weeks are fixed at 0 and history at 3, so every policy built here asks that the last
    // three passwords not be reused; bits fills the single byte of the rule bit string.
    return seq(new ASN1Encodable[] { new ASN1Integer(min), new ASN1Integer(max), new ASN1Integer(0),
        new ASN1Integer(3), new DERBitString(new byte[] { (byte) bits }) });
  }

  /**
   * Builds the certificate without an authority key identifier.
   */
  private static byte[] policyCertificate(String owner, ASN1Encodable[] attributes, PrivateKey signer, long notAfter)
      throws Exception {
    return policyCertificate(owner, attributes, signer, notAfter, null);
  }

  /** With an authority key identifier extension naming authorityKey, unless it is null. */
  private static byte[] policyCertificate(String owner, ASN1Encodable[] attributes, PrivateKey signer, long notAfter,
      java.security.PublicKey authorityKey) throws Exception {
    // The same algorithm identifier appears inside the signed part and again after it, next to the
    // SHA1withRSA signature.
    ASN1Encodable algorithm = seq(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE });
    // Version 1, the owner as [1] general names, the issuer always set to the CA's name whatever
    // key signs, the algorithm, serial 42, validity from a day ago until notAfter, then the
    // attributes.
    ASN1Encodable[] parts = { new ASN1Integer(1),
        seq(new ASN1Encodable[] { new DERTaggedObject(true, 1, generalNames(owner)) }),
        seq(new ASN1Encodable[] { generalNames(CA) }), algorithm, new ASN1Integer(42),
        seq(new ASN1Encodable[] { new DERUTCTime(new Date(System.currentTimeMillis() - TestPki.DAY)),
            new DERUTCTime(new Date(notAfter)) }),
        seq(attributes) };
    if (authorityKey != null) {
      // The extensions sequence is appended as one extra element after the attributes.
      ASN1Encodable[] withExtensions = new ASN1Encodable[parts.length + 1];
      System.arraycopy(parts, 0, withExtensions, 0, parts.length);
      withExtensions[parts.length] = seq(new ASN1Encodable[] { seq(new ASN1Encodable[] { Extension.authorityKeyIdentifier,
          new DEROctetString(new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(authorityKey)) }) });
      parts = withExtensions;
    }
    DERSequence tbs = seq(parts);
    Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    s.initSign(signer);
    // The signature covers only the DER bytes of the signed part.
    s.update(tbs.getEncoded("DER"));
    return seq(new ASN1Encodable[] { tbs, algorithm, new DERBitString(s.sign()) }).getEncoded("DER");
  }

  /** The attribute-certificate layout: owner [1] name, issuer name, serial, validity, attributes. */
  private static byte[] attributeCertificate(String owner, ASN1Encodable[] attributes, PrivateKey signer, long notAfter)
      throws Exception {
    ASN1Encodable algorithm = seq(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.840.113549.1.1.5"), DERNull.INSTANCE });
    // Unlike policyCertificate, the signed part has no version or algorithm, the owner name is
    // tagged directly, and the serial is 43.
    DERSequence tbs = seq(new ASN1Encodable[] { new DERTaggedObject(true, 1, new X500Name(owner)), new X500Name(CA),
        new ASN1Integer(43), seq(new ASN1Encodable[] { new DERUTCTime(new Date(System.currentTimeMillis() - TestPki.DAY)),
            new DERUTCTime(new Date(notAfter)) }),
        seq(attributes) });
    Signature s = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    s.initSign(signer);
    s.update(tbs.getEncoded("DER"));
    return seq(new ASN1Encodable[] { tbs, algorithm, new DERBitString(s.sign()) }).getEncoded("DER");
  }

  private ClientSettings load(X509Certificate ca, byte[] main, byte[] settings) throws Exception {
    // The main policy is stored in the section named by the CA's lowercased subject name, under
    // the key PolicyCert.
    return load(ca, ca.getSubjectDN().getName().toLowerCase(), "PolicyCert", main, settings);
  }

  private ClientSettings load(X509Certificate ca, String mainSection, String mainKey, byte[] main, byte[] settings)
      throws Exception {
    // The CA certificate is passed as both the second and the fourth argument, with null as the
    // third.
    return new ClientSettings(user(mainSection, mainKey, main, settings), ca, null, ca);
  }

  /** A user whose policy cache file holds the main policy and the client settings. */
  private User user(String mainSection, String mainKey, byte[] main, byte[] settings) throws Exception {
    IniFile ini = new IniFile();
    ini.putString(mainSection, mainKey, Base64.getEncoder().encodeToString(main));
    // The settings certificate goes into the section named by the SETTINGS subject in IAIK's
    // lowercased form, always under the key PolicyCert.
    ini.putString(new iaik.asn1.structures.Name(SETTINGS).getName().toLowerCase(), "PolicyCert",
        Base64.getEncoder().encodeToString(settings));
    File f = folder.newFile();
    FileOutputStream out = new FileOutputStream(f);
    ini.writeStream(out);
    out.close();
    User user = new User();
    // The file is read back from disk, so the settings come from what writeStream produced.
    user.setPolicyCertificate(new IniFile(new FileInputStream(f)));
    return user;
  }

  @Test
  public void readsTheSettingsOfSignedPolicyCertificates() throws Exception {
    KeyPair caKeys = TestPki.rsaKeyPair();
    X509Certificate ca = new X509Certificate(TestPki.certificate(CA, caKeys.getPublic(), CA, caKeys, 1, 1));
    long year = System.currentTimeMillis() + 365 * TestPki.DAY;
    // The main policy lists SETTINGS by name in its role map, gives the search base O=Test,C=US
    // the friendly name Test people, and sets authority version 5 and three usage rule sets.
    byte[] main = policyCertificate(CA, new ASN1Encodable[] {
        attribute(PolicyCertificate.ROLE_MAP, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
            new ASN1Integer(2), seq(new ASN1Encodable[0]), new X500Name(SETTINGS) }) })),
        attribute(PolicyCertificate.SEARCH_BASES, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
            new X500Name("O=Test,C=US"), new DERIA5String("Test people") }) })),
        attribute(PolicyCertificate.AUTHORITY_VERSION, new ASN1Integer(5)),
        attribute(PolicyCertificate.USAGE_ATTRIBUTE_TYPE, seq(new ASN1Encodable[] { rules(8, 32, 0), rules(8, 32, 0), rules(12, 32, 0) })) },
        caKeys.getPrivate(), year);
    // The default rules allow 10 to 20 characters with rule bits 0x05; the allowed hash list holds
    // only SHA-1, and CHECK_RL is false.
    byte[] settings = policyCertificate(SETTINGS, new ASN1Encodable[] {
        attribute(PolicyCertificate.DEFAULT_ATTRIBUTE_TYPE, rules(10, 20, 0x05)),
        attribute(PolicyCertificate.ENCRYPTION_KEY_TYPE, new DERUTF8String("RSA-1024")),
        attribute(PolicyCertificate.ALLOWED_HASH_ALGORITHMS, seq(new ASN1Encodable[] { new DERUTF8String("SHA-1") })),
        attribute(PolicyCertificate.SETTINGS_FLAGS, new DERBitString(new byte[] { (byte) 0xD8 }, 2)),
        attribute(PolicyCertificate.CHECK_RL, ASN1Boolean.FALSE) },
        caKeys.getPrivate(), year);

    ClientSettings cs = load(ca, main, settings);
    assertTrue(cs.isValid());
    assertEquals(5, cs.getAuthorityVersion());
    assertEquals("RSA-1024", cs.getEncryptionKeyType());
    assertEquals("SHA-1", cs.getAllowedHashAlgorithms().elementAt(0));
    assertEquals("Test people", ((SearchBase) cs.getSearchBaseList().elementAt(0)).getFriendlyName());
    assertTrue(cs.getPermitRoaming() && cs.getPermitPAB() && cs.getPermitCApab());
    assertFalse(cs.getEnforceTokenUse());
    // CHECK_RL written as false is reported as skipping the revocation check.
    assertTrue(cs.getSkipRLcheck());

    PasswordRuleTester rules = cs.getPasswordRuleTester();
    // 3 is the history field written by rules.
    assertEquals(3, rules.getNotReuseLastPasswords());
    // Twelve characters, within the 10 to 20 range of the default rules, and accepted.
    rules.validatePassword(new SecureStringBuffer("Passwordxyz1"));
    // The first password has 5 characters and the second 24, outside 10 to 20. The last two have
    // 12 characters like the accepted one and differ from it only in the first letter's case or a
    // letter in place of the final digit, so length is not what refuses them.
    String[] refused = { "Pass1", "Passwordxyz1Passwordxyz1", "passwordxyz1", "Passwordxyzw" };
    for (int i = 0; i < refused.length; i++) {
      try {
        rules.validatePassword(new SecureStringBuffer(refused[i]));
        fail(refused[i]);
      } catch (UserBadPasswordException expected) {
      }
    }
  }

  @Test
  public void refusesPolicyCertificatesNotSignedByTheCaOrExpired() throws Exception {
    KeyPair caKeys = TestPki.rsaKeyPair();
    X509Certificate ca = new X509Certificate(TestPki.certificate(CA, caKeys.getPublic(), CA, caKeys, 1, 1));
    long year = System.currentTimeMillis() + 365 * TestPki.DAY;
    ASN1Encodable[] roles = { attribute(PolicyCertificate.ROLE_MAP, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
        new ASN1Integer(2), seq(new ASN1Encodable[0]), new X500Name(SETTINGS) }) })) };
    ASN1Encodable[] none = { attribute(PolicyCertificate.DEFAULT_ATTRIBUTE_TYPE, rules(10, 20, 0)) };
    byte[] main = policyCertificate(CA, roles, caKeys.getPrivate(), year);
    // This certificate names the CA as its issuer but is signed by an unrelated key.
    byte[] forged = policyCertificate(SETTINGS, none, TestPki.rsaKeyPair().getPrivate(), year);
    assertFalse(load(ca, main, forged).isValid());
    // Signed by the CA but expired a day ago.
    byte[] expired = policyCertificate(CA, roles, caKeys.getPrivate(), System.currentTimeMillis() - TestPki.DAY);
    byte[] settings = policyCertificate(SETTINGS, none, caKeys.getPrivate(), year);
    assertFalse(load(ca, expired, settings).isValid());
    // With both certificates current and signed by the CA, the settings are valid.
    assertTrue(load(ca, main, settings).isValid());
    // without settings the defaults apply
    PasswordRuleTester defaults = new ClientSettings().getPasswordRuleTester();
    assertEquals(8, defaults.minLength);
    assertEquals(1, defaults.getNotReuseLastPasswords());
  }

  @Test
  public void readsAnAttributeCertificateAsTheMainPolicy() throws Exception {
    KeyPair caKeys = TestPki.rsaKeyPair();
    X509Certificate ca = new X509Certificate(TestPki.certificate(CA, caKeys.getPublic(), CA, caKeys, 1, 1));
    long year = System.currentTimeMillis() + 365 * TestPki.DAY;
    byte[] main = attributeCertificate(CA, new ASN1Encodable[] {
        attribute(PolicyCertificate.ROLE_MAP, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
            new ASN1Integer(2), seq(new ASN1Encodable[0]), new X500Name(SETTINGS) }) })),
        attribute(PolicyCertificate.AUTHORITY_VERSION, new ASN1Integer(6)) }, caKeys.getPrivate(), year);
    byte[] settings = policyCertificate(SETTINGS, new ASN1Encodable[] {
        attribute(PolicyCertificate.DEFAULT_ATTRIBUTE_TYPE, rules(10, 20, 0)) }, caKeys.getPrivate(), year);
    // an attribute certificate brings no client settings, but its owner is the CA and it is validated
    ClientSettings cs = load(ca, "polcert", "polcert", main, settings);
    assertEquals(ca, cs.getCaCertificate());
    assertEquals(6, cs.getAuthorityVersion());
  }

  /** A directory holding the given attribute values, keyed by subject name and attribute. */
  private static LdapDirectory directory(final Map<String, byte[][]> entries, final byte[][] crls) {
    // isAvailable is always true, getCRLs returns every given CRL whatever the issuer or delta
    // flag, and getAttr returns null for a key that is absent.
    return new LdapDirectory() {
      public boolean isAvailable() {
        return true;
      }

      public iaik.x509.X509CRL[] getCRLs(String issuerDN, boolean deltaCrl) throws java.security.cert.CRLException {
        iaik.x509.X509CRL[] out = new iaik.x509.X509CRL[crls.length];
        for (int i = 0; i < crls.length; i++)
          out[i] = new iaik.x509.X509CRL(crls[i]);
        return out;
      }

      public byte[][] getAttr(String subjectDN, String attribute) {
        // Keys are the lowercased subject, a bar, then the attribute name, so a lookup matches
        // only when the caller's DN string, lowercased, has the form that put wrote.
        return entries.get(subjectDN.toLowerCase() + "|" + attribute);
      }
    };
  }

  private static void put(Map<String, byte[][]> entries, String dn, String attribute, byte[] value) {
    // IAIK's Name formatting is used, so the stored key matches DN strings produced the same way.
    entries.put(new iaik.asn1.structures.Name(dn).getName().toLowerCase() + "|" + attribute, new byte[][] { value });
  }

  @Test
  public void aFailedRetryLeavesThePolicyUnvalidated() throws Exception {
    KeyPair caKeys = TestPki.rsaKeyPair();
    X509Certificate ca = new X509Certificate(TestPki.certificate(CA, caKeys.getPublic(), CA, caKeys, 1, 1));
    long year = System.currentTimeMillis() + 365 * TestPki.DAY;
    ASN1Encodable roles = attribute(PolicyCertificate.ROLE_MAP, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
        new ASN1Integer(2), seq(new ASN1Encodable[0]), new X500Name(SETTINGS) }) }));
    // the directory holds the CA's main policy but no client settings
    Map<String, byte[][]> entries = new HashMap<String, byte[][]>();
    // The directory's main policy is signed by the CA and asks for a minimum length of 8 in each
    // rule set.
    put(entries, CA, PolicyCertificate.POLICY_CERT_TYPE, policyCertificate(CA, new ASN1Encodable[] { roles,
        attribute(PolicyCertificate.USAGE_ATTRIBUTE_TYPE, seq(new ASN1Encodable[] { rules(8, 32, 0), rules(8, 32, 0), rules(8, 32, 0) })) },
        caKeys.getPrivate(), year));
    // the cache file holds a main policy the CA did not sign
    byte[] other = policyCertificate(CA, new ASN1Encodable[] { roles,
        attribute(PolicyCertificate.USAGE_ATTRIBUTE_TYPE, seq(new ASN1Encodable[] { rules(20, 32, 0), rules(20, 32, 0), rules(20, 32, 0) })) },
        TestPki.rsaKeyPair().getPrivate(), year);
    byte[] settings = policyCertificate(SETTINGS, new ASN1Encodable[] { attribute(PolicyCertificate.DEFAULT_ATTRIBUTE_TYPE, rules(10, 20, 0)) },
        caKeys.getPrivate(), year);
    // The cached main policy asks for at least 20 characters, so the minimum of 8 asserted below
    // shows that its rules took no effect.
    User user = user(ca.getSubjectDN().getName().toLowerCase(), "PolicyCert", other, settings);
    // The CRL list is empty, and the second argument is null.
    user.setConnections(directory(entries, new byte[0][]), null);

    ClientSettings cs = new ClientSettings(user, ca, null, ca);
    assertFalse(cs.isValid());
    // the unsigned policy's rules are not applied
    assertEquals(8, cs.getPasswordRuleTester().minLength);
  }

  @Test
  public void findsTheUpdatedSelfSignedCaCertificateWithoutAuthorityKeyIdentifier() throws Exception {
    KeyPair oldKeys = TestPki.rsaKeyPair();
    KeyPair newKeys = TestPki.rsaKeyPair();
    long now = System.currentTimeMillis();
    // Only this old certificate, serial 1, is handed to the settings.
    X509Certificate oldCa = new X509Certificate(TestPki.certificate(CA, oldKeys.getPublic(), CA, oldKeys, 1, 1));
    // the new key certified by the old one, and the new self-signed CA certificate, which has no
    // authority key identifier
    byte[] newWithOld = TestPki.certificate(CA, newKeys.getPublic(), CA, oldKeys, 2, 1);
    // The certificate is built by hand rather than through TestPki, so it gets no authority key
    // identifier; it is self-signed with the new key and has serial 3.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(CA), BigInteger.valueOf(3),
        new Date(now - TestPki.DAY), new Date(now + 365 * TestPki.DAY), new X500Name(CA), newKeys.getPublic());
    b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(newKeys.getPublic()));
    b.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(1));
    byte[] newCa = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(newKeys.getPrivate()))
        .getEncoded();

    long year = now + 365 * TestPki.DAY;
    Map<String, byte[][]> entries = new HashMap<String, byte[][]>();
    // Both policies are signed with the new key, and the main policy's authority key identifier
    // names that key, so the old CA certificate's key cannot verify them.
    put(entries, CA, PolicyCertificate.POLICY_CERT_TYPE, policyCertificate(CA, new ASN1Encodable[] {
        attribute(PolicyCertificate.ROLE_MAP, seq(new ASN1Encodable[] { seq(new ASN1Encodable[] {
            new ASN1Integer(2), seq(new ASN1Encodable[0]), new X500Name(SETTINGS) }) })) },
        newKeys.getPrivate(), year, newKeys.getPublic()));
    put(entries, SETTINGS, PolicyCertificate.POLICY_CERT_TYPE, policyCertificate(SETTINGS, new ASN1Encodable[] {
        attribute(PolicyCertificate.DEFAULT_ATTRIBUTE_TYPE, rules(10, 20, 0)) }, newKeys.getPrivate(), year));
    // The caCertificate attribute holds the cross certificate first and the new self-signed
    // certificate second.
    entries.put(new iaik.asn1.structures.Name(CA).getName().toLowerCase() + "|caCertificate", new byte[][] { newWithOld, newCa });
    // One CRL is signed by each key, and both name the CA as issuer.
    byte[][] crls = { crl(oldKeys.getPrivate()), crl(newKeys.getPrivate()) };
    User user = new User();
    user.setConnections(directory(entries, crls), null);

    // Only the old certificate is given, with null as the fourth argument.
    ClientSettings cs = new ClientSettings(user, oldCa, null, null);
    assertTrue(cs.isValid());
    // The settings end up holding the new self-signed certificate, not the old one they were
    // given.
    assertEquals(new X509Certificate(newCa), cs.getCaCertificate());
  }

  private static byte[] crl(PrivateKey key) throws Exception {
    long now = System.currentTimeMillis();
    // The CRL revokes nothing and is current from a day back for a week ahead.
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(CA), new Date(now - TestPki.DAY));
    b.setNextUpdate(new Date(now + 7 * TestPki.DAY));
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(key)).getEncoded();
  }
}
