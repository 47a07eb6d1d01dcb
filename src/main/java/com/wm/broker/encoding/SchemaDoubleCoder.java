package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:double field as the broker DOUBLE type; decodes to the text
 * (INF, -INF and NaN as XML Schema writes them).
 */
public class SchemaDoubleCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "0";
    private static final int WIRE_SIZE = 8; // fixed length

    public SchemaDoubleCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        return format(Double.longBitsToDouble(reader.readLong()));
    }

    public void encode(BytePoolWriter writer, Object object) {
        writer.writeLong(Double.doubleToLongBits(parse(object.toString())));
    }

    public int getBrokerType() {
        return 24;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }

    /**
     * Parses the XML Schema lexical form, where the infinities are INF and -INF.
     */
    static double parse(String text) {
        text = text.trim();
        if (text.equals("INF"))
            return Double.POSITIVE_INFINITY;
        if (text.equals("-INF"))
            return Double.NEGATIVE_INFINITY;
        return Double.parseDouble(text);
    }

    static String format(double value) {
        if (value == Double.POSITIVE_INFINITY)
            return "INF";
        if (value == Double.NEGATIVE_INFINITY)
            return "-INF";
        return String.valueOf(value);
    }
}
