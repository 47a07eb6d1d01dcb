package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.xform.DateTimeDT;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * ISO8601DateTimeCoder is an ISimpleTypeCoder that translates java.util.Date
 * objects into the proper ISO8601 date type.
 *
 */
public class ISO8601DateTimeCoder extends BaseTypeCoder implements ISimpleTypeCoder
{

   protected final static char Z = 'Z';
   protected final static char PLUS = '+';
   protected final static char MINUS = '-';
   protected final static char HYPHEN = '-';
   protected final static char DOT = '.';
            
   protected static final Integer UTC_RAW_OFFSET = new Integer(0);
   /**
    * The "GMT" ID has a zero offset, so all parsing and encoding in this class is done in UTC.
    */
   protected static final TimeZone UTC = TimeZone.getTimeZone("GMT");

   // array index
   protected final int YEAR=0;
   /**
    * Slots of the seven-element timespace array. MONTH holds the zero-based Calendar month.
    */
   protected final int MONTH=1;
   protected final int DAY=2;
   protected final int HOUR=3;
   protected final int MINUTE=4;
   protected final int SECOND=5;
   protected final int MILLISECOND=6;

   // internal helpers
   protected static final String STR_COLON = ":"; 
   protected static final String STR_SEPARATOR = "T";
   protected static final String STR_HYPHEN = "-";
   protected static final String STR_DOT = ".";
   protected static final String STR_Z = "Z";
   protected static final String STR_MINUS = "-";
   protected static final String STR_PLUS = "+";
   protected static final String STR_ZERO = "0";

   private static final String DASH = "-";

   public ISO8601DateTimeCoder() {
   }

   /**
    * The calendar is lenient by default, so out-of-range fields roll over. For example, 1234
    * milliseconds becomes 1 second plus 234.
    */
   protected Calendar computeCalendarInUTC(final int timespace[]) {    
      GregorianCalendar calendar = new GregorianCalendar(UTC);
      calendar.set(calendar.YEAR, timespace[YEAR]);
      calendar.set(calendar.MONTH, timespace[MONTH]);
      calendar.set(calendar.DAY_OF_MONTH, timespace[DAY]);
      calendar.set(calendar.HOUR_OF_DAY, timespace[HOUR]);
      calendar.set(calendar.MINUTE, timespace[MINUTE]);
      calendar.set(calendar.SECOND, timespace[SECOND]);
      calendar.set(calendar.MILLISECOND, timespace[MILLISECOND]);
      return calendar;
   }

   /**
    * Expects yyyy-MM-ddThh:mm:ss[.fff]. For date-only input such as "1991-01-01", time parsing
    * fails and the time of day is taken from the current GMT clock, not midnight.
    */
   public Object decode(String data) {
      int timespace[] = new int[7];
      int dateOffset = parseDateInUTC(data,0,timespace);
      // dateOffset is the index just past the day, the 'T' position. Time fields start one after
      // it, whatever that character is.
      if(dateOffset!=-1)
         parseTimeInUTC(data,dateOffset+1,timespace);
      return getDate(timespace);
   }

   /**
    * Encodes a Java Date to a string for transmission via the ISO8601 protocol.
    * A String is returned unchanged.
    * @param data must be of type Date or String
    * @return the string representation of the encoded data, for example
    * <br>2001-06-04T11:44:16.264
    */
   public String encode(Object data) {
      // Only an exact String class match is passed through unchanged. Null data throws
      // NullPointerException here.
      if (data.getClass() == String.class) {
         return data.toString();
      }
      // Any other type must be a Date, otherwise ClassCastException is thrown.
      Date d = (Date)data;
      // Always GMT, with milliseconds and without a zone designator, e.g. 2001-06-04T11:44:16.264.
      return com.wm.util.xform.DateTimeDT.convertDate(d, "yyyy-MM-dd'T'HH:mm:ss.SSS", "GMT");
   }

   protected java.util.Date getDate(final int timespace[]) {
      Calendar calendar = computeCalendarInUTC(timespace);
      return calendar.getTime();
   }

