/*
 * Bridges xsd:boolean text and the broker boolean byte: encode trims the argument's toString and
 * writes 1 or 0, and decode turns the byte into the text true or false. A field written as "1"
 * therefore reads back as "true".
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:boolean field ("true", "false", "1" or "0") as the broker
 * BOOLEAN type; decodes to "true" or "false".
 */
public class SchemaBooleanCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "false";
    private static final int WIRE_SIZE = 1; // fixed length

    public SchemaBooleanCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        return (reader.readByte() != 0) ? "true" : "false";
    }

    public void encode(BytePoolWriter writer, Object object) {
        // Using toString lets a Boolean or any other object be passed as well as a String, and
        // trimming makes " 1 " count as 1.
        String text = object.toString().trim();
        // Any other text, such as "yes" or "0", is written as 0 without an error; the check for
        // "true" ignores case.
        writer.writeByte((text.equals("1") || text.equalsIgnoreCase("true")) ? 1 : 0);
    }

    public int getBrokerType() {
        return 33;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }
}
