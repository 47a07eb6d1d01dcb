package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Locale;
import java.util.Vector;

/**
 * The <code>NodeValidator</code> class validates an XML node as an element. Full validation and Element Information
 * Item (EII) validation  are currently supported.
 */
public class NodeValidator extends Validator {
    NSSchema[] _schemas;

    boolean _nominated;

    /**
     * variable referencing to the entry point node
     */
    ElementNode _node;

    private static final int DO_NOTHING = 1;
    private static final int FROM_NOMINATED_SCHEMA = 2;
    private static final int FROM_RESOLVED_SCHEMA = 3;
    /**
     * Where to look up an element declaration, indexed by
     * (namespace present ? 4 : 0) + (schemas nominated ? 2 : 0) + (namespace resolved ? 1 : 0)
     */
    private static final int[] _retrieveFrom = {
        DO_NOTHING,             // no namespace, no schema nominated
        DO_NOTHING,             // no namespace, no schema nominated, resolved
        FROM_NOMINATED_SCHEMA,  // no namespace, schema nominated
        FROM_NOMINATED_SCHEMA,  // no namespace, schema nominated, resolved
        DO_NOTHING,             // namespace, no schema nominated, not resolved
        FROM_RESOLVED_SCHEMA,   // namespace, no schema nominated, resolved
        DO_NOTHING,             // namespace, schema nominated, not resolved
        FROM_RESOLVED_SCHEMA    // namespace, schema nominated, resolved
    };

    /**
     * Create definition to validate the XML node as an element
     *
     * @param node XML node to be validated
     */
    public NodeValidator(ElementNode node) {
        // Uses an empty Locale and no nominated schemas, so only namespaced elements can get a
        // declaration, through SchemaRegistry.
        this(node, null, new Locale("", ""));
    }

    public NodeValidator(ElementNode node, NSSchema[] schemas) {
        this(node, schemas, new Locale("", ""));
    }

    /**
     * Create definition to validate the XML node as an element against the nominated schemas
     *
     * @param node   XML node to be validated
     */
    public NodeValidator(ElementNode node, NSSchema[] schemas, Locale aLocale) {
	// Only schemas without a target namespace are kept as nominations; namespaced elements are
	// found through SchemaRegistry instead. A null entry in schemas throws NullPointerException.
	if(schemas != null) {
	    Vector nominations = new Vector();
	    for(int i = 0; i < schemas.length; i++) {
		if(schemas[i].getTargetNamespace() == null) nominations.addElement(schemas[i]);
            }

            int count = nominations.size();
            // _schemas stays null when no schema qualifies, for example when every schema carries
            // a target namespace.
            if(count > 0) {
		_schemas = new NSSchema[count];
                nominations.copyInto(_schemas);
	    }

        }

          // True only if at least one no-namespace schema survived the filter. It selects rows 2,
          // 3, 6 and 7 of _retrieveFrom and makes a missing declaration an error.
          _nominated = _schemas != null && _schemas.length > 0;
          _node = node;
          // add the validation workspace
          _workspace = new NodeWorkspace(node, getLocale());
    }

    public boolean getAcceptNil() {
        return true;
    }

    /**
     * Returns the complex type that children are checked against, or null. Without xsi:type this
     * is the declared type when its getType() is 2. With xsi:type, null is returned unless all of
     * these hold: the declared type is a proxy, the xsi:type value resolves to a QName against the
     * node, and the named type exists. The new reference shares the declaration's owner.
     */
    ComplexType retrieveComplexType(WmElement elementDecl, ElementNode node) {
	// the xsi:type value, not yet resolved against the namespaces
	String xsiType =  Util.retrieveXSIType(node);

        // from the element decl
	TypeDef nominatedType = (TypeDef)elementDecl.getType();
	ComplexType elementType = (nominatedType != null && nominatedType.getType() == ContentType.COMPLEX ? (ComplexType)nominatedType : null);

	if(xsiType == null) return elementType;

        if(nominatedType == null || !nominatedType.isProxy()) return null;

        // resolve the xsi:type value into a QName
	QName xsiQName = null;

	try {
	    xsiQName = QName.computeQName(xsiType, node);
        } catch(Exception ex) {
            return null;
	}

        ComplexType actualComplexType = WmComplexType.create(xsiQName);
	actualComplexType.setOwner(elementDecl.getOwner());

	if(!((WmComplexTypeRef)actualComplexType).targetExists()) return null;

        return actualComplexType;
    }

