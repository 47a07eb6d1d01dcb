/*
 * Pairs a WSDL component's QName with the XML element node it came from; the workspace's symbol
 * vectors hold these, and its symbol getters return them as arrays.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

class SymbolComponent {

    QName _qname;
    ElementNode _eNode;

    private SymbolComponent(QName qname, ElementNode enode) {

        _qname = qname;
        _eNode = enode;
    }
    
    static SymbolComponent create(QName qname, ElementNode enode) {

        return new SymbolComponent(qname, enode);
    }

    public ElementNode getElementNode() {

        return _eNode;
    }

    public QName getQName() {
    	
        return _qname;
    }
}
