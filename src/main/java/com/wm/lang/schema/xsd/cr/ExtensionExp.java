/*
 * Translates an XSD extension element. While a complex type is being created, the base type is
 * resolved into one Space and the extension's own particles into another. Their models, elements,
 * attributes and type hierarchy are then merged into the parent Space, base entries first.
 * Attribute wildcards from both sides are merged by applyExtension, which uses the ACTION table,
 * indexed by the two wildcards' qualifiers, to choose a union, an equality check or an emptied URI
 * set. In any other workspace state the call goes to translateS.
 */
package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.Any;
import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.Sequence;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

public class ExtensionExp extends Expression {

    /** Attribute extension action symbols */
    final static int ANY = 0, PLUS = 1, PASS_IF_1 = 2,
        PASS_IF_2 = 3, PASS_IF_3 = 4;
    // indexed by base qualifier, then derived qualifier
    final static int[][] ACTION = {
        {ANY,   ANY,       ANY      },
        {ANY,   PASS_IF_1, PASS_IF_2},
        {ANY,   PASS_IF_3, PLUS     }
    };

    /**
     * Mutates the base wildcard's Any model in place and reads the derived one; only PASS_IF_3 can
     * replace the base model with the derived model.
     */
    void applyExtension(AnyAttribute base, AnyAttribute derived, ElementNode node, XSDWorkspace workspace, String baseIdentifier) throws WMDocumentException {
	    Any ba = base.getModel();
	    Any da = derived.getModel();
	    int b = ba.getQualifier();		
        int d = da.getQualifier();				
        HashSet baseHS = ba.getURIs();
        HashSet extHS = da.getURIs();

                Iterator iter = null;		
		// keep the base process contents in case they must be restored
		int baseProcessContent = ba.getProcessContents();
		// The derived processContents and qualifier are copied onto the base before the switch,
		// and only PASS_IF_2 restores both.
		ba.setProcessContents(da.getProcessContents());                
                ba.setQualifier(d);
                
		switch (ACTION[b][d]) {
			// result of the intersection is empty
			case ANY :
                            {
				// A qualifier of 0 on either side leaves an empty URI set with qualifier 0.
				ba.setURIs(new HashSet());
				ba.setQualifier(0);
                            }
			break;
			// result is the union of both URI sets
			case PLUS :
                            {
                            // Each extension URI is added into the base set, so base {a} and
                            // extension {b} give {a, b}.
                            iter =  extHS.iterator();
                                int count = 0;
                                while (iter.hasNext()) {
                                    baseHS.add(iter.next());
                                    count++;
                                }
                                ba.setURIs(baseHS);
                            }
			break;
			// both URI sets must be equal, otherwise report an error
			case PASS_IF_1 :
                            {
				// An error is added for each extension URI missing from the base set, so base {a,
				// b} against {a, c} yields one XSDC-015, while matching sets keep the base URIs.
				Object[] keys = extHS.toArray();
				if (baseHS.size() == extHS.size()) {
					for (int i = 0; i < keys.length; i++) {
						if (baseHS.contains(keys[i]) == false) {
                                                    workspace.addError(baseIdentifier, getSource(node),
                                                                    "XSDC-015",
                                                                    new LocalizedMessage(XSDCompilerMessageBundle.class,
                                                                            XSDCompilerMessageBundle.MESSAGE_INVALID_ATTRIBUTE_WILDCARD_EXTENSION, null));                                                    
						}    
					}
				}
				// the sets differ in size
				else {
                                    workspace.addError(baseIdentifier, getSource(node),
                                                    "XSDC-015",
                                                    new LocalizedMessage(XSDCompilerMessageBundle.class,
                                                            XSDCompilerMessageBundle.MESSAGE_INVALID_ATTRIBUTE_WILDCARD_EXTENSION, null));                                                    
				}                                
                            }
			break;
			case PASS_IF_2 :
                            {
				// check to see if intersection would be empty
				Object[] keys = extHS.toArray();
				// Base qualifier 1 with derived 2: any shared URI empties the set, and in every
				// case processContents and the qualifier are then set back to the base values.
				for (int i = 0; i < keys.length; i++) {
					if (baseHS.contains(keys[i])) {
						ba.setURIs(new HashSet());
						ba.setQualifier(0);
						break;
					}
				}
				ba.setProcessContents(baseProcessContent);
				ba.setQualifier(b);
                            }
			break;
			case PASS_IF_3 :
                            {        
				// check to see if intersection would be empty
				Object[] keys = baseHS.toArray();				
				boolean found = false;
				// Base qualifier 2 with derived 1: a shared URI empties the set with qualifier 0;
				// with none shared, the base wildcard takes the derived Any model whole, dropping
				// the changes made to ba above.
				for (int i = 0; i < keys.length; i++) {
					if (extHS.contains(keys[i])) {
						ba.setURIs(new HashSet());
                                            ba.setQualifier(0);
                                            found = true;
                                            break;
					}
				}
				if (found == false) {
					base.setModel(da);
				}
                            }
			break;
			default:
			break;
		}																	
	}         

