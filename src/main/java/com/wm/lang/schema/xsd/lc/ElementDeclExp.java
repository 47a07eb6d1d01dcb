/*
 * Turns element declarations into WmElement objects. symbolize records each declaration node under
 * its target-namespace QName in workspace.elementDecls, so substitution-group lookups only see
 * declarations already symbolized. translate takes the element's content type from the type
 * attribute, an inline type left in a local Space, the substitution group's heads, or an ur-type
 * fallback, in that order. It then registers the element globally in workspace.cSchema, or, while
 * a complexType or model group is being built, adds a model and the element to the parent Space
 * for ComplexTypeExp.generate to consume.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

public class
ElementDeclExp
extends Expression
{
    private static final boolean debug = false;

    public
    ElementDeclExp ()
    {
	setBaseIdentifier("element");
    }


    /**
     * Takes one step up a substitution chain: finds the head's declaration and returns the head's
     * own substitution group as a QName, or null when it has none. A head that is not declared and
     * lies outside XSD_NS gets XSDC-011 and also returns null, ending the walk.
     */
    private QName
    _computeSubstitutableFor (  String ncName,
				QName equivClass,
				ElementNode node,
				XSDWorkspace workspace,
				String baseIdentifier )
    throws WMDocumentException
    {
	QName qNameOfSubstitutableFor = null;
	ElementNode substitutableFor =
	(ElementNode)workspace.elementDecls.get(equivClass);
	if (substitutableFor != null)
	{
	    String newEquivClass =
	    getSubstitutionGroup(substitutableFor);
	    if (newEquivClass != null)
	    {
		qNameOfSubstitutableFor =
		computeQName(newEquivClass, substitutableFor, workspace, baseIdentifier);
	    }
	}
	else if (!XSD_NS.contains(equivClass.getNamespace()))
	{
	    workspace.addError(baseIdentifier,
		getSource(node),
		"XSDC-011",
		new LocalizedMessage(
		    XSDCompilerMessageBundle.class,
		    XSDCompilerMessageBundle.MESSAGE_MISSING_EQUIVCLASS_DECLARATION,
		    ""));
	}
	return qNameOfSubstitutableFor;
    }


    protected String
    composeRelativeIdentifier ( ElementNode node )
    {
	return composeRelativeIdentifierUsingName(node);
    }


    /**
     * Walks the heads in the set's iteration order and returns the first type that resolves. A
     * head's type attribute gives a WmComplexTypeRef for abstraction type 2 and a datatype
     * reference otherwise. A head without one supplies its inline type through a fresh Space. If
     * nothing resolves, including a null set, the ur-type is used.
     */
    private ContentType
    computeContentTypeUsingSubstitutableFor (	HashSet substitutableFor, //HashSet of qnames
						XSDWorkspace workspace,
						String baseIdentifier,
						ElementNode context )
    throws WMDocumentException
    {
	ContentType contentType = null;
	if (substitutableFor != null) {
		Name nsuri = context.getNamespaceUri();
		for (Iterator it = substitutableFor.iterator(); it.hasNext(); )
		{
		    QName equivClass = (QName)it.next();
		    ElementNode equivClassDecl = 
		    (ElementNode)workspace.elementDecls.get(equivClass);
		    if (equivClassDecl != null)
		    {
			Space localSpace = new Space();
			super.translate(equivClassDecl, workspace, localSpace, baseIdentifier);
			String type = equivClassDecl.getAttributeValue((Name)null, TYPE);
			if (type != null)
			{
			    QName computedQName = computeQName(type, equivClassDecl, workspace, baseIdentifier);
			    Type typeDef = (Type)workspace.types.get(computedQName);
			    if (typeDef != null) {
				if (typeDef.getAbstractionType() == 2)
				{
				    contentType = new WmComplexTypeRef(null, computedQName);
				}
				else
				{
				    contentType = DatatypeFactory.createReference(nsuri, computedQName);
				}
			    }
			    else if (BuiltIns.current().containsKey(computedQName))
			    {
				contentType = DatatypeFactory.createReference(nsuri, computedQName);
			    }
			    else
			    {
				workspace.addError(baseIdentifier,
				    getSource(equivClassDecl),
				    "XSDC-003",
				    new LocalizedMessage(
					XSDCompilerMessageBundle.class,
					XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION,
					""));
			    }
			}
			else if (localSpace.getType() != null)
			{
			    contentType = localSpace.getType();
			}
			//return the first contentType that can be resolved
			if (contentType != null) return contentType;
		    }
		}
	}
	if (contentType == null)
	{
	    contentType = createURTypeDefinition(context);
	}
	return contentType;
    }


    /**
     * Follows the chain transitively. If A's group is B and B's is C with none, the loop adds B,
     * then C, then stops on null, giving {B, C}. If a step reaches A itself or a name already
     * collected, XSDC-010 is raised and null returned. If the first QName is null, the set stays
     * empty and null is returned.
     */
    private HashSet
    computeSubstitutableFor (	String ncName,
				String equivClass,
				ElementNode node,
				XSDWorkspace workspace,
				String baseIdentifier )
    throws WMDocumentException
    {
	HashSet substitutableFor = new HashSet();
	QName elementName = QName.create(workspace.getCurrentTargetNamespace(), ncName);
	for (QName qNameOfSubstitutableFor =
	     computeQName(equivClass, node, workspace, baseIdentifier);
	     qNameOfSubstitutableFor != null;
	     qNameOfSubstitutableFor =
	     _computeSubstitutableFor(ncName, qNameOfSubstitutableFor, node, workspace, baseIdentifier))
	{
	    if (qNameOfSubstitutableFor.equals(elementName)
	    ||  substitutableFor.contains(qNameOfSubstitutableFor))
	    {
		workspace.addError(baseIdentifier,
		    getSource(node),
		    "XSDC-010",
		    new LocalizedMessage(
		    XSDCompilerMessageBundle.class,
		    XSDCompilerMessageBundle.MESSAGE_RECURSIVE_EQUIVCLASS,
		    ""));
		return null;
	    }
	    substitutableFor.add(qNameOfSubstitutableFor);
	}
	//compute whether this is a substitutable element
	return (substitutableFor.size() > 0) ?
	substitutableFor :
	null;
    }//computeSubstitutableFor


    protected String
    getNillable ( ElementNode node )
    throws WMDocumentException
    {
	return node.getAttributeValue((Name)null, NULLABLE);
    }


    /**
     * Reads the substitution group from the EQUIVCLASS attribute; _computeSubstitutableFor uses it
     * on each head's node.
     */
    protected String
    getSubstitutionGroup ( ElementNode node )
    throws WMDocumentException
    {
	return node.getAttributeValue((Name)null, EQUIVCLASS);
    }


    public void
    prepare (	ElementNode node,
		XSDWorkspace workspace,
		Space parentSpace,
		String baseIdentifier )
    throws WMDocumentException
    {
	if (workspace.isCreatingModelGroup()) {
		this.translate(node, workspace, parentSpace, baseIdentifier);
	}
    }


    public void
    symbolize (	ElementNode node,
		XSDWorkspace workspace,
		String baseIdentifier )
    throws WMDocumentException
    {
	// A later declaration with the same name replaces the earlier node in elementDecls.
	QName name = QName.create(workspace.getCurrentTargetNamespace(), node.getAttributeValue((Name)null, NAME));
	ElementNode dup =
	(ElementNode)workspace.elementDecls.put(name, node);
    }


    public void
    translate ( ElementNode node,
		XSDWorkspace workspace,
		Space parentSpace,
		String baseIdentifier )
    throws WMDocumentException
    {
	spitOut(node,workspace);
	Space localSpace = new Space();
	// Translating the children first leaves any inline type definition in localSpace for the check
	// at 620.
	super.translate(node, workspace, localSpace, baseIdentifier);
	String ncName = node.getAttributeValue((Name)null, NAME);
	String type = node.getAttributeValue((Name)null, TYPE);
	String abstrat =
	node.getAttributeValue((Name)null, ABSTRACT);
	String equivClass = getSubstitutionGroup(node);
	String form =
	node.getAttributeValue((Name)null, FORM);
	String nullable = getNillable(node);
	String defaultValue = 
	node.getAttributeValue((Name)null, DEFAULT);
	String fixedValue =
	node.getAttributeValue((Name)null, FIXED);
	WmElement element = new WmElement(ncName);
	if (abstrat != null && abstrat.equals("true")) {
	    element.setAbstract(true);
	}
	// Computed before the type so the substitution fallback at 626 can reuse the element's set.
	if (equivClass != null) {
	    element.setSubstitutableFor(computeSubstitutableFor(ncName, equivClass, node, workspace, baseIdentifier));
	}
	element.setDefaultValue(defaultValue);
	element.setFixedValue(fixedValue);
	ContentType ct = null;
	if (type != null)
	{
	    QName computedQName = computeQName(type, node, workspace, baseIdentifier);
	    Type typeDef = (Type)workspace.types.get(computedQName);
	    Name ns = computedQName.getNamespaceName();
	    // A type in XSDCompiler.WEBM_DEFAULT_NAMESPACE is referenced with a null namespace
	    // instead.
	    if (ns == XSDCompiler.WEBM_DEFAULT_NAMESPACE) {
		computedQName = QName.create(null, computedQName.getLocalName());
	    }
	    Name nsuri = node.getNamespaceUri();
	    // Lookup order is schema types, then built-ins, then the any-type names. Only a name found
	    // in none of them gets XSDC-003.
	    if (typeDef != null) {
		if (typeDef.getAbstractionType() == 2)
		{
		    ct = new WmComplexTypeRef(null, computedQName);
		}
		else
		{
		    ct = DatatypeFactory.createReference(nsuri, computedQName);
		}
	    }
	    else if (BuiltIns.current().containsKey(computedQName))
	    {
		ct = DatatypeFactory.createReference(nsuri, computedQName);
	    }
	    else if (ANY_TYPE_NAMES.contains(computedQName)) {
		ct = new WmComplexTypeRef(null, computedQName);
	    }
	    else
	    {
		workspace.addError(baseIdentifier,
		    getSource(node),
		    "XSDC-003",
		    new LocalizedMessage(
		    XSDCompilerMessageBundle.class,
		    XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION,
		    ""));
	    }
	}
	else if (localSpace.getType() != null)
	{
	    ct = localSpace.getType();
	}
	else if (equivClass != null)
	{
	    ct = computeContentTypeUsingSubstitutableFor(element.getSubstitutableFor(), workspace, baseIdentifier, node);
	}
	else
	{
	    ct = createURTypeDefinition(node);
	}
	element.setType(ct);
	if (nullable != null && nullable.equals("true")) {
	    element.setNullable(true);
	}
	// A global declaration is registered and returns early, so form and occurrence are never
	// applied to it.
	if (!workspace.isCreatingComplexType()
	&&  !workspace.isCreatingModelGroup() )
	{
	    WmElement dup = null;
	    try {
	        dup = workspace.cSchema.put(element);
	    } catch (TNSException tns) {
		String tnsname = workspace.cSchema.getTargetNamespace();
		// The duplicate warning is skipped for the SOAP encoding namespace.
		if (tnsname != null && !tnsname.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
			workspace.addWarning(baseIdentifier,
					getSource(node),
					"XSDC-080",
					new LocalizedMessage(
					XSDCompilerMessageBundle.class,
					XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_IN_ANOTHER_SCHEMA,
					"",
					tns.getSchemaName()));
		}	    	    
	    }
	    if (dup != null) {
		workspace.addError(baseIdentifier,
			getSource(node),
			"XSDC-001",
			new LocalizedMessage(
			XSDCompilerMessageBundle.class,
			XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA,
			""));
	    }
	    return;
	}
	// An explicit form wins; with no form, the current elementFormDefault decides whether the
	// element takes the target namespace.
	if ((form != null && form.equals("qualified"))
	||  (form == null && workspace.getCurrentElementFormDefaultQualified()))
	{
	    element.setNamespaceURI(workspace.getCurrentTargetNamespace());
	}
	Model model = Model.create(element.getQName());
	applyOccurrence(model, node, workspace, baseIdentifier);
	// A prohibited occurrence drops the element. Otherwise models and elements grow together, and
	// ComplexTypeExp.generate copies them into the type.
	if (!isProhibited(model))
	{
	    parentSpace.models.addElement(model);
	    parentSpace.elements.addElement(element);
	}
    }
}
