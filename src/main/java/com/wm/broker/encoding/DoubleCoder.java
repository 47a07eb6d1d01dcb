/*
 * Carries Double values as an eight-byte long. Encode takes the double of any Number and writes
 * its bit pattern, and decode reads a long and turns the bits back, so values round-trip exactly,
 * including signed zero and the infinities.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Double as the broker DOUBLE type: the eight bytes of its IEEE 754 form.
 */
public class DoubleCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Double DEFAULT = new Double(0d);
    private static final int WIRE_SIZE = 8; // fixed length

    public DoubleCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // longBitsToDouble restores the exact value; for example, the bits 0x3FF0000000000000 give
        // 1.0.
        return new Double(Double.longBitsToDouble(reader.readLong()));
    }

    public void encode(BytePoolWriter writer, Object object) {
        // doubleToLongBits collapses every NaN to one canonical pattern, so NaN payload bits are
        // not carried.
        writer.writeLong(Double.doubleToLongBits(((Number) object).doubleValue()));
    }

    public int getBrokerType() {
        return 24;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Double.class;
    }
}
