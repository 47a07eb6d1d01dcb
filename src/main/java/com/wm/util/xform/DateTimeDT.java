package com.wm.util.xform;

import com.wm.util.Config;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <P> A collection of pre-built date and time transformers.
 */
public class DateTimeDT
{

    /** Converts date to given format.
     *
     * @param dt		Date to format.
     * @param format		Date format.
     * @param timeZoneID		Optional time zone.
     * @return String		Formatted date.
     */

    static public String convertDate(final Date dt, final String format, final String timeZoneID)
    {
	return convertDate(dt, format, timeZoneID, (Locale)null);
    }

    /** Converts date to given format.
     *
     * @param dt		Date to format.
     * @param format		Date format.
     * @param timeZoneID		Optional time zone.
     * @param loc		Optional locale.
     * @return String		Formatted date.
     */

    static public String convertDate(final Date dt, final String format, final String timeZoneID, final Locale loc)
    {
	SimpleDateFormat	sdf;
	TimeZone		tz = null;

	// A null locale falls back to the default locale.
	if (loc == null)
	    sdf = new SimpleDateFormat(format);
	else
	    sdf = new SimpleDateFormat(format, loc);

	// TimeZone.getTimeZone never returns null and maps unknown IDs to GMT, so the default zone is
	// used only when no ID is given.
	if (timeZoneID != null)
	    tz = TimeZone.getTimeZone(timeZoneID);

	if (tz == null)
	    sdf.setTimeZone(TimeZone.getDefault());
	else
	    sdf.setTimeZone(tz);

	return sdf.format(dt);
    }

    /** Allow a two digit year to represent 19xx or 20xx depending on the
     * current calendar year: the result lies between 49 years before and
     * 50 years after the current year.
     *
     * Values above 100 are returned unchanged.
     *
     * @param d value of the two digit year
     */

    final static private int convertTwoDigitYear(final int d)
    {
	// If the current year is 2030: 99 gives 2099, delta 69, so 1999; 80 gives 2080, delta 50, and
	// stays; 81 becomes 1981. The result range is 1981 to 2080. Exactly 100 is not passed through:
	// it becomes 2100, then 2000.
	if (d > 100)
	    return d;
	Calendar cal = Calendar.getInstance();
	int CCYY=(100 * (cal.get(Calendar.YEAR)/100) ) + d;	// current century + yy
	int delta = CCYY-(cal.get(Calendar.YEAR));

	if (delta > 50)
	    CCYY-=100;
	else if (delta < -49)
	    CCYY+=100;
	return CCYY;

    }

    /** Returns current date in given format.
     *
     * @param format	Date format.
     * @param timeZoneID	Optional time zone.
     * @return Date		Formatted current date.
     */

    static public String currentDate(final String format, final String timeZoneID)
    {
	return currentDate(format, timeZoneID, (Locale)null);
    }

    /** Returns current date in given format.
     *
     * @param format	Date format.
     * @param timeZoneID	Optional time zone.
     * @param loc        Optional locale.
     * @return Date		Formatted current date.
     */

    static public String currentDate(final String format, final String timeZoneID, final Locale loc)
    {
	Date	now = new Date();

	return convertDate(now, format, timeZoneID, loc);
    }

    /** Parse year, month and day values with Date formatter.
     *
     * @param format	Date format.
     * @param   year          year representative of String
     * @param   month           month representative of String
     * @param   dayofmonth          day representative of String
     * @param timeZoneID	Optional time zone.
     * @return String		Formatted date.
     */

    static public String dateBuild(final String format, final String year, final String month,
				   final String dayofmonth, final String timeZoneID)
    {
	return dateBuild(format, year, month, dayofmonth, timeZoneID, (Locale)null);
    }

    /** Parse year, month and day values with Date formatter.
     *
     * @param format	Date format.
     * @param   year          year representative of String
     * @param   month           month representative of String
     * @param   dayofmonth          day representative of String
     * @param timeZoneID	Optional time zone.
     * @param loc        Optional locale.
     * @return String		Formatted date.
     */

