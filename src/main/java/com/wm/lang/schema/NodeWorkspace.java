/*
 * Holds per-element state for node validation. NodeValidator sets childNames, tNodes and the
 * current node before a declaration validates that node, then clears those arrays and attrNames. A
 * bookmark lets the errors recorded after it be copied out.
 */
package com.wm.lang.schema;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.TextNode;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;
import java.util.Stack;

public class NodeWorkspace extends ValidationWorkspace {
    Stack stack;
    int augmentationType;
    int pathNameType;
    Document node;
    ElementNode currentNode;
    QName[] childNames;
    TextNode[] tNodes;
    QName[] attrNames;
    int ip;

    static final String ATTRIBUTE_PREFIX = "@";

    /**
     * Verbose trace text. NodeValidator puts its contents in the result only when verbose is on.
     */
    StringBuffer sb = new StringBuffer();
    int _start;
    public NodeWorkspace() {
        stack = new Stack();
        _workspaceType = 2;
        ip = -1;
    }

    public NodeWorkspace(ElementNode node) {
        this();
    }

    public NodeWorkspace(ElementNode node, Locale aLocale) {
        this(node);
        setLocale(aLocale);
    }

    void bookmark() {
        _start = _errors.size();
    }

    public ElementNode getCurrentNode() {
        return currentNode;
    }

    public Document getDocument() {
        return node;
    }

    /**
     * Copies errors from index _start up to _noofErrors, so _start 3 and _noofErrors 5 give
     * entries 3 and 4; returns null when that range is empty.
     */
    Values[] retrieveErrorSnapshot() {
        int length = _noofErrors - _start;

        if(length > 0) {
            Values[] values = new Values[length];

            for(int i = 0, j = _start; i < length && j < _noofErrors; i++, j++) {
                values[i] = (Values)_errors.elementAt(j);
            }

            return values;
        }

	return null;
    }

    public void setCurrentNode(ElementNode currentNode) {
        this.currentNode = currentNode;
    }
}
