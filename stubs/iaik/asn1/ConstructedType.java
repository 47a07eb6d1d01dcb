// Replacement for the outside crypto library's class iaik.asn1.ConstructedType: an ASN.1 value
// made of components (SEQUENCE, SET, context-specific).
package iaik.asn1;

import java.util.Vector;

public abstract class ConstructedType extends ASN1Object {

  protected Vector content = new Vector();

  protected ConstructedType() {
  }

  public boolean isConstructed() {
    return true;
  }

  public void addComponent(ASN1Object obj) {
    content.addElement(obj);
  }

  public void addComponent(ASN1Object obj, int index) {
    content.insertElementAt(obj, index);
  }

  public void setComponent(int index, ASN1Object obj) {
    content.setElementAt(obj, index);
  }

  public void removeComponent(int index) {
    content.removeElementAt(index);
  }

  public void removeAllComponents() {
    content.removeAllElements();
  }

  public int countComponents() {
    return content.size();
  }

  public ASN1Object getComponentAt(int index) {
    return (ASN1Object)content.elementAt(index);
  }

  /** The components in order, as the toolkit's CMP code walks them. */
  public java.util.Enumeration getComponents() {
    return content.elements();
  }

  ASN1Object[] componentArray() {
    ASN1Object[] c = new ASN1Object[content.size()];
    content.copyInto(c);
    return c;
  }

  /** The components, as an array of ASN1Object. */
  public Object getValue() {
    return componentArray();
  }

  public void setValue(Object value) {
    content.removeAllElements();
    ASN1Object[] c = (ASN1Object[])value;
    for (int i = 0; i < c.length; i++)
      content.addElement(c[i]);
  }

  protected org.bouncycastle.asn1.ASN1EncodableVector componentsVector() {
    org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
    for (int i = 0; i < content.size(); i++)
      v.add(((ASN1Object)content.elementAt(i)).toPrimitive());
    return v;
  }

  public Object clone() {
    ConstructedType c = (ConstructedType)super.clone();
    c.content = (Vector)content.clone();
    return c;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(asnType.toString()).append(" {");
    for (int i = 0; i < content.size(); i++)
      sb.append(i == 0 ? " " : ", ").append(content.elementAt(i));
    return sb.append(" }").toString();
  }
}
