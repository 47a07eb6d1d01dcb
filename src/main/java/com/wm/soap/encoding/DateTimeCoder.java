package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The DateTimeCoder handles dateTime values and maps them
 * into GregorianCalendar objects, or java.util.Date objects for dates without a time
 */
public class DateTimeCoder
  extends BaseTypeCoder
  implements ISimpleTypeCoder {

  private static final String DASH = "-";
  /**
   * Used only in encode, and only for values whose class is exactly java.util.Date. The output
   * carries no time zone.
   */
  SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Decodes and encodes the time part after 'T'.
   */
  TimeCoder tc = new TimeCoder();

  /**
   * A 'T' after the first character splits date from time. The time is decoded first, then its
   * date fields are overwritten. Without a 'T', the result is a java.util.Date from DateCoder, not
   * a GregorianCalendar.
   */
  public Object decode(String data) {
    Date d = new Date();

    int T = data.indexOf("T");
    // A 'T' at index 0, or no 'T', falls to the date-only branch.
    if (T > 0) {    // date and a time
      String date = data.substring(0,T);
      String time = data.substring(T+1);
      GregorianCalendar  cal = (GregorianCalendar) tc.decode(time);

      // Add the date components to cal
      int colon = date.indexOf(DASH);
      int year  = Integer.parseInt(date.substring(0,colon));
      String dummy = date.substring(colon+1);

      colon = dummy.indexOf(DASH);
      int month = Integer.parseInt(dummy.substring(0,colon));
      int day   = Integer.parseInt(dummy.substring(colon+1));
      // For example, "2001-8-13" sets year 2001, month index 7 and day 13. This three-field set
      // leaves the time fields from TimeCoder unchanged.
      cal.set(year, month - 1, day);      // subtract 1 to handle Java's zero-indexed months
      return cal;
    } else {
      DateCoder dc = new DateCoder();
      return dc.decode(data);
    }
  }

  /**
   * Converts the date into text representation. We expect a GregorianCalendar
   * object as input. And we produce a String.
   * */
  public String encode(Object data) {
    if (data instanceof java.lang.String) {
      return (String)data;
    } else if (data instanceof GregorianCalendar) {
      GregorianCalendar gc = (GregorianCalendar)data;
      String time = tc.encode(data);
      int year = gc.get(GregorianCalendar.YEAR);
      int month = gc.get(GregorianCalendar.MONTH);
      int day = gc.get(GregorianCalendar.DATE);
      StringBuffer sb = new StringBuffer();
      sb.append(year);
      sb.append(DASH);
      // Month and day are zero-padded to two digits; for example, month index 7 becomes "08" and
      // day 5 becomes "05".
      if (month < 9)
        sb.append("0");
      sb.append(month + 1); // add 1 to handle GregorianCalendars zero-indexed months
      sb.append(DASH);
      if (day < 10)
        sb.append("0");
      sb.append(day);
      sb.append("T");
      sb.append(time);
      return sb.toString();
    } else if (data.getClass() == Date.class) {

      return formatter.format((java.util.Date) data);

    } else {
      return data.toString();
    }
  }

  /**
   * @return java.util.GregorianCalendar
   */
  public Class getJavaClass() {
    // Reports GregorianCalendar, although date-only input decodes to java.util.Date.
    return GregorianCalendar.class;
  }

  /**
   * Note that this will always be false
   */
  public boolean isComplexTypeCoder() {
    return false;
  }

  /**
   * Note that this will always be true
   */
  public boolean isSimpleTypeCoder() {
    return true;
  }


  /**
   * Prints how sample values round trip.
   */
  public static void main(String[] args) {
    DateTimeCoder coder = new DateTimeCoder();
    String[] tests = {
      "1991-01-01T12:12:12",
          "2001-8-13T2:2:2",
          "2000-12-31",
          "1970-9-2T0:0:0",
          "1966-4-23T23:23:23.234",
          "1850-10-4T12:12:12-7:00",
          "1066-5-6T13:13:13+4:00",
          "2055-5-5T22:22:22-6:54",
          "2222-2-22T22:22:22.22-2:22",
          "0001-12-31"
    };

    for (int i = 0; i < tests.length; i++) {
      try {
        Object cal = coder.decode(tests[i]);
        String en = coder.encode(cal);
        System.out.println(tests[i]+"\t round trips to "+en);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
