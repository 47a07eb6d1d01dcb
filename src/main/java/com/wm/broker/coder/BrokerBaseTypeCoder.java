/*
 * Base for broker type coders that carry a default value and a fixed wire size per type.
 * Subclasses name the Java class; createArray builds arrays of it, and skipDefaultValue moves a
 * reader past one default entry by the wire size. The verbose flag is true only when the system
 * property reads "true", ignoring case.
 */
package com.wm.broker.coder;

import java.lang.reflect.Array;

public abstract class BrokerBaseTypeCoder {
    
    private Object _default;
    private int    _wireSize;
    protected boolean _verbose;
    
    
    public BrokerBaseTypeCoder(Object defaultValue, int wireSize) {
        _default = defaultValue;
        _wireSize = wireSize;
        _verbose = (new Boolean(System.getProperty("watt.core.brokerTypeCoder.verbose"))).booleanValue();
    }
    
    public Object createArray(int dimensions[]) {
        
        Object array = null;
        try {
            // Empty, oversized or negative dimensions make this return null instead of throwing.
            array = Array.newInstance(getJavaClass(), dimensions);
        }
        catch (IllegalArgumentException ex) {
        }
        catch (NegativeArraySizeException ex) {
        }
        
        return array;
    }
    
    public Object getDefaultValue() {
        return _default;
    }

    public abstract Class getJavaClass();
    
    protected static void log(String msg) {
        System.out.println(new StringBuffer("\\TYPE-coder\\ > ").append(msg).toString());
    }
    
    public void skipDefaultValue(BytePoolReader reader) {
        reader.skip(_wireSize);
    }
}
