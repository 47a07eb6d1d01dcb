/*
 * Adds time-zone-aware encode and decode overloads to the simple coder contract, plus queries that
 * detect and retrieve a value's time zone.
 */
package com.wm.broker.coder;

public interface IBrokerDateTypeCoder extends IBrokerSimpleTypeCoder {

    public void encode(BytePoolWriter writer, Object object, Integer timeZoneOffset);

    public Object decode(BytePoolReader reader, Integer timeZoneOffset);

    public boolean hasTimeZone(Object object);

    public Integer retrieveTimeZone(Object object);

}
