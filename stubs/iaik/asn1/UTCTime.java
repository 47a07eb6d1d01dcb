// Replacement for the outside crypto library's class iaik.asn1.UTCTime: an ASN.1 UTCTime, valued as
// its text (YYMMDDhhmmssZ).
package iaik.asn1;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

public class UTCTime extends ASN1String {

  public UTCTime(String time) {
    super(ASN.UTCTime, time);
  }

  public UTCTime(Date date) {
    super(ASN.UTCTime, new ASN1UTCTime(date).toString());
  }

  public Date getDate() throws CodingException {
    try {
      return new ASN1UTCTime(value).getAdjustedDate();
    } catch (ParseException e) {
      throw new CodingException("Bad UTCTime " + value);
    }
  }

  public ASN1Primitive toPrimitive() {
    return new ASN1UTCTime(value);
  }
}
