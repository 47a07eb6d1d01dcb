/*
 * Complex-type coder for BasicData documents whose container is the IData itself, so packContainer
 * and unpackContainer pass it through unchanged; an IData from IDataFactory.create(0) is the
 * default.
 */
package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.IBrokerComplexTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class BasicDataCoder extends BrokerBaseTypeCoder implements IBrokerComplexTypeCoder {

    private static final IData DEFAULT = IDataFactory.create(0);
    private static final int WIRE_SIZE = 8;

    public BasicDataCoder()  {
        super(DEFAULT, WIRE_SIZE);
    }


    public int getBrokerType() {
    	return 130;
    }


    public int getCoderType() {
        return IBrokerTypeCoder.CODER_COMPLEX;
    }


    public Class getJavaClass() {
        return com.wm.data.BasicData.class;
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
