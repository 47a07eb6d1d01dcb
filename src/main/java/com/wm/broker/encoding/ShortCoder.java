/*
 * Carries Short values as two bytes through writeShort and readShort; encode takes the shortValue
 * of any Number, and decode boxes the result as a Short.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Short as the broker SHORT type: two bytes, most significant first.
 */
public class ShortCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Short DEFAULT = new Short((short) 0);
    private static final int WIRE_SIZE = 2; // fixed length

    public ShortCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // The cast keeps the sign whether readShort returns the two bytes signed or unsigned, so
        // 0xFFFF becomes -1.
        return new Short((short) reader.readShort());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // shortValue keeps only the low 16 bits, so an Integer 70000 is sent as 4464.
        writer.writeShort(((Number) object).shortValue());
    }

    public int getBrokerType() {
        return 2;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Short.class;
    }
}
