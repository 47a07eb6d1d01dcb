// Replacement for the outside crypto library's class iaik.asn1.structures.GeneralNames: a SEQUENCE
// of GeneralName.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames implements ASN1Type {

  private Vector names = new Vector();

  public GeneralNames() {
  }

  public GeneralNames(GeneralName name) {
    names.addElement(name);
  }

  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    names.removeAllElements();
    for (int i = 0; i < obj.countComponents(); i++)
      names.addElement(new GeneralName(obj.getComponentAt(i)));
  }

  public void addName(GeneralName name) {
    names.addElement(name);
  }

  public Enumeration getNames() {
    return names.elements();
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < names.size(); i++)
      seq.addComponent(((GeneralName)names.elementAt(i)).toASN1Object());
    return seq;
  }

  public String toString() {
    return names.toString();
  }
}
