/*
 * Stores a String on the wire as two bytes per character, high byte first, and reads it back the
 * same way. decode reads an int length, takes 4 from it to get the count of character bytes,
 * rebuilds one char from each byte pair, then skips padding so the reader ends on a 4-byte
 * boundary. encode writes the character bytes between writer.startStringValue and
 * writer.endStringValue, so the writer handles the length and any padding on that side.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;

public class UnicodeValueCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder
{

    /***********************************************************
    *
    * Fields
    *
    ***********************************************************/

    private static final byte ascii0 = '0';
    private static final byte asciia = 'a';
    private static final byte asciib = '\\';
    private static final byte asciiu = 'u';

    private static final byte[] escesc = {'\\', 'u', '\\', 'u'};

    private static final byte[] hex = {ascii0, '1', '2', '3', '4', '5', '6', '7',
                                       '8', '9', asciia, 'b', 'c', 'd', 'e', 'f' };


	private static final String    DEFAULT   = new String();
	private static final int        WIRE_SIZE   = 4;

    /***********************************************************
    *
    * Construction
    *
    ***********************************************************/

    public UnicodeValueCoder()
    {
        super(DEFAULT, WIRE_SIZE);
    }

    /***********************************************************
    *
    * IBrokerSimpleTypeCoder interface
    *
    ***********************************************************/

    public Object decode(BytePoolReader reader)
    {
        // The length read from the stream counts 4 bytes more than the character data, so 4 is
        // subtracted. For example, a stored 14 gives 10 data bytes and 5 characters.
        int      len           = reader.readInt() - 4;
        byte[]   bytes         = new byte[len];
        // An odd len drops its last byte from the string, but that byte is still read from the
        // stream below.
        int      strlen        = len / 2;
        StringBuffer   buffer        = new StringBuffer(strlen);

        reader.read(bytes);

        synchronized (buffer)
        {
            // The high byte is shifted up and the low byte is masked with 0xFF so its sign bits do
            // not overwrite the high byte. The cast to char then discards the sign-extended upper
            // bits. For example, bytes 0x80 and 0x41 give the char 0x8041.
            for (int i = 0; i < strlen; i++)
                buffer.append((char) ((bytes[i * 2] << 8) | (bytes[i * 2 + 1] & 0xFF)));
        }

        // skip padding up to the next 4-byte boundary
        int transitPosition = len % 4;
        // With len 10, 10 % 4 is 2, so 4 - 2 = 2 padding bytes are skipped. A len that is a
        // multiple of 4 skips nothing.
        if ( transitPosition != 0)
        {
            if (_verbose)
            {
                log("Adjusting transit position by skipping " + (WIRE_SIZE - transitPosition) + " byte(s)");
            }
            reader.skip(WIRE_SIZE - transitPosition);
            if (_verbose)
            {
                log("@ position (" + reader.getPosition() + ")");
            }
        }

        return buffer.toString();
    }

    public void encode(BytePoolWriter writer, Object object)
    {
        String str = object.toString();
        int strlen = str.length();
        char[] chars = new char[strlen];
        byte[] bytes = new byte[chars.length * 2];
        str.getChars(0, strlen, chars, 0);

        for (int i = 0, j = 0; i < chars.length; i++)
        {
            // The high byte comes first, mirroring the order that decode rebuilds.
            bytes[j++] = (byte) ((chars[i] >> 8) & 0xFF);
            bytes[j++] = (byte) (chars[i] & 0xFF);
        }

        writer.startStringValue();
        writer.write(bytes);
        writer.endStringValue();
    }

    public int getBrokerType()
    {
        return 66;
    }

    public int getCoderType()
    {
        return 1;
    }

    public Class getJavaClass()
    {
        return String.class;
    }

}
