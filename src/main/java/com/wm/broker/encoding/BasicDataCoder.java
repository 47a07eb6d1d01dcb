package com.wm.broker.encoding;

import com.wm.broker.coder.BrokerBaseTypeCoder;
import com.wm.broker.coder.IBrokerComplexTypeCoder;
import com.wm.broker.coder.IBrokerTypeCoder;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class BasicDataCoder extends BrokerBaseTypeCoder implements IBrokerComplexTypeCoder {

    private static final IData DEFAULT = IDataFactory.create(0);
    private static final int WIRE_SIZE = 8;
    static Class basicDataClass;

    static Class loadClass(String theClass) {
        try {
            Class c = Class.forName(theClass);
            return c;
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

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
        return (basicDataClass != null) ? basicDataClass
                : (basicDataClass = loadClass("com.wm.data.BasicData"));
    }


    public Object packContainer(IData children) {
        return children;
    }


    public IData unpackContainer(Object child) {
        return (IData)child;
    }

}
