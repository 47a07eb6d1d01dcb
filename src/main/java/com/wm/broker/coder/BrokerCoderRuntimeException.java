package com.wm.broker.coder;

import com.wm.util.LocalizedException;
import com.wm.util.LocalizedRuntimeException;

/**
 * Runtime exception of the broker coder package. The exception is
 * derived from <code>LocalizedRuntimeException</code> which makes globalized
 * error messages possible.  This is the runtime equivalent of
 * <code>BrokerCoderException</code>.
 */
public class BrokerCoderRuntimeException extends LocalizedRuntimeException {
    
    /**
     * Default constructor.
     */
    public BrokerCoderRuntimeException() {
    }
    
    /**
     * Repackage another exception to a BrokerCoderRuntimeException
     *
     * @param  localEx <code>LocalizedException</code> that is to be rethrown in type 
     * <code>LocalizedRuntimeException</code>
     */
    protected BrokerCoderRuntimeException(LocalizedException localEx) {
        // Protected, so only subclasses and this package can rewrap a checked LocalizedException.
        // Code with no throws clause can then still pass on the localized failure.
        super(localEx);
    }
    
    /**
     * Constructs an exception with given arguments.
     *
     * @param  bundleClass Resource bundle class
     * @param  bundleKey   Bundle key that resolves to a message
     * @param  sourceId    The ID of the throwable
     *
     */
    public BrokerCoderRuntimeException(Class bundleClass, String bundleKey, String sourceId) {
        // Takes the same arguments as the checked exception, so either form can report the same
        // bundle key.
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * Constructs an exception with given arguments.
     *
     * @param  bundleClass Resource bundle class
     * @param  bundleKey   Bundle key that resolves to a message
     * @param  sourceId    The ID of the throwable
     * @param  parameter   Parameter for substitution
     *
     */
    public BrokerCoderRuntimeException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    /**
     * Constructs an exception with given arguments.
     *
     * @param  bundleClass Resource bundle class
     * @param  bundleKey   Bundle key that resolves to a message
     * @param  sourceId    The ID of the throwable
     * @param  subs  Array of parameters for substitution
     *
     */
    public BrokerCoderRuntimeException(Class bundleClass, String bundleKey, String sourceId, Object subs[]) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
    
    /**
     * Constructs an exception with given arguments.
     *
     * @param  msg  Error message
     *
     */
    public BrokerCoderRuntimeException(String msg) {
        super(msg);
    }
}
