/*
 * Translates a list element into the type its parent space receives. The children are translated
 * into a separate space first. Then the itemType attribute and any inline type decide the result:
 * a list of a named item type, a list of the inline type, or, when the syntax is wrong, an ur-type
 * definition after an error is recorded.
 */
package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatype.Datatype;
import com.wm.lang.schema.datatype.WmList;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

/**
 * A list simple type of the 2000 namespaces: its item type is named by itemType or defined by
 * an inline simpleType, not both.
 */
public class ListExp extends Expression
{
    public ListExp()
    {
        setBaseIdentifier("list");
    }

    /**
     * @return a list of the inline item type, of this namespace's datatype library.
     */
    protected SimpleType createList(SimpleType itemType)
    {
        // The cast requires the inline item type to be a Datatype of this package's library; a
        // subclass overrides this method to build lists of another library.
        return new WmList((Datatype)itemType);
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        // A separate space keeps the inline simpleType, if any, out of the parent's space, so it
        // can be checked before it is used.
        Space localSpace = new Space();
        super.translate(node, workspace, localSpace, baseIdentifier);
        String itemType = node.getAttributeValue(null, ITEM_TYPE);
        // True when both are present or neither is, and each of those cases is a syntax error.
        // With itemType="xsd:int" and no child, the condition is true == false, which is false, so
        // the named branch runs.
        if ((itemType != null) == (localSpace.getType() != null))
        {
            workspace.addError(baseIdentifier, getSource(node), "XSDC-013",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX, null));
            // The parent still receives a type, so the enclosing definition is not left without
            // one after the error.
            parentSpace.put(createURTypeDefinition(node));
        }
        else if (itemType != null)
        {
            QName itemName = computeQName(itemType, node, workspace, baseIdentifier);
            check(itemName, 1, node, workspace, baseIdentifier);
            // Here the item type stays a name, resolved by DatatypeFactory together with the
            // namespace of the list element itself.
            parentSpace.put(DatatypeFactory.createList(node.getNamespaceUri(), itemName));
        }
        else
            parentSpace.put(createList((SimpleType)localSpace.getType()));
    }
}
