/*
 * Holds xsd:short values as decimal text on the Java side and as two signed bytes on the wire:
 * encode parses the trimmed toString of its argument, and decode formats the short it reads.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:short (or xsd:unsignedByte) field as the broker SHORT type;
 * decodes to the text.
 */
public class SchemaShortCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "0";
    private static final int WIRE_SIZE = 2; // fixed length

    public SchemaShortCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // The cast restores the sign if readShort returns the two bytes unsigned, so 0xFFFF reads
        // as "-1".
        return String.valueOf((short) reader.readShort());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // parseShort rejects text outside -32768..32767, such as "40000", by throwing
        // NumberFormatException, so no wrapped value reaches the wire.
        writer.writeShort(Short.parseShort(object.toString().trim()));
    }

    public int getBrokerType() {
        return 2;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }
}
