// Replacement for the outside crypto library's class iaik.asn1.structures.ChoiceOfTime: the X.509
// Time CHOICE, written as UTCTime for years 1950-2049 and as GeneralizedTime otherwise.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChoiceOfTime {

  private Date date;

  /** The current time. */
  public ChoiceOfTime() {
    this(new Date());
  }

  public ChoiceOfTime(Date date) {
    this.date = date;
  }

  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    if (obj instanceof UTCTime)
      date = ((UTCTime)obj).getDate();
    else if (obj instanceof GeneralizedTime)
      date = ((GeneralizedTime)obj).getDate();
    else
      throw new CodingException("Time must be UTCTime or GeneralizedTime");
  }

  public Date getDate() {
    return date;
  }

  public ASN1Object toASN1Object() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int year = c.get(Calendar.YEAR);
    if (year >= 1950 && year < 2050)
      return new UTCTime(date);
    return new GeneralizedTime(date);
  }

  public String toString() {
    return date.toString();
  }
}
