package com.wm.broker.encoding;

import java.math.BigInteger;

/**
 * Codes a BigInteger as its integer text in the broker UNICODE_STRING type, the type the
 * registry gives xsd:integer; decodes back to a BigInteger.
 */
public class BigIntegerCoder extends UnicodeValueCoder
{
    public BigIntegerCoder()
    {
        super();
    }

    public Object decode(com.wm.broker.coder.BytePoolReader reader)
    {
        String text = (String) super.decode(reader);
        return (text.trim().length() == 0) ? null : new BigInteger(text.trim());
    }

    public Class getJavaClass()
    {
        return BigInteger.class;
    }
}
