// Replacement for the outside crypto library's class iaik.x509.extensions.PrivateKeyUsagePeriod: the
// X.509 private key usage period extension (2.5.29.16): optional notBefore and notAfter times.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * Each tagged time is read as a GeneralizedTime or, if still raw bytes, as ASCII text parsed into
 * one; tag 0 sets notBefore, tag 1 notAfter, others are dropped.
 */
public class PrivateKeyUsagePeriod extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

  private Date notBefore;
  private Date notAfter;

  public PrivateKeyUsagePeriod() {
  }

  public PrivateKeyUsagePeriod(Date notBefore, Date notAfter) {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    try {
      for (int i = 0; i < value.countComponents(); i++) {
        CON_SPEC c = (CON_SPEC)value.getComponentAt(i);
        ASN1Object v = (ASN1Object)c.getValue();
        String text = v instanceof GeneralizedTime ? (String)v.getValue()
          : new String((byte[])v.getValue(), "US-ASCII");
        Date d = new GeneralizedTime(text).getDate();
        if (c.getAsnType().getTag() == 0)
          notBefore = d;
        else if (c.getAsnType().getTag() == 1)
          notAfter = d;
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    } catch (java.io.UnsupportedEncodingException e) {
      throw new X509ExtensionException(e.getMessage());
    } catch (ClassCastException e) {
      throw new X509ExtensionException("Bad PrivateKeyUsagePeriod: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (notBefore != null)
      seq.addComponent(new CON_SPEC(0, new GeneralizedTime(notBefore), true));
    if (notAfter != null)
      seq.addComponent(new CON_SPEC(1, new GeneralizedTime(notAfter), true));
    return seq;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }
}
