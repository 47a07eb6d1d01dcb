package com.wm.broker.coder;

/**
 * What the encoder learns about one value it is given: its serial id, whether it was seen
 * before (ref, the id of its first occurrence; isRecursive when it contains itself), its source
 * time zone, whether it is tracked for multi-references, and whether it is a Table. nature is one
 * of the coder's VALUE_ codes.
 */
class GivenValueInformation
{
    Integer SID;
    Integer ref;
    Integer sourceTimeZone;
    int nature = BrokerCoder.VALUE_NORMAL;
    boolean tracked;
    boolean isRecursive;
    boolean isTable;

    GivenValueInformation()
    {
    }

    public String toString()
    {
        return new StringBuffer("GivenValueInformation: SID=").append(SID).append(" nature=").append(nature)
            .append(" ref=").append(ref).append(" sourceTimeZone=").append(sourceTimeZone)
            .append(" tracked=").append(tracked).append(" isRecursive=").append(isRecursive)
            .append(" isTable=").append(isTable).toString();
    }
}
