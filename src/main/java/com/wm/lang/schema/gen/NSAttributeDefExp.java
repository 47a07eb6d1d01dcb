package com.wm.lang.schema.gen;

import com.wm.lang.xml.AttributeDef;

/**
 * A namespace declaration among an element's attribute definitions: xmlns:p gives prefix p
 * its namespace for the whole DTD, a bare xmlns the default namespace of its element.
 */
class NSAttributeDefExp extends Expression {

	NSAttributeDefExp() {
	}

	void collectNSDecls(Object definition, CompilerWorkspace workspace) {
		AttributeDef def = (AttributeDef)definition;
		if (def.getNSPrefix() != null && def.getDefaultValue() != null)
			workspace.prefixURIPairs.put(def.getLocalName().toString(), def.getDefaultValue());
	}

	void translate(Object definition, CompilerWorkspace workspace) {
		AttributeDef def = (AttributeDef)definition;
		if (def.getNSPrefix() == null)
			workspace.defaultNS = def.getDefaultValue();
	}
}
