package com.wm.broker.encoding;

import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SchemaDateCoder
    extends ISO8601Coder
{
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    public SchemaDateCoder() {
	super();
        dateFormatter.setTimeZone(ISO8601Coder.UTC);
    } // ctor

    public Object decode(BytePoolReader reader, Integer timezone) {
	Calendar calendar = _decode(reader);

        // if there is a timezone, apply the offset to the calendar.
        if (timezone != null) {
            applyRawOffset(calendar, timezone);
        }

        // format the calendar to a String
        String date = dateFormatter.format(calendar.getTime());

        // add the timezone to the string.
        if (timezone != null) {
            date = appendTimeZone(date, timezone);
        }

        return date;

    } // decode

    public void encode(BytePoolWriter writer, Object data, Integer timezone) {
        int[] timespace = new int[7];
        parseDateInUTC((String)data, 0, timespace);

	// we were given a rawOffset to apply to the UTC date.
	// But we have a UTC date, so get rid of the rawOffset.
	Calendar calendar = computeCalendarInUTC(timespace);
	calendar.add(Calendar.MILLISECOND, -timezone.intValue());

        short year = (short)calendar.get(Calendar.YEAR);
        byte month = (byte)calendar.get(Calendar.MONTH);
        month++;
        byte days = (byte)calendar.get(Calendar.DATE);
        byte hours = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        byte minutes = (byte)calendar.get(Calendar.MINUTE);
        short seconds = (short)(byte)calendar.get(Calendar.SECOND);
        short milliSeconds = (short)calendar.get(Calendar.MILLISECOND);

        hours &= 0x7F;

        seconds = (short)((seconds << 10) & 0xFC00);
        seconds |= milliSeconds;

        writer.writeShort(year);

        writer.writeByte(month);
        writer.writeByte(days);

        writer.writeByte(hours);
        writer.writeByte(minutes);

        writer.writeShort(seconds);

    } // encode

    /**
     * Returns a formatted XSD date
     */
    protected String format(Calendar date) {
	return dateFormatter.format(date.getTime());
    } // format

}
