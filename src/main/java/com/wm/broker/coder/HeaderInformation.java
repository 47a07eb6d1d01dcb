package com.wm.broker.coder;

/**
 * What the header of a wire document tells: where the body ends (and the envelope starts) and
 * how many body fields there are.
 */
class HeaderInformation
{
    int dataLength;
    int noOfFields;

    HeaderInformation()
    {
    }
}
