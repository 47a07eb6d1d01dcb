/*
 * Holds xsd:int values as decimal text on the Java side and as a four-byte int on the wire: encode
 * parses the trimmed toString of its argument, and decode formats the int it reads.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:int (or xsd:unsignedShort) field as the broker INT type;
 * decodes to the text.
 */
public class SchemaIntCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "0";
    private static final int WIRE_SIZE = 4; // fixed length

    public SchemaIntCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        // Formatting gives canonical text, so leading zeros are lost: "007" comes back as "7".
        return String.valueOf(reader.readInt());
    }

    public void encode(BytePoolWriter writer, Object object) {
        // A value beyond the int range, such as "3000000000", makes parseInt throw
        // NumberFormatException instead of wrapping.
        writer.writeInt(Integer.parseInt(object.toString().trim()));
    }

    public int getBrokerType() {
        return 4;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }
}
