package com.wm.xsd.util;

import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.QName;

import java.util.Hashtable;

/**
 * Recognizes the built-in types of the XML Schema namespaces (1999, 2000/08, 2000/10 and 2001)
 * and maps a built-in of the drafts to the 2001 Recommendation type that replaced it, so that a
 * generated schema names only types of the 2001 namespace.
 */
public class BuiltInSimpleTypes {

    static final String SCHEMA_REC_NS_STR = "http://www.w3.org/2001/XMLSchema";

    /** Draft names that the Recommendation renamed, and the type each maps to. */
    private static final String[] RENAMED = {
        "urType",            "anyType",
        "urSimpleType",      "anySimpleType",
        "timeInstant",       "dateTime",
        "timeDuration",      "duration",
        "uriReference",      "anyURI",
        "binary",            "base64Binary",
        "CDATA",             "normalizedString",
        "real",              "double",
        "month",             "gYearMonth",
        "year",              "gYear",
        "century",           "gYear",
        "recurringDate",     "gMonthDay",
        "recurringDay",      "gDay",
        "timePeriod",        "string",
        "recurringDuration", "string",
    };

    private static final String[] UR_TYPES = {
        "http://www.w3.org/2001/XMLSchema",    "anyType",
        "http://www.w3.org/2000/10/XMLSchema", "anyType",
        "http://www.w3.org/2000/08/XMLSchema", "urType",
        "http://www.w3.org/1999/XMLSchema",    "urType",
    };

    private static final Hashtable _renamed = new Hashtable();

    static {
        for (int i = 0; i < RENAMED.length; i += 2)
            _renamed.put(RENAMED[i], RENAMED[i + 1]);
    }

    /**
     * True for a simple type built into one of the schema namespaces, and for their ur-types.
     */
    public static boolean isBuiltIn(QName name) {
        if (name == null)
            return false;
        if (BuiltIns.current().containsKey(name))
            return true;
        for (int i = 0; i < UR_TYPES.length; i += 2)
            if (UR_TYPES[i].equals(name.getNamespace()) && UR_TYPES[i + 1].equals(name.getNCName()))
                return true;
        return false;
    }

    /**
     * The 2001 type for a built-in: the same local name where the Recommendation has it, else
     * the type that replaced it. A name that is not a built-in is returned unchanged.
     */
    public static QName map(QName builtin) {
        if (!isBuiltIn(builtin) || SCHEMA_REC_NS_STR.equals(builtin.getNamespace()))
            return builtin;
        String local = builtin.getNCName();
        String renamed = (String)_renamed.get(local);
        if (renamed != null)
            local = renamed;
        return QName.create(SCHEMA_REC_NS_STR, local);
    }
}
