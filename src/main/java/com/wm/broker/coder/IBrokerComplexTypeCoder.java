package com.wm.broker.coder;

import com.wm.data.IData;

/**
 * Coder of a value carried as a broker structure: the value is turned into the IData of its
 * fields and built back from it.
 */
public interface IBrokerComplexTypeCoder extends IBrokerTypeCoder {

    /**
     * Builds the value from the fields read off the wire.
     */
    public Object packContainer(IData children);

    /**
     * The fields of the value, to be written to the wire.
     */
    public IData unpackContainer(Object container);
}
