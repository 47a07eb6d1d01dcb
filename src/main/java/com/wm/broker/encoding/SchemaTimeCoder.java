package com.wm.broker.encoding;

import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SchemaTimeCoder
    extends ISO8601Coder
{
    private DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    private DateFormat longTimeFormatter;

    public SchemaTimeCoder() {
        timeFormatter.setTimeZone(ISO8601Coder.UTC);
        longTimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
        longTimeFormatter.setTimeZone(ISO8601Coder.UTC);
    } // ctor

    public Object decode(BytePoolReader reader, Integer timezone) {
	Calendar calendar = _decode(reader);

        // if there is a timezone, apply the offset to the calendar.
        if (timezone != null) {
            applyRawOffset(calendar, timezone);
        }

        String time = null;
        // use the long format only when there are milliseconds.
        if (calendar.get(Calendar.MILLISECOND) > 0) { // long format
	    time = longTimeFormatter.format(calendar.getTime());
        } else { // short format
	    time = timeFormatter.format(calendar.getTime());
        }

        // add the timezone to the string.
        if (timezone != null) {
            time = appendTimeZone(time, timezone);
        }

        return time;
    } // decode

    public void encode(BytePoolWriter writer, Object data, Integer timezone) {
        String time = (String)data;
        int[] timespace = new int[7];
        parseTimeInUTC(time, 0, timespace);

	encodeDateTime(writer, timespace, timezone);

    } // encode

    /**
     * Returns the given time formatted with milliseconds
     */
    protected String format(Calendar time) {
	return longTimeFormatter.format(time.getTime());
    } // format

}
