/*
 * Translates a simpleType of the 1999 namespace under the CREATING_SIMPLETYPE state. generate
 * derives the type from its base and facets in a fresh space. A top-level type is then named and
 * stored in the compiled schema, while a local one goes to the enclosing space along with its type
 * hierarchy. The workspace state is reset at the end.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.State;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

/**
 * A simpleType of the 1999 namespace: a base and facets. A top-level one goes into the
 * schema; a local one to the enclosing space.
 */
public class SimpleTypeExp extends TypeExp
{
    public SimpleTypeExp()
    {
        setBaseIdentifier("simpleType");
    }

    void customize(Type type)
    {
        // 1 marks a simple definition, which TypeExp.generate requires of a named base before it
        // follows that base's definition.
        type.setAbstractionType(1);
    }

    public void prepare(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        // During prepare the type is built only inside a model group or attribute group; elsewhere
        // prepare does nothing.
        if (workspace.isCreatingModelGroup() || workspace.isCreatingAttributeGroup())
            translate(node, workspace, parentSpace, baseIdentifier);
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        workspace.setState(State.CREATING_SIMPLETYPE);
        Space localSpace = new Space();
        SimpleType type = generate(node, workspace, localSpace, baseIdentifier, false);
        ElementNode parent = (ElementNode)node.getParent();
        if (parent.getLocalName() == SCHEMA)
        {
            String ncName = node.getAttributeValue(null, NAME);
            type.setName(ncName);
            // The type's own name goes after its base names: for a type code derived from a
            // built-in, the hierarchy holds the built-in's ancestors, then the built-in, then
            // code.
            localSpace.typeHeirarchy.add(QName.create(workspace.getCurrentTargetNamespace(), ncName));
            type.setTypeHeirarchy(localSpace.typeHeirarchy);
            ContentType dup = null;
            try
            {
                dup = workspace.cSchema.put(type);
            }
            catch (TNSException tns)
            {
                // A clash with another schema's definition is only a warning, and no warning is
                // given when the target namespace is null or is the SOAP encoding namespace.
                String tnsname = workspace.cSchema.getTargetNamespace();
                if (tnsname != null && !tnsname.equals("http://schemas.xmlsoap.org/soap/encoding/"))
                    workspace.addWarning(baseIdentifier, getSource(node), "XSDC-081",
                        new LocalizedMessage(XSDCompilerMessageBundle.class,
                            XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_IN_ANOTHER_SCHEMA, null, tns.getSchemaName()));
            }
            // A non-null result from put is reported as a duplicate definition within this schema.
            if (dup != null)
                workspace.addError(baseIdentifier, getSource(node), "XSDC-002",
                    new LocalizedMessage(XSDCompilerMessageBundle.class,
                        XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA, null));
        }
        else
        {
            parentSpace.put(type);
            // Copying the hierarchy lets the enclosing definition see this type's bases.
            copy(localSpace.typeHeirarchy, parentSpace.typeHeirarchy);
        }
        workspace.reset();
    }
}
