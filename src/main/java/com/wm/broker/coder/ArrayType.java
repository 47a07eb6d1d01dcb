package com.wm.broker.coder;

/**
 * The broker type of the elements of an array and the size of each of its dimensions.
 */
class ArrayType
{
    private int _brokerType;
    private int[] _dimensions;

    ArrayType(int brokerType, int[] dimensions)
    {
        _brokerType = brokerType;
        _dimensions = dimensions;
    }

    int getBrokerType()
    {
        return _brokerType;
    }

    int[] getDimensions()
    {
        return _dimensions;
    }

    /**
     * For example "type=66[2,3]".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("type=").append(_brokerType).append('[');
        for (int i = 0; i < _dimensions.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(_dimensions[i]);
        }
        return sb.append(']').toString();
    }
}
