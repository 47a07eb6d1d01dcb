/*
 * Holds xsd:long values as decimal text on the Java side and as an eight-byte long on the wire:
 * encode parses the trimmed toString of its argument, and decode formats the long it reads.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:long (or xsd:unsignedInt) field as the broker LONG type;
 * decodes to the text.
 */
public class SchemaLongCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "0";
    private static final int WIRE_SIZE = 8; // fixed length

    public SchemaLongCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // The text comes back in canonical form, so "-0" or "0042" is read as "0" or "42".
        return String.valueOf(reader.readLong());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // Text outside the long range, such as "9223372036854775808", or text with a fraction,
        // such as "1.5", makes parseLong throw NumberFormatException.
        writer.writeLong(Long.parseLong(object.toString().trim()));
    }

    public int getBrokerType() {
        return 8;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }
}
