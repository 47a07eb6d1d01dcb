package com.wm.lang.xml;

import com.wm.lang.xml.token.TokenAttribute;
import com.wm.util.List;
import com.wm.util.Name;

/**
 * One attribute declaration from a DTD attribute list. Declarations are chained through next.
 */
public class AttributeDef {
    public static final Name TYPE_CDATA         = Name.create("CDATA");
    public static final Name TYPE_ID            = Name.create("ID");
    public static final Name TYPE_IDREF         = Name.create("IDREF");
    public static final Name TYPE_IDREFS        = Name.create("IDREFS");
    public static final Name TYPE_ENTITY        = Name.create("ENTITY");
    public static final Name TYPE_ENTITIES      = Name.create("ENTITIES");
    public static final Name TYPE_NMTOKEN       = Name.create("NMTOKEN");
    public static final Name TYPE_NMTOKENS      = Name.create("NMTOKENS");
    public static final Name TYPE_ENUMERATION   = Name.create("ENUMERATION");
    public static final Name TYPE_NOTATION      = Name.create("NOTATION");

    Name          type;
    boolean       isRequired;
    TokenAttribute attribute;
    List          validValues;
    AttributeDef  next;
    boolean       isFixed;

    /**
     * Adds a value to the list of values allowed for an ENUMERATION
     * type attribute.
     */
    public void addValidValue(String value) {
		// The list is created on the first add, so getValidValues returns null until a value has
		// been added.
		if (validValues == null)
			validValues = new List();
		validValues.addElement(value);
    }

    /**
     * Debugging method, to create a string representation of this attribute
     * definition.
     */
    public void append(StringBuffer sb) {
        // Writes the declaration in DTD form, e.g. name (a | b) "a" or name CDATA #IMPLIED.
        // attribute must already be set.
        sb.append(new XmlName(attribute.nsPrefix, attribute.localName));
        sb.append(' ');
        // Compared with ==, so type must be the TYPE_ENUMERATION instance itself. validValues must
        // have been filled through addValidValue.
        if (type == TYPE_ENUMERATION) {
            sb.append('(');
            for (int i = 0; i < validValues.size(); i++) {
                if (i != 0)
                    sb.append(" | ");
                sb.append((String)validValues.elementAt(i));
            }
            sb.append(')');
        } else {
            sb.append(type);
            if (attribute.notationValue != null) {
                sb.append(' ');
                sb.append(attribute.notationValue);
            }
        }
        sb.append(' ');
        if (attribute.value != null) {
            // use apostrophes as delimiter if the value contains a double quote
            int delim = '"';
            if (attribute.value.indexOf(delim) >= 0) {
                delim = '\'';
            }
            sb.append((char)delim);
            sb.append(attribute.value);
            sb.append((char)delim);
        } else {
            // #FIXED is never written. A fixed attribute shows only its quoted default value.
            if (isRequired)
                sb.append("#REQUIRED");
            else    // not fixed given we have neither a default nor the required flag
                sb.append("#IMPLIED");
        }
    }

    /** Returns the default value of this attribute, or null if no default */
    public String getDefaultValue() { return attribute.value; }

    /** Returns the local Name of this AttributeDef */
    public Name getLocalName() { return attribute.localName; }

    /** Returns prefix of namespace containing this AttributeDef */ 
    public Name getNSPrefix() { return attribute.nsPrefix; }

    /**
     * Returns next AttributeDef within AttDefList declaration, if any, else
     * null.
     */
    public AttributeDef getNext() { return next; }

    /**
     * Returns encoded TokenAttribute underlying this AttributeDef.
     */
    public TokenAttribute getTokenAttribute() { return attribute; }

    /**
     * Returns type of attribute.  "CDATA", "ID", "ENUMERATION", "IDREFS"
     * are the most common types here.  Use this in conjuction with
     * getValidValues to get the possible values for an ENUMERATED type
     * attribute.
     */
    public Name getType() { return type; }

    /**
     * If this attribute's type is ENUMERATION, return a List of Strings 
     * of the valid values.
     */
    public List getValidValues() { return validValues; }

    /** Is attribute value is always the default value? */
    public boolean isFixed() { return isFixed; }
    /**
     * Setters overload the getter names and are told apart by the boolean argument.
     */
    public void isFixed(boolean isFixed) { this.isFixed = isFixed; }

    /** Must attribute value always be set explicitly? */
    public boolean isRequired() { return isRequired; }
    public void isRequired(boolean isRequired) { this.isRequired = isRequired; }

    public void setNext(AttributeDef next) { this.next = next; }
    public void setTokenAttribute(TokenAttribute attribute) { this.attribute = attribute; }
    public void setType(Name type) { this.type = type; }
}
