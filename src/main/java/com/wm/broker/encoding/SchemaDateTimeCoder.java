package com.wm.broker.encoding;

import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SchemaDateTimeCoder
    extends ISO8601Coder
{
    private DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private DateFormat longDateTimeFormatter;

    public SchemaDateTimeCoder() {
        dateTimeFormatter.setTimeZone(ISO8601Coder.UTC);
        longDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        longDateTimeFormatter.setTimeZone(ISO8601Coder.UTC);
    } // ctor

    public Object decode(BytePoolReader reader, Integer timezone) {
	Calendar calendar = _decode(reader);

        // if there is a timezone, apply the offset to the calendar.
        if (timezone != null) {
            applyRawOffset(calendar, timezone);
        }

        // format the calendar to a String
        String dateTime = null;
        if (calendar.get(Calendar.MILLISECOND) > 0) { // long format
	    dateTime = longDateTimeFormatter.format(calendar.getTime());
        } else { // short format
	    dateTime = dateTimeFormatter.format(calendar.getTime());
        }

        // add the timezone to the string.
        if (timezone != null) {
            dateTime = appendTimeZone(dateTime, timezone);
        }

        return dateTime;

    } // decode

    public void encode(BytePoolWriter writer, Object data, Integer timezone) {
        int[] timespace = new int[7];
        int dateOffset = parseDateInUTC((String)data, 0, timespace);
        parseTimeInUTC((String)data, dateOffset + 1, timespace); // dateOffset + 1 to skip STR_SEPARATOR

        encodeDateTime(writer, timespace, timezone);

    } // encode

    /**
     * Returns the given date formatted with milliseconds
     */
    protected String format(Calendar date) {
	return longDateTimeFormatter.format(date.getTime());
    } // format

}
