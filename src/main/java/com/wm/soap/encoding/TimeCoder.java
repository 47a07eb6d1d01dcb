package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * TimeCoder is an ISimpleTypeCoder that translates <code>java.util.GregorianCalendar</code> objects
 * into strings as per the xsd "time" type.  
 * The date represented will be December 30, 1899.
<P/>

<br>Values:<ul>
<li>	hh ":" mm ":" ss ("." s+)?
<li>	(("Z") | (("+" | "-") (hh ":" mm)))
</ul>
<br>Examples:
<ul>
<li>	13:20:00.000   is 1:20 pm.
<li>	13:20:00Z is 1:20 pm GMT.
<li>	13:20:00-05:00 is 1:20 pm, US Eastern Standard Time (North America).
<li>	13:20:00+05:30 is 1:20 pm, India Standard Time.
</ul>
*/
public class TimeCoder extends BaseTypeCoder implements ISimpleTypeCoder
{
   public static final String COLON = ":";   
   public static final String ZERO = "0";
   
   /**
    * Captured once per instance. A raw offset excludes daylight saving, and encode compares
    * against this value to decide whether to write a zone.
    */
   TimeZone defaultTimeZone = TimeZone.getDefault();
   int defaultOffset = defaultTimeZone.getRawOffset();

   /**
    * Decode a string to a GregorianCalendar Object.  In this case, the data will be with millisecond resolution in a string format.
    * @param data is the encoded string value that is to be converted to an Object
    * @return the decoded data
    */
   public Object decode(String data) {
      int addHours = 0;
      int addMinutes = 0;
      int millis = 0;     
      String gmt = null;
      
      // Worked example: in "13:20:00-05:00" the dash is at 8, so the zone becomes "GMT-05:00" and
      // the time text "13:20:00". Only a dash or plus after index 0 counts as an offset.
      int dash = data.indexOf("-");
      String tz = null;
      int Z = data.indexOf("Z");
      // "13:20:00Z" is cut to "13:20:00" and given a zero offset. A Z at index 0 is ignored.
      if (Z>0) {
         data = data.substring(0,Z);
         gmt = "+0:0";
      }
      if (dash>0) {
         gmt = data.substring(dash);
         tz = data.substring(dash+1);
         data = data.substring(0,dash);
         int colon = tz.indexOf(COLON);
         // The offset must contain a colon. "-0500" gives index -1, and substring throws
         // StringIndexOutOfBoundsException.
         addHours = -Integer.parseInt(tz.substring(0,colon));
         addMinutes = -Integer.parseInt(tz.substring(colon+1));
      }
      else {
         dash = data.indexOf("+");
         if (dash>0) {
            gmt = data.substring(dash);
            tz = data.substring(dash+1);
            data = data.substring(0,dash);
            int colon = tz.indexOf(COLON);
            addHours = Integer.parseInt(tz.substring(0,colon));
            addMinutes = Integer.parseInt(tz.substring(colon+1));
         }
      }

      int hour = 0;
      int minute = 0;
      int second = 0;

      int colon = data.indexOf(COLON);
      // Text with no colon leaves the time at 00:00:00. Text with only one colon throws when the
      // second one is sought.
      if (colon>0) {
         hour = Integer.parseInt(data.substring(0,colon));
         data = data.substring(colon+1);
         colon = data.indexOf(COLON);
         minute = Integer.parseInt(data.substring(0,colon));
         data = data.substring(colon+1);
         colon = data.indexOf(".");
         if (colon > 0) {
            second = Integer.parseInt(data.substring(0,colon));
            // The fraction is read as a fraction of a second: ".678" is 678 ms, ".5" is 500 ms.
            millis = Integer.parseInt((data.substring(colon+1) + "000").substring(0,3));
         }
         else {
            second = Integer.parseInt(data);
         }
      }

      // Month 11 is December, so the date is always 30 December 1899. The fields are set first and
      // the parsed zone, if any, replaces the default afterwards.
      GregorianCalendar cal = new GregorianCalendar(1899, 11, 30, hour, minute, second);
      if (gmt != null) {
         TimeZone t = TimeZone.getTimeZone("GMT" + gmt);
         cal.setTimeZone(t);
      }
      // Milliseconds are added rather than set, so values above 999 carry into the seconds.
      if (millis>0) {
         cal.add(Calendar.MILLISECOND,millis);
      }
      return cal;
   }


