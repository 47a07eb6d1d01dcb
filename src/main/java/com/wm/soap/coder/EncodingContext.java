/*
 * Holds the mutable state of one encoding pass: a stack of open tags, the namespace prefixes now
 * declared, counters for generated prefixes and object ids, indentation padding and the active
 * style encoder. Callers push a tag before encoding an element and pop it afterwards. A prefix
 * created while a tag is on top is tied to that tag, so popping the tag withdraws the declaration
 * and caches the prefix for later reuse. The current style encoder follows pushEncodingStyle and
 * popEncodingStyle. Encoding type names are built under the nominated URI and can be cached per
 * object id.
 */
package com.wm.soap.coder;

import com.wm.lang.ns.NSName;
import com.wm.util.Name;
import com.wm.util.OIDTable;
import com.wm.util.QName;
import com.wm.util.TypeName;

import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;

class EncodingContext extends Context {
    /**
     * Indentation depth, starting at 4 and changed only through incrementPadding and
     * decrementPadding.
     */
    private int _padding = 4;
    private boolean _makeItPretty;
    /**
     * Counter for generated object ids, so the first createOID yields "id1".
     */
    private int _nextID = 1;
    /**
     * One TagInfo per open element, each able to remember the namespace declared under it.
     */
    private Stack _tags;
    /**
     * Maps each uri to its prefix for declarations now in force; getNamespacePrefix reads only
     * this table.
     */
    private Hashtable _namespaceDecls;
    /**
     * Prefixes of declarations already withdrawn by popTag, so a uri declared again gets its
     * earlier prefix instead of a new number.
     */
    private Hashtable _cachedNamespaceDecls;
    private StyleEncoder _currentStyleEncoder;
    private int _nextPrefix = 1;
    private OIDTable _encodingTypeNameCache;
    /**
     * One set handed to every TypeName call, so all type names made in this context share a pool.
     */
    private HashSet _encodingTypeNamePool;
    private Name _nominatedURI;

    EncodingContext() {
        _tags = new Stack();
        _namespaceDecls = new Hashtable(11);
        _cachedNamespaceDecls = new Hashtable(11);
        _encodingTypeNameCache = new OIDTable();
        _encodingTypeNamePool = new HashSet(11);
    }


    void addEncodingTypeName(Object id, QName encodingTypeName) {
        _encodingTypeNameCache.put(id, encodingTypeName);
    }

    void addNamespaceDeclaration(Name uri, Name prefix) {
        _namespaceDecls.put(uri, prefix);
    }

    QName createEncodingTypeName(NSName documentTypeName) {
        String nodeName = documentTypeName.getNodeName().toString();
        // Without a nominated URI the name is built with a null namespace;
        // generateEncodingTypeName reports which case applies.
        String uri = _nominatedURI != null ? _nominatedURI.toString() : null;
        return TypeName.create(uri, nodeName, _encodingTypeNamePool);
    }


    QName createEncodingTypeName(QName id) {
        if (id == null) return null;
        String uri = _nominatedURI != null ? _nominatedURI.toString() : null;
        return TypeName.create2(uri, id.getNCName(), _encodingTypeNamePool);
    }


    QName createEncodingTypeName(String tag) {
        String uri = _nominatedURI != null ? _nominatedURI.toString() : null;
        return TypeName.create(uri, tag, _encodingTypeNamePool);
    }

    String createNamespacePrefix(Name uri) {
        Name prefix = (Name) _cachedNamespaceDecls.get(uri);
        // A new uri gets the next generated prefix: "sc1", then "sc2". A uri retired by popTag
        // reuses its cached prefix and the counter does not move.
        if (prefix == null) {
            prefix = Name.create(new StringBuffer("sc").append(Integer.toString(_nextPrefix++)).toString());
        }
        addNamespaceDeclaration(uri, prefix);
        try {
            // Ties the uri to the top tag so popTag can withdraw it; a tag holds one uri, so a
            // second call under the same tag replaces it. With no open tag the exception is
            // swallowed and the declaration stays until removeNamespaceDeclaration.
            TagInfo tagInfo = (TagInfo) _tags.peek();
            tagInfo.declaredNamespace = uri;

        } catch (EmptyStackException ignored) {
        }
        return prefix.toString();
    }

