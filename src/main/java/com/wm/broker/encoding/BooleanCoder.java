/*
 * Converts between Boolean values and one wire byte: encode casts its argument to Boolean and
 * writes 1 or 0, and decode reads a byte back. The default value and the fixed size go to the base
 * coder, and the accessors report a simple coder, the Boolean class and the broker type code.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Boolean as the broker BOOLEAN type: one byte, 1 for true and 0 for false.
 */
public class BooleanCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Boolean DEFAULT = Boolean.FALSE;
    private static final int WIRE_SIZE = 1; // fixed length

    public BooleanCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // Any nonzero byte, for example 2 or -1, decodes to TRUE; only 0 gives FALSE.
        return (reader.readByte() != 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void encode(BytePoolWriter writer, Object object) {
        // A non-Boolean argument throws ClassCastException, and a null throws NullPointerException
        // when it is unboxed.
        writer.writeByte(((Boolean) object).booleanValue() ? 1 : 0);
    }

    public int getBrokerType() {
        return 33;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Boolean.class;
    }
}