    static public String dateBuild(final String format, final String year, final String month,
				   final String dayofmonth, final String timeZoneID, final Locale loc)
    {
	if (format == null)
	    return null;
	Locale useLoc;
	if (loc != null)
	    useLoc = loc;
	else
	    useLoc = Locale.getDefault();
	int iYear;
	// The calendar starts at the current time, so an empty year, month or day keeps today's value,
	// and the time of day stays the current time.
	Calendar	cal = Calendar.getInstance();
	Date		now = new Date();
	cal.setTime(now);

	if (year != null && year.length() != 0) {
	    iYear=Integer.parseInt(year);
	    // Only one- or two-character inputs are windowed; "0099" is kept as year 99.
	    if (year.length() <= 2) {
		/* Two digit years are placed relative to the current year.
		 * See comment above the convertTwoDigitYear routine.
		 */

 		iYear=convertTwoDigitYear(iYear);
	    }
	    cal.set(Calendar.YEAR, iYear);
	}
	// Input months are 1-based and Calendar months 0-based, so "3" means March. The calendar is
	// lenient: day 31 in a 30-day month rolls into the next month. A non-numeric field throws
	// NumberFormatException.
	if (month != null && month.length() != 0)
	    cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
	if (dayofmonth != null && dayofmonth.length() != 0)
	    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayofmonth));
	SimpleDateFormat	sdf = new SimpleDateFormat(format, useLoc);
	TimeZone		tz = null;

	if (timeZoneID != null)
	    tz = TimeZone.getTimeZone(timeZoneID);

	if (tz == null)
	    sdf.setTimeZone(TimeZone.getDefault());
	else
	    sdf.setTimeZone(tz);

	// The calendar fields are read in the default time zone, while the formatter shows the result
	// in tz.
	return sdf.format(cal.getTime());
    }

    /**
     * Parses the given string to get a Date object. If timezone string is present in format
     * then that timezone is used for parsing. Else default system timezone is used for parsing.
     *
     * @param   dateTime the string to be parsed
     * @param   format the parse pattern
     * @return  time to start of "January 1, 1970 GMT" or -1L if an error occurred
     * @exception NullPointerException if the given string is null.
     */
    static public long dateTimeBuild(final String dateTime, final String format) {

        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault());
        // Parsing with a ParsePosition returns null instead of throwing, and text after the
        // matched part is ignored.
        date = sdf.parse(dateTime, new ParsePosition(0));
        return ((date != null) ? date.getTime() : -1L);
    }

    /** Sets various date values of the Date along with Date formatter.
     *
     * @param format	Date format.
     * @param   year          year representative of String
     * @param   month           month representative of String
     * @param   dayofmonth          day representative of String
     * @param   hour            hour representative of String
     * @param   minute          minute representative of String
     * @param   second          second representative of String
     * @param   milliSec        milliSec representative of String
     * @param timeZoneID	Optional time zone
     * @return String		Formatted date.
     */

    static public String dateTimeBuild(final String format, final String year, final String month,
	    final String dayofmonth, final String hour, final String minute,
	    final String second, final String milliSec, final String timeZoneID)
    {
	return dateTimeBuild(format, year, month, dayofmonth, hour, minute,
		second, milliSec, timeZoneID, (Locale)null);
    }

    /** Sets various date values of the Date along with Date formatter.
     *
     * @param format	Date format.
     * @param   year          year representative of String
     * @param   month           month representative of String
     * @param   dayofmonth          day representative of String
     * @param   hour            hour representative of String
     * @param   minute          minute representative of String
     * @param   second          second representative of String
     * @param   milliSec        milliSec representative of String
     * @param timeZoneID	Optional time zone.
     * @param   loc		Optional locale.
     * @return String		Formatted date.
     */

    static public String dateTimeBuild(final String format, final String year, final String month,
	    final String dayofmonth, final String hour, final String minute,
	    final String second, final String milliSec, final String timeZoneID, final Locale loc)
    {
	if (format == null)
	    return null;
	Locale useLoc;
	if (loc != null) {
	    useLoc = loc;
	} else {
	    useLoc = Locale.getDefault();
	}
	int iYear;
	Calendar	cal = Calendar.getInstance(useLoc);
	Date		now = new Date();
	cal.setTime(now);

	if (year != null && year.length() != 0) {
	    iYear=Integer.parseInt(year);
	    if (year.length() <= 2) {
		/* Two digit years are placed relative to the current year.
		 * See comment above the convertTwoDigitYear routine.
		 */

 		iYear=convertTwoDigitYear(iYear);
	    }
	    cal.set(Calendar.YEAR, iYear);
	}
	if (month != null && month.length() != 0)
	    cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
	if (dayofmonth != null && dayofmonth.length() != 0)
	    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayofmonth));
	// Unlike year, month and day, an empty time field is reset to 0 rather than kept from the
	// current time.
	if (hour != null && hour.length() != 0)
	    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
	else
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	if (minute != null && minute.length() != 0)
	    cal.set(Calendar.MINUTE, Integer.parseInt(minute));
	else
	    cal.set(Calendar.MINUTE, 0);
	if (second != null && second.length() != 0)
	    cal.set(Calendar.SECOND, Integer.parseInt(second));
	else
	    cal.set(Calendar.SECOND, 0);
	if (milliSec != null && milliSec.length() != 0)
	    cal.set(Calendar.MILLISECOND, Integer.parseInt(milliSec));
	else
	    cal.set(Calendar.MILLISECOND, 0);
	SimpleDateFormat	sdf = new SimpleDateFormat(format, useLoc);
	TimeZone		tz = null;

	// As above, an unknown ID gives GMT; only a null ID leaves the default zone.
	if (timeZoneID != null)
	    tz = TimeZone.getTimeZone(timeZoneID);

	if (tz == null)
	    sdf.setTimeZone(TimeZone.getDefault());
	else
	    sdf.setTimeZone(tz);

	return sdf.format(cal.getTime());
    }
    
    /**
     * Formats a time given in milliseconds since the epoch with the given
     * pattern, in the default time zone.
     */

    static public String dateTimeFormat(final long when, final String format) {
        Date date = null;
        date = new Date(when);
        // Uses the default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    } 

    /** Format given date/times using date formatters.
     *
     * @param	inString		Date/time to format.
     * @param	currentPattern	Pattern of the input.
     * @param	newPattern	Formatter.
     * @return String		New formatted date/time.
     */

    static public String dateTimeFormat(final String inString, final String currentPattern, final String newPattern)
    {
	return dateTimeFormat(inString, currentPattern, newPattern, Locale.getDefault());
    }

    /** Format given date/times using date formatters.
     *
     * @param	inString		Date/time to format.
     * @param	currentPattern	Pattern of the input.
     * @param	newPattern	Formatter.
     * @param	loc 		Optional locale.
     * @return String		New formatted date/time.
     */

    static public String dateTimeFormat(final String inString, final String currentPattern, final String newPattern, final Locale loc)
    {
	SimpleDateFormat	currentForm, newForm;
	Date			d;
	ParsePosition    	pos;
	Locale			useLoc;
	// Null or empty input is returned unchanged, not parsed.
	if (inString == null || inString.length() == 0)
	    return inString;

	if (loc != null) {
	    useLoc = loc;
	} else {
	    useLoc = Locale.getDefault();
	}
        
	currentForm = new SimpleDateFormat(currentPattern, useLoc);
	// Both formatters use the default time zone, so the instant is shown again without a shift.
	newForm = new SimpleDateFormat(newPattern, useLoc);

	// When the property reads "false", two-digit years fall in the 100 years starting 50 years
	// ago; otherwise SimpleDateFormat keeps its own window of 80 years before to 20 after. In 2030
	// the window starts in 1980, so "79" parses as 2079 and "81" as 1981.
	String javaSlidingWindow = Config.getProperty("false",
		"watt.server.pubDateTimeFormat.javaSlidingWindow");

	if (javaSlidingWindow.equals("false")) {
	    Calendar c = Calendar.getInstance();
	    c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 50);
	    currentForm.set2DigitYearStart(c.getTime());
	}
	
	pos = new ParsePosition(0);
	d = currentForm.parse(inString, pos);
	// Input that does not match currentPattern yields null.
	if (d == null)
	    return null;
	return newForm.format(d);
    }
}
