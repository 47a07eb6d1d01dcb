// Replacement for the outside crypto library's class iaik.asn1.ASN: the ASN.1 type of an object
// (tag class and tag number), with the universal types as constants.
package iaik.asn1;

/**
 * Two values are equal when tag and tag class match, whatever their names, so CON_SPEC equals only
 * another context-specific value with tag -1, and toString appends the tag number in brackets for
 * every value outside the universal class.
 */
public class ASN {

  public static final int UNIVERSAL = 0x00;
  public static final int APPLICATION = 0x40;
  public static final int CONTEXT_SPECIFIC = 0x80;
  public static final int PRIVATE = 0xC0;

  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN NumericString = new ASN(18, "NumericString");
  public static final ASN PrintableString = new ASN(19, "PrintableString");
  public static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  public static final ASN VisibleString = new ASN(26, "VisibleString");
  public static final ASN UNIString = new ASN(28, "UniversalString");
  public static final ASN BMPString = new ASN(30, "BMPString");
  /** The type of every context-specific object, whatever its tag number. */
  public static final ASN CON_SPEC = new ASN(-1, CONTEXT_SPECIFIC, "CONTEXT SPECIFIC");

  private final int tag;
  private final int tagClass;
  private final String name;

  public ASN(int tag, String name) {
    this(tag, UNIVERSAL, name);
  }

  public ASN(int tag, int tagClass, String name) {
    this.tag = tag;
    this.tagClass = tagClass;
    this.name = name;
  }

  public int getTag() {
    return tag;
  }

  public int getTagClass() {
    return tagClass;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ASN))
      return false;
    ASN other = (ASN)o;
    return tag == other.tag && tagClass == other.tagClass;
  }

  public int hashCode() {
    return tag ^ tagClass;
  }

  public String toString() {
    return tagClass == UNIVERSAL ? name : name + " [" + tag + "]";
  }
}
