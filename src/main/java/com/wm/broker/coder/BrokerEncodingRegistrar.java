package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.util.QName;

/**
 * This class provides services to register encoding/decoding classes, 
 * registered using either a QName representing a broker type or a Class.
 * 
 * @see QName
 *
 */
public class BrokerEncodingRegistrar {
    
	/**
	 * List all registered type coders.
	 * 
     * @return IData [] describing the registered type coders
     */
    public static final IData[] list() {
        // Every method looks up BrokerEncodingRegistry.current() at call time and keeps no state,
        // so changes land in whichever registry is current then.
        return BrokerEncodingRegistry.current().list();
    }

    /**
     * Register an IBrokerTypeCoder, identified by a QName for a schema type.
     * 
     * @param schemaType A QName representing a schema type
     * @param coder An IBrokerTypeCoder, capable of encoding and decoding
     *              the referenced schema type
     * @throws BrokerCoderException
     * 
     * @see IBrokerTypeCoder
     * @see QName
     */
    public static final void register(QName schemaType, IBrokerTypeCoder coder) 
        throws BrokerCoderException 
    {
        // Failures from the registry reach the caller unchanged as BrokerCoderException.
        BrokerEncodingRegistry.current().register(schemaType, coder);
    }

    /**
     * Register an IBrokerTypeCoder, identified by a Class for a Java object.
     * 
     * @param javaType A java class
     * @param coder An IBrokerTypeCoder, capable of encoding and decoding
     *              the referenced java object
     * @throws BrokerCoderException
     * 
     * @see IBrokerTypeCoder
     * @see Class
     */
    public static final void register(Class javaType, IBrokerTypeCoder coder) 
        throws BrokerCoderException
    {
        // Registration by Java class uses a different overload from registration by schema QName.
        // Choose the one that matches the key the coder should be found under.
        BrokerEncodingRegistry.current().register(javaType, coder);
    }
    
    /**
     * Unregister a BrokerTypeCoder identified by a schema type.
     * 
     * @param schemaType A QName representing a registered schema type
     * @throws BrokerCoderException
     */    
    public static final void unregister(QName schemaType) 
        throws BrokerCoderException
    {
        // Remove a coder with the same kind of key it was registered under.
        BrokerEncodingRegistry.current().unregister(schemaType);
    }
    
    /**
     * Unregister a BrokerTypeCoder identified by a Java class.
     * 
     * @param javaType A registered java class
     * @throws BrokerCoderException
     */
    public static final void unregister(Class javaType) 
        throws BrokerCoderException
    {
        // Failures from the registry reach the caller unchanged, as they do for registration.
        BrokerEncodingRegistry.current().unregister(javaType);
    }
  
}
