package com.wm.xsd.component;

import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>XSList</code> is a lightweight component keeper. Adding a component
 * under a name already present replaces the previous component, so no two
 * components share the same name.
 */

class XSList {

	private List _names = new ArrayList();
	private List _components = new ArrayList();

	/**
	 * Null names are ignored. An equal name replaces the entry in place, keeping its position,
	 * while new names are appended. Both lists stay index-aligned.
	 */
	protected void add(Object name, XSComponent component) {
		if (name == null) return;
		int index = _names.indexOf(name);
		if (index > -1) {
			// Stores the new name object, which is equal to the old one.
			_names.set(index, name);
			_components.set(index, component);
		} else {
			_names.add(name);
			_components.add(component);
		}
	}

	boolean contains(Object name) {
		if (name == null) return false;
		return _names.contains(name);
	}

	/**
	 * Answers the component stored under the given <code>QName</code>.
	 * This method only searches the receiver's direct components, it does
	 * not dig into sub-components of those components.
	 */

	XSComponent get(QName name) {
		if (name == null) return null;
		int index = _names.indexOf(name);
		if (index > -1) {
			return (XSComponent)_components.get(index);
		}
		return null;
	}

	void remove(QName name) {
		if (name == null) return;
		int index = _names.indexOf(name);
		if (index > -1) {
			// Removing at the same index from both lists keeps them aligned.
			_names.remove(index);
			_components.remove(index);
		}
	}

	int size() {
		return _components.size();
	}

	/**
	 * Returns only the components, in insertion order, without their names.
	 */
	Object[] toArray(Object[] a) {
		return _components.toArray(a);
	}
}