   /**
    * Return the corresponding class type expected by encode and returned
    * by decode.
    * @return the java class type
    */
   public Class getJavaClass() {
      return Date.class;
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
    * @return true if the coder can handle simple types.
    */
   public boolean isSimpleTypeCoder() {
      return true;
   }

   public static void main(String args[]) {
      ISO8601DateTimeCoder dc = new ISO8601DateTimeCoder();
      String t[] = { "1991-01-01", "2001-08-13:12:13:09:99", "2000-12-31", "1970-9-2", "1966-4-23", "1850-10-4", "1066-5-6", "2055-5-5", "2222-2-22", "0001-12-31" };
      for (int i=0; i < t.length; i++) {
         try {
            Date d = (Date)dc.decode(t[i]);
            String en = dc.encode(d);
            System.out.println(t[i] + "\t round trips to " + en);
         }
         catch(Exception e) { e.printStackTrace(); }
      }
   }
   
    /**
     * The year runs up to the first hyphen, searched from index 1 regardless of startIndex. Month
     * and day must be exactly two digits. "2000-12-31" parses and returns 10. In "1970-9-2" the
     * month text is "9-", which fails, and all seven fields fall back to the current time.
     */
    protected int parseDateInUTC(String data, int startIndex, int timespace[]) {
      int subEndIndex = data.indexOf(HYPHEN, 1);
      try {
        timespace[YEAR] = Integer.parseInt(data.substring(startIndex, subEndIndex));
        data.substring(subEndIndex+1, subEndIndex+3);
        timespace[MONTH] = Integer.parseInt(data.substring(subEndIndex+1,subEndIndex+3));
        timespace[DAY] = Integer.parseInt(data.substring(subEndIndex+4,subEndIndex+6));
        // Calendar months are zero-based, so "12" is stored as 11.
        timespace[MONTH]--;
        return subEndIndex+6; 
      }    
      catch(Exception e)
      {
        // unparsable date: fall back to the current UTC date and time
        new Date();
        // On failure, every field, time included, is set from the current GMT clock. Returning -1
        // makes decode skip time parsing.
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        timespace[YEAR] = calendar.get(calendar.YEAR);
        timespace[MONTH] = calendar.get(calendar.MONTH);
        timespace[DAY] = calendar.get(calendar.DAY_OF_MONTH);
        timespace[HOUR] = calendar.get(calendar.HOUR_OF_DAY);
        timespace[MINUTE] = calendar.get(calendar.MINUTE);
        timespace[SECOND] = calendar.get(calendar.SECOND);
        timespace[MILLISECOND] = calendar.get(calendar.MILLISECOND);
        return -1; 
      }
    }
    
    /**
     * hh, mm and ss are read at fixed offsets 0, 3 and 6; the separators themselves are not
     * checked. A trailing Z or numeric offset only ends the fraction and is never applied.
     */
    protected void parseTimeInUTC(String data, int startIndex, int timespace[]) {
      try {
        timespace[HOUR] = Integer.parseInt(data.substring(startIndex, startIndex+2));
        timespace[MINUTE] = Integer.parseInt(data.substring(startIndex+3,startIndex+5));
        timespace[SECOND] = Integer.parseInt(data.substring(startIndex+6,startIndex+8));    
        // Without a '.' right after the seconds, milliseconds stay zero.
        if ((data.length() <= startIndex + 8) || (data.charAt(startIndex+8) != DOT)) {
            return;   
        }        
        int i = startIndex+9;
        int size = data.length();
        for( ; i < size; i++) {
          char end = data.charAt(i);
          if(end == Z || end == PLUS || end == MINUS)
            break;
        }
        // The fraction is read as a fraction of a second, so ".264" is 264 ms and ".5" is 500 ms.
        timespace[MILLISECOND] = Integer.parseInt((data.substring(startIndex+9,i) + "000").substring(0,3));
      }
      catch(Exception e)
      {
        // The date fields keep their parsed values; only the time of day falls back to the current
        // GMT clock.
        GregorianCalendar calendar = new GregorianCalendar(UTC);
        timespace[HOUR] = calendar.get(calendar.HOUR_OF_DAY);
        timespace[MINUTE] = calendar.get(calendar.MINUTE);
        timespace[SECOND] = calendar.get(calendar.SECOND);
        timespace[MILLISECOND] = calendar.get(calendar.MILLISECOND);
      }
    }

}
