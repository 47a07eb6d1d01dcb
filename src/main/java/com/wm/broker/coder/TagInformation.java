package com.wm.broker.coder;

import com.wm.util.QName;

/**
 * How the coder treats one tag (field) of a document: simple, complex (a structure) or an
 * array, whether it is declared in the record, and the coder of its values. For an array,
 * additionalInformation describes its elements.
 */
class TagInformation
{
    int type = BrokerCoder.TYPE_SIMPLE;
    int nature = BrokerCoder.TAG_NORMAL;
    IBrokerTypeCoder coder;
    QName coderPrimitiveType;
    boolean isTypeReference;
    boolean isUnknownType;
    TagInformation additionalInformation;

    TagInformation()
    {
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("TagInformation: type=").append(type)
            .append(" nature=").append(nature)
            .append(" coder=").append(coder == null ? null : coder.getClass().getName())
            .append(" coderPrimitiveType=").append(coderPrimitiveType)
            .append(" isTypeReference=").append(isTypeReference)
            .append(" isUnknownType=").append(isUnknownType);
        if (additionalInformation != null)
            sb.append(" item=(").append(additionalInformation).append(')');
        return sb.toString();
    }
}
