// Replacement for the outside crypto library's class iaik.asn1.structures.GeneralName: the X.509
// GeneralName CHOICE (a type number and its value). A directoryName is held as a Name, an
// iPAddress as its text or address bytes, the string forms as String, others as ASN1Object.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.net.InetAddress;
import java.security.Principal;

public class GeneralName {

  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private int type;
  private Object value;

  public GeneralName(int type, Object value) {
    this.type = type;
    if (type == directoryName && value instanceof Principal && !(value instanceof Name)) {
      try {
        // a platform X500Principal writes its text last RDN first, so its encoding is taken
        value = value instanceof javax.security.auth.x500.X500Principal
          ? new Name(((javax.security.auth.x500.X500Principal)value).getEncoded()) : new Name(((Principal)value).getName());
      } catch (CodingException e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
    this.value = value;
  }

  public GeneralName(ASN1Object obj) throws CodingException {
    if (!(obj instanceof CON_SPEC))
      throw new CodingException("GeneralName must be context-specific");
    type = obj.getAsnType().getTag();
    ASN1Object inner = (ASN1Object)((CON_SPEC)obj).getValue();
    switch (type) {
      case directoryName:
        value = new Name(inner);
        break;
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        value = new String((byte[])inner.getValue(), java.nio.charset.StandardCharsets.ISO_8859_1);
        break;
      case iPAddress:
        try {
          value = InetAddress.getByAddress((byte[])inner.getValue()).getHostAddress();
        } catch (java.net.UnknownHostException e) {
          value = inner.getValue();
        }
        break;
      default:
        value = inner;
    }
  }

  public int getType() {
    return type;
  }

  public Object getName() {
    return value;
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case directoryName:
        return new CON_SPEC(type, ((Name)value).toASN1Object());
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String)value), true);
      case iPAddress:
        byte[] addr;
        if (value instanceof byte[]) {
          addr = (byte[])value;
        } else {
          try {
            addr = InetAddress.getByName((String)value).getAddress();
          } catch (java.net.UnknownHostException e) {
            throw new CodingException("Bad IP address " + value);
          }
        }
        return new CON_SPEC(type, new OCTET_STRING(addr), true);
      case registeredID:
        return new CON_SPEC(type, (ObjectID)value, true);
      default:
        return new CON_SPEC(type, (ASN1Object)value, true);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof GeneralName))
      return false;
    GeneralName g = (GeneralName)o;
    return type == g.type && String.valueOf(value).equals(String.valueOf(g.value));
  }

  public int hashCode() {
    return type ^ String.valueOf(value).hashCode();
  }

  public String toString() {
    return String.valueOf(value);
  }
}
