/*
 * Moves Byte values through a single wire byte: encode narrows any Number to eight bits and writes
 * it, and decode reads one byte and boxes it as a Byte.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Byte as the broker BYTE type: one byte.
 */
public class ByteCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Byte DEFAULT = new Byte((byte) 0);
    private static final int WIRE_SIZE = 1; // fixed length

    public ByteCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // The cast keeps the sign, so a wire byte 0xFF reads back as -1 whichever form readByte
        // returns.
        return new Byte((byte) reader.readByte());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // Because any Number is accepted, byteValue truncates an Integer 300 to 44 without an
        // error.
        writer.writeByte(((Number) object).byteValue());
    }

    public int getBrokerType() {
        return 1;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Byte.class;
    }
}
