/*
 * Converts a one-character String to a single byte and back, writing an underscore in place of any
 * character above 255.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;

public class LegacyCharacterCoder
    extends BrokerBaseTypeCoder
    implements IBrokerSimpleTypeCoder
{
    /**
     * A one-character string holding the NUL character.
     */
    private static final String DEFAULT = new String(new char[1]);
    private static final int WIRE_SIZE = 1; // fixed length

    public LegacyCharacterCoder() {
        super(DEFAULT, WIRE_SIZE);
    } // ctor

    public Object decode(BytePoolReader reader) {
        char[] chars = new char[1];
        chars[0] = (char)reader.readByte();
        return new String(chars);
    } // decode

    public void encode(BytePoolWriter writer, Object data) {
        // Only the first character is sent, and an empty string makes charAt throw.
        char c = ((String)data).charAt(0);
        if (c > 255)
            c = '_';
        writer.writeByte((byte)c);
    } // encode

    public int getBrokerType() {
        return 49;
    } // getBrokerType

    public int getCoderType() {
        return 1;
    } // getCoderType

    public Class getJavaClass() {
        return String.class;
    } // getJavaClass
}
