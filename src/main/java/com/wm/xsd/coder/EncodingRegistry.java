/*
 * Maps component classes to their coders in a Hashtable; lookups match the exact Class object, so
 * a subclass does not find its parent's coder, and an unregistered class yields null.
 */
package com.wm.xsd.coder;

import java.util.Hashtable;

/*package*/ class EncodingRegistry {
    private Hashtable _registry;

    EncodingRegistry() {
        _registry = new Hashtable(11);
    }

    IComponentCoder getComponentCoder(Class component) {
        return (IComponentCoder) _registry.get(component);
    }

    void register(Class component, IComponentCoder coder) throws XSDCoderException {
        // result unused: an existing coder is replaced
        _registry.containsKey(component);
        _registry.put(component, coder);
    }

    void unregister(Class component) throws XSDCoderException {
        if (_registry.containsKey(component)) {
            _registry.remove(component);
        }
    }
}
