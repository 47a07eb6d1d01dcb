// Replacement for the outside crypto library's class iaik.asn1.ASN1Object: the base of all ASN.1
// values. Encoding and decoding hand on to Bouncy Castle's ASN.1 classes (toPrimitive/fromPrimitive).
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.DERVisibleString;

/**
 * Base of this package's ASN.1 values: each subclass supplies its type, its value and its Bouncy
 * Castle form, and toByteArray, equals and hashCode all go through that DER encoding, so two
 * objects are equal exactly when their DER bytes match. fromPrimitive goes the other way,
 * recursively mapping a decoded Bouncy Castle value through sequences, sets and tagged objects to
 * the matching class, with OpaqueObject for unlisted types. Constructed tagged values are read as
 * a SEQUENCE of components, primitive ones as an OCTET_STRING, and any failure other than a
 * CodingException is rethrown wrapped in one.
 */
public abstract class ASN1Object implements Cloneable {

  protected ASN asnType;
  protected boolean indefinite_length;

  protected ASN1Object() {
  }

  public ASN getAsnType() {
    return asnType;
  }

  public boolean isA(ASN type) {
    if (type == ASN.CON_SPEC)
      return this instanceof CON_SPEC;
    return asnType != null && asnType.equals(type);
  }

  public abstract Object getValue();

  public void setValue(Object value) {
    throw new IllegalArgumentException("Value of " + asnType + " cannot be set");
  }

  public int countComponents() {
    return 0;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  public void addComponent(ASN1Object obj) {
    throw new IllegalArgumentException(asnType + " cannot hold components");
  }

  public void setIndefiniteLength(boolean indefinite) {
    indefinite_length = indefinite;
  }

  public boolean isIndefiniteLength() {
    return indefinite_length;
  }

  /** Length encoding only: DER output is always written with definite lengths. */
  public void setIndefiniteRecursive(boolean indefinite) {
    setIndefiniteLength(indefinite);
  }

  public boolean isConstructed() {
    return false;
  }

  /** The Bouncy Castle form of this value, used for encoding. */
  public abstract ASN1Primitive toPrimitive();

  public byte[] toByteArray() {
    try {
      return toPrimitive().getEncoded("DER");
    } catch (IOException e) {
      throw new IllegalStateException("DER encoding failed: " + e);
    }
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof ASN1Object))
      return false;
    return java.util.Arrays.equals(toByteArray(), ((ASN1Object)o).toByteArray());
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(toByteArray());
  }

  public String toString() {
    Object v = getValue();
    return asnType + (v == null || v instanceof Object[] ? "" : ": " + (v instanceof byte[] ? hex((byte[])v) : v.toString()));
  }

  static String hex(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
    }
    return sb.toString();
  }

  /** Builds the matching object of this package from a Bouncy Castle ASN.1 value. */
  public static ASN1Object fromPrimitive(ASN1Encodable enc) throws CodingException {
    ASN1Primitive p = enc.toASN1Primitive();
    try {
      if (p instanceof ASN1Sequence) {
        SEQUENCE seq = new SEQUENCE();
        ASN1Sequence s = (ASN1Sequence)p;
        for (int i = 0; i < s.size(); i++)
          seq.addComponent(fromPrimitive(s.getObjectAt(i)));
        return seq;
      }
      if (p instanceof ASN1Set) {
        SET set = new SET();
        ASN1Set s = (ASN1Set)p;
        for (int i = 0; i < s.size(); i++)
          set.addComponent(fromPrimitive(s.getObjectAt(i)));
        return set;
      }
      if (p instanceof ASN1TaggedObject) {
        ASN1TaggedObject t = (ASN1TaggedObject)p;
        byte[] enc0 = t.getEncoded();
        boolean constructed = (enc0[0] & 0x20) != 0;
        CON_SPEC cs;
        if (constructed) {
          ASN1Sequence contents = (ASN1Sequence)t.getBaseUniversal(false, BERTags.SEQUENCE);
          cs = new CON_SPEC(t.getTagNo(), t.getTagClass());
          for (int i = 0; i < contents.size(); i++)
            cs.addComponent(fromPrimitive(contents.getObjectAt(i)));
        } else {
          ASN1OctetString octets = ASN1OctetString.getInstance(t, false);
          cs = new CON_SPEC(t.getTagNo(), new OCTET_STRING(octets.getOctets()), true);
        }
        return cs;
      }
      if (p instanceof ASN1Integer)
        return new INTEGER(((ASN1Integer)p).getValue());
      if (p instanceof ASN1Enumerated)
        return new ENUMERATED(((ASN1Enumerated)p).getValue().intValue());
      if (p instanceof ASN1ObjectIdentifier)
        return ObjectID.getObjectID(((ASN1ObjectIdentifier)p).getId());
      if (p instanceof ASN1OctetString)
        return new OCTET_STRING(((ASN1OctetString)p).getOctets());
      if (p instanceof ASN1BitString) {
        ASN1BitString b = (ASN1BitString)p;
        return new BIT_STRING(b.getBytes(), b.getPadBits());
      }
      if (p instanceof ASN1Boolean)
        return new BOOLEAN(((ASN1Boolean)p).isTrue());
      if (p instanceof ASN1Null)
        return new NULL();
      if (p instanceof ASN1UTCTime)
        return new UTCTime(((ASN1UTCTime)p).toString());
      if (p instanceof ASN1GeneralizedTime)
        return new GeneralizedTime(((ASN1GeneralizedTime)p).getTimeString());
      if (p instanceof DERUTF8String)
        return new UTF8String(((ASN1String)p).getString());
      if (p instanceof DERPrintableString)
        return new PrintableString(((ASN1String)p).getString());
      if (p instanceof DERIA5String)
        return new IA5String(((ASN1String)p).getString());
      if (p instanceof DERT61String)
        return new T61String(((ASN1String)p).getString());
      if (p instanceof DERBMPString)
        return new BMPString(((ASN1String)p).getString());
      if (p instanceof DERUniversalString)
        return new UNIString(((ASN1String)p).getString());
      if (p instanceof DERVisibleString)
        return new VisibleString(((ASN1String)p).getString());
      if (p instanceof DERNumericString)
        return new NumericString(((ASN1String)p).getString());
      return new OpaqueObject(p);
    } catch (CodingException e) {
      throw e;
    } catch (Exception e) {
      throw new CodingException("Cannot decode " + p.getClass().getName() + ": " + e.getMessage(), e);
    }
  }
}
