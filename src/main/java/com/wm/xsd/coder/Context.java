package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComponentFactory;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * The context object is passed around to all of the component coders used by the XSDCoder to define the
 * current context of a composition.
 */

class Context implements IContext, CoderConstants {
    private int _padding;

    private Namespaces _cachedURIPrefixPairs;
    private Namespaces _inScope;
    private Stack _components;
    private Tags _tags;

    Context (Namespaces givenURIPrefixPairs, int initialPadding) {
        _padding = initialPadding;
        _cachedURIPrefixPairs = (Namespaces) givenURIPrefixPairs.clone();
        _inScope = XSComponentFactory.createNamespaces();
        _tags = new Tags();
        _components = new Stack();
    }
    public void addNamespaceDeclToInScope (Name namespace, Name prefix) {
        _inScope.put(namespace, prefix);
        // Add the namespace as having been declared by the current component.
        try {
            // With no component on the stack, the declaration stays in scope, and no popComponent
            // will remove it.
            ComponentInformation componentInfo = (ComponentInformation) _components.peek();
            componentInfo.addDeclaredNamespaces(namespace);
        } catch (EmptyStackException e) {}
    }

    public Name createXMLPrefix(Name namespace) {
        // Prefixes are cached for the whole context, so repeat calls for a namespace return the
        // cached prefix.
        if (_cachedURIPrefixPairs.contains(namespace)) {
            return _cachedURIPrefixPairs.getPrefix(namespace);
        } else {
            _cachedURIPrefixPairs.put(namespace, PREFIX_FOR_GENERATED_NAMESPACE_PREFIX);
            return _cachedURIPrefixPairs.getPrefix(namespace);
        }
    }
    /**
     * Decrease the current indentation.
     * 
     */
    void decrementPadding() {
        // Steps by 2, matching incrementPadding. Padder indexes its cache by this value.
        _padding -= 2;
    }

    /**
     * Getter of the cachedURIPrefixPairs.
     * 
     * @return The cachedURIPrefixPairs
     */
    Namespaces getCachedURIPrefixPairs() {
        return _cachedURIPrefixPairs;
    }

    /**
     * Return the current indentation.
     * 
     */
    int getPadding() {

        return _padding;
    }


    public ITags getTags() {
        return _tags;
    }

    public Name getXMLPrefixFromInScope(Name namespace) {
        return _inScope.getPrefix(namespace);
    }

    /**
     * Increase the current indentation.
     * 
     */
    void incrementPadding() {

        _padding += 2;
    }

    public boolean isNamespaceDeclInScope(Name namespace) {
        return _inScope.contains(namespace);
    }

    /**
     * Pops a component at the end of the coding of that component. 
     */
    Object popComponent() {
        // Removes from scope every namespace this component declared, so those declarations last
        // exactly as long as the component. Must match a pushComponent; an empty stack throws
        // EmptyStackException.
        ComponentInformation componentInfo = (ComponentInformation) _components.pop();
        Name[] uris = componentInfo.getDeclaredNamespaces();
        if (uris != null) {
            for (int i = 0; i < uris.length; i++) {
                _inScope.remove(uris[i]);
            }
        }
        return componentInfo.getComponent();
    }

    public Object previousComponent() {
        int size = _components.size();
        // The entry below the top; null when fewer than two components are on the stack.
        if (size > 1) {
            ComponentInformation ci = (ComponentInformation) _components.elementAt(size - 2);
            return ci.getComponent();
        } else {
            return null;
        }
    }

    /**
     * Pushes a component on to the stack while coding a schema.
     */
    void pushComponent(Object component) {
        ComponentInformation componentInfo = new ComponentInformation(component);
        _components.push(componentInfo);
    }

    public void removeNamespaceDeclFromInScope(Name namespace) {
        // Also dropped from the top component's list, so popComponent does not remove it again.
        _inScope.remove(namespace);
        // Indicate that this namespace wasn't declared by the current component.
        try {
            ComponentInformation componentInfo = (ComponentInformation) _components.peek();
            componentInfo.removeDeclaredNamespaces(namespace);
        } catch (EmptyStackException e) {}
    }
}
