package com.wm.broker.coder;

/**
 * What the decoder learns about one value from its wire capsule: its serial id, and, where the
 * capsule has them, its tag, its value, the id of the value it refers to or its source time
 * zone. nature is one of the coder's VALUE_ codes.
 */
class WireValueInformation
{
    Integer SID;
    Integer ref;
    Integer sourceTimeZone;
    String tag;
    Object value;
    int nature = BrokerCoder.VALUE_NORMAL;

    WireValueInformation()
    {
    }

    public String toString()
    {
        return new StringBuffer("WireValueInformation: SID=").append(SID).append(" nature=").append(nature)
            .append(" tag=").append(tag).append(" ref=").append(ref)
            .append(" sourceTimeZone=").append(sourceTimeZone).append(" value=").append(value).toString();
    }
}
