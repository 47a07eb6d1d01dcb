// Replacement for the outside crypto library's class iaik.asn1.structures.Attribute: an attribute
// type and its SET of values (PKCS#9 / X.501 Attribute).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

public class Attribute implements ASN1Type {

  private ObjectID type;
  private ASN1Object[] values;

  public Attribute() {
  }

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  public Attribute(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID)obj.getComponentAt(0);
    ASN1Object set = obj.getComponentAt(1);
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++)
      values[i] = set.getComponentAt(i);
  }

  public ObjectID getType() {
    return type;
  }

  public ASN1Object[] getValue() {
    return values;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    for (int i = 0; i < values.length; i++)
      set.addComponent(values[i]);
    seq.addComponent(set);
    return seq;
  }

  public String toString() {
    return type.getName();
  }
}
