package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the core exceptions (com.wm.util.BasisException and its kin), keyed by message id.
 * In a text {0} is the id, {1} the cause and {2} on the parameters.
 */
public class CoreExcpMsgs
    extends ListResourceBundle
{
    static final Object[][] contents = {
        {"BAC.0001.0048", "Released a pooled object that is not in use."},
        {"BAC.0002.0000", "Cannot read the log entry: {1}"},
        {"BAC.0009.0031", "Invalid pool bounds {2}."}
    };

    protected Object[][] getContents()
    {
        return contents;
    }
}
