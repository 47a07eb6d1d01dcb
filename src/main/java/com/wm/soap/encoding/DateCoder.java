/*
 * Converts between year-month-day text and java.util.Date. decode splits the text at its first two
 * dashes and builds a Date with the year-offset constructor. encode returns a String unchanged,
 * formats a GregorianCalendar or a Date, and uses toString for anything else.
 */
package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The DateCoder handles date values and maps them
 * into java.util.Date objects
 */
public class DateCoder
  extends BaseTypeCoder
  implements ISimpleTypeCoder{

  private static final String DASH = "-";

  public Object decode(String data) {
    int dash = data.indexOf(DASH);
    // With no dash, indexOf returns -1 and substring throws, so the input must hold two dashes.
    int year  = Integer.parseInt(data.substring(0,dash));
    data = data.substring(dash+1);
    dash = data.indexOf(DASH);
    int month = Integer.parseInt(data.substring(0,dash)) - 1;     // Adjust to Java's zero-based months
    data = data.substring(dash+1);
    int day   = Integer.parseInt(data);

    // This constructor counts years from 1900 and months from zero, so "2001-8-13" gives year 101,
    // month 7 and day 13.
    return new Date(year - 1900, month, day);
  }

  /**
   * Converts the date into text representation
   */
  public String encode(Object data) {
    if (data instanceof java.lang.String) {
      return (String)data;
    } else if (data instanceof GregorianCalendar) {
      GregorianCalendar d = (GregorianCalendar)data;
      int year = d.get(GregorianCalendar.YEAR);
      int month = d.get(GregorianCalendar.MONTH);
      int day = d.get(GregorianCalendar.DATE);
      StringBuffer sb = new StringBuffer();
      // Numbers are written without zero padding, so the third of August 2001 encodes as
      // "2001-8-3".
      sb.append(year);
      sb.append(DASH);
      sb.append(month + 1);      // adjust month
      sb.append(DASH);
      sb.append(day);
      return sb.toString();

    } else if (data instanceof Date) {
      Date d = (Date)data;
      // getYear returns years since 1900, which is why 1900 is added back below.
      int year = d.getYear();
      int month = d.getMonth();
      int day = d.getDate();
      StringBuffer sb = new StringBuffer();
      sb.append(year + 1900);
      sb.append(DASH);
      sb.append(month + 1);      // adjust month
      sb.append(DASH);
      sb.append(day);
      return sb.toString();
    } else {
      return data.toString();
    }
  }

  /**
   * @return  java.util.Date
   */
  public Class getJavaClass() {
    return Date.class;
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
    DateCoder coder = new DateCoder();
    String[] tests = {
      "1991-01-01",
      "2001-8-13",
      "2000-12-31",
      "1970-9-2",
      "1966-4-23",
      "1850-10-4",
      "1066-5-6",
      "2055-5-5",
      "2222-2-22",
      "0001-12-31"
    };

    // Each sample is decoded and then encoded again; a failure prints its stack trace, and the
    // loop goes on to the next sample.
    for (int i = 0; i < tests.length; i++) {
      try {
        Date date = (Date)coder.decode(tests[i]);
        String en = coder.encode(date);
        System.out.println(tests[i]+"\t round trips to "+en);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
