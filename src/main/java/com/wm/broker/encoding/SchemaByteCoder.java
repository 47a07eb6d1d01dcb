/*
 * Holds xsd:byte values as decimal text on the Java side and as one signed byte on the wire:
 * encode parses the trimmed text, and decode formats the signed byte back as text.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:byte field as the broker BYTE type; decodes to the text.
 */
public class SchemaByteCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "0";
    private static final int WIRE_SIZE = 1; // fixed length

    public SchemaByteCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // The cast keeps the sign, so a wire byte 0x80 becomes "-128".
        return String.valueOf((byte) reader.readByte());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // Text outside -128..127, such as "200", or text that is not a number makes parseByte
        // throw NumberFormatException.
        writer.writeByte(Byte.parseByte(object.toString().trim()));
    }

    public int getBrokerType() {
        return 1;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }
}
