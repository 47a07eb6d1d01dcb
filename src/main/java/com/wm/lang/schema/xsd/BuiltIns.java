package com.wm.lang.schema.xsd;

import com.wm.util.QName;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The built-in simple types of the XML Schema namespaces (1999, 2000/08, 2000/10 and 2001) and
 * the types each derives from. The ur-types (urSimpleType, anySimpleType) are built-ins with no
 * base; anyType is not a simple type and is not listed.
 */
public class BuiltIns
{
    static final String NS_1999 = "http://www.w3.org/1999/XMLSchema";
    static final String NS_2000_08 = "http://www.w3.org/2000/08/XMLSchema";
    static final String NS_2000_10 = "http://www.w3.org/2000/10/XMLSchema";
    static final String NS_2001 = "http://www.w3.org/2001/XMLSchema";

    /** Pairs of type and base (null for a primitive) of the drafts. */
    static final String[] DRAFT_TYPES = {
        "string", null,   "boolean", null,   "float", null,   "double", null,
        "decimal", null,   "timeDuration", null,   "recurringDuration", null,
        "binary", null,   "uriReference", null,   "ID", null,   "IDREF", null,
        "ENTITY", null,   "NOTATION", null,   "QName", null,   "real", null,
        "language", "string",   "NMTOKEN", "string",   "NMTOKENS", "NMTOKEN",
        "Name", "string",   "NCName", "Name",   "IDREFS", "IDREF",   "ENTITIES", "ENTITY",
        "CDATA", "string",   "token", "CDATA",
        "integer", "decimal",   "nonPositiveInteger", "integer",
        "negativeInteger", "nonPositiveInteger",   "long", "integer",   "int", "long",
        "short", "int",   "byte", "short",   "nonNegativeInteger", "integer",
        "unsignedLong", "nonNegativeInteger",   "unsignedInt", "unsignedLong",
        "unsignedShort", "unsignedInt",   "unsignedByte", "unsignedShort",
        "positiveInteger", "nonNegativeInteger",
        "timeInstant", "recurringDuration",   "time", "recurringDuration",
        "timePeriod", "recurringDuration",   "date", "timePeriod",   "month", "timePeriod",
        "year", "timePeriod",   "century", "timePeriod",
        "recurringDate", "recurringDuration",   "recurringDay", "recurringDuration",
    };

    /** Pairs of type and base (null for a primitive) of the 2001 Recommendation. */
    static final String[] REC_TYPES = {
        "anySimpleType", null,
        "string", null,   "boolean", null,   "float", null,   "double", null,
        "decimal", null,   "duration", null,   "dateTime", null,   "time", null,
        "date", null,   "gYearMonth", null,   "gYear", null,   "gMonthDay", null,
        "gDay", null,   "gMonth", null,   "hexBinary", null,   "base64Binary", null,
        "anyURI", null,   "QName", null,   "NOTATION", null,
        "normalizedString", "string",   "token", "normalizedString",
        "language", "token",   "NMTOKEN", "token",   "NMTOKENS", "NMTOKEN",
        "Name", "token",   "NCName", "Name",   "ID", "NCName",   "IDREF", "NCName",
        "IDREFS", "IDREF",   "ENTITY", "NCName",   "ENTITIES", "ENTITY",
        "integer", "decimal",   "nonPositiveInteger", "integer",
        "negativeInteger", "nonPositiveInteger",   "long", "integer",   "int", "long",
        "short", "int",   "byte", "short",   "nonNegativeInteger", "integer",
        "unsignedLong", "nonNegativeInteger",   "unsignedInt", "unsignedLong",
        "unsignedShort", "unsignedInt",   "unsignedByte", "unsignedShort",
        "positiveInteger", "nonNegativeInteger",
    };

    static final BuiltIns _current = new BuiltIns();

    /** QName of each built-in to its hierarchy, a QName[] from the primitive down to itself */
    Hashtable _hierarchies = new Hashtable();

    BuiltIns()
    {
        load(NS_1999, DRAFT_TYPES, "urSimpleType");
        load(NS_2000_08, DRAFT_TYPES, "urSimpleType");
        load(NS_2000_10, DRAFT_TYPES, "anySimpleType");
        load(NS_2001, REC_TYPES, null);
    }

    public static BuiltIns current()
    {
        return _current;
    }

    public boolean containsKey(QName name)
    {
        return name != null && _hierarchies.containsKey(name);
    }

    /**
     * @return the names of the built-in's bases, the primitive first, and of itself; null for
     * a name that is not a built-in.
     */
    public QName[] getTypeHeirarchy(QName name)
    {
        return (name != null) ? (QName[])_hierarchies.get(name) : null;
    }

    private void load(String ns, String[] types, String urType)
    {
        Hashtable bases = new Hashtable();
        for (int i = 0; i < types.length; i += 2)
            if (types[i + 1] != null)
                bases.put(types[i], types[i + 1]);
        if (urType != null)
            _hierarchies.put(QName.create(ns, urType), new QName[] { QName.create(ns, urType) });
        for (int i = 0; i < types.length; i += 2)
        {
            Vector chain = new Vector();
            for (String type = types[i]; type != null; type = (String)bases.get(type))
                chain.insertElementAt(QName.create(ns, type), 0);
            QName[] hierarchy = new QName[chain.size()];
            chain.copyInto(hierarchy);
            _hierarchies.put(hierarchy[hierarchy.length - 1], hierarchy);
        }
    }
}
