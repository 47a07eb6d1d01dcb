/*
 * Base contract shared by every type coder: its coder kind (one of the three CODER_ constants),
 * broker type code, default value, array creation and default skipping.
 */
package com.wm.broker.coder;

public interface IBrokerTypeCoder {

    public static final int CODER_SIMPLE = 1;
    public static final int CODER_SIMPLE_DATE = 2;
    public static final int CODER_COMPLEX = 3;

    public int getCoderType();

    public int getBrokerType();

    public Object getDefaultValue();
    
    public Object createArray(int[] dimensions);

    public void skipDefaultValue(BytePoolReader reader);

}
