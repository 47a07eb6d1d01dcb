/*
 * Turns one DTD element definition into a schema element. After the superclass resolves the
 * element's namespace, it picks the target schema and settles the content model. It wraps the
 * model, attributes and element references in a complex type when one is needed, then stores the
 * element. The workspace's per-element state is cleared on every exit path, including the early
 * ones.
 */
package com.wm.lang.schema.gen;

import com.wm.lang.schema.Any;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.gen.resources.GenMessageBundle;
import com.wm.lang.xml.ElementDef;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Vector;

/*package*/ class ElementDefExp extends QNameExp {
    
	/**
	 * Creates a new instance of <code>ElementDefExp</code>.
	 *
	 */
	/*package*/ ElementDefExp() {
		// Registers as the element-definition handler, so QNameExp reads the prefix from an
		// ElementDef.
		super(ELEMENT_DEFINITION_EXPRESSION);
	}

	/**
	 * Resets everything gathered for one element, including the default namespace, so none of it
	 * carries into the next element.
	 */
	private void cleanup(CompilerWorkspace workspace) {
		workspace.defaultNS = null;
		workspace.attributes.removeAllElements();
		workspace.elementRefs.removeAllElements();
		workspace.model = null;
	}

	private ComplexType createComplexType(Vector attributes,
                                          Vector elementRefs,
                                          Model model) {
		WmComplexType complexType = null;
		
        /* A model of type 4 without attributes or element references needs no complex type. */
		if ((model.getType() == Model.MODEL_MIXED) && (attributes.size() == 0) && (elementRefs.size() == 0)) {
			// A null result leaves the element without an explicit type.
			return complexType;
		}
		
		complexType = new WmComplexType();
		complexType.setModel(model);

		int size = attributes.size();
		for (int i = 0; i < size; i++) {
			complexType.addAttribute((WmAttribute)attributes.elementAt(i));
		}
		
		size = elementRefs.size();
		for (int i = 0; i < size; i++) {
			complexType.addElement((WmElement)elementRefs.elementAt(i));
		}

		return complexType;
	}

    /**
	 * Translate the DTD representation into XSD via XSchema abstractions
	 * @param definition the DTD representation of an element definition.
	 * @param workspace the current workspace.
     */
	/*package*/ void translate(Object definition, CompilerWorkspace workspace) {

        // Sets workspace.currentNS from the element's prefix; the elementsToBeDefined removal at
        // the end keys on it.
        super.translate(definition, workspace);
        
		Schema schema = workspace.retrieveSchema();
		// Without a schema the element is dropped, and its name stays in elementsToBeDefined if it
		// was queued.
		if (schema == null) {
			cleanup(workspace);
			return;
		}
		
		ElementDef dtdElement = (ElementDef)definition;
        ComplexType ct = null;
		
        try {
            // Content types 0 and 1 replace the model built by processContentParticle; any other
            // content type keeps that model.
            switch (dtdElement.getContentType()) {
            case 0 :
                workspace.model = Model.create(0, 1, 7);
                break;
            case 1 :
                Model m = Model.create(0, -1, 6);
                ((Any)m).setProcessContents(1);
                workspace.model = m;
                break;
            }
        } catch (WMDocumentException wmde) {
			// A failure while building the model drops the element and adds warning DTDC-003 with
			// the parser's localized message.
			workspace.addWarningWithNS(dtdElement.getLocalName().toString(),
										"DTDC-003",
										new LocalizedMessage(
										GenMessageBundle.class,
										GenMessageBundle.MESSAGE_INCORRECT_CONTENTSPEC,
										"",
										wmde.getLocalizedMessage(workspace.locale)));
            cleanup(workspace);
            return;
		}
		
        ct = createComplexType(workspace.attributes,
							   workspace.elementRefs,
							   workspace.model);

		WmElement e = new WmElement(dtdElement.getLocalName().toString());
		if (ct != null) {
			e.setType(ct);
		}
		
		try {
			schema.put(e);
		} catch (TNSException tnse) {
			// A name collision is only a warning; the name is still removed from
			// elementsToBeDefined below.
			workspace.addWarningWithNS(e.getName(),
                                  "DTDC-005",
                                  new LocalizedMessage(
								GenMessageBundle.class,
								GenMessageBundle.MESSAGE_NAME_COLLISION,
								"",
								tnse.getDetailedMessage()));
		}

		// Marks the name as defined in the namespace resolved for this element, so
		// checkForMissingDefinitions no longer warns about it.
		workspace.elementsToBeDefined.remove(QName.create(workspace.currentNS,
										  dtdElement.getLocalName().toString()));
        cleanup(workspace);
	}

}
