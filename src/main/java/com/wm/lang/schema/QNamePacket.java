/*
 * Ties a child element's QName to its node, its resolved declaration and its wildcard match data.
 * NodeValidator puts the packets into the QName array that is checked against the content model,
 * then walks the same packets to recurse into each child with the stored declaration.
 */
package com.wm.lang.schema;

import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;
import com.wm.util.QNameComparable;

class QNamePacket extends QName implements QNameComparable {
    QName _name;
    ElementNode _node;
    WmElement _elementDecl;
    boolean _matchedByAny;
    int _processContents;

    QNamePacket(QName name, ElementNode node, WmElement wm) {
        _name = name;
	_node = node;
        _elementDecl = wm;
    }

    static final QNamePacket createPacket(QName name, ElementNode node) {
        return new QNamePacket(name, node, null);
    }

    public String createString()
    {
        StringBuffer buf = new StringBuffer();
	buf.append(getQName());
	buf.append(": decl=");
	buf.append(_elementDecl != null ? "present" : "absent");
	buf.append(" matched by any=");
	buf.append(_matchedByAny);
	buf.append(" processContents=");
	// 0 prints strict and 2 prints lax; any other value, including the 1 that NodeValidator treats
	// as skip, prints skip.
	if(_processContents == 0) {
	buf.append("strict");
	} else if(_processContents == 2) {
	buf.append("lax");
	} else {
	buf.append("skip");
	}
        return buf.toString();
    }

    /**
     * The identity check against the wrapped QName lets a packet equal the very name it carries;
     * other cases fall back to QName equality.
     */
    public boolean equals(Object obj) {
        // Short circuit if they refer to the same object
        if (this == obj) return true;

        // Short circuit if the other object is the wrapped QName itself
        if (getQName() == obj) return true;

        // Compare the contents
        return super.equals(obj);
    }

    WmElement getElementDeclaration() {
        return _elementDecl;
    }

    ElementNode getElementNode() {
        return _node;
    }

    public String getNCName() {
        return _name.getNCName();
    }

    public String getNamespace() {
        return _name.getNamespace();
    }

    int getProcessContents() {
	return _processContents;
    }

    public QName getQName() {
        return _name;
    }

    public int hashCode() {
        return _name.hashCode();
    }

    boolean isMatchedByAny()
    {
	return(_matchedByAny);
    }

    public void setElementDeclaration(WmElement elementDecl) {
	_elementDecl = elementDecl;
    }

    void setMatchedByAny(boolean matchedByAny)
    {
	_matchedByAny = matchedByAny;
    }

    void setProcessContents(int processContents)
    {
	_processContents = processContents;
    }

    /**
     * Called when a substitution group member matches: the name becomes the group head, while the
     * node stays the actual child.
     */
    public void setQName(QName name) {
        _name = name;
    }
}
