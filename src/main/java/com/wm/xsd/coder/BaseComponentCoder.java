package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

/**
 * This is the base class from which the XML Schema component coders extend.
 */
public abstract class BaseComponentCoder implements XSDKeys {
    protected static final char LESS_THAN_CHAR = '<';
    protected static final char GREATER_THAN_CHAR = '>';
    protected static final char SPACE_CHAR = ' ';

    protected static final String LESS_THAN = "<";
    protected static final String CLOSE_LESS_THAN = "</";
    protected static final String GREATER_THAN = ">";
    protected static final String CLOSE_GREATER_THAN = "/>";
    protected static final String SPACE = " ";
    protected static final String EQUALS = "=\""; // the quote is part of the token
    protected static final String QUOTE = "\"";
    protected static final String COLON = ":";
    protected static final String OPEN_NAMESPACE_DECL_COLON = " xmlns:";

    protected static final String NAME = "name";
    protected static final String MIXED = "mixed";
    protected static final String TRUE = "true";
    protected static final String USE = "use";
    protected static final String REQUIRED = "required";
    protected static final String REF = "ref";
    protected static final String TYPE = "type";
    protected static final String MIN_OCCURS = "minOccurs";
    protected static final String MAX_OCCURS = "maxOccurs";
    protected static final String NILLABLE = "nillable";
    protected static final String PROCESS_CONTENTS = "processContents";
    protected static final String LAX = "lax";
    protected static final String BASE = "base";
    protected static final String XSD_PREFIX_OPEN = "<xsd:";
    protected static final String VALUE = "value";
    protected static final String FIXED = "fixed";
    protected static final String ITEM_TYPE = "itemType";
    protected static final String MEMBER_TYPES = "memberTypes";
    protected static final String UNBOUNDED = "unbounded";
    protected static final String WSDL_ARRAY_TYPE = "wsdl:arrayType";
    protected static final String PRESERVE = "preserve";
    protected static final String REPLACE = "replace";
    protected static final String COLLAPSE = "collapse";
    protected static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    protected static final Name SOAP_ENC_NAME = Name.create(SOAP_ENC);
    protected static final Name SOAP_ENC_PREFIX = Name.create("SOAP_ENC");
    protected static final String WSDL_11 = "http://schemas.xmlsoap.org/wsdl/";
    protected static final Name WSDL_11_NAME = Name.create(WSDL_11);
    protected static final Name WSDL_PREFIX = Name.create("wsdl");


    /**
     * Protected constructor.
     * 
     */
    protected BaseComponentCoder() {

        super();
    }

    /**
     * Return a composed attribute string.
     * 
     * @param name java.lang.String
     * @param value java.lang.String
     */
    protected String composeAttribute(String name, String value) {

        // For example, ("use", "required") gives ` use="required"`. The leading space lets the
        // result follow a tag name directly. value is inserted as given, so it must not contain a
        // raw double quote.
        return Strings.cat(SPACE, name, EQUALS, value, QUOTE);
    }


    /**
     * Return an XML end tag representation of <CODE>tag</CODE>.
     * 
     * @return java.lang.String
     * @param tag java.lang.String
     */
    protected String composeEndTag(String tag) {

        // For example, "xsd:element" gives "</xsd:element>".
        return Strings.cat(CLOSE_LESS_THAN, tag, GREATER_THAN);
    }

    /**
     * Composes the namespace declaration that should be appended to the current tag.
     * 
     * @return A composed XML namespace declaration.
     * @param namespace The namespace that is being declared.
     * @param context The current context.
     */
    protected String composeNSDeclaration(Name namespace, IContext context) {
        if (namespace != null) {
            // An in-scope prefix is reused. Otherwise one is chosen and recorded, so later calls
            // for the same namespace get the same prefix. The declaration string is returned
            // either way.
            Name prefix = context.getXMLPrefixFromInScope(namespace);
            if (prefix == null) {
                // Compared by identity: the fixed prefixes apply only when namespace is the same
                // object as SOAP_ENC_NAME or WSDL_11_NAME.
                if (namespace == SOAP_ENC_NAME) {
                    prefix = SOAP_ENC_PREFIX;
                } else if (namespace == WSDL_11_NAME) {
                    prefix = WSDL_PREFIX;
                } else {
                    prefix = context.createXMLPrefix(namespace);
                }
                context.addNamespaceDeclToInScope(namespace, prefix);
            }
            return Strings.cat(OPEN_NAMESPACE_DECL_COLON, prefix.toString(), EQUALS, namespace.toString(), QUOTE);
        } else {
            // A null namespace yields an empty string, so callers can append the result
            // unconditionally.
            return "";
        }
    }

    /**
     * Composes an XML qualified name for <CODE>name</CODE>.
     * 
     * @param name com.wm.util.QName.
     * @param context The current context.
     * @return An XML qualified name for `name`.
     */

    protected String composeQName(QName name, IContext context) {
        // Without a namespace, the bare NCName is returned and the context is left unchanged.
        Name namespace = name.getNamespaceName();
        if (namespace == null) {
            return name.getNCName();
        }

        Name prefix = context.getXMLPrefixFromInScope(namespace);
        if (prefix == null) {
            prefix = context.createXMLPrefix(namespace);
            // Records the new prefix in scope but produces no xmlns declaration here. The result
            // has the form "prefix:NCName".
            context.addNamespaceDeclToInScope(namespace,prefix);
        }

        return Strings.cat(prefix.toString(), COLON, name.getNCName());
    }

    /**
     * Return the Tags used from the context, cleared.
     */

     protected ITags getTags(IContext context) {
        // With Context, every call returns the same Tags object, so clearing it discards tags from
        // any earlier getTags call.
        ITags tags = context.getTags();
        tags.clear();
        return tags;
     }
}