    /**
     * Looks up a child's declaration in the content model of actualType. If the name is not there,
     * the global declaration is fetched and its substitution-group heads are tried in iteration
     * order. The first head the content model declares wins, and pkt's QName is rewritten to that
     * head so later matching sees the head. The member's own declaration is still returned.
     */
    private WmElement retrieveElementDecl(QNamePacket pkt, ComplexType actualType) {
        QName elementName = pkt.getQName();
	WmElement elementDecl = actualType.getElement(elementName);

	if(elementDecl != null) return elementDecl;

        // check for substitution group
        elementDecl = retrieveElementDecl(elementName);

	if(elementDecl == null) return null;

        HashSet substitutables = elementDecl.getSubstitutableFor();

        if(substitutables == null) return null;

        WmElement equivElementDecl = null;
	QName equivClass = null;

        Iterator iterator = substitutables.iterator();

        while(iterator.hasNext()) {
	    equivClass = (QName)iterator.next();
	    equivElementDecl = actualType.getElement(equivClass);

	    // if exists, break out of the loop
	    if(equivElementDecl != null) break;
	}

        // no substitution group head found in the content model
	if(equivElementDecl == null) return null;

        // reset the QName with the one found
	pkt.setQName(equivClass);

        return elementDecl;
    }

    /**
     * Picks a lookup source from _retrieveFrom. Example: namespace present (4) + schemas nominated
     * (2) + SchemaRegistry resolves it (1) = 7, which is FROM_RESOLVED_SCHEMA. A no-namespace name
     * with nominations gives 2, FROM_NOMINATED_SCHEMA. A namespace the registry cannot resolve
     * always yields null.
     */
    private WmElement retrieveElementDecl(QName elementName) {
        String par = elementName.getNamespace();

        int val = (par != null ? 4 : 0); // null for default namespace
	val += (_nominated ? 2 : 0);

        // expensive retrieval only for namespace instances
	NSName[] schemas = null;

        if(par != null) {
	    schemas  = SchemaRegistry.resolve(par);
	    val += (schemas != null && schemas.length > 0 ? 1 : 0);
	}

        switch (_retrieveFrom[val]) {
	    case FROM_NOMINATED_SCHEMA:
                // _schemas is non-null here because index 2 or 3 requires _nominated. The first
                // nominated schema, in constructor order, that declares the local name wins.
                for(int i = 0; i < _schemas.length; i++) {
		    if(_schemas[i].containsElement(elementName.getNCName())) {
			return _schemas[i].getElement(elementName.getNCName());
		    }
		}

                return null;
	    case FROM_RESOLVED_SCHEMA:
                // Entries not found through _ns, or not of NSSchema.TYPE, are skipped. The first
                // resolved schema that declares the local name wins.
                for(int i = 0; i < schemas.length; i++) {
		    NSNode node = _ns.getNode(schemas[i]);

                    if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
			Schema schema = (Schema)node;

                        if(schema.containsElement(elementName.getNCName())) {
			    return schema.getElement(elementName.getNCName());
                        }
                    }
                }
                return null;
            default:
	        return null;
	}
    }

    public void setAcceptNil(boolean acceptNil) {
    }

    /**
     * Perform the validation of the XML node as an element
     *
     * @return Results containing the error(s) encountered during validation
     */
    public IData validate() throws WMDocumentException {
        ElementNode enode = null;

	// A node of type 1 is handled as a Document, and its first element becomes the root. If
	// reading fails, NV-001 is recorded; because enode then stays null, NV-002 is recorded as
	// well.
	if(_node.getNodeType() == 1) {
            try {
                enode = (ElementNode)((Document)_node).getFirstElement();
            } catch(WMDocumentException ex) {
                _workspace.addError("", "" , "NV-001", new LocalizedMessage(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_ANGRY_PARSER,
                null, ex.getLocalizedMessage(getLocale())));
            }

            if(enode == null) {
                _workspace.addError("", "" , "NV-002", new LocalizedMessage(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_MISSING_ROOT_EII,
                null));
            }
        } else {
            enode = _node;
	}

        if(enode != null) {
	    QName name = QName.create(enode.getNamespaceUri(), enode.getLocalName());
	    WmElement elementDecl = retrieveElementDecl(name);

            // A missing root declaration is an error only with nominated schemas or a namespaced
            // root. The tree is walked either way, with a null declaration if none was found.
            if(elementDecl == null && (_nominated || name.getNamespace() != null)) {
                _workspace.addError("", name.getNCName() , "NV-003", new LocalizedMessage(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_MISSING_ELEMENT_DECL,
                null));
            }

            validate(enode, elementDecl, "", false);
	}

        // Trace text from the workspace buffer is included only in verbose mode.
        return createResult(_workspace.valid, _workspace.getErrors(), (_workspace.verbose ? ((NodeWorkspace)_workspace).sb.toString() : null));
    }

    /**
     * Validates node against elementDecl, then recurses into its element children depth-first in
     * document order. basePath gains "/" plus the local name at each level. isLax marks an
     * undeclared child reached through a lax wildcard or nested below one.
     */
    private void validate(ElementNode node, WmElement elementDecl, String basePath, boolean isLax) throws WMDocumentException {
        // Instead of nested exception handling, we check on the following variable in our children routines of this stack, and if it is true, we return right away.
	if(_workspace.completed) return;

        QName name = null;
	ComplexType actualType = null;
	int cmType = -1;
	WmElement ed = null;
	Vector qnPackets = null;
	Vector textNodes = null;

        if(elementDecl != null) {
	    actualType = retrieveComplexType(elementDecl, node);
	    if(actualType != null) cmType = actualType.getContentModelType();
	}

        // children are not collected for an "any" content model
	if(actualType == null || cmType != 6) {
            // Element children become QNamePackets with their declaration resolved now; text
            // children are kept for the content check; other node types are ignored. When the
            // element has a declaration but no complex type, its children get no declaration.
            try {
                Node child = node.getFirstChild();

                while(child != null && !_workspace.completed) {
                    int type = child.getNodeType();

                    if(type == 2) {
                        ElementNode targetNode = (ElementNode)child;
			name = QName.create(targetNode.getNamespaceUri(), targetNode.getLocalName());
                        if(qnPackets == null) qnPackets = new Vector();
			QNamePacket pkt = QNamePacket.createPacket(name, targetNode);
			qnPackets.addElement(pkt);
                        if(_workspace.verbose) System.out.println("== Current EII is " + name);

                        // we shall resolve the element decl for every EII node at this level here
                        if(actualType != null) {
                            ed = retrieveElementDecl(pkt, actualType);
                        } else if(elementDecl == null) {
			    ed = retrieveElementDecl(name);
			}

                        pkt.setElementDeclaration(ed);
		    } else if(type == 3) {
                        // text nodes will be derived locally
			if(textNodes == null) textNodes = new Vector(2);
                        textNodes.addElement(child);
		    }

                    child = child.getNextSibling();
		}
            } catch(WMDocumentException ex) {
                _workspace.addError(basePath, node.getLocalName().toString(), "NV-001", new LocalizedMessage(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_ANGRY_PARSER,
                null, ex.getLocalizedMessage(getLocale())));

                if(_workspace.verbose) ex.printStackTrace();

                throw new WMDocumentException(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_ANGRY_PARSER,
                null, ex.getLocalizedMessage(getLocale()));
            } catch(Exception ex) {
                // Any other failure while collecting children is reported and rethrown the same
                // way.
                _workspace.addError(basePath, node.getLocalName().toString(), "NV-001", new LocalizedMessage(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_ANGRY_PARSER,
                null, ex.getLocalizedMessage()));

                if(_workspace.verbose) ex.printStackTrace();

                throw new WMDocumentException(ValidationMessageBundle.class,
                ValidationMessageBundle.MESSAGE_ANGRY_PARSER,
                null, ex.getLocalizedMessage());
            }
	}

        if(elementDecl != null && !_workspace.completed) {
	    NodeWorkspace nodeWorkspace = (NodeWorkspace)_workspace;
            QName[] qualifiedNames = null;

            if(qnPackets != null) {
                int size = qnPackets.size();
		// Child names end with the QName.END sentinel; for example, children a and b give [a, b,
		// END]. The packets can be copied in because QNamePacket extends QName.
		qualifiedNames = new QName[size + 1];
                qnPackets.copyInto(qualifiedNames);
		qualifiedNames[size] = QName.END;
            } else if(Util.retrieveXSIType(node) == null && (cmType == 2 || cmType == 3 || cmType == 4 || cmType == 5)) {
		Flat[] flattened = actualType.getContentModel().getFlattenedModel();
		// an all group flattens to optional names, so its own grammar checks empty content
                boolean addBreaf = cmType == 5;

                for(int i = 0; i < flattened.length; i++) {
		    if(flattened[i].isRequired()) {
                        addBreaf = true; break;
		    }
		}

                if(addBreaf) {
		    qualifiedNames = new QName[1];
		    qualifiedNames[0] = QName.END;
		}
	    }

            nodeWorkspace.childNames = qualifiedNames;

            TextNode[] textNodeArray = null;

            if(textNodes != null) {
		textNodeArray = new TextNode[textNodes.size()];
		textNodes.copyInto(textNodeArray);
	    }

            nodeWorkspace.tNodes = textNodeArray;

            nodeWorkspace.setCurrentNode(node);

            try {
		// Exceptions from the declaration's own check are swallowed, with a stack trace only in
		// verbose mode, so the walk continues with the remaining elements.
		elementDecl.validate(node, nodeWorkspace, basePath);
            } catch(Exception ex) {
                if(nodeWorkspace.verbose) ex.printStackTrace();
            }

            // Per-element state is cleared so the next element's check never sees this element's
            // children, attributes or text.
            nodeWorkspace.childNames = null;
	    nodeWorkspace.attrNames = null;
	    nodeWorkspace.tNodes = null;
	}

        if(qnPackets != null) {
	    int size = qnPackets.size();

            for(int i = 0; i < size; i++) {
		QNamePacket pkt = (QNamePacket)qnPackets.elementAt(i);
                name = pkt.getQName();
		ElementNode targetNode = pkt.getElementNode();
                ed = pkt.getElementDeclaration();

                boolean xlax = false;

                // For wildcard matches, processContents 1 skips the child entirely. Value 2 (lax)
                // descends, leniently when no declaration exists. Any other value requires a
                // declaration; without one, NV-003 is recorded and the child is skipped.
                if(pkt.isMatchedByAny()) {
		    int action = pkt.getProcessContents();

                    // skip processing
		    if(action == 1) continue;

                    if(ed == null) ed = retrieveElementDecl(name);
                    if(action == 2) {
                        if(ed == null) xlax = true;
                        // validator will pick up errors while processing content
		    } else {
                        if(ed == null) {
                            _workspace.addError(basePath + "/" + node.getLocalName().toString(), name.getNCName(), "NV-003",
                            new LocalizedMessage(ValidationMessageBundle.class,
                            ValidationMessageBundle.MESSAGE_MISSING_ELEMENT_DECL,
                            null));

                            continue;
			}
		    }
		} else {
                    // Same rule as for the root: a missing declaration is reported only outside
                    // lax mode, and only with nominated schemas or a namespaced name. Under lax
                    // mode an undeclared child passes the laxness on.
                    if(!isLax && ed == null && (_nominated || name.getNamespace() != null)) {
                        _workspace.addError(basePath + "/" + node.getLocalName().toString(), name.getNCName() , "NV-003", new LocalizedMessage(ValidationMessageBundle.class,
                        ValidationMessageBundle.MESSAGE_MISSING_ELEMENT_DECL,
                        null));
		    }

                    if(isLax && ed == null) xlax = true;
		}

                validate(targetNode, ed, basePath + "/" + node.getLocalName().toString(), xlax);
            }
	}
    }
}
