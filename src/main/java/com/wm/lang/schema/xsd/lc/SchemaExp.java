package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * The schema element, root of a schema document. Each pass hands its top-level declarations
 * and definitions to their own expressions; prepare and translate do so as in Expression.
 */
public class SchemaExp extends Expression
{
    public SchemaExp()
    {
        setBaseIdentifier("schema");
    }

    /**
     * Registers the names of all the top-level components, each under its own identifier.
     */
    public void symbolize(ElementNode node, XSDWorkspace workspace, String baseIdentifier)
        throws WMDocumentException
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // node type 2 marks element children
            if (child.getNodeType() == 2)
            {
                XSDCompiler.SLAVE.symbolize((ElementNode)child, workspace,
                                            XSDCompiler.SLAVE.createIdentifier((ElementNode)child));
            }
        }
    }
}
