package com.wm.broker.encoding;

import java.math.BigDecimal;

/**
 * Codes a BigDecimal as its decimal text in the broker UNICODE_STRING type, the type the
 * registry gives xsd:decimal; decodes back to a BigDecimal.
 */
public class BigDecimalCoder extends UnicodeValueCoder
{
    public BigDecimalCoder()
    {
        super();
    }

    public Object decode(com.wm.broker.coder.BytePoolReader reader)
    {
        String text = (String) super.decode(reader);
        return (text.trim().length() == 0) ? null : new BigDecimal(text.trim());
    }

    public Class getJavaClass()
    {
        return BigDecimal.class;
    }
}