    private void processBaseDefinition(String base, ElementNode node, XSDWorkspace workspace, Space localSpace, String baseIdentifier) throws WMDocumentException {
		QName name = computeQName(base, node, workspace, baseIdentifier);
		Type type = (Type) workspace.types.get(name);
		// A base with abstraction type 1 or a built-in name becomes a datatype reference, which is
		// the space's type, and is recorded in the type hierarchy.
		if ((type != null && type.getAbstractionType() == 1)
			|| BuiltIns.current().containsKey(name)) {
                    Name nsuri = node.getNamespaceUri();
                    localSpace.put(DatatypeFactory.createReference(nsuri, name));
                    localSpace.typeHeirarchy.add(name);
		}
		else if (type != null && type.getAbstractionType() == 2) {
                    ElementNode nd = type.getDefinition();
                    // The base definition is made the current node only while its children are
                    // translated into the space, and it is popped before the hierarchy is updated.
                    workspace.pushCurrent(nd);
                    super.translate(nd, workspace, localSpace, baseIdentifier);
                    // set localspace mixed indicator
                    localSpace.mixed = retrieveMixed(nd);
                    workspace.popCurrent();
                    localSpace.typeHeirarchy.add(name);
		}
		else {
		    // A base that cannot be resolved adds an XSDC-005 error and leaves the space and
		    // hierarchy unchanged.
		    workspace.addError(baseIdentifier, getSource(node),
			"XSDC-005", new LocalizedMessage(XSDCompilerMessageBundle.class,
			    XSDCompilerMessageBundle.MESSAGE_MISSING_BASE_TYPE_DEFINITION, null));
		}
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier) throws WMDocumentException {        
         if (workspace.isCreatingComplexType()) 
            translateC(node, workspace, parentSpace, baseIdentifier);        
        else
            translateS(node, workspace, parentSpace, baseIdentifier);
    }
    
    private void translateC(ElementNode nd, XSDWorkspace workspace, Space localSpace, String baseid) throws WMDocumentException {
        String base = nd.getAttributeValue(null, BASE);
        // Separate spaces keep base and extension particles apart so that base entries can be
        // placed first in the merged result.
        Space localS = new Space();
        Space baseS = new Space();
        if (base != null) { // complexType/extension[@base]
            processBaseDefinition(base, nd, workspace, baseS, baseid);
        }
        // process rest of the particles
        super.translate(nd, workspace, localS, baseid);                
        // The base's mixed flag is passed up only when the extension adds no elements of its own.
        if (localS.elements.isEmpty() && !baseS.elements.isEmpty()) {
            localSpace.mixed = baseS.mixed;
        }
        // SPECIAL COMPLEXTYPE (BASE) MODEL HANDLING
        // If localS has elements then create a sequence and add
        // models from both baseS and localS into the sequence.
        if (!localS.elements.isEmpty() && !localS.elements.isEmpty()) {
            // Base and extension models go into one sequence, base first, so ComplexTypeExp, which
            // uses only the first model, sees both.
            Sequence sm = Sequence.createSequence(1, 1);
            // add models from baseS into new sequence        
            int lim = baseS.models.size();
            for (int i=0; i<lim; i++) {
                sm.addModel((Model) baseS.models.elementAt(i));
            }
            // add models from localS into new sequence
            lim = localS.models.size();
            for (int i=0; i<lim; i++) {
                sm.addModel((Model) localS.models.elementAt(i));
            }
            localSpace.models.addElement(sm);
        }
        // Otherwise copy all the models over to localSpace.
        else {
            // Without a merged sequence, the models are still appended base first.
            copy(baseS.models, localSpace.models);
            copy(localS.models, localSpace.models);
        }
        copy(baseS.elements, localSpace.elements);
        copy(localS.elements, localSpace.elements);

        Vector indAtt = localS.attributes;
        Vector baseAtt = baseS.attributes;
        AnyAttribute indAny = null, baseAny = null;
        // Any anyAttribute is pulled out of both lists so that at most one merged wildcard reaches
        // the parent; lookup gives a negative index when none exists.
        int idx = lookup(indAtt, Expression.ANY_ATTRIBUTE);
        if (idx >= 0) {
            indAny = (AnyAttribute) indAtt.elementAt(idx);
            indAtt.removeElementAt(idx);
        }                   
        idx = lookup(baseAtt, Expression.ANY_ATTRIBUTE);
        if (idx >= 0) {
            baseAny = (AnyAttribute) baseAtt.elementAt(idx);
            baseAtt.removeElementAt(idx);
        }
        if (indAny != null && baseAny == null) {
            indAtt.addElement(indAny);
        }
        if (indAny == null && baseAny != null) {
            baseAtt.addElement(baseAny);
        }
        if (indAny != null && baseAny != null) {
            // When both sides declare a wildcard, the merged result lives in the base wildcard and
            // the extension's wildcard is dropped.
            applyExtension(baseAny, indAny, nd, workspace, baseid);
            baseAtt.addElement(baseAny);
        }
		
        // Base attributes come before the extension's in the parent space.
        copy(baseAtt, localSpace.attributes);
        copy(indAtt, localSpace.attributes);        
        copy(baseS.typeHeirarchy, localSpace.typeHeirarchy);
        // The parent's type becomes whatever the base space holds, which is a simple reference
        // when the base is simple or built-in.
        localSpace.put(baseS.getType());
    }
    
    private void translateS(ElementNode nd, XSDWorkspace workspace, Space localSpace, String baseid) throws WMDocumentException {
    }
}
