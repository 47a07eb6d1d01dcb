package com.wm.xsd.coder;

import com.wm.util.Name;

/**
 * Hands out coders that write schema component graphs as XSD text, one per schema language
 * version.
 */
public class XSDCoderFactory {

    /**
     * XML Schema 1.0 (the 2001 Recommendation).
     */
    public static final Name VERSION_1_0 = Name.create("http://www.w3.org/2001/XMLSchema");

    private XSDCoderFactory() {
    }

    /**
     * Returns a new coder for the given version, with the component coders of that version
     * (registered on the first call).
     *
     * @throws IllegalArgumentException when no coders are registered for the version
     */
    public static IXSDCoder create(Name version) {
        XSDLanguages.bootstrap();
        EncodingRegistry registry = XSDLanguages.getEncodingRegistry(version);
        if (registry == null) {
            throw new IllegalArgumentException("No XSD coder for schema version " + version);
        }
        XSDCoder coder = new XSDCoder();
        coder.setEncodingRegistry(registry);
        return coder;
    }
}
