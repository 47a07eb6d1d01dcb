// Replacement for the outside crypto library's class iaik.x509.extensions.BasicConstraints: the
// X.509 basic constraints extension (2.5.29.19): whether the subject is a CA, and the path length
// limit (-1 when there is none).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * Decoding starts from no CA and no limit (-1), then takes any BOOLEAN and INTEGER; encoding omits
 * a false flag and negative limit.
 */
public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;
  private int pathLenConstraint = -1;

  public BasicConstraints() {
  }

  public BasicConstraints(boolean ca, int pathLenConstraint) {
    this.ca = ca;
    this.pathLenConstraint = pathLenConstraint;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    ca = false;
    pathLenConstraint = -1;
    try {
      for (int i = 0; i < value.countComponents(); i++) {
        ASN1Object c = value.getComponentAt(i);
        if (c instanceof BOOLEAN)
          ca = ((Boolean)c.getValue()).booleanValue();
        else if (c instanceof INTEGER)
          pathLenConstraint = ((BigInteger)c.getValue()).intValue();
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (ca)
      seq.addComponent(new BOOLEAN(true));
    if (pathLenConstraint >= 0)
      seq.addComponent(new INTEGER(pathLenConstraint));
    return seq;
  }

  public boolean ca() {
    return ca;
  }

  public int getPathLenConstraint() {
    return pathLenConstraint;
  }
}
