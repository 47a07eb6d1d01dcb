package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;

/**
 *
 * This interface specifies the functionality provided by Broker Coders. 
 */

public interface IBrokerCoder {

    /**
     * First version of the Broker coder wire format.
     */
    public static final int WIRE_FORMAT_VERSION_ONE = 1;
    
    /**
     * Second version of the Broker coder wire format.
     */
    public static final int WIRE_FORMAT_VERSION_TWO = 2;


    public int getLatestSupportedWireFormatVersion();

    public void setWireFormatVersion(int version)
    throws BrokerCoderException;
    
    public void setUseMultiReferences(boolean useMultiReferences);
      
    public byte[] encodeToBytes(IData document, NSRecord documentType)
    throws IOException,BrokerCoderRuntimeException;
    
    public IData decodeFromBytes(byte[] bytes, NSRecord documentType)
    throws IOException,BrokerCoderRuntimeException;

}
