package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/**
*
* The wm notation datatype.
*/
public class WmNotation extends Datatype
{
    /**
     * Same value that getPrimitiveType returns, but that method returns the literal and does not
     * read this field.
     */
    int pType=18;
    /**
     * Static, so one record is built and shared by all notation instances.
     */
    private static NSRecord     _nsRecord = null;

    private static int[]     _nFacetKeys={ 0, 1, 2, 11 };
    private static int[]     _invalidFacetKeys={5, 6, 7, 8, 9, 10};


    /**
    * Compares two strings; false if either is null.
    *
    * @param v1 the first value
    * @param v2 the second value
    * @return true, if both are non-null and equal
    */
    public boolean equals(String v1, String v2)
    {
        // An overload taking two strings. It does not override Object.equals, and two nulls
        // compare as unequal.
        return v1 !=null && v2 !=null && v1.equals(v2);
    }

    public NSRecord getFacetsMetadata()
    {
        NSField       nsf = null;
        synchronized (WmNotation.class) {
        if (_nsRecord == null)
        {
            String[] booleanValues = {"true", "false"};

            _nsRecord = new NSRecord(null);

            nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "length", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "minLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "maxLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);
        }
        }

        return _nsRecord;
    }

    public int[] getNumInValidKeys()
    {
        return _invalidFacetKeys;
    }

    public int[] getNumValidKeys()
    {
        return _nFacetKeys;
    }

    /**
    * Gets the primitive type of the datatype
    *
    * @return the primitive type
    */
    public int getPrimitiveType()
    {
        // Constant for every notation instance, whatever its facets.
        return 18;
    }

}
