// Replacement for the outside crypto library's class iaik.asn1.CON_SPEC: a context-specific tagged
// value, explicitly tagged (one component, the tagged value) or implicitly tagged. A decoded
// constructed tag holds the encodings found inside it as its components; a decoded primitive tag
// holds its contents as an implicit OCTET_STRING.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class CON_SPEC extends ConstructedType {

  private boolean implicitly_tagged;
  private int tagClass = ASN.CONTEXT_SPECIFIC;

  CON_SPEC(int tag, int tagClass) {
    this.tagClass = tagClass;
    asnType = new ASN(tag, tagClass, "CONTEXT SPECIFIC");
  }

  public CON_SPEC(int tag, ASN1Object obj) {
    this(tag, obj, false);
  }

  public CON_SPEC(int tag, ASN1Object obj, boolean implicitlyTagged) {
    this(tag, ASN.CONTEXT_SPECIFIC);
    implicitly_tagged = implicitlyTagged;
    if (obj != null)
      addComponent(obj);
  }

  public boolean isImplicitlyTagged() {
    return implicitly_tagged;
  }

  public void forceImplicitlyTagged(ASN type) {
    implicitly_tagged = true;
  }

  /** The tagged value (the first component). */
  public Object getValue() {
    return content.isEmpty() ? null : content.elementAt(0);
  }

  public void setValue(Object value) {
    content.removeAllElements();
    content.addElement(value);
  }

  public ASN1Primitive toPrimitive() {
    int tag = asnType.getTag();
    if (content.size() == 1)
      return new DERTaggedObject(!implicitly_tagged, tagClass, tag, getComponentAt(0).toPrimitive());
    return new DERTaggedObject(false, tagClass, tag, new DERSequence(componentsVector()));
  }
}
