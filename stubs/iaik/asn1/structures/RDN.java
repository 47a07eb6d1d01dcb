// Replacement for the outside crypto library's class iaik.asn1.structures.RDN: a relative
// distinguished name, a SET of attribute type and value pairs.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.Enumeration;
import java.util.Vector;

public class RDN {

  private Vector avas = new Vector();

  public RDN() {
  }

  public RDN(ObjectID type, String value) {
    addAVA(new AVA(type, value));
  }

  public RDN(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++)
      avas.addElement(new AVA(obj.getComponentAt(i)));
  }

  public void addAVA(AVA ava) {
    avas.addElement(ava);
  }

  public Enumeration elements() {
    return avas.elements();
  }

  public AVA getAVA() {
    return avas.isEmpty() ? null : (AVA)avas.elementAt(0);
  }

  public AVA[] getAVAs() {
    AVA[] a = new AVA[avas.size()];
    avas.copyInto(a);
    return a;
  }

  public ASN1Object toASN1Object() {
    SET set = new SET();
    for (int i = 0; i < avas.size(); i++)
      set.addComponent(((AVA)avas.elementAt(i)).toASN1Object());
    return set;
  }

  public boolean equals(Object o) {
    return o instanceof RDN && toASN1Object().equals(((RDN)o).toASN1Object());
  }

  public int hashCode() {
    return toASN1Object().hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < avas.size(); i++)
      sb.append(i == 0 ? "" : "+").append(avas.elementAt(i));
    return sb.toString();
  }
}
