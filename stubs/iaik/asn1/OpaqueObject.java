// Part of the replacement for the outside crypto library's iaik.asn1 package: holds an ASN.1 value
// of a type the other classes do not model, so that it encodes back unchanged.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

class OpaqueObject extends ASN1Object {

  private final ASN1Primitive primitive;

  OpaqueObject(ASN1Primitive primitive) {
    this.primitive = primitive;
    int tag = -1;
    try {
      tag = primitive.getEncoded()[0] & 0x1f;
    } catch (IOException e) {
    }
    asnType = new ASN(tag, primitive.getClass().getName());
  }

  public Object getValue() {
    return primitive;
  }

  public ASN1Primitive toPrimitive() {
    return primitive;
  }
}
