// Replacement for the outside crypto library's class iaik.asn1.structures.Name: an X.500
// distinguished name (a SEQUENCE of RDNs, first RDN first). Its text form lists the RDNs in
// encoding order ("C=AT,O=Org,CN=Someone"); text is parsed in that same order through Bouncy
// Castle's X500Name.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Name implements Principal, ASN1Type {

  private Vector rdns = new Vector();

  public Name() {
  }

  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public Name(byte[] der) throws CodingException {
    decode(DerCoder.decode(der));
  }

  /** Parses a name written as "C=AT,O=Org,CN=Someone" (first RDN first); IllegalArgumentException if it is no name. */
  public Name(String name) {
    try {
      decode(DerCoder.decode(new X500Name(BCStyle.INSTANCE, name).getEncoded("DER")));
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot parse name \"" + name + "\": " + e.getMessage());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    rdns.removeAllElements();
    for (int i = 0; i < obj.countComponents(); i++)
      rdns.addElement(new RDN(obj.getComponentAt(i)));
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < rdns.size(); i++)
      seq.addComponent(((RDN)rdns.elementAt(i)).toASN1Object());
    return seq;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public void addRDN(RDN rdn) {
    rdns.addElement(rdn);
  }

  public void addRDN(ObjectID type, String value) {
    rdns.addElement(new RDN(type, value));
  }

  public Enumeration elements() {
    return rdns.elements();
  }

  public int countRDNs() {
    return rdns.size();
  }

  /** The first value of the given attribute type, or null. */
  public String getRDN(ObjectID type) {
    String[] all = getRDNs(type);
    return all.length == 0 ? null : all[0];
  }

  /** Every value of the given attribute type, in name order. */
  public String[] getRDNs(ObjectID type) {
    Vector v = new Vector();
    for (int i = 0; i < rdns.size(); i++) {
      for (Enumeration e = ((RDN)rdns.elementAt(i)).elements(); e.hasMoreElements();) {
        AVA ava = (AVA)e.nextElement();
        if (ava.getType().equals(type))
          v.addElement(ava.getValueAsString());
      }
    }
    String[] s = new String[v.size()];
    v.copyInto(s);
    return s;
  }

  public String getName() {
    return toString();
  }

  /** With reverse true the last RDN comes first. */
  public String toString(boolean reverse) {
    StringBuffer sb = new StringBuffer();
    int n = rdns.size();
    for (int i = 0; i < n; i++)
      sb.append(i == 0 ? "" : ",").append(rdns.elementAt(reverse ? n - 1 - i : i));
    return sb.toString();
  }

  public String toString() {
    return toString(false);
  }

  /** Equal as X.500 names are: attribute values compare ignoring case and extra spaces
   * (callers compare names rebuilt from lower-cased text, such as the certificate cache's). */
  public boolean equals(Object o) {
    if (!(o instanceof Name))
      return false;
    return X500Name.getInstance(getEncoded()).equals(X500Name.getInstance(((Name)o).getEncoded()));
  }

  public int hashCode() {
    return X500Name.getInstance(getEncoded()).hashCode();
  }

  static String escape(String value) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (",+\"\\<>;=".indexOf(c) >= 0 || (c == ' ' && (i == 0 || i == value.length() - 1)) || (c == '#' && i == 0))
        sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }
}
