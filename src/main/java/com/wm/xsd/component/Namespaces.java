/*
 * Maps namespace URIs to prefixes and keeps every prefix unique. The constructor reserves xml and
 * xsd for their standard namespaces. put never rebinds a URI that is already present, and it
 * resolves a prefix clash by appending a number. The taken prefixes are tracked in a separate list
 * that put and remove keep in step with the map.
 */
package com.wm.xsd.component;

import com.wm.util.Name;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Namespaces implements Cloneable {

    /**
     * Mirrors the values of _uriPrefixPairs; uniqueness checks in put search this list.
     */
    private List _prefixes = new ArrayList();
    private Map _uriPrefixPairs = new HashMap();

    private static final Name DEFAULT_PREFIX = Name.create("ns");
    private static final Name XML = Name.create("xml");
    private static final Name XSD = Name.create("xsd");
    private static final Name XML_NAMESPACE =
            Name.create("http://www.w3.org/XML/1998/namespace");
    private static final Name XML_SCHEMA_NAMESPACE =
            Name.create("http://www.w3.org/2001/XMLSchema");

    /**
     * After seeding, a request for prefix xsd on another URI is given xsd2.
     */
    Namespaces() {
        put(XML_NAMESPACE, XML);
        put(XML_SCHEMA_NAMESPACE, XSD);
    }

    /**
     * Copies the list and the map, so puts and removes on the copy leave the original unchanged,
     * while the Name objects themselves are shared.
     */
    public Object clone() {
        Namespaces copy = null;
        try {
            copy = (Namespaces)super.clone();
            copy._prefixes = (List)((ArrayList)_prefixes).clone();
            copy._uriPrefixPairs = (Map)((HashMap)_uriPrefixPairs).clone();
        }
        catch (CloneNotSupportedException ex) {
          // ignore
        }
        return copy;
    }
    
    public boolean contains(Name uri) {
        return _uriPrefixPairs.containsKey(uri); 
    }

    public Name getPrefix(Name uri) {
        if (uri == null) {
            return null;
        }
        return (Name)_uriPrefixPairs.get(uri);
    }

    public static void main(String[] args) {
        Namespaces ns = XSComponentFactory.createNamespaces();
        Namespaces ns2 = (Namespaces)ns.clone();
        System.out.println(ns2);
    }

    /**
     * Returns the existing prefix when the URI is already mapped. For a new URI the map had no
     * previous value, so the result is null, and the chosen prefix must be read with getPrefix.
     * For example, a request for ns when ns and ns2 are taken stores ns3.
     */
    public Name put(Name uri, Name prefix) {
        if (uri == null) {
            return null;
        }

        if (_uriPrefixPairs.containsKey(uri)) {
            return (Name)_uriPrefixPairs.get(uri);
        }

        Name candidatePrefix = prefix;
        // A null prefix falls back to ns, and then goes through the same clash check.
        if (candidatePrefix == null) {
            candidatePrefix = DEFAULT_PREFIX;
        }
        Name givenPrefix = candidatePrefix;

        if (_prefixes.contains(candidatePrefix)) {
            int suffix = 2;
            candidatePrefix = Name.create(givenPrefix.toString() + suffix);
            while (_prefixes.contains(candidatePrefix)) {
                suffix++;
                candidatePrefix = Name.create(givenPrefix.toString() + suffix);
            }
        }

        _prefixes.add(candidatePrefix);
        return (Name)_uriPrefixPairs.put(uri, candidatePrefix);
    }

    public Name remove(Name uri) {
        if (uri == null) {
            return null;
        }

        // For an unmapped URI the prefix is null, and the method returns null with nothing
        // changed.
        Name prefix = getPrefix(uri);
        _prefixes.remove(prefix);
        return (Name)_uriPrefixPairs.remove(uri);
    }

    public String toString() {
        return _uriPrefixPairs.toString();
    }
}
