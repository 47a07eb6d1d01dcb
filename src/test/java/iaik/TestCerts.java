/*
 * Generates a 2048-bit RSA key pair and a certificate whose issuer and subject are both the given
 * distinguished name and which is signed with its own private key. Both are exposed as final
 * fields, for tests to use as server identities, trust anchors or keystore contents. The
 * certificate is marked as a CA, with critical basic constraints and key usage, and carries
 * subject and authority key identifiers taken from the same public key.
 */
package iaik;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes RSA keys and self-signed certificates for the tests, as openssl req -x509 would. */
public final class TestCerts {

  public final KeyPair keys;
  public final X509Certificate cert;

  public TestCerts(String dn) throws Exception {
    // Pins the platform provider, so the key pair does not come from whichever provider other
    // tests have inserted at the top of the list.
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    g.initialize(2048);
    keys = g.generateKeyPair();
    X500Name name = new X500Name(dn);
    long now = System.currentTimeMillis();
    // The serial number is the current time in milliseconds, and validity runs from one minute
    // back (60000 ms) to one day ahead (86400000 ms).
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
        new Date(now + 86400000L), name, keys.getPublic());
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    b.addExtension(Extension.keyUsage, true,
        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign));
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keys.getPublic()));
    // Built from the same public key as the subject key identifier, as a self-signed certificate
    // needs.
    b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(keys.getPublic()));
    // The signature is also made by the platform's SunRsaSign provider, using SHA256withRSA.
    cert = new JcaX509CertificateConverter().getCertificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keys.getPrivate())));
  }
}
