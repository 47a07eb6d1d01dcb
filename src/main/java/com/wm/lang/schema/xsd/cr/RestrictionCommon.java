package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.Any;
import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Vector;

/**
 * The RESTRICTION element.
 */
public
abstract
class RestrictionCommon extends Expression {

  //========================================================================
  //
  // State
  //
  //========================================================================

    static final int PASS_THRU  = 0;
	/**
	 * Rows are indexed by the base wildcard qualifier and columns by the derived one, so both must
	 * be 0, 1 or 2 or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	static final int PASS_IF    = 1;
	static final int ERROR      = 2;

	/**
	 * A base qualifier of 0 accepts any derived qualifier. Base 1 rejects derived 0, and base 2
	 * accepts only derived 2. Cells marked PASS_IF still need isRestrictive to agree.
	 */
	static final int[][] ACTION =
	{
		{PASS_THRU, PASS_THRU, PASS_THRU},
		{   ERROR ,   PASS_IF, PASS_IF  },
		{   ERROR ,    ERROR , PASS_IF  }
	};


  //========================================================================
  //
  // Methods
  //
  //========================================================================

    /**
     * Applies the derived attribute wildcard to the base attribute wildcard.
     */
    protected void applyRestriction(AnyAttribute base,
				  AnyAttribute derived,
				  ElementNode node, XSDWorkspace workspace, String baseIdentifier) throws WMDocumentException {

	Any baseModel    = base.getModel();
	Any derivedModel = derived.getModel();

	// Both qualifiers are read before the base model is overwritten below, because the switch must
	// use the base's original qualifier.
	int baseQualifier    = baseModel.getQualifier();
	int derivedQualifier = derivedModel.getQualifier();

	// The base model takes the derived processContents and qualifier before the check, so it
	// carries them even when an error is reported.
	baseModel.setProcessContents(derivedModel.getProcessContents());

	baseModel.setQualifier(derivedQualifier);

	switch (ACTION[baseQualifier][derivedQualifier]) {
	case PASS_THRU:
	    baseModel.setURIs(derivedModel.getURIs());
	    break;
	// When the URIs do not restrict the base, control falls through to ERROR, and the base keeps
	// its own URIs.
	case PASS_IF:
	    // If the derived URIs restrict the base URIs, then set the base
	    // URIs to the derived URIs, otherwise report an error.

	    if (isRestrictive(baseQualifier, baseModel.getURIs(),
			      derivedQualifier, derivedModel.getURIs())) {
		baseModel.setURIs(derivedModel.getURIs());
		break;
	    }
	    // fall through
	case ERROR:
	    workspace.addError(baseIdentifier, getSource(node), "XSDC-014",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INVALID_ATTRIBUTE_WILDCARD_RESTRICTION , null));
	    break;
	}
    }

    /**
     * Creates an attribute wildcard that accepts any attribute.
     */
    protected AnyAttribute createAnyAttribute() {
	AnyAttribute wildcardAttr = new AnyAttribute();

	Any wildcard              = Any.createAny(1, 1);

	wildcardAttr.setModel(wildcard);

	return wildcardAttr;
    }

    /**
     * Translates the definition of a declared simple base type.
     */
     protected void createSimpleType(ElementNode node, XSDWorkspace workspace, Space space, String baseIdentifier)
                                    throws WMDocumentException {
	super.translate(node, workspace, space, baseIdentifier);
    }

    /**
     * Creates the simple type for the named base type.
     */
    abstract protected void createSimpleType(QName        qname,
                                             XSDWorkspace workspace,
                                             Space        space,
                                             String       baseIdentifier,
                                             ElementNode  node)
                                            throws WMDocumentException;

    /**
     * Tests whether the derived wildcard URIs restrict the base wildcard URIs.
     */
    protected boolean isRestrictive(int baseQualifier, HashSet baseURIs,
			     int derivedQualifier, HashSet derivedURIs) {

	// Only pairs that ACTION marks PASS_IF reach here. Any other pair falls to the final true.
	// With base 1 and derived 1, the derived set must be a subset: base {a,b} with derived {a}
	// passes, derived {c} fails. An empty derived set always passes.
	if (baseQualifier == 1) {

	    Object[] uris = derivedURIs.toArray();

	    if (derivedQualifier == 1) {

		// every derived URI must be in the base set

		for (int i = 0; i < uris.length; i++)
		    if (!baseURIs.contains(uris[i]))
			return false;
		
		return true;

	    } else if (derivedQualifier == 2) {

		// no derived URI may be in the base set

		for (int i = 0; i < uris.length; i++)
		    if(baseURIs.contains(uris[i]))
			return false;

		return true;
	    }

	} else if (baseQualifier == 2) {

	    // every base URI must also be in the derived set

	    Object[] uris = baseURIs.toArray();

	    // For base qualifier 2 the derived qualifier is not checked, because ACTION only lets 2
	    // with 2 through. Base {a} with derived {a,b} passes.
	    for (int i = 0; i < uris.length; i++)
		
		if (!derivedURIs.contains(uris[i]))
		    return false;
	    
	    return true;
	}

	return true;
    }

    /**
     * Copies the restricted attribute's settings onto the base attribute.
     */
    protected void merge(WmAttribute superAttribute, WmAttribute restrictedAttribute) {
	
	// If either attribute is missing, nothing is merged.
	if (superAttribute == null || restrictedAttribute == null)
	    return;

	String     defaultValue  = restrictedAttribute.getDefaultValue();
	String     fixedValue    = restrictedAttribute.getFixedValue();
	boolean    required      = restrictedAttribute.isRequired();
	boolean    wsdlarraytype = restrictedAttribute.useWsdlArrayType();
	ContentType type          = restrictedAttribute.getType();

	// You need these to know if you should default them or not.

	if (restrictedAttribute.isUsageSpecified())
	    superAttribute.setRequired(required);
	
	// Default and fixed values can only be overwritten, never cleared: a null here leaves the base
	// value as it was.
	if (defaultValue != null)
	    superAttribute.setDefaultValue(defaultValue);

	if (fixedValue != null)
	    superAttribute.setFixedValue(fixedValue);

	// An ur-type on the restriction never replaces the base attribute's type.
	if (type != null && !restrictedAttribute.isURType())
	    	superAttribute.setType(type);

	// Unlike the other settings, this flag is always copied, even when it is false.
	superAttribute.setUseWsdlArrayType(wsdlarraytype);
    }

    /**
     * Resolves the base type and translates it into the given space.
     */
    protected void processBaseDefinition(String base, ElementNode node, XSDWorkspace workspace, Space space, String baseIdentifier)
							throws WMDocumentException {

        QName  baseQName = computeQName(base, node, workspace, baseIdentifier);
	Type   type      = (Type)workspace.types.get(baseQName);

	// case 1: a simple or built-in base type
	// case 2: a complex base type
	// case 3: anyType

	if (type != null && type.getAbstractionType() == 1 || BuiltIns.current().containsKey(baseQName)) {

	  SimpleType simpleType = null;

	  // Names in ANY_SIMPLE_TYPE_NAMES always go through the QName overload, even when the
	  // workspace has a definition for them.
	  if ((type != null) && (!ANY_SIMPLE_TYPE_NAMES.contains(baseQName)))
		createSimpleType(type.getDefinition(), workspace, space, baseIdentifier);
	  else
		createSimpleType(baseQName, workspace, space, baseIdentifier, node);

	  space.typeHeirarchy.add(baseQName);


        } else if (type != null && type.getAbstractionType() == 2) {

	  // Re-use all the information out of the definition, attributes and
	  // models included, by translating the whole definition.

	  ElementNode def = type.getDefinition();

	  // The definition is made current only while it is translated, so positions and lookups refer
	  // to the base type's own node.
	  workspace.pushCurrent(def);

	  super.translate(def, workspace, space, baseIdentifier);

	  workspace.popCurrent();

	  space.typeHeirarchy.add(baseQName);


        } else if (ANY_TYPE_NAMES.contains(baseQName)) {

	  space.typeHeirarchy.add(baseQName);
	  // The base gets a wildcard attribute that accepts any attribute.
	  space.attributes.addElement(createAnyAttribute());

        } else
          workspace.addError(baseIdentifier, getSource(node), "XSDC-005", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_BASE_TYPE_DEFINITION , null));
    }

    /**
     * Additions are allowed to attributes and models -> elements.
     */
    protected void translateC(ElementNode node,
			      XSDWorkspace workspace,
			      Space        parentSpace,
                              String       baseIdentifier)
			      throws WMDocumentException {

	/* The base attributes are collected into a base space and the restriction
	 * into a local space. Each restricted attribute modifies the matching base
	 * attribute -- if it is not found among the base attributes, an XSDC error
	 * is reported.
	 */

	String base = node.getAttributeValue(null, BASE);

	// Restriction and base are translated into separate spaces so each restricted attribute can be
	// matched against the base by name.
	Space     localSpace = new Space();

	Space     baseSpace  = new Space();

	// only complexContent should do this.

	if (base != null)
	  processBaseDefinition(base, node, workspace, baseSpace, baseIdentifier);

	super.translate(node, workspace, localSpace, baseIdentifier);

	// The restriction's content is never mixed, and only its own models and elements are passed
	// up; the base models are dropped.
	parentSpace.mixed = false;

	copy(localSpace.models,   parentSpace.models);
	copy(localSpace.elements, parentSpace.elements);

	Vector rAttrs = localSpace.attributes;
	Vector sAttrs = baseSpace.attributes;

	Vector pAttrs = localSpace.prohibited;

	int size = rAttrs.size();

	for (int i = 0; i < size; i++) {

	   WmAttribute restrictedAttribute = (WmAttribute)rAttrs.elementAt(i);

	   int index = lookup(sAttrs, restrictedAttribute.getQName());

	   // A restriction cannot add attributes: any name not present in the base is an XSDC-006
	   // error.
	   if (index < 0) {

	       workspace.addError(baseIdentifier, getSource(node), "XSDC-006", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL , null));

	   } else {

	     WmAttribute superAttribute = (WmAttribute)sAttrs.elementAt(index);

	     // If the base attribute is a wildcard, the restricted attribute must also be an
	     // AnyAttribute, because of the cast.
	     if (superAttribute instanceof AnyAttribute)
		applyRestriction((AnyAttribute)superAttribute, (AnyAttribute)restrictedAttribute,
				 node, workspace, baseIdentifier);
	     else
		merge((WmAttribute)sAttrs.elementAt(index), restrictedAttribute);

	   }
	}

	// Remove the prohibited attributes from the base attributes.

	int size1 = pAttrs.size();

	for (int i = 0; i < size1; i++) {

	    // Entries in prohibited are QNames, not attributes. Prohibiting the same name twice
	    // reports XSDC-006 the second time, since the first pass already removed it.
	    QName prohibitedAttributeName = (QName)pAttrs.elementAt(i);

	    int index = lookup(sAttrs, prohibitedAttributeName);


	    if (index < 0) {

		workspace.addError(baseIdentifier, getSource(node), "XSDC-006", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL , null));

	    } else {

		sAttrs.removeElementAt(index);

	    }
	}

	// Only the base attributes, now modified in place or removed, reach the parent; the restricted
	// attribute objects themselves are not copied.
	copy(sAttrs, parentSpace.attributes);

	copy(baseSpace.typeHeirarchy, parentSpace.typeHeirarchy);

	parentSpace.put(baseSpace.getType());

	return;
    }

  //========================================================================
  //
  // State
  //
  //========================================================================









}
