// Replacement for the outside crypto library's class iaik.asn1.PrintableString: an ASN.1 PrintableString.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERPrintableString;

public class PrintableString extends ASN1String {

  public PrintableString(String value) {
    super(ASN.PrintableString, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERPrintableString(value);
  }
}
