/*
 * Message templates for unchecked coder failures during encode and decode: null arguments, a
 * missing type name, an unsupported wire version, and documents that don't match their type.
 */
package com.wm.broker.coder.resources;

import com.wm.util.B2BListResourceBundle;

public class BrokerCoderRuntimeExceptionBundle extends B2BListResourceBundle {

    public static final String NULL_ARGUMENTS= String.valueOf(9001);

    public static final String MISSING_EVENT_TYPE_NAME= String.valueOf(9002);
    /**
     * The template takes the version found in the bytes as {0} and the latest supported version as
     * {1}.
     */
    public static final String UNSUPPORTED_VERSION= String.valueOf(9003);
    /**
     * This is the decode-side twin of NULL_ARGUMENTS; the two texts differ only in the verb.
     */
    public static final String NULL_ARGUMENTS2= String.valueOf(9004);
    public static final String INVALID_DOCUMENT= String.valueOf(9005);

    static final Object[][] contents= {
        {NULL_ARGUMENTS,"Broker Coder cannot encode document; the document, document type or both are null values"},
        {MISSING_EVENT_TYPE_NAME,"Broker Coder cannot encode document; Broker document type name is missing"},
        {UNSUPPORTED_VERSION,"Broker Coder cannot decode document; byte[] is in wire format version {0}. Latest supported format is version {1}"},
        {NULL_ARGUMENTS2,"Broker Coder cannot decode document; the document, document type or both are null values"},
        {INVALID_DOCUMENT,"Broker Coder cannot decode document; the document does not conform to the document type, {0}"}
    };

    public Object[][] getContents() {
        return contents;
    }

    public int getFacility() {
        return 76;
    }

}
