/*
 * Turns an XSD restriction element into a type placed in the caller's Space. It takes the
 * complex-content path while the workspace is building a complex type and the simple path
 * otherwise. Each path first translates the restriction's children through the inherited
 * RestrictionCommon logic into a scratch Space. Where a base attribute is used, it resolves that
 * base into a second scratch Space. Facets composed from workspace.facets are then layered over
 * the base datatype's constraints by combineConstraints, and the first list given wins for each
 * facet type. In the simple path, failures are reported to the workspace and an ur-type definition
 * is put in place of the type, so translation can go on.
 */
package com.wm.lang.schema.xsd.rec;

import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.cr.RestrictionCommon;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Vector;

/**
 * Translates a restriction element into space object. 
 * 
 */
public class RestrictionExp extends RestrictionCommon
{

    public RestrictionExp()
    {
    }

    // combine the given facets with the inherited ones, skipping inherited facets
    // whose facet type matches one of the facets being added
    private Constraint[] combineConstraints(Constraint[] currentfacets, Constraint[] facets)
    {
        int type = -1;
        int oldtype = -1;
        Vector vec = new Vector();
        // Inherited facets whose type matches no current facet come first, then the current facets;
        // inherited facets of type -1 are dropped. currentfacets must not be null, facets may be. Example: current
        // [length], inherited [pattern, length] gives [pattern, current length].
        if (facets != null) {
            for (int j = 0; j < facets.length; j++) {
                oldtype = facets[j].getFacetType();
                if (oldtype != -1) {
                    boolean replaced = false;
                    for (int i = 0; i < currentfacets.length; i++) {
                        type = currentfacets[i].getFacetType();
                        if (oldtype == type)
                            replaced = true;
                    }
                    if (!replaced)
                        vec.addElement(facets[j]);
                }
            }
        }
        // Every current facet is appended after the kept inherited ones without filtering, so a
        // duplicate or a type -1 entry in currentfacets survives.
        for (int i = 0; i < currentfacets.length; i++) {
            vec.addElement(currentfacets[i]);
        }
        Constraint[] newfacets = new Constraint[vec.size()];
        for(int i = 0; i < newfacets.length; i++)
        {
            newfacets[i] = (Constraint)vec.elementAt(i);
        }
        return newfacets;
    }
    
