/*
 * Implements the XSD string type with primitive type code 0. It compares strings by exact
 * equality, where null on either side gives false, and returns its fixed arrays of valid and
 * invalid facet keys. Its facet metadata record is static and built lazily once under a lock on
 * the class, so all instances and callers share it. The record lists enumeration, length,
 * minLength, maxLength, whiteSpace and pattern, in that order.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.NSRecord;
import com.wm.util.coder.ValuesCodable;

/**
 * WmString is implementation of XSD primitive type "string".
 * 
 */
public class WmString extends Datatype implements ValuesCodable
{
    int  pType = 0;
    
    private static int[] _nFacetKeys    =
    {
        0,
        1,
        2,
        11
    };

    //These are facets explicitly invalid for this type
    private static int[] _invalidFacetKeys    =
    {
        5,
        6,
        7,
        8,
        9,
        10
    };

    private static NSRecord _nsRecord = null;

    public int getPrimitiveType()
    {
        return 0;
    }

    public boolean equals(String s1, String s2)
    {
        if ((s1 == null) || (s2 == null))
            return false;
        else {
            return s1.equals(s2);
	}
    }

    public NSRecord getFacetsMetadata()
    {
        // Holding the class lock across the null check and the build means two threads cannot both
        // create the shared record, and no caller sees a half-filled one.
        synchronized (WmString.class) {
        if (_nsRecord == null) {
            String[] tf = new String[] {"true", "false"};

            _nsRecord = new NSRecord((Namespace)null);

            // ENUMERATION
            NSField nsf = new NSField((Namespace)null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);

            nsf = new NSField((Namespace)null, "length", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField((Namespace)null, "minLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField((Namespace)null, "maxLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            // whiteSpace is added only after its options are set, and it sits before
            // pattern in the record.
            nsf = new NSField((Namespace)null, "whiteSpace", NSField.FIELD_STRING, NSField.DIM_SCALAR);

	    // The leading empty string is offered as a choice next to the three whitespace modes, so
	    // the option list has four entries.
	    String[] options = new String[] {"",
		"preserve",
		"replace",
		"collapse"};

	    nsf.setStringOptions(options);
	    _nsRecord.addField(nsf);

            nsf = new NSField((Namespace)null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);
        }
        }
        return _nsRecord;
    }

    public int[] getNumValidKeys()
    {
        return _nFacetKeys;
    }

    public int[] getNumInValidKeys()
    {
        return _invalidFacetKeys;
    }
}
