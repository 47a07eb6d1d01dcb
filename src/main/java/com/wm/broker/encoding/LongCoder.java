/*
 * Carries Long values as eight bytes through writeLong and readLong; encode takes the longValue of
 * any Number, and decode boxes the long read back.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Long as the broker LONG type: eight bytes, most significant first.
 */
public class LongCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Long DEFAULT = new Long(0L);
    private static final int WIRE_SIZE = 8; // fixed length

    public LongCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        return new Long(reader.readLong());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // longValue truncates fractions toward zero, so a Double -2.7 is sent as -2, and a
        // BigInteger keeps only its low 64 bits.
        writer.writeLong(((Number) object).longValue());
    }

    public int getBrokerType() {
        return 8;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Long.class;
    }
}