    /**
     * Puts the base datatype for a simple restriction into space and adds its ancestor QNames to
     * space.typeHeirarchy. For a base among ANY_SIMPLE_TYPE_NAMES, the datatype is built from the
     * name attribute of the restriction's parent element, and its hierarchy is looked up under the
     * current target namespace. Any other base is cloned from workspace.ns.
     */
    protected void createSimpleType(QName basequalifiedname, XSDWorkspace aworkspace, Space space, String s, ElementNode anode)
        throws WMDocumentException
    {
        SimpleType datatype = null;
        if(Expression.ANY_SIMPLE_TYPE_NAMES.contains(basequalifiedname))
        {
            ElementNode st = (ElementNode)anode.getParent();
                     String str = st.getAttributeValue(null, Expression.NAME);

                // create datatype from the name of the enclosing simple type
                try {
                    datatype = Datatype.create(str); 
                    if ( datatype != null ) {
                                // collect hierarchy for the simple type
                                QName[] types = BuiltIns.current().getTypeHeirarchy(QName.create(aworkspace.getCurrentTargetNamespace(), str));
                                if ( types != null ) {
                                         for (int j = 0; j < types.length; j++)
                                                space.typeHeirarchy.add(types[j]);
                                }
                     }
                    // space.put runs even when Datatype.create returned null, in which case space
                    // gets a null type and no hierarchy is added.
                    space.put(datatype);
                } catch ( Exception e ){
                    // Any exception from creating the datatype or reading its hierarchy is
                    // reported as XSDC-007 with the parent's name, and an ur-type definition is
                    // put instead.
                    aworkspace.addError(s, getSource(anode), "XSDC-007", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_BUILT_IN_TYPE, null, str));
                    space.put(createURTypeDefinition(anode));
                }
        } else
        {
            datatype = SimpleTypeUtil.clone(aworkspace.ns, basequalifiedname);
            // The clone is put before the null check, so an unknown base leaves null in space and
            // adds nothing to the hierarchy.
            space.put(datatype);
            if ( datatype != null) {
                // collect hierarchy for the simple type
                HashSet typehierarchy = datatype.getTypeHeirarchy();
                if ( typehierarchy != null ) {
                    QName[] types = new QName[typehierarchy.size()];
                    typehierarchy.toArray(types);
                    for (int j = 0; j < types.length; j++)
                            space.typeHeirarchy.add(types[j]);
                }
            }
        }
    }

    /**
     * The path is chosen from workspace state alone: translateC while a complex type is being
     * created and translateS in every other case, so exactly one of them runs.
     */
    public void translate(ElementNode anode, XSDWorkspace aworkspace, Space space, String s)
        throws WMDocumentException
    {
        boolean isComplex = false;
        if(aworkspace.isCreatingComplexType())
        {
              translateC(anode, aworkspace, space, s);
            isComplex = true;
        }

        if(!isComplex)
        {
                translateS(anode, aworkspace, space, s);
        }
    }

    /**
     * Handles a restriction inside complex content. localSpace receives the restriction's own
     * children and localSpace2 the resolved base. The restriction's models and elements are copied
     * out, and the base's attribute list is edited to match the restriction. The type put into
     * space is either the base's simple datatype with the restriction's facets added, or the base
     * type unchanged.
     */
    protected void translateC(ElementNode node,XSDWorkspace workspace, Space space,
            String statusidentifier)
        throws WMDocumentException
    {
        Vector vector = null;
        Vector vector1 = null;
        Vector localVector = null;
        WmAttribute wmattribute = null;
        int i = 0;
        QName typequalifiedname = null;
        String base=node.getAttributeValue(null, Expression.BASE);
        Space localSpace = new Space();
        Space localSpace2 = new Space();
        // localSpace2 is filled only when base is present, but later steps read its attributes,
        // hierarchy and type either way.
        if(base != null)
            processBaseDefinition(base, node, workspace, localSpace2, statusidentifier);
        super.translate(node, workspace, localSpace, statusidentifier);
        // Here the content is always set non-mixed, and models and elements come only from the
        // restriction's children, never from the base.
        space.mixed = false;
        Expression.copy(localSpace.models, space.models);
        Expression.copy(localSpace.elements, space.elements);
        // localVector is the base's own attribute list and is edited in place. Only that list is
        // copied out below, so restricting attributes reach space only through what merge or
        // applyRestriction does to the matching base entry.
        vector = localSpace.attributes;
        localVector = localSpace2.attributes;
        vector1 = localSpace.prohibited;
        i = vector.size();
        for(int j = 0; j < i; j++)
        {
            wmattribute = (WmAttribute)vector.elementAt(j);
            int k = lookup(localVector, wmattribute.getQName());
            // A restricting attribute with no base attribute of the same QName is reported as
            // XSDC-006 and otherwise ignored.
            if(k < 0)
                workspace.addError(statusidentifier, getSource(node), "XSDC-006", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL, null));
            else
            {
                WmAttribute wmattribute1 = (WmAttribute)localVector.elementAt(k);
                // When the base entry is a wildcard, the restricting entry is cast to AnyAttribute
                // as well, so the cast assumes it is one too.
                if(wmattribute1 instanceof AnyAttribute) {
                    applyRestriction((AnyAttribute)wmattribute1, (AnyAttribute)wmattribute,
                        node, workspace, statusidentifier);
                } else {
                    merge((WmAttribute)localVector.elementAt(k), wmattribute);
                 }
            }
        }

        i = vector1.size();
        for(int l = 0; l < i; l++)
        {
            // Each prohibited name removes its base attribute from localVector. A name absent from
            // the base gives XSDC-006 instead.
            QName qname = (QName)vector1.elementAt(l);
            int k1 = lookup(localVector, qname);
            if(k1 < 0)
                workspace.addError(statusidentifier, getSource(node), "XSDC-006", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL, null));
            else
                localVector.removeElementAt(k1);
        }

        // What remains of the base's list, with merged entries and prohibited ones removed,
        // becomes the attribute set. The base's type hierarchy is copied after it.
        Expression.copy(localVector, space.attributes);
        Expression.copy(localSpace2.typeHeirarchy, space.typeHeirarchy);

        // The base QName is resolved again here to find whether it names a type held in
        // workspace.types.
        typequalifiedname = computeQName(base, node, workspace, statusidentifier);
        Type abstracttype = (Type)workspace.types.get(typequalifiedname);
        TypeDef typedef2 = null;
        SimpleType datatype2 = null;
        Constraint[] constraints = null;
        Constraint[] currentfacets = null;
        typedef2 = localSpace2.getType();
        // The facet branch runs only when the base is a workspace type of abstraction type 2 and
        // its resolved typedef has simple content. Otherwise the base type is put into space
        // unchanged.
        if(abstracttype != null && typedef2 != null && abstracttype.getAbstractionType() == 2 && typedef2.getType() == ContentType.SIMPLE)
        {
                // there is a SimpleType in the same schema. the complexType is derived from SimpleType
                datatype2 = (Datatype)typedef2;
                // These are the facets written on this restriction. When there are none, the
                // datatype is left exactly as the base resolved it.
                Constraint[] facets = workspace.facets.composeConstraint(node);
                if ( facets != null) {
                    workspace.facets.clear();
                    // check whether this is a user defined SimpleType and not a built-in datatype such as string
                        typequalifiedname = datatype2.getQName();
                        // Looking the datatype's own QName up in workspace.types tells a
                        // schema-defined simple type apart from a built-in one.
                        abstracttype = (Type)workspace.types.get(typequalifiedname);
                        if ( abstracttype != null  ) {
                            ElementNode stnode = abstracttype.getDefinition();
                            workspace.pushCurrent(stnode);
                            // The simple type's definition is re-translated into localSpace, with
                            // that definition pushed as current, to get its datatype and the
                            // facets declared on it. localSpace's models and elements were already
                            // copied out, so only its type is read afterwards.
                            super.translate(stnode,workspace, localSpace,statusidentifier);
                            workspace.popCurrent();
                            datatype2 = (SimpleType)localSpace.getType();
                            currentfacets = workspace.facets.composeConstraint(stnode);
                            // Constraints already on the datatype win over the facets composed
                            // from its definition when their facet types match.
                            currentfacets = combineConstraints(datatype2.getConstraints(), currentfacets);
                            workspace.facets.clear();
                        } else {
                            BuiltIns builtins = BuiltIns.current();
                            // For a built-in QName, a clone from workspace.ns replaces the typedef
                            // taken from the base space. For any other QName, datatype2 stays that
                            // typedef.
                            if (builtins.containsKey(typequalifiedname))
                                datatype2 = SimpleTypeUtil.clone(workspace.ns, typequalifiedname);
                        }

                         try {
                                // if currentfacets == null, get the constraints for the super type
                                if (currentfacets == null )
                                        currentfacets = datatype2.getConstraints();
                                // The restriction's facets go first, so they replace inherited
                                // facets of the same type. For example, restriction [minInclusive]
                                // over inherited [pattern, minInclusive, maxInclusive] gives
                                // [pattern, maxInclusive, restriction minInclusive].
                                constraints = combineConstraints(facets, currentfacets);
                                try {
                                    datatype2.setConstraints(constraints, workspace.getLocale());
                                } catch ( Exception ex ){
                                     // When the datatype rejects the combined set, XSDC-008
                                     // carries the datatype's class name and the exception text,
                                     // and datatype2 is still put into space below.
                                     Object[] objs = new Object[2];
                                     objs[0] = ((Datatype)datatype2).getClass().getName();
                                     objs[1] = ex.toString();
                                     
                                    // the facets could not be applied to the datatype
                                     workspace.addError(statusidentifier, getSource(node), "XSDC-008", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS, null, objs));
                                }
                         }  catch ( Exception ex ){
                                // Any other exception in this block is only printed to standard
                                // output and is not reported to the workspace.
                                System.out.println(ex.getMessage());
                         }
                }
        }
        // Puts the facet-adjusted datatype when there is one, and otherwise the base's resolved
        // type.
        if ( datatype2 != null)
                 space.put(datatype2);
         else
                space.put(localSpace2.getType());
    }

    /**
     * Handles a simple-type restriction. Exactly one of a base attribute or an inline type among
     * the children must supply the type being restricted. The result is a datatype derived from
     * that type, carrying the restriction's facets merged over the inherited ones.
     */
    protected void translateS(ElementNode anode, XSDWorkspace aworkspace, Space space,
            String s)
        throws WMDocumentException
    {
        Constraint[] constraints = null;
        SimpleType datatype = null;
        SimpleType datatype1 = null;
        TypeDef typedef = null;
        boolean hasFacets = false;
        boolean hasBase = false;
        String value=anode.getAttributeValue(null, Expression.BASE);
        Space localSpace = new Space();
        Space localSpace2 = new Space();
        // The children are translated first, so an inline simple type, if present, is in
        // localSpace before the base-or-inline check.
        super.translate(anode, aworkspace, localSpace, s);
        constraints = aworkspace.facets.composeConstraint(anode);
        // The facets are cleared straight after composing, so a later composeConstraint call does
        // not pick them up.
        aworkspace.facets.clear();
        hasFacets = constraints != null && constraints.length > 0;
        hasBase = value != null;
        // This is true when a base attribute and an inline type are both present, or both absent.
        // A base with no inline type, or an inline type with no base, passes.
        if(hasBase && localSpace.getType() != null || !hasBase && localSpace.getType() == null)
        {
            aworkspace.addError(s, getSource(anode), "XSDC-013", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX, null));
            space.put(createURTypeDefinition(anode));
        } else
        {
            if(localSpace.getType() != null)
            {
                datatype = (SimpleType)localSpace.getType();
                Expression.copy(localSpace.typeHeirarchy, space.typeHeirarchy);
            } else
            {
                // The base is resolved only when there is no inline type, and its hierarchy is
                // copied whether or not resolution produced a type.
                processBaseDefinition(value, anode, aworkspace, localSpace2, s);
                typedef = localSpace2.getType();
                datatype = (SimpleType)typedef;
                Expression.copy(localSpace2.typeHeirarchy, space.typeHeirarchy);
            }
            try
            {
                // The facets below are set on datatype1, the derived result, and not on datatype.
                datatype1 = SimpleTypeUtil.deriveFrom(datatype);
                
            } catch ( Exception e ) {
                // A base that resolved to nothing left no type hierarchy and was reported already (XSDC-005).
                if(localSpace.getType() != null || localSpace2.typeHeirarchy.size() > 0)
                    aworkspace.addError(s, getSource(anode), "XSDC-007", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_BUILT_IN_TYPE, null, value));
                // On failure an ur-type is put, and the method returns before any facets are
                // applied.
                space.put(createURTypeDefinition(anode));
                return;
            }
            if(hasFacets)
            {
                    try {
                        // The restriction's facets replace the derived type's inherited facets of
                        // the same type, and inherited facets of other types are kept ahead of
                        // them.
                        constraints = combineConstraints(constraints, datatype1.getConstraints());
                        try
                        {
                            datatype1.setConstraints(constraints,aworkspace.getLocale());
                        }
                        catch(Exception ec)
                        {
                            Object[] objs = new Object[2];
                            objs[0] = ((Datatype)datatype1).getClass().getName();
                            objs[1] = ec.toString();
                            aworkspace.addError(s, getSource(anode), "XSDC-008", 
                            new LocalizedMessage(XSDCompilerMessageBundle.class,
                             XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS, null, objs));
                        }
                    }  catch ( Exception ex ){
                        // An exception outside setConstraints is reported under the same XSDC-008
                        // code, built from the class name and the exception text.
                        Object[] objs = {datatype1.getClass().getName(), ex.toString()};
                        aworkspace.addError(s, getSource(anode), "XSDC-008", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS, null, objs));
                 }
            }
            // datatype1 is put into space even when setting its facets failed.
            space.put(datatype1);
        }
    }
}
