package com.wm.broker.coder;

import com.wm.util.LocalizedException;

/**
 * Checked exception of the broker coder package. The exception is derived
 * from <code>LocalizedException</code> which makes globalized error
 * messages possible.
 */
public class BrokerCoderException extends LocalizedException {
    
    /**
     * Default constructor.
     */
    public BrokerCoderException() {
    }
    
    /**
     * Constructs an exception with given arguments.
     *
     * @param  bundleClass Resource bundle class
     * @param  bundleKey   Bundle key that resolves to a message
     * @param  sourceId    The ID of the throwable
     *
     */
    public BrokerCoderException(Class bundleClass, String bundleKey, String sourceId) {
        // Registrar methods declare this checked type, so callers must handle registration
        // failures.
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
    public BrokerCoderException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        // The single parameter is substituted into the message that the bundle key resolves to.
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
    public BrokerCoderException(Class bundleClass, String bundleKey, String sourceId, Object subs[]) {
        // Use this form when the message has more than one substitution.
        super(bundleClass, bundleKey, sourceId, subs);
    }
    
    /**
     * Constructs an exception with given arguments.
     *
     * @param  msg  Error message
     *
     */
    public BrokerCoderException(String msg) {
        // This form carries a literal message with no bundle lookup.
        super(msg);
    }
}
