/*
 * Resolves the namespace of the definition being translated from its prefix, and records the
 * prefix and namespace in the workspace. Subclasses call it before doing their own translation.
 * The prefix mappings and default namespace it reads must already be in the workspace.
 */
package com.wm.lang.schema.gen;

import com.wm.lang.schema.gen.resources.GenMessageBundle;
import com.wm.lang.xml.AttributeDef;
import com.wm.lang.xml.ContentParticleName;
import com.wm.lang.xml.ElementDef;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;

abstract class QNameExp extends Expression {
	
	/**
	 * Selects which definition class the prefix is read from.
	 */
	int _expressionType;
	
	/*package*/ QNameExp(int type) {
		_expressionType = type;
	}

	/**
	 * @return the expression type.
	 */
	/*package*/ final int getType() {
		return _expressionType;
	}
    
	/**
	 * Processes the current definition in order to determine a namespace in scope. 
	 * @param definition the DTD representation of a definition.
	 * @param workspace the current workspace.
	 */
	/*package*/ void translate(Object definition, CompilerWorkspace workspace) {

		Name prefix = null;

        // Only the element, attribute and content-particle-name types read a prefix; any other
        // type leaves it null and falls back to the default namespace.
        switch (_expressionType) {
		case ELEMENT_DEFINITION_EXPRESSION : {
			prefix = ((ElementDef)definition).getNSPrefix();
			break;
			}

		case ATTRIBUTE_DEFINITION_EXPRESSION : {
			prefix = ((AttributeDef)definition).getNSPrefix();
			break;
			}

		case CONTENT_PARTICLE_NAME_EXPRESSION : {
			prefix = ((ContentParticleName)definition).getNSPrefix();
			break;
			}
		}
			
		if (prefix == null) {
			workspace.hasPrefix = false;
			workspace.currentPrefix = null;
			// Unprefixed names take the default namespace, or null when none is set.
			workspace.currentNS = ((workspace.defaultNS != null) ? workspace.defaultNS : null);
		} else {
			workspace.hasPrefix = true;
			workspace.currentPrefix = prefix.toString();
			workspace.currentNS = (String)workspace.prefixURIPairs.get(workspace.currentPrefix);
			// An undeclared prefix adds warning DTDC-002 and leaves currentNS null, and
			// translation continues without a namespace.
			if (workspace.currentNS == null) {
				workspace.addWarning(null,
                                     "DTDC-002",
                                     new LocalizedMessage(
									GenMessageBundle.class,
									GenMessageBundle.MESSAGE_MISSING_NSDECLARATION,
									"",
									workspace.currentPrefix));
			}
		}
	}

}
