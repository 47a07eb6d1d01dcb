package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes a Character as the broker UNICODE_CHAR type: its two-byte UTF-16 unit.
 */
public class CharacterCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final Character DEFAULT = new Character('\u0000');
    private static final int WIRE_SIZE = 2; // fixed length

    public CharacterCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        return new Character((char) reader.readShort());
    }

    public void encode(BytePoolWriter writer, Object object) {
        writer.writeShort(((Character) object).charValue());
    }

    public int getBrokerType() {
        return 50;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return Character.class;
    }
}
