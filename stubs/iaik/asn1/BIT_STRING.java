// Replacement for the outside crypto library's class iaik.asn1.BIT_STRING: an ASN.1 BIT STRING
// (bytes and the number of unused bits in the last byte).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {

  private byte[] value;
  private int unusedBits;

  public BIT_STRING(byte[] value) {
    this(value, 0);
  }

  public BIT_STRING(byte[] value, int unusedBits) {
    asnType = ASN.BIT_STRING;
    this.value = value;
    this.unusedBits = unusedBits;
  }

  /** Builds a bit string from a text of '0' and '1' characters, first bit first. */
  public BIT_STRING(String bits) {
    asnType = ASN.BIT_STRING;
    value = new byte[(bits.length() + 7) / 8];
    for (int i = 0; i < bits.length(); i++)
      if (bits.charAt(i) == '1')
        value[i / 8] |= (byte)(0x80 >> (i % 8));
    unusedBits = value.length * 8 - bits.length();
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (byte[])value;
    unusedBits = 0;
  }

  public int getUnusedBits() {
    return unusedBits;
  }

  /** The bits as a text of '0' and '1' characters, first bit first. */
  public String getBinaryString() {
    int n = value.length * 8 - unusedBits;
    StringBuffer sb = new StringBuffer(n);
    for (int i = 0; i < n; i++)
      sb.append((value[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
    return sb.toString();
  }

  public ASN1Primitive toPrimitive() {
    return new DERBitString(value, unusedBits);
  }
}
