/*
 * Converts between ISO 8601 text and an 8-byte wire timestamp held in UTC, for the date, date-time
 * and time subclasses. On encode a subclass fills a seven-slot int array, indexed by YEAR through
 * MILLISECOND, with parseDateInUTC and/or parseTimeInUTC. encodeDateTime then subtracts the zone
 * offset and packs the fields. On decode, _decode unpacks the fields into a UTC calendar, the
 * subclass adds the offset with applyRawOffset and formats the result, and appendTimeZone adds the
 * suffix. retrieveTimeZone turns a Z or ±hh:mm suffix into a millisecond offset, the unit every
 * offset parameter here uses.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerDateTypeCoder;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Superclass for DateTime, Date and Time coders.  This class defines
 * constants used by subclasses and provides the shared parsing and
 * wire encoding of the TIME type.
 */
public abstract class ISO8601Coder
    extends BrokerBaseTypeCoder
    implements IBrokerDateTypeCoder
{
    protected static final char Z = 'Z';
    protected static final char PLUS = '+';
    protected static final char MINUS = '-';
    protected static final char HYPHEN = '-';
    protected static final char DOT = '.';

    /**
     * Compared with equals in appendTimeZone, so any Integer zero offset prints as Z rather than
     * +00:00.
     */
    protected static final Integer UTC_RAW_OFFSET = new Integer(0); // rawOffset for UTC

    /**
     * GMT has no daylight saving, so calendar arithmetic and the subclass formatters set to it use
     * a fixed zero offset.
     */
    protected static final TimeZone UTC = TimeZone.getTimeZone("GMT");

    private static final int ONE_MINUTE = 60 * 1000;
    private static final int ONE_HOUR = ONE_MINUTE * 60;

    // Indexes for TIME components
    protected final int YEAR = 0;
    protected final int MONTH = 1;
    protected final int DAY = 2;
    protected final int HOUR = 3;
    protected final int MINUTE = 4;
    protected final int SECOND = 5;
    protected final int MILLISECOND = 6;

    // strings for encoding
    protected static final String STR_COLON = ":";
    protected static final String STR_SEPARATOR = "T";
    protected static final String STR_HYPHEN = "-";
    protected static final String STR_DOT = ".";
    protected static final String STR_Z = "Z";
    protected static final String STR_MINUS = "-";
    protected static final String STR_PLUS = "+";
    protected static final String STR_ZERO = "0";

    private static final Date DEFAULT = new Date();
    /**
     * A two-byte year, one byte each for month, day, hour and minute, and a two-byte packed
     * seconds/milliseconds word.
     */
    private static final int WIRE_SIZE = 8;

    protected ISO8601Coder() {
        super(DEFAULT, WIRE_SIZE);
    } // ctor

    /**
     * Reads the fields in the same order encodeDateTime writes them; the wire month is 1-based.
     */
    protected Calendar _decode(BytePoolReader reader) {
        int[] timespace = new int[7];

        timespace[YEAR] = reader.readShort();
        timespace[MONTH] = reader.readByte() - 1; // jan starts at 0
        timespace[DAY] = reader.readByte();

        // The top bit of the hour byte is set by encodeDateTime and is not part of the hour.
        timespace[HOUR] = reader.readByte() & 0x7F; // 7 bits
        timespace[MINUTE] = reader.readByte();

        // The short holds seconds in its top six bits and milliseconds in its low ten, e.g. 15 s
        // 500 ms is (15 << 10) | 500 = 15860; from 32 s on the short reads as negative, which is
        // why the shift below is followed by the 0x3F mask.
        timespace[SECOND] = reader.readShort();
        timespace[MILLISECOND] = timespace[SECOND] & 0x03FF; // 10 bits

        // Isolate seconds: bits 11 to 16
        timespace[SECOND] = (timespace[SECOND] >> 10) & 0x003F; // 6 bits

        // return a calendar
        return computeCalendarInUTC(timespace);
    } // _decode

    /**
     * Renders a millisecond offset as Z or ±hh:mm. Example: -19800000 gives hours -5 and minutes
     * -30, because Java's remainder keeps the sign; these are negated to 5 and 30, so "-05:30" is
     * appended.
     */
    protected String appendTimeZone(String date, Integer timezone) {
	if (_verbose) {
	    log(new StringBuffer("appendTimeZone: (data=")
		.append(date)
		.append(", timezone=")
		.append(timezone)
		.append(")")
		.toString());
	}

	if (timezone.equals(UTC_RAW_OFFSET)) {
	    return new StringBuffer(String.valueOf(date)).append(Z).toString();
	} else {
	    int rawoffset = timezone.intValue();
	    boolean isNegative = (rawoffset < 0) ? true : false;

	    // Take the rawOffset in millisecond and divide
	    // it into two pieces: hours and minutes.
	    int hours = rawoffset / ONE_HOUR;
	    int minutes = (rawoffset % ONE_HOUR) / ONE_MINUTE;
	    if (isNegative) { // make rawoffset positive again!!!
		hours = -hours;
		minutes = -minutes;
	    }

	    // append rawOffset as [+-]hh:mm
	    String dateTZ = date;
	    dateTZ = Strings.cat(dateTZ, isNegative ? STR_MINUS : STR_PLUS);
	    if (hours < 10) { // pad zero if number < 10
		dateTZ = Strings.cat(dateTZ, STR_ZERO, Integer.toString(hours));
	    } else {
		dateTZ = Strings.cat(dateTZ, Integer.toString(hours));
	    }
	    if (minutes < 10) { // pad zero if number < 10
		dateTZ = Strings.cat(dateTZ, STR_COLON, STR_ZERO, Integer.toString(minutes));
	    } else {
		dateTZ = Strings.cat(dateTZ, STR_COLON, Integer.toString(minutes));
	    }
	    return dateTZ;
	}
    } // appendTimeZone

    /**
     * Adding the offset makes the UTC calendar from _decode show local wall-clock fields;
     * encodeDateTime does the reverse subtraction.
     */
    protected void applyRawOffset(Calendar calendar, Integer timezone) {
	if (_verbose) {
	    log(new StringBuffer("applyRawOffset: (data=")
		.append(format(calendar))
		.append(", timezone=")
		.append(timezone)
		.append(")")
		.toString());
	}
	calendar.add(Calendar.MILLISECOND, timezone.intValue());
    } // applyRawOffset

    /**
     * Starts from the current instant in GMT and overwrites every field from YEAR to MILLISECOND,
     * so MONTH must already be 0-based; a lenient Calendar rolls out-of-range values into the next
     * unit.
     */
    protected Calendar computeCalendarInUTC(int[] timespace) {
	GregorianCalendar calendar = new GregorianCalendar(UTC);

	calendar.set(Calendar.YEAR, timespace[YEAR]);
	calendar.set(Calendar.MONTH, timespace[MONTH]);
	calendar.set(Calendar.DATE, timespace[DAY]);

	calendar.set(Calendar.HOUR_OF_DAY, timespace[HOUR]);
	calendar.set(Calendar.MINUTE, timespace[MINUTE]);
	calendar.set(Calendar.SECOND, timespace[SECOND]);
	calendar.set(Calendar.MILLISECOND, timespace[MILLISECOND]);

        return calendar;

    } // computeCalendarInUTC

    public Object decode(BytePoolReader reader) {
	return decode(reader, null);
    } // decode

    public abstract Object decode(BytePoolReader reader, Integer timezone);

    public void encode(BytePoolWriter writer, Object data) {
	// Without an explicit zone the text is taken to be UTC already.
	encode(writer, data, UTC_RAW_OFFSET);
    } // encode

    public abstract void encode(BytePoolWriter writer, Object data, Integer timezone);

    /**
     * The timespace fields are local wall-clock values, and subtracting the offset yields UTC.
     * Example: 10:30 with +05:30 (19800000 ms) is stored as 05:00, and the subtraction can move
     * the date back a day.
     */
    protected void encodeDateTime(BytePoolWriter writer, int[] timespace, Integer timezone) {
	// we were given a rawOffset to apply to the UTC date.
	// But we have a UTC date, so get rid of the rawOffset.
	Calendar calendar = computeCalendarInUTC(timespace);
	calendar.add(Calendar.MILLISECOND, -timezone.intValue());

	if (_verbose) {
	    log(new StringBuffer("encodDateTime: (data=")
		.append(format(calendar))
		.append(")")
		.toString());
	}

	short year = (short)calendar.get(Calendar.YEAR);
	byte month = (byte)calendar.get(Calendar.MONTH);
	month++;
	byte days = (byte)calendar.get(Calendar.DATE);
	byte hours = (byte)calendar.get(Calendar.HOUR_OF_DAY);
	byte minutes = (byte)calendar.get(Calendar.MINUTE);
	short seconds = (short)(byte)calendar.get(Calendar.SECOND);
	short milliSeconds = (short)calendar.get(Calendar.MILLISECOND);

	// Sets the top bit of the hour byte; _decode strips it again with 0x7F.
	hours |= 0x80;

	// Seconds go to the top six bits and milliseconds (0-999, which fits ten bits) to the low ten.
	seconds = (short)((seconds << 10) & 0xFC00);
	seconds |= milliSeconds;

	writer.writeShort(year);

	writer.writeByte(month);
	writer.writeByte(days);

	writer.writeByte(hours);
	writer.writeByte(minutes);

	writer.writeShort(seconds);

    } // encodeDateTime

    protected abstract String format(Calendar date);

    public int getBrokerType() {
        return 40;
    } // getBrokerType

    public int getCoderType() {
        return 2;
    } // getCoderType

    public Class getJavaClass() {
        return String.class;
    } // getJavaClass

    public boolean hasTimeZone(Object data) {
	return (indexOfTimeZone(data) > -1);
    } // hasTimeZone

    /**
     * Returns the index of the zone marker. That is the last character if it is Z, otherwise the
     * character six from the end if it is + or -. A - there counts only when the character three
     * after it is not -, which rejects a plain date. For "2020-01-15" index 4 and index 7 are both
     * -, so the result is -1, while "10:30:00-05:00" gives 8. Text without a trailing Z must be at
     * least six characters long.
     */
    private int indexOfTimeZone(Object data) {
	String dateTime = (String)data;
	int pos = dateTime.length();
	pos--;
	char indicator = dateTime.charAt(pos);
	if (indicator == Z) {
	    return pos;
	} else {
	    pos -= 5;
	    indicator = dateTime.charAt(pos);
	    if (indicator == PLUS) {
		return pos;
	    } else if ((indicator == MINUS) && (dateTime.charAt(pos + 3) != MINUS)) {
		return pos;
	    } else {
		return -1;
	    }
	}
    } // indexOfTimeZone

    /**
     * Reads yyyy-MM-dd and returns the index just past the day, e.g. 10 for "2024-03-07", which in
     * date-time text is the T separator.
     */
    protected int parseDateInUTC(String data, int startIndex, int[] timespace) {
	// Searching from index 1 lets a leading sign on the year pass; month and day positions are
	// fixed relative to this hyphen, while only the year uses startIndex.
	int yearOffset = data.indexOf(HYPHEN, 1);
	try {
	    timespace[YEAR] = Integer.parseInt(data.substring(startIndex, yearOffset));
	    timespace[MONTH] = Integer.parseInt(data.substring(yearOffset + 1, yearOffset + 3));
	    timespace[DAY] = Integer.parseInt(data.substring(yearOffset + 4, yearOffset + 6));
	    timespace[MONTH]--; // month range is 0-11 for Date
	} catch (NumberFormatException e) {
	    // Logs a warning and rethrows, so bad text still fails the encode.
	    JournalLogger.log(30, JournalLogger.FAC_CODER, JournalLogger.WARNING, data, "0");
	    throw e;
	}

	return yearOffset + 6;
    } // parseDateInUTC

    /**
     * Reads HH:mm:ss at startIndex, then an optional fraction that runs to the first Z, + or - or
     * to the end.
     */
    protected void parseTimeInUTC(String data, int startIndex, int[] timespace) {
	try {
	    timespace[HOUR] = Integer.parseInt(data.substring(startIndex, startIndex + 2));
	    timespace[MINUTE] = Integer.parseInt(data.substring(startIndex + 3, startIndex + 5));
	    timespace[SECOND] = Integer.parseInt(data.substring(startIndex + 6, startIndex + 8));
	    if (data.length() > startIndex + 8 &&
		data.charAt(startIndex + 8) == DOT) { // there are milliseconds
		int i = startIndex + 9, size = data.length();
		char end;
		for ( ; i < size; ++i) {
		    end = data.charAt(i);
		    if (end == Z || end == PLUS || end == MINUS) break;
		}
		// Pads the fraction to at least three digits and keeps the first three, so ".5" gives 500
		// and ".12345" gives 123; with no fraction MILLISECOND stays 0 from the new array.
		timespace[MILLISECOND] = Integer.parseInt((data.substring(startIndex + 9, i) + "000").substring(0, 3));
	    }
	} catch (NumberFormatException e) {
	    JournalLogger.log(30, JournalLogger.FAC_CODER, JournalLogger.WARNING, data, "0");
	    throw e;
	}
    } // parseTimeInUTC

    /**
     * Converts the suffix located by indexOfTimeZone into signed milliseconds, e.g. "+05:30" gives
     * 5 * 3600000 + 30 * 60000 = 19800000, and "-03:00" gives -10800000.
     */
    public Integer retrieveTimeZone(Object data) {
	if (_verbose) {
	    log(new StringBuffer("retrieveTimeZone: (data=")
		.append(data)
		.append(")")
		.toString());
	}

	int index = indexOfTimeZone(data);

	if (_verbose) {
	    log(new StringBuffer("~~~~ found time zone at position ")
		.append(index)
		.append(" ~~~~")
		.toString());
	}

	String dateTime = (String)data;
	int length = dateTime.length();
	if (index == length - 1) { // timezone is Z
	    if (_verbose) {
		log("~~~~ time zone is Z ~~~~");
	    }
	    return UTC_RAW_OFFSET;
	} else {
	    char sign = dateTime.charAt(index);
	    int hours = 0, minutes = 0;
	    try {
		hours = Integer.parseInt(dateTime.substring(index + 1, index + 3));
		minutes = Integer.parseInt(dateTime.substring(index + 4, index + 6));
	    } catch (NumberFormatException e) {
		JournalLogger.log(30, JournalLogger.FAC_CODER, JournalLogger.WARNING, data, "0");
		throw e;
	    }
	    if (_verbose) {
		log(new StringBuffer("~~~~ time zone [sign=")
		    .append(sign)
		    .append(", hours=")
		    .append(hours)
		    .append(", minutes=")
		    .append(minutes)
		    .append("] ~~~~")
		    .toString());
	    }

	    int rawoffset = hours * ONE_HOUR + minutes * ONE_MINUTE;
	    if (sign == MINUS) { // negate rawoffset
		rawoffset = -rawoffset;
	    }
	    return new Integer(rawoffset);
	}
    } // retrieveTimeZone

}
