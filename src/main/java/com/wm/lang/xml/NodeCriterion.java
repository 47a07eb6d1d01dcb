package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;
import com.wm.util.Name;
import com.wm.util.Values;

/**
 * Selects the element nodes a NodeIterator returns, by a pattern of the form
 * <code>[prefix:]localName</code>, where either part may be <code>*</code>:
 * <ul>
 * <li><code>name</code> matches elements of that local name in no namespace;</li>
 * <li><code>*:name</code> matches that local name in any namespace or none;</li>
 * <li><code>p:name</code> matches that local name in the namespace the prefix p is bound to by the
 * given declarations (prefix to URI Name); a prefix that is not declared there is compared with
 * the element's own prefix;</li>
 * <li><code>*</code> matches any element in no namespace, <code>*:*</code> any element.</li>
 * </ul>
 * As in XQL, names are compared by reference.
 */
public class NodeCriterion
{
    // prefix kinds, as in the XQL element function
    static final int PREFIX_URI = 0;
    static final int PREFIX_ANY = 1;
    static final int PREFIX_NONE = 2;
    static final int PREFIX_UNDECLARED = 4;

    int prefixType;
    /** the namespace URI, or for an undeclared prefix the prefix itself */
    Name prefixOrUri;
    /** null for any local name */
    Name localName;

    public NodeCriterion(String pattern, Values nsDecls) throws WMDocumentException
    {
        if (pattern == null)
            throw invalid(pattern);
        String s = pattern.trim();
        String prefix = null;
        int colon = s.indexOf(':');
        if (colon >= 0)
        {
            prefix = s.substring(0, colon);
            s = s.substring(colon + 1);
            if (prefix.length() == 0 || s.indexOf(':') >= 0)
                throw invalid(pattern);
        }
        if (s.length() == 0)
            throw invalid(pattern);

        if (!s.equals("*"))
            localName = Name.create(s);

        if (prefix == null)
            prefixType = PREFIX_NONE;
        else if (prefix.equals("*"))
            prefixType = PREFIX_ANY;
        else
        {
            Object uri = (nsDecls != null) ? nsDecls.get(prefix) : null;
            if (uri instanceof Name)
            {
                prefixType = PREFIX_URI;
                prefixOrUri = (Name) uri;
            }
            else if (uri instanceof String)
            {
                prefixType = PREFIX_URI;
                prefixOrUri = Name.create((String) uri);
            }
            else
            {
                prefixType = PREFIX_UNDECLARED;
                prefixOrUri = Name.create(prefix);
            }
        }
    }

    static WMDocumentException invalid(String pattern)
    {
        return new WMDocumentException(WMDocumentExceptionBundle.class,
            WMDocumentExceptionBundle.INVALID_CRITERION_PATTERN, "", String.valueOf(pattern));
    }

    /**
     * Returns whether the node is an element that matches the pattern.
     */
    public boolean isSatisfiedBy(Node node)
    {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
            return false;
        if (localName != null && node.getLocalName() != localName)
            return false;

        switch (prefixType)
        {
            case PREFIX_ANY:
                return true;
            case PREFIX_NONE:
                return node.getNamespaceUri() == null;
            case PREFIX_URI:
                return node.getNamespaceUri() == prefixOrUri;
            default:
                return node.getNamespacePrefix() == prefixOrUri;
        }
    }
}
