package com.wm.util.coder;

import com.wm.data.IData;

/**
 * This interface allows arbitrary objects
 * to be serialized like IData.
 */
public interface IDataCodable {
    /**
     *Returns the IData form of this
     *object for the encoder.
     */
    public IData getIData();

    /**
     *Lets the decoder restore this
     *object from its IData form.
     */
    public void setIData(IData idata);
}
