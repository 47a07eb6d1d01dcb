/*
 * Complex-type coder for ISMemDataImpl documents whose container is the IData itself, so packing
 * and unpacking pass it through unchanged. It reports the same broker type and coder kind as
 * BasicDataCoder, and an empty IData is its default.
 */
package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

class ISMemDataCoder extends BrokerBaseTypeCoder implements IBrokerComplexTypeCoder {

    @SuppressWarnings("deprecation")
	private static final IData DEFAULT = IDataFactory.create();
    private static final int WIRE_SIZE = 8;
    
    public ISMemDataCoder()  {
        super(DEFAULT, WIRE_SIZE);
    }


    public int getBrokerType() {
    	return 130;
    }


    public int getCoderType() {
        return IBrokerTypeCoder.CODER_COMPLEX;
    }


    public Class getJavaClass() {
    	return com.wm.data.ISMemDataImpl.class;
    }

    
    public Object packContainer(IData children) {
        return children;
    }


    /**
     * Any argument that is not an IData fails with ClassCastException.
     */
    public IData unpackContainer(Object child) {
        return (IData)child;
    }
    
}
