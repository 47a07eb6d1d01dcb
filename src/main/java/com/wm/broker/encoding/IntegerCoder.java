/*
 * Carries Integer values as the four bytes that writeInt writes and readInt reads back; encode
 * takes the intValue of any Number, and decode boxes the int as an Integer.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes an Integer as the broker INT type: four bytes, most significant first.
 */
public class IntegerCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Integer DEFAULT = new Integer(0);
    private static final int WIRE_SIZE = 4; // fixed length

    public IntegerCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        return new Integer(reader.readInt());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // Any Number is accepted, with no range error: intValue narrows a Long 4294967297 to 1 and
        // a Double 2.9 to 2.
        writer.writeInt(((Number) object).intValue());
    }

    public int getBrokerType() {
        return 4;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Integer.class;
    }
}
