/*
 * Translates a union simpleType by gathering member type names from memberTypes and member types
 * from inline simpleType children, then putting one union into the parent space. With only names,
 * DatatypeFactory builds the union from the QNames. With inline members, every name becomes a
 * reference placed ahead of the inline types, and createUnion builds the union. With neither, an
 * error is logged and a UR type definition stands in, so the parent still receives a type.
 */
package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatype.Datatype;
import com.wm.lang.schema.datatype.WmUnion;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A union simple type of the 2000 namespaces: its members are named by memberTypes and/or
 * defined by inline simpleTypes.
 */
public class UnionExp extends Expression
{
    public UnionExp()
    {
        setBaseIdentifier("union");
    }

    /**
     * @return a union of the given member types, of this namespace's datatype library.
     */
    protected SimpleType createUnion(SimpleType[] members)
    {
        Datatype[] types = new Datatype[members.length];
        System.arraycopy(members, 0, types, 0, members.length);
        return new WmUnion(types);
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        Name nsuri = node.getNamespaceUri();
        Vector names = new Vector();
        String memberTypes = node.getAttributeValue(null, MEMBER_TYPES);
        if (memberTypes != null)
        {
            // An empty memberTypes value yields no tokens, leaving names empty just as if the
            // attribute were absent.
            for (StringTokenizer tokens = new StringTokenizer(memberTypes, LIST_SEPARATOR); tokens.hasMoreTokens(); )
            {
                QName name = computeQName(tokens.nextToken(), node, workspace, baseIdentifier);
                check(name, 1, node, workspace, baseIdentifier);
                names.addElement(name);
            }
        }
        // each inline simpleType is translated into its own space
        Vector members = new Vector();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Only children of node type 2 are translated, each into a fresh space; a child whose
            // translation leaves no type behind adds no member.
            if (child.getNodeType() == 2)
            {
                Space memberSpace = new Space();
                XSDCompiler.SLAVE.translate((ElementNode)child, workspace, memberSpace, baseIdentifier);
                if (memberSpace.getType() != null)
                    members.addElement(memberSpace.getType());
            }
        }
        // With no member source at all, XSDC-013 is logged and a UR type definition takes the
        // union's place, so the parent space is never left without a type.
        if (names.isEmpty() && members.isEmpty())
        {
            workspace.addError(baseIdentifier, getSource(node), "XSDC-013",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_INVALID_SYNTAX, null));
            parentSpace.put(createURTypeDefinition(node));
        }
        else if (members.isEmpty())
        {
            QName[] memberNames = new QName[names.size()];
            names.copyInto(memberNames);
            parentSpace.put(DatatypeFactory.createUnion(nsuri, memberNames));
        }
        else
        {
            // named members come first, as references
            SimpleType[] all = new SimpleType[names.size() + members.size()];
            for (int i = 0; i < names.size(); i++)
                all[i] = DatatypeFactory.createReference(nsuri, (QName)names.elementAt(i));
            for (int i = 0; i < members.size(); i++)
                all[names.size() + i] = (SimpleType)members.elementAt(i);
            parentSpace.put(createUnion(all));
        }
    }
}
