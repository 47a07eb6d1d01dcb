package com.wm.lang.schema.xsd.cr;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.datatype.Datatype;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * The RESTRICTION element.
 */
public
class RestrictionExp extends RestrictionCommon {
  
  //========================================================================
  //
  // Methods
  //
  //========================================================================

  /**
   * Creates the simple type for a built-in or declared base type.
   */
  protected void createSimpleType(QName qname, XSDWorkspace workspace, Space space, String baseIdentifier, ElementNode node)
    throws WMDocumentException {
    // This is a SimpleType Restriction

    // The base was resolved inside computeQName.

    SimpleType type = null;

    // For the any-simple-type names, the datatype is created from the NAME attribute of the
    // enclosing element, not from the base QName.
    if (ANY_SIMPLE_TYPE_NAMES.contains(qname)) {
      // Walk up the element (or attribute) tree to get the name
      ElementNode sComponent = (ElementNode)node.getParent();
      String name      = sComponent.getAttributeValue(null, NAME);

      try {
	type = Datatype.create(name);

				// Copy the type hierarchy from the generic type.
				if (type != null) {
					// The hierarchy is looked up under the current target namespace with that
					// name, not under the base namespace.
					QName[] types = BuiltIns.current().getTypeHeirarchy(QName.create(workspace.getCurrentTargetNamespace(), name));
					if (types != null)
						for (int i = 0; i < types.length; i++)
							space.typeHeirarchy.add(types[i]);
				}

	space.put(type);
      } catch (Exception e) {
	// A failed lookup is reported as XSDC-007, and an ur-type is put in its place so translation
	// can go on.
	workspace.addError(baseIdentifier, getSource(node), "XSDC-007",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_BUILT_IN_TYPE , null, name));
	space.put(createURTypeDefinition(node));
      }
    } else {
      // For other names the base type is cloned from the namespace, and the clone is put even when
      // it is null.
      type = SimpleTypeUtil.clone(workspace.ns, qname);

      space.put(type);

      // Copy up the base type hierarchy
      if (type != null) {
	HashSet set = type.getTypeHeirarchy();

	if (set != null) {
	  QName[] types = new QName[set.size()];
	  set.toArray(types);

	  for (int i = 0; i < types.length; i++)
	    space.typeHeirarchy.add(types[i]);
	}
      }
    }
  }

  /**
   * Trap and walk the children.
   */
  public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
    throws WMDocumentException {
    // look for complexType or simpleType:
    if (workspace.isCreatingComplexType())
      translateC(node, workspace, parentSpace, baseIdentifier);
    else
      translateS(node, workspace, parentSpace, baseIdentifier);

  }

  /**
   * This base component reference has to resolve to an actual type:
   *
   * All the facets are defined here and they're applied to the result.
   */
  protected void translateS(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
    throws WMDocumentException {
    String base = node.getAttributeValue(null, BASE);

    Space     localSpace = new Space();

    Space     baseSpace  = new Space();

    // Translating the children first gathers facets into workspace.facets and any inline
    // simpleType into localSpace.
    super.translate(node, workspace, localSpace, baseIdentifier);

    Values facets       = workspace.facets.compose();
    // The collected facets are cleared so they do not carry over into the next restriction.
    workspace.facets.clear();

    boolean facetsFound = facets.size() > 0;
    boolean baseFound   = (base != null);

    // This should always be a simpleType

    boolean simpleTypeFound = localSpace.getType() != null;


    // Exactly one of the base attribute or an inline simpleType must be present; both, or neither,
    // gives XSDC-013 and an ur-type.
    if ((baseFound && simpleTypeFound) || (!baseFound && !simpleTypeFound)) {
      workspace.addError(baseIdentifier, getSource(node), "XSDC-013",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX , null));
      parentSpace.put(createURTypeDefinition(node));
      return;
    }

    SimpleType baseType = null;

    if (simpleTypeFound) {
      baseType = (SimpleType)localSpace.getType();
      copy(localSpace.typeHeirarchy, parentSpace.typeHeirarchy);
    }
    else {
      processBaseDefinition(base, node, workspace, baseSpace, baseIdentifier);

      baseType = (SimpleType)baseSpace.getType();
      copy(baseSpace.typeHeirarchy, parentSpace.typeHeirarchy);
    }

    // These types are created by the factory:
    SimpleType simpleType = null;

    try {
      simpleType = SimpleTypeUtil.deriveFrom(baseType);
    } catch (Exception e) {
      // A base that resolved to nothing left no type hierarchy and was reported already (XSDC-005).
      if (simpleTypeFound || baseSpace.typeHeirarchy.size() > 0)
        workspace.addError(baseIdentifier, getSource(node), "XSDC-007",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_BUILT_IN_TYPE , null, base));
      parentSpace.put(createURTypeDefinition(node));
      return;
    }

    // See if you need to load up the facets
    if (facetsFound) {
      try {
	// The facets declared here are merged with those of the derived type, and setFacets validates
	// the result. A rejection is reported as XSDC-008 with the datatype class name and the
	// exception text.
	IData currentFacets = simpleType.getFacets();
	IDataUtil.merge(facets, currentFacets);

	try {
	  simpleType.setFacets(currentFacets, workspace.getLocale());
	} catch (Exception ex) {
	  Object[] subs     = {((Datatype)simpleType).getClass().getName(), ex.toString()};
	  workspace.addError(baseIdentifier, getSource(node), "XSDC-008",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS , null, subs));
	}
      } catch (Exception ex) {
	Object[] subs     = {simpleType == null ? null : simpleType.getClass().getName(), ex.toString()};
	workspace.addError(baseIdentifier, getSource(node), "XSDC-008",new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS , null, subs));
      }
    }

    parentSpace.put(simpleType);
  }

}
