package com.wm.g11n.text;

import com.wm.g11n.util.wmResourceBundleLoader;

import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Utility class for date manipulations - these are Locale-sensitive member functions
 * that give you the 'do what I mean' behavior for three types of Date objects:
 * <ul>
 *    <li>A fixed GMT string using the invariant Locale</li>
 *    <li>A Date with an included or 'obvious' time zone (probably the user's time zone)</li>
 *    <li>A Date whose time zone is unknown or cannot be determined, but for which typical semantic
 *        assumptions can be made (i.e. assume it an 8601 date)</li>
 * </ul>
 */

public class DateUtils {

    //
    // CLASS VARIABLES
    //

    /**
     * A resource bundle containing Natural Language Support messages.
     */
    protected static ResourceBundle nxlRB;

    static {
        // A missing bundle is rethrown with the bundle name as the class name. An exception here
        // fails class initialization, so DateUtils cannot be used without the bundle.
        try {
            nxlRB = wmResourceBundleLoader.getBundle("com.wm.g11n.resources.DateUtilsNXLMessages");
        }
        catch (MissingResourceException mre) {
            throw new MissingResourceException(mre.getLocalizedMessage(),
                "com.wm.g11n.resources.DateUtilsNXLMessages", mre.getKey());
        }
    }


    /**
     * checkForAbsurdities() result:  successful check for absurdities.  OKAY
     * indicates the date_time object passed in the methods parameter
     * has values which are within their nominal range.
     */
    public static final int OKAY = 0;   // No absurdities detected

    /**
     * checkForAbsurdities() result:  month is greater than 12.
     */
    public static final int MONTH_ERROR = 1;

    /**
     * checkForAbsurdities() result:  day is greater than the number
     * of days in the month specified in the date_time object
     * passed in the methods parameter.
     */
    public static final int DAY_ERROR = 2;

    /**
     * checkForAbsurdities() result:  the year is less than 100.
     */
    public static final int YEAR_ERROR = 3;

    /**
     * checkForAbsurdities() result:  no date_time object found in
     * the method parameters.
     */
    public static final int NULL_ERROR = -1;

    /**
     * Indicates the year must be first.
     */
    public static final int YMD_PATTERN = 1;

    /**
     * Indicates the month must be first.
     */
    public static final int MDY_PATTERN = 2;

    /**
     * Indicates the day must be first.
     */
    public static final int DMY_PATTERN = 3;

    //
    // PUBLIC FUNCTIONS
    //

    /**
     * Take a Date object and return its representation as a String, formatted with the
     * invariant GMT date pattern and the invariant Locale.
     * <br>Unlike getGmtDateString(), the formatter keeps the default time zone.
     *
     * @deprecated The preferred methods for formatting dates are:
     *                 getGmtDateString(Date) - if you need a GMT date string using
     *                                          the invariant locale
     *                 getStringFromDate(Date, Locale) - if you need a locale specific date
     * @param date a java.util.Date you wish to know the date representation for.
     * @return a date String formatted with the invariant GMT date pattern.
     * @see getGmtDateString()
     * @see getStringFromDate()
     */
    public static String badGetGmtDateString(Date date) {
        // The formatter keeps the default time zone, so the text shows local clock time in the GMT
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(
            nxlRB.getString("invariantGmtDatePatternNXL"), new Locale ("", ""));
        return sdf.format(date);
    }

    /**
     * Builds a date pattern from the short pattern of a particular Locale.
     * @param locale if this Locale is null, invariantLocale() is used.
     * @param withTime indicates whether the pattern should be calculated based on DateFormat.getDateTimeInstance()
     *        or DateFormat.getDateInstance();
     * @return a modified pattern that uses numeric months, 24 hour mode, a four digit year
     *         and a time zone specification.
     * @see getDateFromString
     */
    public static String calculateDatePattern(Locale locale, boolean withTime) {
        if (locale == null) {
            locale = new Locale("", "");
        }
        SimpleDateFormat sdf;
        if (withTime) {
            sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                    DateFormat.LONG, locale);
        }
        else {
            sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        }
        StringBuffer buf = new StringBuffer();
        String tempStr = sdf.toPattern();
        int mCount = 0;
        int yCount = 0;
        boolean preceedingyChar = false;
        boolean foundTZ = false;
        char currChar;
        // Only y, M, h, a, z and Z are rewritten. Quote characters get no special handling, so
        // these letters are rewritten inside quoted text too.
        for (int i = 0; i < tempStr.length(); i++) {
            currChar = tempStr.charAt(i);
            switch(currChar) {
                case 'y':
                    yCount++;
                    buf.append(currChar);
                    // The flag stays set until a character reaches the default branch, so a short
                    // year is widened just before the next such character.
                    preceedingyChar = true; // indicate we appended a 'y'.
                    break;
                case 'M':
                    // mCount is never reset, so at most two 'M' letters survive in the whole
                    // pattern. "d MMM yyyy" becomes "d MM yyyy", a numeric month.
                    if (++mCount <= 2) {    // Get rid of 'MMMMMM' - regional month representations
                        buf.append(currChar);
                    }
                    break;
                // 'h' (1-12) becomes 'H' (0-23), which is why the AM/PM letter is dropped below.
                case 'h':               // 12 hour mode - we will use 24 hour mode
                    buf.append('H');
                    break;
                case 'a':               // AM/PM specifier
                    break;
                case 'z':               // Time zone specifier
                case 'Z':
                    // Because of the fall-through, the zone letter is appended here and again by
                    // the default branch. "z" becomes "zz", which SimpleDateFormat reads the same
                    // as a single letter.
                    foundTZ = true;
                    buf.append(currChar);
                    // fall through
                default:
                    // For example, "yy/MM/dd" becomes "yyyy/MM/dd": the two extra letters go in
                    // before the separator that ends the year run.
                    if ((preceedingyChar == true) && (yCount < 4)) {
                        // insert a "yy" so no one gets fooled in 1999 into thinking
                        // that this is 1799, or 2000 thinking it's really 1900....
                        buf.append("yy");
                        buf.append(currChar);
                        preceedingyChar = false;
                        break;
                    }
                    preceedingyChar = false;
                    buf.append(currChar);
                    break;
            }
        }
        // Okay, have we finished dealing with 'y' dilemma here?
        while ((preceedingyChar == true) && (yCount < 4)) {
            // A pattern ending in a short year is widened here, so "M/d/yy" becomes "M/d/yyyy".
            buf.append('y');
            yCount++;
        }
        // A date-only pattern also gets a zone letter, so "M/d/yy" ends up as "M/d/yyyyz". Formats
        // built from it print a zone, and strict parses with it need one.
        if (false == foundTZ) {
            buf.append("z");
        }
        return buf.toString();
    }

    /**
     * Check a date_time for "absurd" values.
     * @param date_time - the java.util.Date to check.
     * @return one of OKAY, DAY_ERROR, MONTH_ERROR, YEAR_ERROR, NULL_ERROR.
     */
    private static int checkForAbsurdities(Date date_time) {
        int DOM, month, year;

        // A parse loop that fails on every format leaves a null date. That null reports NULL_ERROR
        // here, which also sends callers on to performPerverseParse.
        if (date_time == null) {
            return NULL_ERROR;
        }
        // The calendar uses the default time zone, so the fields checked are the local ones, not
        // those of the zone the date was parsed in.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date_time);
        // Get the DOM, month, and year components of the date...
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        DOM = cal.get(Calendar.DATE);

        // Do a basic check for absurdity with respect to the year
        if (year < 100) {
            // Years below 100 are rejected so that callers fall back to performPerverseParse,
            // which maps two-digit years into a century.
            return YEAR_ERROR;
        }
        // Another basic check here is to ensure that month is <= 12
        if (month > 12) {
            return MONTH_ERROR;
        }
        // Another basic check to ensure that DOM <= days in this month
        if ((DOM > 31) || (DOM > cal.getActualMaximum(Calendar.DATE))) {
            return DAY_ERROR;
        }
        // Another basic check to ensure that month <= months in year
        if (month > cal.getActualMaximum(Calendar.MONTH)) {
            return MONTH_ERROR;
        }
        return OKAY;
    }

    /**
     * Check a passed string for GMT+13 or GMT-13 specifiers or localized time zone names,
     * and return the associated timezone, if found.
     * If it cannot be determined, return the default time zone.
     * @param realtempString the string in which to search for a timezone pattern [GMT+13 or GMT-13]
     * @param locale the Locale whose time zone names are searched
     * @return the java.util.TimeZone object associated with the time zone, or the default time zone
     * @see getTimeZone
     */
    private static TimeZone detectTimeZone(String realtempString, Locale locale)  {
        // Upper-casing uses the given locale, while zone names below are compared without case
        // folding. Only names already in upper case, such as abbreviations, can match.
        String tempString = realtempString.trim().toUpperCase(locale);

        // An explicit offset wins over zone names, and "GMT+" is looked for before "GMT-".
        int markerOne = tempString.indexOf("GMT+");
        // If not found, search for GMT-
        if (markerOne == -1) {
            markerOne = tempString.indexOf("GMT-");
        }

        if (markerOne == -1) { // Not found - so we try for common time zones
            DateFormatSymbols dateFormatSymbolsObj = new DateFormatSymbols(locale);
            String[][] dateFormatStrings = dateFormatSymbolsObj.getZoneStrings(); // Fetch the localized strings
            for (int i = 0; i < dateFormatStrings.length; i++) {
                String[] currentZone = dateFormatStrings[i];
                for (int j = 0; j < currentZone.length; j++) {
                    // lastIndexOf finds the occurrence nearest the end, and a match at index 0 is
                    // not accepted.
                    markerOne = tempString.lastIndexOf(currentZone[j]);
                    if (markerOne > 0) { // Found it!  Great! Now normalize the name and return
                        TimeZone temp = TimeZone.getTimeZone(currentZone[j]);
                        // TimeZone.getTimeZone returns GMT for an ID it does not know. When the
                        // matched name resolves to GMT but is not GMT or UTC itself, the default
                        // zone is returned instead.
                        if (temp.getID().equals("GMT") && (currentZone[j].compareToIgnoreCase("GMT") != 0
                                                && currentZone[j].compareToIgnoreCase("UTC") != 0)) {
                            temp = TimeZone.getDefault();
                        }
                        return temp;
                    }
                }
            }
            // Inexact timezone code/name or naive time zone indication - assume a default
            return TimeZone.getDefault();
        }
        // Everything from the marker to the end becomes the zone ID, so "... GMT+05:30" gives
        // GMT+05:30. Any text after the offset makes the ID unknown, and TimeZone.getTimeZone then
        // returns GMT.
        return TimeZone.getTimeZone(tempString.substring(markerOne));
    }

    /**
     * Takes a String and returns a Date object that is generated by parsing the string assuming
     * it to be some variant of ISO8601. The string contains the date and time in GMT.  If you
     * are not sure if a String represents GMT or is locale-dependent, you should use the standard
     * java.text.DateFormat.parse() method.
     * <br>This function is locale insensitive.
     * @param date_time_str the String to parse
     * @return a Date object parsed from the given String.
     * @throws ParseException
     */
    public static Date get8601Date(String date_time_str) throws ParseException {
        // Null is reported as a ParseException with offset -1 rather than a NullPointerException.
        if (date_time_str == null) {
            throw new ParseException(date_time_str, -1);
        }
        date_time_str = date_time_str.trim();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        SimpleDateFormat sdf = new SimpleDateFormat(nxlRB.getString("iso8601DatePatternNXL"), new Locale ("", ""));
        sdf.setTimeZone(tz);
        ParsePosition pp = new ParsePosition(0);
        // First try to parse the string using the pattern, nonlenient....
        // If that fails, then try again leniently.....
        sdf.setLenient(false);
        // A strict match of a prefix is accepted here and any trailing text is ignored, unlike
        // processString.
        Date date =  sdf.parse(date_time_str, pp);     // Hope it's ISO-8601 goodness....
        // On failure parse returns null and leaves the index at 0, so the lenient retry starts
        // again at the beginning.
        if (pp.getIndex() == 0) {                      // If the parse failed, indicate
            sdf.setLenient(true);
            date = sdf.parse(date_time_str, pp); // retry with a lenient parse.
            if (date == null) {
                throw new ParseException("", pp.getErrorIndex());
            }
        }
        return date;
    }

    /**
     * Takes a Date object and returns a string representation of this date in ISO8601 format.
     * <br>This function is locale insensitive.
     * @param date the java.util.Date that you want represented in ISO8601 format.
     * @return the ISO8601 representation of the passed date.
     */
    public static String get8601String(Date date) {
        if (date == null) {
            return null;
        }
        // GMT is fixed here, so the text does not depend on the default time zone.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        java.text.DateFormat df = new SimpleDateFormat(nxlRB.getString("iso8601DatePatternNXL"), new Locale ("", ""));
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Takes a string and returns the Date object generated by parsing the string
     * using the specified locale (possibly null).
     * <br>This function is locale sensitive.  Dates without an explicit time zone
     * are interpreted as GMT.
     * <br>This function attempts to locate a valid date String in the given String, parsing it,
     * and returning the java.util.Date generated.
     * @param tempString the string to parse
     * @param locale the locale of the string (possibly null)
     * @return a Date object that is parsed from the given string, or null if there was a failure
     * @throws ParseException
     */
    public static Date getDateFromString(String tempString, Locale locale) throws ParseException {

        Date date = null;

        ParsePosition pp = new ParsePosition(0);
        TimeZone tz = TimeZone.getTimeZone("GMT");

        SimpleDateFormat sdf = null;

        // Null or empty input returns null at once, without trying any format.
        if (tempString == null || tempString.length() == 0) {
            return null;
        }
        if (locale == null) {
            locale = new Locale ("", "");
        }

        // Parsing a user friendly day string is a very difficult thing to do given
        // all the local value formats.   I assume that the order is one of these choices.  DMY MDY or YMD
        // 1st pass - try with the calculated date and time pattern...

        int pass = 0;
        // Up to four formats are tried in order until one consumes the whole string: the
        // calculated pattern with time, the locale's SHORT date, its MEDIUM date, then an empty
        // pattern. All of them read zone-less text as GMT.
        while ((date == null) && (pass < 4)) {
                switch(++pass) {
                case 1:
                    sdf = new SimpleDateFormat(calculateDatePattern(locale, true), locale);
                    sdf.setTimeZone(tz);
                    break;
                case 2:
                    sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
                    sdf.setTimeZone(tz);
                    break;
                case 3:
                    sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                    sdf.setTimeZone(tz);
                    break;
                default:
                    sdf = new SimpleDateFormat("", locale);
                    sdf.setTimeZone(tz);
                }
                // We think we have a date string representation.  Attempt to parse it into a Date object.
                try {
                    // processString is strict and rejects trailing text. Its ParseException only
                    // moves the loop on to the next pass.
                    date = processString(tempString, sdf);
                }
                catch (ParseException pe) {
                    date = null;
                }
            }
        // Years below 100, and the null left when every pass failed, both go on to the digit-based
        // parse.
        if (checkForAbsurdities(date) == OKAY) { // The date was okay
            return date;
        }
        // Date seems to have inconsistent values within it...
        // so try the digit based parse, returning nothing if that fails too.
        try {
            // A failure of the digit-based parse becomes null, so this method reports failure by
            // returning null.
            return performPerverseParse(tempString, locale);
        }
        catch (ParseException t) {
            return null;
        }
    }

    /**
     * Takes a date string and returns the Date object generated by parsing the string
     * using the specified locale.
     * <br>This function is locale sensitive, and tries more formats than getDateFromString.
     * <br>This function attempts to locate a valid date String in the given String, parsing it,
     * and returning the java.util.Date generated.
     * <br>Note that this function is not infallible.  There is no general way to parse a date using
     * any of the zillions of locales in the world.  As a backup, you could parse the date using the
     * java.text.DateFormat.parse() method, which allows an optional java.util.Locale argument.
     * <br>The primary purpose for using this function is to implement support for both short
     * and long date representations for a given date parsing, including fully regionalized
     * month names.  This function assumes that ANY string it is passed is intended to represent a Date,
     * and makes the "best guess" it can to produce one.
     * <br>Each format is tried first with the default time zone, and then with UTC.
     * @param tempString the string to parse
     * @param locale the locale of the string (possibly null)
     * @return a Date object that is parsed from the given string, or null if parsing failed
     * @throws ParseException
     */
    public static Date getDateTimeFromString(String tempString, Locale locale)
        throws ParseException {
        Date date = null;

        TimeZone lclTZ = TimeZone.getDefault();
        TimeZone tz = TimeZone.getTimeZone("UTC");

        ParsePosition pp = new ParsePosition(0);

        if (tempString == null || tempString.length() == 0) {
            return null;
        }

        if (locale == null) {
            locale = new Locale ("", "");
        }
        // Basically, the "algorithm" is to try each locale date/time format with the
        // default time zone and then with UTC.  If that still isn't successful,
        // we try the date-only and time-only formats, and then other
        // SimpleDateFormat patterns, such as
        // 2000-12-31 00:01:03

        for (int dstyle = 0;dstyle < 4; dstyle++) {
            // All 16 pairs of date and time styles are tried, SHORT date with SHORT time first.
            // The first success leaves both loops.
            for (int tstyle = 0; tstyle < 4; tstyle++) {
                SimpleDateFormat sdf;
                int Dstyle;
                int Tstyle;
                switch(dstyle) {
                    case 0 : Dstyle = DateFormat.SHORT; break;
                    case 1 : Dstyle = DateFormat.MEDIUM; break;
                    case 2 : Dstyle = DateFormat.LONG; break;
                    default:  Dstyle = DateFormat.FULL; break;
                }
                switch (tstyle) {
                    case 0 : Tstyle = DateFormat.SHORT; break;
                    case 1 : Tstyle = DateFormat.MEDIUM; break;
                    case 2 : Tstyle = DateFormat.LONG; break;
                    default:  Tstyle = DateFormat.FULL; break;
                }

                sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(Dstyle, Tstyle, locale);
                // Each format is tried with the default zone, then with UTC. The zone only affects
                // text that carries no zone of its own.
                sdf.setTimeZone(lclTZ);

                if (date == null) {
                    try {
                        date = processString(tempString, sdf);
                    }
                    catch (ParseException pe) {
                        date = null;
                    }
                }
                if (date == null) {
                    sdf.setTimeZone(tz);
                    try {
                        date = processString(tempString, sdf);
                    }
                    catch (ParseException pe) {
                        date = null;
                    }
                }
                if (date != null) {
                    break;
                }
            }
            if (date != null) {
                break;
            }
        }
        
        // If all else fails, try parsing date parts and then time parts of the string
        if (date == null) {
            // Date-only formats come next, then the time-only format of the same style.
            // processString either throws or returns a date here, so each break is reached only on
            // success.
            for (int Dstyle=0; Dstyle < 4; Dstyle++) {
                int Dstyle1;
                switch(Dstyle) {
                case 0 : Dstyle1 = DateFormat.SHORT; break;
                case 1 : Dstyle1 = DateFormat.MEDIUM; break;
                case 2 : Dstyle1 = DateFormat.LONG; break;
                default:  Dstyle1 = DateFormat.FULL; break;
                }
                SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(Dstyle1, locale);
                sdf.setTimeZone(lclTZ);
                try {
                    date = processString(tempString, sdf);
                    break;
                }
                catch (ParseException pe2) {
                    date = null;
                }
                if (date == null) {
                    sdf.setTimeZone(tz);
                    try {
                        date = processString(tempString, sdf);
                        break;
                    }
                    catch (ParseException pe3) {
                        date = null;
                    }
                }
                if (date == null) {
                    // Try the time pattern of the same style
                    SimpleDateFormat tsdf = (SimpleDateFormat) DateFormat.getTimeInstance(Dstyle1, locale);
                    // A time-only parse leaves the date fields at the epoch day, whose year passes
                    // checkForAbsurdities.
                    tsdf.setTimeZone(lclTZ);
                    try {
                        date = processString(tempString, tsdf);
                        break;
                    }
                    catch (ParseException pe4) {
                        date = null;
                    }
                    if (date == null) {
                        tsdf.setTimeZone(tz);
                        try {
                            date = processString(tempString, tsdf);
                            break;
                        }
                        catch (ParseException pe5) {
                            date = null;
                        }
                    }
                }
            }
        }

        // If we have not successfully parsed yet, try based on locale
        if (date == null) {
            // The calculated pattern needs a four-digit year, 24-hour time and a zone.
            SimpleDateFormat sdf =
                new SimpleDateFormat(calculateDatePattern(locale, true), locale);
            try {
                sdf.setTimeZone(lclTZ);
                date = processString(tempString, sdf);
            }
            catch (ParseException pe) {
                date = null;
            }
            if (date == null) {
                try {
                    sdf.setTimeZone(tz);
                    date = processString(tempString, sdf);
                }
                catch (ParseException pe) {
                    date = null;
                }
            }
        }


        if (date == null) {
            // This fixed pattern needs a trailing zone, as in "2000-12-31 00:01:03 GMT". The
            // invariant locale keeps it independent of the caller's locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", new Locale("", ""));
            try {
                sdf.setTimeZone(lclTZ);
                date = processString(tempString, sdf);
            }
            catch (ParseException pe) {
                date = null;
            }
            if (date == null) {
                try {
                    sdf.setTimeZone(tz);
                    date = processString(tempString, sdf);
                }
                catch (ParseException pe) {
                    date = null;
                }
            }
        }

        // If that failed, fall back to the lowest common denominator - the user's current locale
        if (date == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("", locale);
            try {
                sdf.setTimeZone(lclTZ);
                date = processString(tempString, sdf);
            }
            catch (ParseException pe) {
                date = null;
            }
            if (date == null) {
                try {
                    sdf.setTimeZone(tz);
                    date = processString(tempString, sdf);
                }
                catch (ParseException pe) {
                    date = null;
                }
            }
        }

        // As in getDateFromString, a year below 100 or a null date goes on to the digit-based
        // parse.
        if (checkForAbsurdities(date) == OKAY) { // The date was okay
            return date;
        }
        // Date seems to have inconsistent values within it...
        // We don't really guess that well,
        // but we try to produce a Date object anyway.
        try {
             return performPerverseParse(tempString, locale);
        }
        catch (ParseException t) {
             return null;
        }
    }

    /**
     * Takes a String and returns a Date object that is generated by parsing the string assuming
     * it to be a pure string representation of a GMT time zone Date.  The string contains the
     * date and time in GMT as well.  This is the function that callers should use to create a
     * Date object from a String which was created using getGmtDateString().
     * <br>This function is locale insensitive.
     * @param date_time_str the String to parse
     * @return a Date object created from this string.
     * @throws ParseException
     */
    public static Date getGmtDate(String date_time_str) throws ParseException {
        if (date_time_str == null) {
            throw new ParseException(date_time_str, -1);
        }
        date_time_str = date_time_str.trim();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        SimpleDateFormat sdf = new SimpleDateFormat(nxlRB.getString("invariantGmtDatePatternNXL"), new Locale ("", ""));
        sdf.setTimeZone(tz);
        ParsePosition pp = new ParsePosition(0);
        // First try to parse the string using the GMT pattern, nonlenient....
        // If that fails, then try again leniently.....
	sdf.setLenient(false);
        // As in get8601Date, a strict match of a prefix is accepted and trailing text is ignored.
        Date date =  sdf.parse(date_time_str, pp);
        if (pp.getIndex() == 0) {                      // If the parse failed, indicate
	    sdf.setLenient(true);
            date = sdf.parse(date_time_str, pp); // retry with a lenient parse.
             if (date == null) {
                throw new ParseException("", pp.getErrorIndex());
            }
        }
        return date;
    }

    /**
     * Takes a Date object and returns a GMT string representation of this date.
     * This string is parsable by getGmtDate().
     * <br>This function is locale insensitive.
     * @param date the java.util.Date for which you want the invariantLocale() GMT string representation.
     * @return the invariantLocale() GMT string representation
     * @see getGmtDate()
     */
    public static String getGmtDateString(Date date) {
        if (date == null) {
            return null;
        }
        TimeZone tz = TimeZone.getTimeZone("GMT");
        java.text.DateFormat df = new SimpleDateFormat(nxlRB.getString("invariantGmtDatePatternNXL"), new Locale ("", ""));
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Takes a Date object and returns a GMT date and time string representation of this date.
     * <br>This function is locale insensitive.
     * @param date the java.util.Date for which you want the invariant Locale GMT string representation.
     * @return the invariantLocale() GMT string representation
     * @see getGmtDate()
     */
    public static String getGmtDateTimeString(Date date) {
        if (date == null) {
            return null;
        }
        TimeZone tz = TimeZone.getTimeZone("GMT");
        java.text.DateFormat df = new SimpleDateFormat(nxlRB.getString("invariantGmtDateTimePatternNXL"), new Locale ("", ""));
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Given a java.util.Locale, return the pattern string that is used to format Dates in
     * that Locale.
     * @param locale the Locale for which you want a pattern.
     * @return the locale specific date pattern for the given Locale.
     * @see getDateFromString()
     * @see getLocalizedPatternWithTime()
     */
    public static String getLocalizedPattern(Locale locale) {
        if (locale == null) {
            locale = new Locale("", "");
        }
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // The SHORT instance only supplies the locale's symbols; its pattern is replaced by the
        // calculated one.
        sdf.applyPattern(calculateDatePattern(locale, false));
        // toLocalizedPattern writes the pattern with the locale's localized pattern letters.
        return sdf.toLocalizedPattern();
    }

    /**
     * Given a java.util.Locale, return the pattern string that is used to format Dates and Times in
     * that Locale.
     * @param locale the Locale for which you want a pattern.
     * @return the locale specific date pattern for the given Locale.
     * @see getDateFromString()
     * @see getLocalizedPattern()
     */
    public static String getLocalizedPatternWithTime(Locale locale) {
        if (locale == null) {
            locale = new Locale("", "");
        }
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                                 DateFormat.SHORT, locale);
        // The time part comes from calculateDatePattern, which uses the LONG time style, not this
        // instance's SHORT style.
        sdf.applyPattern(calculateDatePattern(locale, true));
        return sdf.toLocalizedPattern();
    }

    /**
     * Get a date_time String for a given date_time.
     * @param date the java.util.Date you wish to obtain the localized representation for.
     * @param locale the Locale you wish the date expressed in.
     * @param dateStringPattern a date pattern in the standard pattern letters, as obtained by
     * calculateDatePattern.
     * @return the localized date_time String
     */
    public static String getLocalizedStringUsingPattern(final Date date, final Locale locale,
                                                        final String dateStringPattern) {
        if (date == null) {
            return null;
        }
        final Locale lclLocale = locale == null ? new Locale("", "") : locale;
        String dateStringPattern1 = dateStringPattern;

        // A null or empty pattern falls back to a pattern from the bundle.
        if (dateStringPattern1 == null || dateStringPattern1.length() == 0) {
            dateStringPattern1 = nxlRB.getString("fallback_date_string_ymd");
        }

        DateFormat myDateTimeFormat = new SimpleDateFormat(dateStringPattern1, lclLocale);
        // Output is always in the default time zone, whatever zone the pattern prints.
        myDateTimeFormat.setTimeZone(TimeZone.getDefault());
        return myDateTimeFormat.format(date);
    }

    /**
     * Get a Medium-level localized date_time String for a given date_time.
     * <br>This function is locale sensitive.
     * @param date the java.util.Date you wish to obtain the localized representation for.
     * @param locale the Locale you wish the date expressed in.
     * @return the localized date_time String
     * @see getLocalizedStringUsingPattern()
     */
    public static String getMediumLocalizedDateString(Date date, Locale locale) {
        if (date == null) {
            return null;
        }
        if (locale == null) {
            locale = new Locale("", "");
        }
        java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        return df.format(date);
    }

    /**
     * Given a localized string month representation to attempt to match (for example:
     * February if invariantLocale or Februar if German, etc.), this function returns an
     * Integer corresponding to the number representation of that month.  That is,
     * February would return 2, December would return 12.  If the name specified does not
     * have a direct representation in the given localization, the function returns -1.
     * <br>The String passed to this function must match the string representation
     * in the Locale specified, ignoring case.
     * <br>The String passed can be either the full or short representation of the month.
     * For example, if you specify Januar as a monthName parameter corresponding to German,
     * you will get back 1.  Ditto for Jan as well.
     * <br>This function is locale sensitive.
     * @param monthName the String containing the name of the month of the given Locale.
     * @param localeID the Locale you wish the date expressed in.
     * @return the month number associated with the given String in the given Locale
     * @see getMonthValue()
     */
    public static Integer getMonthFromName(String monthName, Locale localeID) {
        DateFormatSymbols monthNames = new DateFormatSymbols(localeID);
        String[] months = monthNames.getMonths();
        String[] shortMonths = monthNames.getShortMonths();

        // Case is ignored, and the full and short names of each month are compared before moving
        // to the next month. An empty name matches the empty 13th entry and yields 13.
        for (int i = 0; i < months.length; i++) {
            if (months[i].equalsIgnoreCase(monthName)) {
                return new Integer(i + 1); // +1 since [0] is january....
            } else if (shortMonths[i].equalsIgnoreCase(monthName)) {
                return new Integer(i + 1);
            }
        }
        // A null name matches nothing and also gives -1.
        return new Integer(-1);
    }

    /**
     * Gets the number and index corresponding to the month value that is found within the given localized date string.
     * This function is necessary if you wish to "seek out" a month representation like "April" if you are in
     * the Locale invariantLocale.
     * <br>This functionality is used specifically for generating the most accurate parse
     * workable from disparate date representations.
     * <br>This function is locale sensitive.
     * @param searchString the String to seek within.
     * @param localeID the java.util.Locale to use while seeking.
     * @return a triplet of integers.  When returned, the first element of the triple
     * indicates either -1, if the month representation was not found, or the number of the calendar
     * month that the found representation represented.  The second element indicates the
     * position within the given searchString where the month representation starts, or -1
     * if it was not found.  The third indicates the position of the last character of the
     * month representation, or -1 if it was not found.
     * @see replaceMonthWithValue()
     */
    public static int[] getMonthValue(String searchString, Locale localeID) {
        DateFormatSymbols monthNames = new DateFormatSymbols(localeID);
        String[] months = monthNames.getMonths();
        String[] shortMonths = monthNames.getShortMonths();

        int[] results = { -1, -1, -1 }; // Indicate failure until we change it
        boolean intOnly = false;
        // When the locale's short January name is the number 1, short names are numbers and are
        // skipped, since they would match any digit in the string.
        try {
            int tmp = Integer.parseInt(shortMonths[0]);
            if (tmp == 1) {
                intOnly = true;
            }
        }
        catch (NumberFormatException nfe) {
            intOnly = false;
        }

        // Months are tried from last to first, full name before short name for each month, and the
        // first hit is returned. The empty 13th entry of the symbol arrays is skipped.
        for (int i = months.length - 1; i >= 0; i--) {
            if ((months[i].length() == 0) || (months[i] == null)) {
                continue;
            }
            // Matching is case-sensitive, unlike getMonthFromName.
            results[1] = searchString.indexOf(months[i]);
            if (results[1] >= 0) { // Found! Return index and length
                results[0] = i + 1;
                // The end index is inclusive, so "March" found at index 3 gives {3, 3, 7}.
                results[2] = results[1] + months[i].length() - 1;
                return results;
            }
            else if (intOnly == false) {
                results[1] = searchString.indexOf(shortMonths[i]);
                if (results[1] >= 0) {
                    results[0] = i + 1;
                    results[2] = results[1] + shortMonths[i].length() - 1;
                    return results;
                }
            }
        }
        // On no match all three entries are -1.
        results[1] = -1; // Not found - indicate -1
        return results;
    }

    /**
     * Get a short localized date_time String for a given date_time.
     * <br>This function is locale sensitive.
     * @param date the java.util.Date you wish to obtain the localized representation for.
     * @param locale the Locale you wish the date expressed in.
     * @return the localized date_time String
     * @see getLocalizedStringUsingPattern()
     */
    public static String getShortLocalizedDateString(Date date, Locale locale) {
        if (date == null) {
            return null;
        }
        if (locale == null) {
            locale = new Locale("", "");
        }
        java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return df.format(date);
    }

    /**
     * Given a java.util.Date object, this function attempts to return a short locale-specific
     * representation of the given date.
     * <br>This function is locale sensitive.
     * @param date the java.util.Date object to be translated to a locale-specific string.
     * @param locale the java.util.Locale representation to use in generating the String.
     * @return a string representation of the date expressed in the given locale.
     * @see getDateFromString()
     * @see get8601String()
     */
    public static String getStringFromDate(Date date, Locale locale) {
        if (date == null) {
            return null;
        }
        if (locale == null) {
            locale = new Locale("", "");
        }
        // The calculated pattern always contains a zone letter, so the result shows the default
        // time zone.
        String date_time_string_pattern = calculateDatePattern(locale, false);
        SimpleDateFormat sdf = new SimpleDateFormat(date_time_string_pattern, locale);
        return sdf.format(date);
    }

    /**
     * Given a raw offset value ranging from -25 to 25 (i.e. offset hours), this function
     * returns an array containing all the time zone IDs which conform to
     * the given offset.
     * If you specify an illegal parameter (below -25 or above 25), an IllegalArgumentException
     * is thrown.
     * <br>This function is locale insensitive.
     * @param offsetInHours the time zone offset in hours of the zones you wish returned
     * @return an array of Strings containing the time zone codes which conform to the offset
     * specified
     */
    public static String[] getTZNames(int offsetInHours) {
        // Only whole hours are accepted, converted to milliseconds: 5 gives 18,000,000. Zones with
        // half-hour offsets are never returned, and 25 hours is 90,000,000 ms, well inside int
        // range.
        if ((offsetInHours > 25) || (offsetInHours < -25)) {
            throw new IllegalArgumentException();
        }
        else {
            // TimeZone expects the raw offset in milliseconds
            return TimeZone.getAvailableIDs(offsetInHours * 60 * 60 * 1000);
        }
    }

    /**
     * Returns an integer that represents the appropriate year, month, day ordering
     * for a given java.util.Locale.
     * This function is locale sensitive.
     * @param locale the Locale that you wish to know the year, month, day ordering of.
     * @return (YMD_PATTERN, MDY_PATTERN, DMY_PATTERN) or 0 if none could be determined.
     * @see YMD_PATTERN
     * @see DMY_PATTERN
     * @see MDY_PATTERN
     */
    public static int getYearMonthDayOrder(Locale locale) {
        int yearGoesFirst;
        int monthGoesFirst;
        int dayGoesFirst;
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String holdPattern = sdf.toPattern();

        // Only the first occurrence of each letter counts. A letter missing from the pattern gives
        // -1, so it compares as coming first.
        yearGoesFirst = holdPattern.indexOf('y');
        monthGoesFirst = holdPattern.indexOf('M');
        dayGoesFirst = holdPattern.indexOf('d');

        if ((yearGoesFirst < monthGoesFirst) &&
            (monthGoesFirst < dayGoesFirst)) {
            return YMD_PATTERN;
        }
        else if ((monthGoesFirst < dayGoesFirst) &&
                 (dayGoesFirst < yearGoesFirst)) {
            return MDY_PATTERN;
        }
        else if ((dayGoesFirst < monthGoesFirst) &&
                 (monthGoesFirst < yearGoesFirst)) {
            return DMY_PATTERN;
        }
        else {
            // Orders not listed, such as year-day-month, also give 0.
            return 0;
        }
    }

    /**
     * Attempts to build a java.util.Date from the numeric groups of a localized date string,
     * assigning them to date and time fields in the order given by the locale's
     * year, month, day ordering.  Month names are recognized as well.
     * This function is locale sensitive.
     * @param realSearchString the string containing a localized date_time expression
     * @param locale the Locale representing the localized date_time's expression encoding.
     * @return a java.util.Date generated from the contents of the string.
     * @throws ParseException if no consistent date could be built from the string
     * @see getStringFromDate()
     * @see getDateFromString()
     */
    private static Date performPerverseParse(String realSearchString, Locale locale) throws ParseException {
        Hashtable patternMap = new Hashtable();

        if (realSearchString == null) {
            throw new ParseException(realSearchString, -1);
        }
        if (locale == null) {
            locale = new Locale("", "");
        }
        String searchString = realSearchString.trim();
        int position;
        String[] patternSequence;
        int patSeqLength;
        int patNumericStart = 0;


        // The order value is used as the bundle key, so the bundle must hold a String array of
        // field keys under "0", "1", "2" and "3". The key is "0" when no order could be
        // determined.
        int integerTruth = getYearMonthDayOrder(locale);
        // Fetch the date pattern expressed by the locale
        patternSequence =
            (String[]) nxlRB.getObject(Integer.toString(integerTruth));
        // Parse the months out of the string, if they exist.
        // We remember the correct month number and replace the
        // month name in the searchString with a blank.
        patSeqLength = patternSequence.length;
        int[] monthPositions = getMonthValue(searchString, locale);
        Integer value;

        boolean monthHappened = false;
        StringBuffer temp;

        // The month number found from a name is stored first, and monthHappened makes the digit
        // loop skip the month slot.
        if (monthPositions[0] != -1) {
            value = new Integer(monthPositions[0]);
            patternMap.put("month", value);
            monthHappened = true;
            temp = new StringBuffer(searchString);
            temp.delete(monthPositions[1], monthPositions[2]);
            temp.insert(monthPositions[1], ' ');
            searchString = temp.toString();
        }
        TimeZone lclTZ = null;
        lclTZ = detectTimeZone(searchString, locale);
        // A detected zone with the same raw offset as the default zone is replaced by the default
        // zone, so the default zone's daylight rules apply to the result.
        if (lclTZ.getRawOffset() == TimeZone.getDefault().getRawOffset()) {
            lclTZ = TimeZone.getDefault();
        }

        // Everything from "GMT" on is cut off, so the digits of an offset such as GMT+05:30 are
        // not taken for date or time fields. This search is case-sensitive, unlike the one in
        // detectTimeZone.
        int mIndex = searchString.indexOf("GMT");
        if (mIndex >= 0) {
            searchString = searchString.substring(0,mIndex);
        }
        // Get a calendar to correctly derive month and days
        final GregorianCalendar cal = new GregorianCalendar();
        // Fields are set in the detected zone, so the same digits give different instants for
        // different zones.
        cal.setTimeZone(lclTZ);
        // Now, while there are digits to parse, we will
        // cycle through until only a trailing edge
        // occurs
        position = 0;
        // True while the iterator is inside a run of digits; patNumericStart then holds the index
        // of that run's first digit.
        boolean greedyDigitParse = false;
        StringCharacterIterator si = new StringCharacterIterator(searchString);
        char ch = si.first();
        while (ch != CharacterIterator.DONE) {
            char digit = ch;
            if (Character.isDigit(digit)) {
                if (greedyDigitParse == false) {
                    greedyDigitParse = true;
                    patNumericStart = si.getIndex();
                }
            }
            else { // Might start instead on a nondigit, so thisll reset the pointer
                if (greedyDigitParse == true) {
                    greedyDigitParse = false;
                    // A run of more than six digits cannot be one date or time field, so the whole
                    // string is rejected instead of storing the run under the next key.
                    if (si.getIndex() - patNumericStart > 6) {
                        // If the digits were just a string of digits
                        // with no discernable pattern at all
                        // this CAN help us avoid parsing junk with them.
                        throw new ParseException(searchString, si.getIndex());
                    }
                    int n;
                    try {
                        n = Integer.parseInt(searchString.substring(patNumericStart, si.getIndex()));
                    }
                    catch(NumberFormatException nfe) {
                        throw new ParseException(searchString, si.getIndex());
                    }
                    // Each digit run fills the next key of patternSequence in turn, so the
                    // locale's field order decides whether the first number becomes the year, the
                    // month or the day.
                    String key = patternSequence[position++];
                    // When a month name was already found, the month slot is skipped and the
                    // number goes to the key after it.
                    if (key.equalsIgnoreCase("month") && monthHappened == true) {
                        key = patternSequence[position++];
                    }
                    patternMap.put(key, new Integer(n));
                    // Once every key has a value, the rest of the text is ignored, including any
                    // further digits.
                    if (position >= patSeqLength) {
                        break;
                    }
                }
            }
            ch = si.next();
        }
        // A run that reaches the end of the string is never closed by a nondigit inside the loop,
        // so it is converted here, up to the end index of the string.
        if ((greedyDigitParse == true) && (position < patSeqLength)) {
            // Straggler numbers down here....
            if (si.getIndex()-patNumericStart > 6) {
                // If the digits were just a string of digits
                // with no discernable pattern at all
                // this CAN help us avoid parsing junk with them.
                throw new ParseException(searchString, si.getIndex());
            }
            int n;
            try {
                n = Integer.parseInt(searchString.substring(patNumericStart, si.getEndIndex()));
            }
            catch(NumberFormatException nfe) {
                throw new ParseException(searchString, si.getIndex());
            }
                    String key = patternSequence[position++];
                    if (key.equalsIgnoreCase("month") && monthHappened == true) {
                        key = patternSequence[position++];
                    }
                    patternMap.put(key, new Integer(n));
        }
        // Fewer than three numbers and no month name cannot make a full date.
        if (position < 3 && monthHappened == false) {
            throw new ParseException(searchString, 0);
        }
        // Now, process the results into code that we like.
        Integer tInt;
        int tmp;
        // Check the year
        tInt = (Integer) patternMap.get("year");
        if (tInt == null) {
            throw new ParseException(searchString, 0);
        }
        tmp = tInt.intValue();
        if (tmp < 100) {
            if (tmp < 0) {
                throw new ParseException(searchString, 0);
            }
            // Years 0 to 99 are placed in a century using the formatter's two-digit year window.
            // With a window starting in 1950, "49" gives 1949, which is before 1950, so 2049. "75"
            // gives 1975.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
            Date start = sdf.get2DigitYearStart();
            Calendar cal2 = sdf.getCalendar();
            cal2.setTime(start);
            int windowStartYear = cal2.get(Calendar.YEAR);
            if (tmp + 1900 - windowStartYear < 0) { 
                 tmp += 2000;  
            } else
                 tmp += 1900;   // Bang - standardize year be 4 digits.
        }
        else if (tmp > 9999) {
            // Only years of up to four digits are kept.
            throw new ParseException(searchString, 0);
        }
        int year = tmp;
        // Check the month!!
        tInt = (Integer) patternMap.get("month");
        if (tInt == null) {
            throw new ParseException(searchString, 0);
        }
        tmp = tInt.intValue();
        // Month numbers here are 1-based, so the limit is the calendar's largest 0-based month
        // plus one, which is 12 for the Gregorian calendar.
        if (tmp > cal.getActualMaximum(Calendar.MONTH) + 1) {
            throw new ParseException(searchString, 0);
        }
        // Calendar months are 0-based, so 1 becomes 0.
        tmp--;
        int month = tmp;
        // Check the DOM
        tInt = (Integer) patternMap.get("day");
        if (tInt == null) {
            throw new ParseException(searchString, 0);
        }
        tmp = tInt.intValue();
        // The length of the parsed month, not of the current one, limits the day.
        cal.set(year, month, 1);
        if (tmp >  cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            throw new ParseException(searchString, 0);
        }
        int day = tmp;
        // Check the Hour
        int hour = 0;
        if (patternMap.containsKey("hour")) {
            hour = ((Integer) patternMap.get("hour")).intValue();
            if (hour > 24) {
                throw new ParseException(searchString, 0);
            }
            else if ((hour <= 12) && (hour > 0)) {
                // An hour from 1 to 11 is moved to the afternoon when the locale's PM string
                // appears anywhere in the remaining text. For example, "3:15 PM" gives hour 15.
                // Twelve with the AM string becomes hour 0.
                DateFormatSymbols df = new DateFormatSymbols(locale);
                String[] sym =  df.getAmPmStrings();
                if (sym.length > 1 && sym[1].length() > 0 &&
                    searchString.indexOf(sym[1]) != -1) {
                    if (hour < 12) {
                        hour += 12;
                    }
                }
                else if (hour == 12 && sym.length > 0 && sym[0].length() > 0 &&
                         searchString.indexOf(sym[0]) != -1) {
                    hour = 0;
                }
            }
        }
        int minute = 0;
        if (patternMap.containsKey("minute")) {
            minute = ((Integer)patternMap.get("minute")).intValue();
            if (minute > 59 || minute < 0) {
                throw new ParseException(searchString, 0);
            }
        }
        int sec = 0;
        if (patternMap.containsKey("sec")) {
            sec = ((Integer)patternMap.get("sec")).intValue();
            if (sec > 59 || sec < 0) {
                throw new ParseException(searchString, 0);
            }
        }
        int msec = 0;
        if (patternMap.containsKey("msec")) {
            msec = ((Integer)patternMap.get("msec")).intValue();
            if (msec > 999) {
                throw new ParseException(searchString, 0);
            }
        }
        // The calendar keeps its lenient default, so a value that passed the checks above but is
        // still out of range, such as hour 24, rolls over into the next day.
        cal.set(year, month, day, hour, minute, sec);
        cal.set(Calendar.MILLISECOND, msec);
        return cal.getTime();
    }

    /**
     * Parses strictly with the given formatter and leaves that formatter non-lenient. Returns null
     * for null or empty input or a null formatter. Throws ParseException unless the whole string
     * is consumed.
     */
    private static Date processString(String stringDate, SimpleDateFormat sdf)
        throws ParseException {
        Date date;
        if (stringDate == null || stringDate.length() == 0) {
            return null;
        }
        if (sdf == null) {
            return null;
        }
        ParsePosition pp = new ParsePosition(0);
        // Strict parse that must consume the whole string.
        sdf.setLenient(false);
        date = sdf.parse(stringDate, pp);
        if (pp.getIndex() == 0 || date == null) {
            throw new ParseException(stringDate, pp.getIndex());
        }
        // For example, a formatter matching "12/31/00" rejects "12/31/00 extra" at index 8.
        if (pp.getIndex() < stringDate.length()) {
            throw new ParseException(stringDate, pp.getIndex());
        }
        return date;
    }

    /**
     * This function attempts to replace localized month names with month values.  This is necessary because
     * some systems attempt to parse dates with entirely numeric bodies, in expectation that a month
     * value will be found where the month "word" should have been.
     * <br>This function is locale sensitive.
     * @param str the string to attempt to process
     * @param locale the localized string for which you wish to find and replace month names
     * @return the localized string with month names replaced with month values
     * @see getDateFromString()
     */
    public static String replaceMonthWithValue(String str, Locale locale) {
        DateFormatSymbols monthNames = new DateFormatSymbols(locale);
        String[] months = monthNames.getMonths();
        String[] shortMonths = monthNames.getShortMonths();

        StringBuffer holdDate = new StringBuffer(str);
        int monthIndex = -1;
        int i;

        // Months are tried from the first on, full name before short name. Only the first hit is
        // replaced, and matching is case-sensitive.
        for ( i = 0; i < months.length; i++) {
            if ( (months[i].length() == 0) || (months[i] == null)) {
                continue;
            }
            monthIndex = str.indexOf(months[i]);
            if (monthIndex >= 0) { // Found! Delete it and replace it with it's value
                // The name becomes its number with one space on each side, so "31 March 2000"
                // becomes "31  3  2000". The inserts at the same index run in reverse order.
                holdDate.delete(monthIndex, monthIndex + months[i].length());
                holdDate.insert(monthIndex, ' ');
                holdDate.insert(monthIndex, i + 1); // +1 since [0] is january....
                holdDate.insert(monthIndex, ' ');
                break;
            }
            monthIndex = str.indexOf(shortMonths[i]);
            if (monthIndex >= 0) { // Found! Delete it and replace it with it's value
                holdDate.delete(monthIndex, monthIndex + shortMonths[i].length());
                holdDate.insert(monthIndex, ' ');
                holdDate.insert(monthIndex, i + 1); // +1 since [0] is january....
                holdDate.insert(monthIndex, ' ');
                break;
            }
        }
        str = holdDate.toString();
        return str;
    }
}
