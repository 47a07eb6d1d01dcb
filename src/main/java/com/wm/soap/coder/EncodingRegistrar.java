package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;

/**
 * This class is the public interface for adding coders to the Java Coder registry
 *
 */
public class EncodingRegistrar {
    /**
     * Registers a type coder object that will be called
     * whenever the specified schema type is encountered.
     *
     */
    public static final void register(Name encodingStyle, QName schemaType, com.wm.soap.coder.ITypeCoder coder) throws com.wm.soap.coder.SoapCoderException {
        // The registry for an encoding style is created on its first registration.
        EncodingRegistry er = EncodingStyles.current().getEncodingRegistry(encodingStyle);
        if (er == null) {
            er = new EncodingRegistry();
            EncodingStyles.current().register(encodingStyle, er);
        }
        er.register(schemaType, coder);
    }

    /**
     * Registers a type coder object that will be called
     * whenever the specified Java type is encountered.
     *
     */
    public static final void register(Name encodingStyle, java.lang.Class javaType, com.wm.util.QName schemaType, com.wm.soap.coder.ITypeCoder coder) throws com.wm.soap.coder.SoapCoderException {
        EncodingRegistry er = EncodingStyles.current().getEncodingRegistry(encodingStyle);
        if (er == null) {
            er = new EncodingRegistry();
            EncodingStyles.current().register(encodingStyle, er);
        }
        // The Java mapping is stored first. If the schema type already has a different coder, the
        // second call throws and the Java mapping stays.
        er.register(javaType, schemaType, coder);
        er.register(schemaType, coder);
    }

    /**
     * Removes the type coder object associated
     * with the specified schema type.
     *
     */
    public static final void unregister(Name encodingStyle, QName schemaType) throws com.wm.soap.coder.SoapCoderException {
        // An unknown encoding style is ignored, but an unknown type within a known style makes the
        // registry throw.
        EncodingRegistry er = EncodingStyles.current().getEncodingRegistry(encodingStyle);
        if (er == null) return;
        er.unregister(schemaType);
    }

    /**
     * Removes the type coder object associated
     * with the specified Java type.
     *
     */
    public static final void unregister(Name encodingStyle, java.lang.Class javaType) throws com.wm.soap.coder.SoapCoderException {
        EncodingRegistry er = EncodingStyles.current().getEncodingRegistry(encodingStyle);
        if (er == null) return;
        er.unregister(javaType);
    }
}
