/*
 * Turns a complexType schema element into a ComplexType. translate sets the workspace state and
 * builds a fresh Space, then calls generate. generate resolves the base attribute, recursing into
 * a complex base's own definition, and lets the superclass translate fill the Space with child
 * elements, models, attributes and prohibited names. It then merges those into the base type by
 * restriction or by extension, and clears the Space's vectors before returning. A complexType
 * whose parent is the schema element is named and registered in workspace.cSchema; any other is
 * put into the enclosing Space.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.State;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

public class
ComplexTypeExp
extends TypeExp
{
    static final boolean debug = false;

    public
    ComplexTypeExp ()
    {
	setBaseIdentifier("complexType");
    }


    /**
     * A null content attribute gets the same model as "elementOnly". Any value not tested here,
     * such as textOnly, falls to the last branch.
     */
    private Model
    createContentModel ( String content )
    {
	Model model;

	if (content == null
	||  content.equals("elementOnly"))
	{
	    model = Model.create(1, 1, 2);
	}
	else if (content.equals("mixed"))
	{
	    model = Model.create(0, (-1), 4);
	}
	else if (content.equals("empty"))
	{
	    model = Model.create(1, 1, 7);
	}
	else //any other content value, e.g. textOnly
	{
	    model = Model.create(0, 1, 4);
	}
	return model;
    }


    /**
     * Stamps abstraction type 2 on the type, the value that generate here and
     * ElementDeclExp.translate test to take the complex-type path.
     */
    void
    customize ( Type t )
    {
        t.setAbstractionType(2);
    }


    ComplexType
    generate (	ElementNode node,
		XSDWorkspace workspace,
		Space parentSpace,
		String baseIdentifier )
    throws WMDocumentException
    {
	String base =
	node.getAttributeValue((Name)null, BASE);
	String derivedBy =
	node.getAttributeValue((Name)null, DERIVED_BY);
	String content =
	node.getAttributeValue((Name)null, CONTENT);
	ComplexType baseType = null;

	if (base != null)
	{
	    QName baseQName =
	    computeQName(base, node, workspace, baseIdentifier);
	    Type type = (Type)workspace.types.get(baseQName);

	    // && binds tighter than ||, so a base name found in BuiltIns takes this branch even when
	    // workspace.types has no entry for it.
	    if (type != null
	    &&  type.getAbstractionType() == 1
	    ||  BuiltIns.current().containsKey(baseQName) )//NCNameRestriction extends NCName
	    {
		baseType = new WmComplexType();
		baseType.setSimpleType
		(this.generate(node, workspace, parentSpace, baseIdentifier, true));
		baseType.setModel
		(Model.create(1, 1, 2));
		// Attributes already gathered in the Space are discarded, so a simple-type derivation
		// carries none of them.
		parentSpace.attributes.removeAllElements();//no peers for simpletype derivations
	    }
	    else if (type != null
	    &&  type.getAbstractionType() == 2)
	    {
		ElementNode typeNode = type.getDefinition();
		// The base definition is generated with its own node made current, and that node is popped
		// before this node's children are translated.
		workspace.pushCurrent(typeNode);
		baseType = this.generate(typeNode, workspace, parentSpace, baseIdentifier);
		workspace.popCurrent();
		// Names are appended base-first as the recursion unwinds. If B extends A and A extends Z,
		// the hierarchy gets Z, then A; translate then appends B.
		parentSpace.typeHeirarchy.add(baseQName);
	    }
	    else
	    {
		workspace.addError(baseIdentifier, getSource(node),
		    "XSDC-005",
		    new LocalizedMessage(
			XSDCompilerMessageBundle.class,
			XSDCompilerMessageBundle.MESSAGE_MISSING_BASE_TYPE_DEFINITION,
			""));
	    }
	}
	// Reached with no base attribute, or after the XSDC-005 error, so a type is always returned.
	if (baseType == null)
	{
	    baseType = new WmComplexType();
	    Model model = createContentModel(content);
	    baseType.setModel(model);
	}
	boolean isRestriction = 
	(derivedBy != null && derivedBy.equals("restriction"));

	// Children must be translated only after the base is resolved, because the recursive generate
	// above clears the same Space vectors at its end.
	super.translate(node, workspace, parentSpace, baseIdentifier);

	int modelType = baseType.getContentModelType();
	Vector elements = parentSpace.elements;
	Vector attributes = parentSpace.attributes;
	Vector models = parentSpace.models;
	Vector prohibited = parentSpace.prohibited;
	if (isRestriction)
	{
	    // A restriction discards every inherited element and keeps only those redeclared here.
	    baseType.removeAllElements();
	    // 7 is the model type createContentModel gives for content="empty". Such a base model is
	    // replaced by the one built from this node's content attribute.
	    if (modelType == 7)
	    {
		baseType.setModel(createContentModel(content));
	    }
	    modelType = baseType.getContentModelType();
	    if (modelType == 4
	    ||  modelType == 2)
	    {
		ComplexModel cm = 
		(ComplexModel)baseType.getContentModel();
		// The base's particles are cleared so the restricted models replace them instead of being
		// appended.
		cm.removeAllModels();

		for (int i = 0, size = elements.size(); i < size; i++)
		{
		    baseType.addElement((WmElement)elements.elementAt(i));
		}
		for (int i = 0, size = models.size(); i < size; i++)
		{
		    cm.addModel((Model)models.elementAt(i));
		}
	    }
	    // Each restricting attribute must already exist on the base; merge copies its overrides
	    // onto the base's attribute. One with no match gets XSDC-006 and is not added.
	    for (int i = 0, size = attributes.size(); i < size; i++)
	    {
		WmAttribute restrictedAttribute = 
		(WmAttribute)attributes.elementAt(i);
		WmAttribute superAttribute = 
		baseType.getAttribute(restrictedAttribute.getQName());
		merge(superAttribute, restrictedAttribute);
		if (superAttribute == null) {
			workspace.addError(baseIdentifier,
				getSource(node),
				"XSDC-006",
				new LocalizedMessage(
				XSDCompilerMessageBundle.class,
				XSDCompilerMessageBundle.MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL,
				""));
		}
	    }
	    // Prohibited names are removed from the base's attributes, and a name the base lacks also
	    // gets XSDC-006.
	    for (int i = 0, size = prohibited.size(); i < size; i++)
	    {
		WmAttribute prohibitedAttribute = 
		baseType.removeAttribute((QName)prohibited.elementAt(i));
		if (prohibitedAttribute == null) {
			workspace.addError(baseIdentifier, getSource(node),
				"XSDC-006",
				new LocalizedMessage(
				XSDCompilerMessageBundle.class,
				XSDCompilerMessageBundle.MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL,
				""));
		}
	    }
	}
	else
	{
	    if (modelType == 7)
	    {
		baseType.setModel(createContentModel(content));
	    }
	    modelType = baseType.getContentModelType();
	    if (modelType == 4
	    ||  modelType == 2)
	    {
		for (int i = 0, size = elements.size(); i < size; i++)
		{
		    baseType.addElement((WmElement)elements.elementAt(i));
		}
		ComplexModel cm =
		(ComplexModel)baseType.getContentModel();
		for (int i = 0, size = models.size(); i < size; i++)
		{
		    cm.addModel((Model)models.elementAt(i));
		}
	    }
	    // An extension appends attributes with no check against the base's.
	    for (int i = 0, size = attributes.size(); i < size; i++)
	    {
		baseType.addAttribute((WmAttribute)attributes.elementAt(i));
	    }
	}
	// Clearing lets the caller's Space be reused for the next generation without leftover
	// children.
	elements.removeAllElements();
	attributes.removeAllElements();
	models.removeAllElements();
	prohibited.removeAllElements();
	return baseType;
    }


    /**
     * Copies only what the restriction sets: usage only if specified, default and fixed only when
     * non-null, and the type only when it is not the ur-type. A null on either side leaves things
     * unchanged.
     */
    private void
    merge ( WmAttribute superAttribute,
	    WmAttribute restrictedAttribute )
    {
	if (superAttribute == null || restrictedAttribute == null) return;

	String defaultValue = restrictedAttribute.getDefaultValue();
	String fixedValue = restrictedAttribute.getFixedValue();
	boolean required = restrictedAttribute.isRequired();
	ContentType type = restrictedAttribute.getType();

	if (restrictedAttribute.isUsageSpecified()) superAttribute.setRequired(required);	
	if (defaultValue != null) superAttribute.setDefaultValue(defaultValue);
	if (fixedValue != null  ) superAttribute.setFixedValue(fixedValue);
	if (type != null && !restrictedAttribute.isURType()) superAttribute.setType(type);
    }


    public void 
    prepare (	ElementNode node,
		XSDWorkspace workspace,
		Space parentSpace,
		String baseIdentifier )
    throws WMDocumentException
    {
	// Outside model-group creation prepare does nothing, and the type is built later by translate.
	if (workspace.isCreatingModelGroup()) {
		this.translate(node, workspace, parentSpace, baseIdentifier);
	}
    }


    void
    setBaseType ( Type type, QName base ) {}


    public void 
    translate (	ElementNode node,
		XSDWorkspace workspace,
		Space parentSpace,
		String baseIdentifier )
    throws WMDocumentException
    {
	spitOut(node,workspace);
	workspace.setState(State.CREATING_COMPLEXTYPE);
	Space localSpace = new Space();
	ComplexType type = generate(node, workspace, localSpace, baseIdentifier);
	type.rearrageAttributes();
	ElementNode parent = (ElementNode)node.getParent();
	// Only top-level definitions are named, given a hierarchy and registered. A nested one goes to
	// parentSpace, where ElementDeclExp.translate reads it back through getType.
	if (parent.getLocalName() == SCHEMA)
	{
	    String ncName = 
	    node.getAttributeValue((Name)null, NAME);
	    String abstrat =
	    node.getAttributeValue((Name)null, ABSTRACT);
	    type.setName(ncName);
	    ContentType dup = null;
	    localSpace.typeHeirarchy.add(QName.create(workspace.getCurrentTargetNamespace(), ncName));
	    type.setTypeHeirarchy(localSpace.typeHeirarchy);
	    if (abstrat != null && abstrat.equals("true")) {
		type.setAbstract(true);
	    }
	    // A TNSException means another schema defines the name. The XSDC-081 warning is raised
	    // only when the target namespace is not the SOAP encoding one and the existing definition
	    // comes from a different source.
	    try {
	        dup = workspace.cSchema.put(type);
	    } catch (TNSException tns) {
		String tnsname = workspace.cSchema.getTargetNamespace();
		if (tnsname != null && !tnsname.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
			Type t = (Type)workspace.types.get(QName.create(workspace.getCurrentTargetNamespace(), type.getName()));
			if (t != null) {
				ElementNode en = t.getDefinition();
				if (!getSource(node).equals( getSource(en) )) {
					workspace.addWarning(baseIdentifier,
						getSource(node),
						"XSDC-081",
						new LocalizedMessage(
						XSDCompilerMessageBundle.class,
						XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_IN_ANOTHER_SCHEMA,
						"",
						tns.getSchemaName()));
				}
			}
		}	    
	    }
	    // A non-null result from put is an earlier definition of the same name in this schema.
	    if (dup != null) {
		workspace.addError(baseIdentifier,
			getSource(node),
			"XSDC-002",
			new LocalizedMessage(
			XSDCompilerMessageBundle.class,
			XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA,
			""));
    	    }
	}
	else
	{
	    parentSpace.put(type);
	}
	// Runs on every path, undoing the state set at the start of translate.
	workspace.reset();
    }
}
