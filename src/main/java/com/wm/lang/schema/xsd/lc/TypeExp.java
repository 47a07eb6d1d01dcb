package com.wm.lang.schema.xsd.lc;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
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
import com.wm.util.Values;

/**
 * Base of the type definitions of the 1999 and 2000 namespaces, where a type names its base
 * with a base attribute and a simple type lists its facets as children.
 */
public abstract class TypeExp extends Expression
{
    protected String composeRelativeIdentifier(ElementNode node)
    {
        return composeRelativeIdentifierUsingName(node);
    }

    /**
     * Sets the abstraction type of the definition (1 simple, 2 complex).
     */
    abstract void customize(Type type);

    /**
     * Derives the simple type the node defines from its base (a simple type of this compile or
     * a built-in), with the facets among its children. The base's names go to the space's type
     * hierarchy; attributes among the children go to the space.
     *
     * @param fromComplexType the node is a complexType with a simple base
     */
    SimpleType generate(ElementNode node, XSDWorkspace workspace, Space space, String baseIdentifier, boolean fromComplexType)
        throws WMDocumentException
    {
        super.translate(node, workspace, space, baseIdentifier);
        Values facets = workspace.facets.compose();
        workspace.facets.clear();

        SimpleType baseType = null;
        String base = node.getAttributeValue(null, BASE);
        QName baseQName = computeQName(base, node, workspace, baseIdentifier);
        Type type = (baseQName != null) ? (Type)workspace.types.get(baseQName) : null;
        if (type != null && type.getAbstractionType() == 1)
        {
            ElementNode def = type.getDefinition();
            Space baseSpace = new Space();
            workspace.pushCurrent(def);
            baseType = generate(def, workspace, baseSpace, baseIdentifier, false);
            workspace.popCurrent();
            copy(baseSpace.typeHeirarchy, space.typeHeirarchy);
        }
        else if (BuiltIns.current().containsKey(baseQName))
        {
            baseType = SimpleTypeUtil.clone(workspace.ns, baseQName);
        }
        if (baseType == null)
        {
            workspace.addError(baseIdentifier, getSource(node), "XSDC-005",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_MISSING_BASE_TYPE_DEFINITION, null));
            return (SimpleType)createURTypeDefinition(node);
        }
        QName[] builtInBases = BuiltIns.current().getTypeHeirarchy(baseQName);
        for (int i = 0; builtInBases != null && i < builtInBases.length; i++)
            space.typeHeirarchy.add(builtInBases[i]);
        space.typeHeirarchy.add(baseQName);

        SimpleType simpleType = baseType;
        try
        {
            simpleType = SimpleTypeUtil.deriveFrom(baseType);
            if (facets.size() > 0)
            {
                IData currentFacets = simpleType.getFacets();
                IDataUtil.merge(facets, currentFacets);
                simpleType.setFacets(currentFacets, workspace.getLocale());
            }
        }
        catch (Exception e)
        {
            Object[] subs = {simpleType.getClass().getName(), e.toString()};
            workspace.addError(baseIdentifier, getSource(node), "XSDC-008",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_INCORRECT_FACETS, null, subs));
        }
        return simpleType;
    }

    /**
     * Registers the named type definition in the workspace and reports a duplicate definition.
     */
    public void symbolize(ElementNode node, XSDWorkspace workspace, String baseIdentifier)
        throws WMDocumentException
    {
        QName name = QName.create(workspace.getCurrentTargetNamespace(), node.getAttributeValue(null, NAME));
        Type type = Type.create(name, node);
        customize(type);
        if (workspace.types.put(name, type) != null)
            workspace.addError(baseIdentifier, getSource(node), "XSDC-002",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA, null));
    }
}
