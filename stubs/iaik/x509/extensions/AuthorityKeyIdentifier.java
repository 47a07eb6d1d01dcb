// Replacement for the outside crypto library's class iaik.x509.extensions.AuthorityKeyIdentifier:
// the X.509 authority key identifier extension (2.5.29.35): key identifier, issuer names and
// serial number of the issuer's certificate, each optional.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * Reads context tags 0, 1 and 2 of the value, skipping others, and writes only fields that are
 * set; a wrongly typed component ends as X509ExtensionException.
 */
public class AuthorityKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

  private byte[] keyIdentifier;
  private GeneralNames authorityCertIssuer;
  private BigInteger authorityCertSerialNumber;

  public AuthorityKeyIdentifier() {
  }

  public AuthorityKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    try {
      for (int i = 0; i < value.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC)value.getComponentAt(i);
        switch (c.getAsnType().getTag()) {
          case 0:
            keyIdentifier = (byte[])((ASN1Object)c.getValue()).getValue();
            break;
          case 1:
            authorityCertIssuer = new GeneralNames(c);
            break;
          case 2:
            ASN1Object serial = (ASN1Object)c.getValue();
            // The serial arrives as an INTEGER or, when left as raw bytes, is read as a signed
            // big-endian number.
            authorityCertSerialNumber = serial instanceof INTEGER ? (BigInteger)serial.getValue() : new BigInteger((byte[])serial.getValue());
            break;
        }
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    } catch (ClassCastException e) {
      throw new X509ExtensionException("Bad AuthorityKeyIdentifier: " + e);
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    if (keyIdentifier != null)
      seq.addComponent(new CON_SPEC(0, new OCTET_STRING(keyIdentifier), true));
    try {
      if (authorityCertIssuer != null)
        seq.addComponent(new CON_SPEC(1, authorityCertIssuer.toASN1Object(), true));
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    if (authorityCertSerialNumber != null)
      seq.addComponent(new CON_SPEC(2, new INTEGER(authorityCertSerialNumber), true));
    return seq;
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  public GeneralNames getAuthorityCertIssuer() {
    return authorityCertIssuer;
  }

  public BigInteger getAuthorityCertSerialNumber() {
    return authorityCertSerialNumber;
  }

  public void setKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public void setAuthorityCertIssuer(GeneralNames issuer) {
    authorityCertIssuer = issuer;
  }

  public void setAuthorityCertSerialNumber(BigInteger serial) {
    authorityCertSerialNumber = serial;
  }
}
