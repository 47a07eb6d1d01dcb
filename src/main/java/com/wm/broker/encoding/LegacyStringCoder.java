/*
 * Writes strings as one byte per character, replacing characters above 255 with an underscore.
 * Decode reads a four-byte length, then the bytes, then padding up to a four-byte boundary.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;

public class LegacyStringCoder
    extends BrokerBaseTypeCoder
    implements IBrokerSimpleTypeCoder
{
    private static final String DEFAULT = new String();
    private static final int WIRE_SIZE = 4; // minimun size

    public LegacyStringCoder() {
        super(DEFAULT, WIRE_SIZE);
    } // ctor

    public Object decode(BytePoolReader reader) {
        // The length counts its own four bytes, so "abcde" arrives as 9 and yields five
        // characters.
        int length = reader.readInt();
        char[] characters = new char[length - 4];
        int i = 0;
        for (; i < characters.length; i++)
            characters[i] = (char)reader.readByte();

        // Five characters leave 5 % 4 = 1, so three padding bytes are skipped.
        int transitPosition = characters.length % 4;
        if (transitPosition != 0) {
            reader.skip(4 - transitPosition);
        }

        return new String(characters);
    } // decode

    public void encode(BytePoolWriter writer, Object data) {
        writer.startStringValue();
        char[] c = ((String)data).toCharArray();
        byte[] bytes = new byte[c.length];
        for (int i = 0; i < c.length; ++i) {
            if (c[i] > 255)
                c[i] = '_';
            bytes[i] = (byte)c[i];
        }
        writer.write(bytes);
        writer.endStringValue();
    } // encode

    public int getBrokerType() {
        return 65;
    } // getBrokerType

    public int getCoderType() {
        return 1;
    } // getCoderType

    public Class getJavaClass() {
        return String.class;
    } // getJavaClass
}
