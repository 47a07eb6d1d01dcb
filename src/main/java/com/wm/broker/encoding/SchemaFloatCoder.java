package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.BytePoolReader;
import com.wm.broker.coder.BytePoolWriter;
import com.wm.broker.coder.IBrokerSimpleTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;

/**
 * Codes the text of an xsd:float field as the broker FLOAT type; decodes to the text
 * (INF, -INF and NaN as XML Schema writes them).
 */
public class SchemaFloatCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final String DEFAULT = "0";
    private static final int WIRE_SIZE = 4; // fixed length

    public SchemaFloatCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    public Object decode(BytePoolReader reader) {
        float value = Float.intBitsToFloat(reader.readInt());
        return Float.isInfinite(value) ? SchemaDoubleCoder.format(value) : String.valueOf(value);
    }

    public void encode(BytePoolWriter writer, Object object) {
        writer.writeInt(Float.floatToIntBits((float) SchemaDoubleCoder.parse(object.toString())));
    }

    public int getBrokerType() {
        return 20;
    }

    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }

    public Class getJavaClass() {
        return String.class;
    }
}
