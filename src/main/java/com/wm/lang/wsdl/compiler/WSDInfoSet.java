package com.wm.lang.wsdl.compiler;

import com.wm.lang.xml.ElementNode;
import com.wm.util.Name;

/**
 * Holds one WSDL document being compiled: its definitions element and the target namespace read
 * from it. The workspace keeps these on a stack, and the innermost answers getTargetNamespace.
 */
public class WSDInfoSet {

    static final Name TARGET_NAMESPACE = Name.create("targetNamespace");

    ElementNode _definitions;
    String _targetNS;

    public WSDInfoSet(ElementNode definitions) {

        _definitions = definitions;
        _targetNS = definitions.getAttributeValue(null, TARGET_NAMESPACE);
    }

    public ElementNode getDefinitions() {

        return _definitions;
    }

    /**
     * Null when the document has no targetNamespace attribute.
     */
    public String getTargetNS() {

        return _targetNS;
    }
}