   /**
    * @param data is a GregorianCalendar with millisecond resolution.
    * @return the encoded GregorianCalendar as a String object.
    */
   public String encode(Object data) {
      
      // Strings are returned unchanged.
      if (data instanceof String) {
         return (String)data;
      }

      StringBuffer sb = new StringBuffer();
      // Any other type, or null, yields an empty string.
      if(data instanceof GregorianCalendar) {
        GregorianCalendar cal = (GregorianCalendar)data;
        int i = cal.get(Calendar.HOUR_OF_DAY);
        if (i<10) sb.append(ZERO);
        sb.append(String.valueOf(i));
        sb.append(COLON);
        i = cal.get(Calendar.MINUTE);
        if (i<10) sb.append(ZERO);
        sb.append(String.valueOf(i));
        sb.append(COLON);
        i = cal.get(Calendar.SECOND);
        if (i<10) sb.append(ZERO);
        sb.append(String.valueOf(i));

        i = cal.get(Calendar.MILLISECOND);
        // Milliseconds are zero padded to three digits, so 5 ms becomes ".005", which decode reads
        // back as 5 ms.
        if (i>0) {
            sb.append(".");
            if (i<100) sb.append(ZERO);
            if (i<10) sb.append(ZERO);
            sb.append(String.valueOf(i));
        }

        int offset = cal.getTimeZone().getRawOffset();
        // the zone is only written when it differs from the default zone
        if (offset != defaultOffset)
        {
           if (offset == 0) {
              sb.append("Z");
           }
           else {
              // Worked example: an offset of -19800000 ms gives hours -5 and minutes -30. Both are
              // printed as magnitudes with a sign, giving "-05:30". An offset of 3660000 gives
              // "+01:01".
              int hours = (offset / 3600000);
              Integer H = new Integer(hours > 0 ? hours : -hours);
              int minutes = (offset % 3600000) / 60000;
              Integer M = new Integer(minutes > 0 ? minutes : -minutes);
              
              if(hours > 0)
                    sb.append("+");
              else
                    sb.append("-");
              // Pads single-digit hours to two digits.
              if(hours < 10 && hours > -10)
                   sb.append(ZERO);
              sb.append(H.toString());
              
              sb.append(COLON);
              
              if(minutes < 10 && minutes > -10)
                    sb.append(ZERO);
              sb.append(M.toString());
           }
        }
      }
      else 
      if(data instanceof Date) {
        // The Date getters read the fields in the JVM default zone, and no zone designator is
        // written.
        Date d = (Date)data;
        int i = d.getHours();
        if (i<10) sb.append(ZERO);
        sb.append(String.valueOf(i));
        sb.append(COLON);
        i = d.getMinutes();
        if (i<10) sb.append(ZERO);
        sb.append(String.valueOf(i));
        sb.append(COLON);
        i = d.getSeconds();
        if (i<10) sb.append(ZERO);
        sb.append(String.valueOf(i));

       // UNDONE: millisecond precision.
      }
      return sb.toString();
   }

   /**
    * Return the corresponding class type expected by encode and returned by decode.  
    * This coder pertains to java.util.GregorianCalendar.
    * @return the java class type
    */
   public Class getJavaClass() {
      return GregorianCalendar.class;
   }

   /**
    * True if coders is able te encode and decode complex types.
    * <p>
    * Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    * @return true if the coder can handle complex types
    */
   public boolean isComplexTypeCoder() {
      return false;
   }

   /**
    * True if the coder can handle simple types.
    * <p>
    * Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    * @return true for this coder, since it can handle simple types
    */
   public boolean isSimpleTypeCoder() {
      return true;
   }

   /**
    * Decodes sample times, including offsets, Z and an hour of 24, then prints each one
    * re-encoded.
    */
   public static void main(String args[]) {
      TimeCoder tc = new TimeCoder();
      DateTimeCoder dtc = new DateTimeCoder();
      System.out.println(TimeZone.getDefault().toString());
      String t[] = { "02:03:04", "12:13:14","5:6:7","23:23:23-05:00", "02:03:04.678", "02:03:04", "0:0:0", "24:1:2", "3:4:5-05:00", "3:4:5+06:00",
          "2:2:2-2:0",
          "3:3:3-5:30",
          "4:4:4Z",
          "5:5:5+1:1",
          "7:7:7+23:59",
          "8:8:8-23:59"         
         };
      for (int i=0; i < t.length; i++) {
         try {
            GregorianCalendar d = (GregorianCalendar)tc.decode(t[i]);
            java.lang.String en = dtc.encode(d);
            System.out.println(t[i] + "\t round trips to:  " + en);
         }
         catch(Exception e) { e.printStackTrace(); }
      }
   }

}
