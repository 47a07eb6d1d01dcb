/*
 * Pairs a qualified type name with its defining element node and a mutable integer abstraction
 * kind. The kind stays 0 until setAbstractionType is called, and instances come only from the
 * static create factory.
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

public class Type {
	QName _name;
	ElementNode _def;
	int _type;

	private Type(QName name, ElementNode def) {
		_name = name;
		_def = def;
	}

	public static final Type create(QName name, ElementNode def) {
		return new Type(name, def);
	}

	public int getAbstractionType() {
		return _type;
	}

	public ElementNode getDefinition() {
		return _def;
	}
	
	public QName getName() {
		return _name;
	}
	
	public void setAbstractionType(int type) {
		_type = type;
	}
}
