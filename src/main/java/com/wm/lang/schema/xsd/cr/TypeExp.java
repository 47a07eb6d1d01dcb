package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

/**
 * Base for the type definition elements.
 *
 */
public
abstract
class TypeExp extends Expression {

    final static boolean debug = false;

    /**
     * Registers a top-level type in the current schema, or passes a local
     * type up to the parent space.
     */
    protected void addType(TypeDef       type,
			   ElementNode   node,
			   XSDWorkspace  workspace,
			   Space         localSpace,
			   Space         parentSpace,
                           String        baseIdentifier)
			   throws WMDocumentException {
	
	ElementNode    parent       = (ElementNode)node.getParent();

	// Only a type that is a direct child of schema is registered globally; every other type goes
	// to the parent space.
	if (parent.getLocalName() == SCHEMA) {

	    String         localName    = node.getAttributeValue(null, NAME);
	    String        abstrat  = node.getAttributeValue(null, ABSTRACT);

	    type.setName(localName);

	    ContentType dup = null;
	    
	    // Every named type derives from anyType.
	    localSpace.typeHeirarchy.add(QName.create(parent.getNamespaceUri(), ANY_TYPE));
	    localSpace.typeHeirarchy.add(QName.create(workspace.getCurrentTargetNamespace(), localName));
	    
	    type.setTypeHeirarchy(localSpace.typeHeirarchy);

	    // Abstract flag:
	    if (abstrat != null && abstrat.equals("true"))
		type.setAbstract(true);

	    try {
		dup = workspace.cSchema.put(type);
	    } 
	    catch(TNSException tns) {
		// Ignore warnings if the TNS is the SOAP Encoding Schema.
		String tnsname = workspace.cSchema.getTargetNamespace();
		// The warning is given only when the target namespace is known and is not the SOAP
		// encoding namespace, and the other schema is not the SOAP encoding schema. After the
		// exception dup stays null, so XSDC-002 is not reported as well.
		if (tnsname != null && !tnsname.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
		    String nsschemaName = tns.getSchemaName();
		    if (!nsschemaName.equals("pub.soap.schema:encoding")) {
			workspace.addWarning(baseIdentifier, getSource(node), "XSDC-081",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_IN_ANOTHER_SCHEMA , null, nsschemaName));
		    }
		}
	    }
	    // A non-null result means this schema already held a type with this name.
	    if (dup != null)
		workspace.addError(baseIdentifier, getSource(node), "XSDC-002",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA , null));
	} else {
	    // A local type is handed up together with its hierarchy, so the enclosing element can use
	    // both.
	    parentSpace.put(type);
	
	    copy(localSpace.typeHeirarchy, parentSpace.typeHeirarchy);
	}
    }

    /**
     * Construct the relative identifier for type definitions, which tend
     * to be named
     */
    protected String composeRelativeIdentifier(ElementNode node) {
	return composeRelativeIdentifierUsingName(node);
    }


    /**
     * This is where you do the adjustments to the type definitions.
     */
    abstract void customize(Type type);

    /**
     * Registers the named type definition in the workspace and reports
     * a duplicate definition.
     *
     * @param node the Node -- so you can also get the position information
     */
    public void symbolize(ElementNode node, XSDWorkspace workspace, String baseIdentifier)
							throws WMDocumentException {

	QName name = QName.create(workspace.getCurrentTargetNamespace(),
							node.getAttributeValue(null, NAME));

	Type type = Type.create(name, node);

	// The abstraction type is set before the type is stored, because processBaseDefinition relies
	// on it.
	customize(type);

	// A duplicate name replaces the earlier entry, so the later definition is the one kept, and
	// XSDC-002 is reported.
	Object dup = workspace.types.put(name, type);
	
	if (dup != null) {
	    workspace.addError(baseIdentifier, getSource(node), "XSDC-002", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA , null));
	}
    }

    static final String SCHEMA_SOAP_ENCODING = "pub.soap.schema:encoding";

}
