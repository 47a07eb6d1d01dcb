/*
 * Resource bundle of message templates for checked coder exceptions, keyed by codes 9001 to 9005;
 * {0} and {1} mark argument slots in each template.
 */
package com.wm.broker.coder.resources;

import com.wm.util.B2BListResourceBundle;

public class BrokerCoderExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are the decimal strings of the codes, so UNSUPPORTED_VERSION is "9001". The runtime
     * bundle reuses the same strings for different messages, so a key means something only
     * together with its bundle.
     */
    public static final String UNSUPPORTED_VERSION= String.valueOf(9001);
    public static final String DUPLICATE_JAVA_TYPE_CODER= String.valueOf(9002);
    public static final String DUPLICATE_SCHEMA_TYPE_CODER= String.valueOf(9003);
    public static final String NON_EXISTENT_JAVA_TYPE_CODER= String.valueOf(9004);
    public static final String NON_EXISTENT_SCHEMA_TYPE_CODER= String.valueOf(9005);

    static final Object[][] contents= {
        {UNSUPPORTED_VERSION,"Broker Coder does not support wire format version {0}. Latest supported format version is {1}"},
        {DUPLICATE_JAVA_TYPE_CODER,"Broker Coder Encoding Registrar cannot register type coder for Java type {0}; this type coder already exists"},
        {DUPLICATE_SCHEMA_TYPE_CODER,"Broker Coder Encoding Registrar cannot register type coder for Schema type {0}; this type coder already exists"},
        {NON_EXISTENT_JAVA_TYPE_CODER,"Broker Coder Encoding Registrar cannot unregister type coder for Java type {0}; this type coder does not exist in the registry"},
        {NON_EXISTENT_SCHEMA_TYPE_CODER,"Broker Coder Encoding Registrar cannot unregister type coder for Schema type {0}; this type coder does not exist in the registry"}
    };

    public Object[][] getContents() {
        return contents;
    }

    public int getFacility() {
        return 76;
    }

}
