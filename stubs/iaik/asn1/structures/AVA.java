// Replacement for the outside crypto library's class iaik.asn1.structures.AVA: one attribute type
// and value of a relative distinguished name.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

public class AVA {

  private ObjectID type;
  private ASN1Object value;

  public AVA(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  /** A text value: PrintableString for country names, else UTF8String. */
  public AVA(ObjectID type, String value) {
    this(type, ObjectID.country.equals(type) ? (ASN1Object)new PrintableString(value) : new UTF8String(value));
  }

  public AVA(ASN1Object obj) throws CodingException {
    type = (ObjectID)obj.getComponentAt(0);
    value = obj.getComponentAt(1);
  }

  public ObjectID getType() {
    return type;
  }

  public ASN1Object getValueAsASN1Object() {
    return value;
  }

  public Object getValue() {
    return value.getValue();
  }

  public String getValueAsString() {
    Object v = value.getValue();
    return v instanceof String ? (String)v : value.toString();
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(value);
    return seq;
  }

  public String toString() {
    return type.getShortName() + "=" + Name.escape(getValueAsString());
  }
}
