/*
 * Contract for coders that write one value to a byte pool and read it back.
 */
package com.wm.broker.coder;

public interface IBrokerSimpleTypeCoder extends IBrokerTypeCoder {

    public void encode(BytePoolWriter writer, Object object);

    public Object decode(BytePoolReader reader);

}
