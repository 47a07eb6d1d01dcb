/*
 * Holds one schema's target namespace and four separate collections: imports, attribute
 * declarations, element declarations and type definitions. The add, contains, get and remove
 * methods each go to the collection for their kind, and the collections are keyed by QName, or by
 * Name for imports. As the graph's root, the schema exposes all four collections through edges()
 * in a fixed order, and it reports itself as non-terminal even when it is empty.
 */
package com.wm.xsd.component;

import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>XSSchema</code> represents an XML Schema. It is also
 * the root node of a WAPM XML Schema component graph.
 */
public class XSSchema extends XSComponent
    implements XSNonTerminal {

    private String _targetNamespace;
    private XSImports _imports;
    private XSComponents _attributes;
    private XSComponents _elements;
    private XSComponents _types;

    // Package-private.
    // ////////////////////////////////////////////////////////////////

    XSSchema(String namespace) {
        // All four collections start empty, so a new schema reports isEmpty() as true and edges()
        // returns a zero-length array until something is added.
        _targetNamespace = namespace;
        _imports = new XSImports();
        _attributes = new XSComponents();
        _elements = new XSComponents();
        _types = new XSComponents();
    }

    // Public.
    // ////////////////////////////////////////////////////////////////

    public void addAttributeDeclaration(XSAttribute decl) {
        _attributes.add(decl);
    }

    public void addElementDeclaration(XSElement element) {
        _elements.add(element);
    }

    public void addImport(XSImport impor) {
        _imports.add(impor);
    }

    public void addTypeDefinition(XSTypeDefinition type) {
        _types.add(type);
    }

    /**
     * Each call fills a new array sized to the current count, so the result is a snapshot taken at
     * the time of the call.
     */
    public XSAttribute[] attributeDeclarations() {
        XSAttribute[] attrs = new XSAttribute[_attributes.size()];
        _attributes.toArray(attrs);
        return attrs;
    }

    public boolean containsAttributeDeclaration(QName name) {
        return _attributes.contains(name);
    }

    public boolean containsElementDeclaration(QName name) {
        return _elements.contains(name);
    }

    public boolean containsImport(Name namespace) {
        return _imports.contains(namespace);
    }

    public boolean containsTypeDefinition(QName name) {
        return _types.contains(name);
    }

    /**
     * Children are gathered in a fixed order: imports, then attributes, then elements, then types.
     * For example, 1 import, 2 elements and 3 types yield 6 edges, with the import at index 0, the
     * elements at 1–2 and the types at 3–5.
     */
    public XSNode[] edges() {
        List c = new ArrayList();
        Object[] components;
        components = imports();
        for (int i = 0; i < components.length; i++) {
            c.add(components[i]);
        }
        components = attributeDeclarations();
        for (int i = 0; i < components.length; i++) {
            c.add(components[i]);
        }
        components = elementDeclarations();
        for (int i = 0; i < components.length; i++) {
            c.add(components[i]);
        }
        components = typeDefinitions();
        for (int i = 0; i < components.length; i++) {
            c.add(components[i]);
        }
        XSNode[] edges = new XSNode[c.size()];
        c.toArray(edges);
        return edges;
    }

    public XSElement[] elementDeclarations() {
        XSElement[] elems = new XSElement[_elements.size()];
        _elements.toArray(elems);
        return elems;
    }

    public String getTargetNamespace() {
        return _targetNamespace;
    }

    /**
     * The cast holds because addTypeDefinition is the only way this class puts entries into
     * _types.
     */
    public XSTypeDefinition getTypeDefinition(QName type) {
        return (XSTypeDefinition) _types.get(type);
    }

    public XSImport[] imports() {
        XSImport[] imports = new XSImport[_imports.size()];
        _imports.toArray(imports);
        return imports;
    }

    /**
     * The target namespace is not checked, so a schema with a namespace but no components still
     * counts as empty.
     */
    public boolean isEmpty() {
        return _imports.size()    == 0
            && _attributes.size() == 0
            && _elements.size()   == 0
            && _types.size()      == 0;
    }

    /**
     * This returns false even for an empty schema, in which case edges() yields an empty array.
     */
    public boolean isTerminal() {
        return false;
    }

    /**
     * Once removed, the type no longer shows up in typeDefinitions(), edges() or
     * containsTypeDefinition().
     */
    public void removeTypeDefinition(QName name) {
        _types.remove(name);
    }

    public XSTypeDefinition[] typeDefinitions() {
        XSTypeDefinition[] types = new XSTypeDefinition[_types.size()];
        _types.toArray(types);
        return types;
    }

}
