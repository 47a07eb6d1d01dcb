/*
 * Converts a java.util.Date to and from an 8-byte broker date/time field expressed in GMT. encode
 * splits the instant into GMT calendar fields and writes year, 1-based month, day, flagged hour,
 * minute and a packed seconds/milliseconds short. decode reads them in the same order and rebuilds
 * a Date from a GMT calendar. No offset is written, so only the instant survives the round trip.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    /**
     * Captured once when the class is initialized, so the default is that moment, not the time of
     * use.
     */
    private static final Date DEFAULT = new Date();
    protected static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    private static final int WIRE_SIZE = 8;

    public DateCoder()  {
        super(DEFAULT, WIRE_SIZE);
    }

    
    public Object decode (BytePoolReader reader) {
        int year= reader.readShort();
        int month= reader.readByte() -1;
        int days= reader.readByte();
        // The 0x1F mask keeps hours 0 to 23 and clears the 0x80 flag set by encode; 0x8C becomes
        // 12.
        int hours= (reader.readByte() & 0xFF) & 0x1F;
        int minutes= reader.readByte() ;
        int seconds= reader.readShort();
        // The masks remove the sign extension from readShort: 0xE315 yields 789 milliseconds and
        // 56 seconds.
        int milliSeconds= seconds & 0x03FF;
        seconds= ((seconds >> 10) & 0x003F);
        if (_verbose) {
	        StringBuffer buf= new StringBuffer();
	        buf.append("{year, month, days, hours, minutes, seconds, milliSeconds} = {");
	        buf.append(year);buf.append(", ");buf.append(month);buf.append(", ");buf.append(days);buf.append(", ");
	        buf.append(hours);buf.append(", ");buf.append(minutes);buf.append(", ");buf.append(seconds);buf.append(", ");buf.append(milliSeconds);
	        buf.append('}');
	        log(buf.toString());
        }
        // Every field from year to millisecond is set, so the calendar's starting time does not
        // leak into the result.
        GregorianCalendar calendar= new GregorianCalendar(UTC);
        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.MONTH,month);
        calendar.set(Calendar.DATE,days);
        calendar.set(Calendar.HOUR_OF_DAY,hours);
        calendar.set(Calendar.MINUTE,minutes);
        calendar.set(Calendar.SECOND,seconds);
        calendar.set(Calendar.MILLISECOND,milliSeconds);
        return calendar.getTime();
    }


    public void encode(BytePoolWriter writer, Object object) {
        Date date= (Date) object;
        GregorianCalendar calendar= new GregorianCalendar(UTC);
        calendar.setTime(date);
        short year= (short) calendar.get(Calendar.YEAR);
        byte month= (byte) calendar.get(Calendar.MONTH);
        month+=1;
        byte days= (byte) calendar.get(Calendar.DATE);
        byte hours= (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minutes= (byte) calendar.get(Calendar.MINUTE);
        short seconds= (byte) calendar.get(Calendar.SECOND);
        short milliSeconds= (short) calendar.get(Calendar.MILLISECOND);
        // Decode strips this flag bit again; 12:34:56.789 writes the hour byte 0x8C and the packed
        // short 0xE315.
        hours|=0x80;
        // seconds in the upper 6 bits, milliseconds in the lower 10 bits
        seconds= (short)((seconds << 10) & 0xFC00);
        seconds|=milliSeconds;
        // The six writes total 2+1+1+1+1+2 = 8 bytes, equal to WIRE_SIZE.
        writer.writeShort(year);
        writer.writeByte(month);
        writer.writeByte(days);
        writer.writeByte(hours);
        writer.writeByte(minutes);
        writer.writeShort(seconds);
    }

    public int getBrokerType() {
        return 40;
    }


    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }


    public Class getJavaClass() {
        return Date.class;
    }

}
