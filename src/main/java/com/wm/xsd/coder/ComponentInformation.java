package com.wm.xsd.coder;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * When namespace declarations are added to an XML Schema component, a composition context needs to be
 * updated to remove those declarations when the component composition is completed. The ComponentInformation
 * keeps track of information, specific to components, in the composition context.
 **/

class ComponentInformation {
    private Object _component;
    /**
     * Created on first add; null means nothing was ever declared.
     */
    private List _declaredNamespaces;

    ComponentInformation(Object component) {
        _component = component;
    }

    void addDeclaredNamespaces(Name uri) {
        if (_declaredNamespaces == null) {
            _declaredNamespaces = new ArrayList();
        }
        _declaredNamespaces.add(uri);
    }

    Object getComponent() {
        return _component;
    }

    Name[] getDeclaredNamespaces() {
        if (_declaredNamespaces == null) {
            // Returns null only if nothing was ever added or removed. After an add and a matching
            // remove, it returns an empty array.
            return null;
        } else {
            Name[] uris = new Name[_declaredNamespaces.size()];
            _declaredNamespaces.toArray(uris);
            return uris;
        }
    }

    /**
     * List.remove drops only the first equal entry, so a namespace added twice needs two removals.
     */
    void removeDeclaredNamespaces(Name uri) {
        if (_declaredNamespaces == null) {
            _declaredNamespaces = new ArrayList();
        }
        _declaredNamespaces.remove(uri);
    }
}