    Name createOID(Object o) {
        Name oid = Name.create(new StringBuffer("id").append(_nextID++).toString());
        // The superclass table is created on first use.
        if (_OIDs == null) _OIDs = new OIDTable();
        _OIDs.put(o, oid);
        return oid;
    }

    void decrementPadding() {
        _padding--;
    }

    boolean generateEncodingTypeName() {
        return _nominatedURI != null;
    }

    QName getEncodingTypeName(Object id) {
        return (QName) _encodingTypeNameCache.get(id);
    }

    String getNamespacePrefix(Name uri) {
        Name prefix = (Name) _namespaceDecls.get(uri);
        return prefix != null ? prefix.toString() : null;
    }

    Name getOID(Object o) {
        // Before any createOID there is no table, so the lookup answers null.
        if (_OIDs == null) return null;
        return (Name) _OIDs.get(o);
    }

    int getPadding() {
        return _padding;
    }

    StyleEncoder getStyleEncoder() {
        return _currentStyleEncoder;
    }

    StyleEncoder getStyleEncoder(Name encodingStyle) {
        if (_stylists == null) return null;
        return (StyleEncoder) _stylists.get(encodingStyle);
    }

    void incrementPadding() {
        _padding++;
    }

    boolean makeItPretty() {
        return _makeItPretty;
    }

    void popEncodingStyle() {
        super.popEncodingStyle();
        // After the pop the current encoder follows the new top style, or becomes null once no
        // style is left.
        if (!_encodingStyles.isEmpty()) {
            _currentStyleEncoder = getStyleEncoder(getEncodingStyle());
        } else {
            _currentStyleEncoder = null;
        }
    }

    String popTag() {
        // Popping an empty stack throws EmptyStackException, so each popTag needs a matching
        // pushTag.
        TagInfo tagInfo = (TagInfo) _tags.pop();
        if (tagInfo.declaredNamespace != null) {
            // The declaration goes out of scope with its tag; its prefix moves to the cache for
            // reuse by createNamespacePrefix.
            Name prefix = (Name) _namespaceDecls.get(tagInfo.declaredNamespace);
            _namespaceDecls.remove(tagInfo.declaredNamespace);
            _cachedNamespaceDecls.put(tagInfo.declaredNamespace, prefix);
        }
        return tagInfo.tag;
    }

    void pushEncodingStyle(Name encodingStyle) {
        super.pushEncodingStyle(encodingStyle);
        // Null when no encoder was registered for this style.
        _currentStyleEncoder = getStyleEncoder(encodingStyle);
    }

    void pushTag(String tag) {
        TagInfo tagInfo = new TagInfo(tag);
        _tags.push(tagInfo);
    }

    StyleEncoder putStyleEncoder(Name encodingStyle, StyleEncoder styleEncoder) {
        if (_stylists == null) _stylists = new Hashtable();
        // Returns the encoder registered before for the style, or null.
        return (StyleEncoder) _stylists.put(encodingStyle, styleEncoder);
    }

    void removeNamespaceDeclaration(Name uri) {
        _namespaceDecls.remove(uri);
    }

    void removeOID(Object o) {
        _OIDs.remove(o);
        // Steps the id counter back one: if createOID gave "id3" and removeOID then runs, the next
        // createOID gives "id3" again.
        _nextID--;
    }

    void setMakeItPretty(boolean makeItPretty) {
        _makeItPretty = makeItPretty;
    }

    void setNominatedURI(Name uri) {
        _nominatedURI = uri;
    }
}
