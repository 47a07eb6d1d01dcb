/*
 * Carries Float values as a four-byte int: encode takes the float of any Number and writes its bit
 * pattern with writeInt, and decode reads an int and rebuilds the float from it.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Float as the broker FLOAT type: the four bytes of its IEEE 754 form.
 */
public class FloatCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Float DEFAULT = new Float(0f);
    private static final int WIRE_SIZE = 4; // fixed length

    public FloatCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // Reading the bits rather than a numeric value keeps the infinities and negative zero
        // exact.
        return new Float(Float.intBitsToFloat(reader.readInt()));
    }

    public void encode(BytePoolWriter writer, Object object) {
        // floatValue narrows a Double, so 0.1d is sent as the nearest float and values above
        // Float.MAX_VALUE become infinity; every NaN collapses to the canonical pattern.
        writer.writeInt(Float.floatToIntBits(((Number) object).floatValue()));
    }

    public int getBrokerType() {
        return 20;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Float.class;
    }
}
