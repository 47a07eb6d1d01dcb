package com.wm.lang.xml;

import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;

/**
 * A single attribute within an Element.  Wrapper for SGML Attribute/Value pair.
 */
public final class Attribute {
    /** Local name of the Attribute */
    Name            localname;
    /** Namespace declaration (including prefix and namespace name only) */
    NamespaceDecl   namespaceDecl; 
    /** Value of the Attribute */
    String          value;

    /** Next attribute */
    Attribute       next;

    public Attribute(Name lname, String val) {
        localname = lname;
        value = val;
        next = null;
    }

    /**
     * Writes prefix:name="value", or name="value" when namespaceDecl is null. The value is always
     * escaped through getXmlString. When Document.canonicalize is set, it is then also passed
     * through canonicalizeText.
     */
    void appendGeneratedMarkup(StringBuffer sb) {
        if (namespaceDecl == null)
            sb.append(localname.toString());
        else {
            sb.append(namespaceDecl.getPrefix().toString());
            sb.append(':');
            sb.append(localname.toString());
        }
        sb.append('=');
        sb.append('"');
        if (Document.canonicalize) {
            sb.append(Document.canonicalizeText(EntityTable.getXmlString(getValue(), true)));
        } else {
            sb.append(EntityTable.getXmlString(getValue(), true));
        }
        sb.append('"');
    }

    /**
     * Overwrites next rather than inserting, so any attributes previously chained after this one
     * are cut off.
     */
    void attachAttribute(Attribute attr) {
        next = attr;
    }

    /**
     * Returns true if this attribute has the given local name and namespace uri.
     */
    public boolean equals(Name name, Name uri) {
    	// A null local name on either side never matches, not even null against null.
    	if ( localname == null || name == null) {
    		return false;
    	}
    	
        if (localname.equals(name) == false)
            return false;
            
        // Reached only when the local names match. Two absent namespaces match each other, but an
        // absent namespace never matches a present one.
        Name localuri = getNamespaceUri();
        if (localuri == null) {
            if (uri == null)
                return true;
        }
        else
            return localuri.equals(uri);
        return false;

    }
    /**
     * attr must be non-null and is itself never returned. The result is the last attribute after
     * attr, or null when attr has no successor.
     */
    static Attribute getLastAttribute(Attribute attr) {
        
        Attribute next;
    	for (next = attr.getNext();next != null;) {
            
            if (next.getNext() == null)
                break;
            next = next.getNext();
        }
        return next; // might be null
    }
    
    /**
     * Returns the local Name (i.e. no namespace prefix) of this attribute.
     * For attribute "x:foo=bar", we return "foo".  For non-namespace-qualified
     * attribute "baz=quux", we also return "baz".
     * @see #getNamespacePrefix
     * @see #getNamespaceUri
     * @return the local Name (i.e. no namespace prefix) of this attribute
     */
    public Name getLocalName() { return localname; }

    /**
     * @return the namespace prefix of this attribute, or null if no namespace prefix is 
     *         explicitly provided
     */
    public Name getNamespacePrefix() { 
        return namespaceDecl == null ? null : namespaceDecl.prefix; 
    }

    /**
     * @return the namespace uri of this attribute, or null if no namespace prefix is 
     *         explicitly provided.
     * @see #getNamespacePrefix
     */
    public Name getNamespaceUri() { 
        return namespaceDecl == null ? null : namespaceDecl.uri; 
    }

    public Attribute getNext() { return next; }

    public String getValue() { return value; }

    void setNamespaceDecl(NamespaceDecl decl) { namespaceDecl = decl; }

    public void setValue(String val) { value = val; }
}
