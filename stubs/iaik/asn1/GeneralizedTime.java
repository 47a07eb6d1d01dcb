// Replacement for the outside crypto library's class iaik.asn1.GeneralizedTime: an ASN.1
// GeneralizedTime, valued as its text (YYYYMMDDhhmmss[.f]Z).
package iaik.asn1;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;

public class GeneralizedTime extends ASN1String {

  public GeneralizedTime(String time) {
    super(ASN.GeneralizedTime, time);
  }

  public GeneralizedTime(Date date) {
    super(ASN.GeneralizedTime, new ASN1GeneralizedTime(date).getTimeString());
  }

  public Date getDate() throws CodingException {
    try {
      return new ASN1GeneralizedTime(value).getDate();
    } catch (ParseException e) {
      throw new CodingException("Bad GeneralizedTime " + value);
    }
  }

  public ASN1Primitive toPrimitive() {
    return new ASN1GeneralizedTime(value);
  }
}
