package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/**
 * WmFloat extends the Datatype class
 * This class has methods defined in the float datatype
 *
 */
public class WmFloat extends Datatype {

    int pType = 2;
    /**
     * Range facets and pattern apply. The digit facets 9 and 10 and the length facets are
     * excluded.
     */
    private static int[] _nFacetKeys = {5, 6, 7, 8, 11};

    private static int[] _invalidFacetKeys = {0, 1, 2, 9, 10};

	private static NSRecord _nsRecord = null;

    /**
     * Base constructor
     *
     * This class acts as a contract
     * for instantiating the datatype and defining the possible facets.
     *
     **/
    public WmFloat () {
    }

    /**
     * Compares two float values
     *
     * @param strval1 The first value to compare
     * @param strval2 The second value to compare
     * @return true if the strings are the same, otherwise false
     */
    public boolean equals(String strval1, String strval2) {
        if (strval1 != null && strval2 != null) {
            // Parsing rounds to float precision first, so "0.1" and "0.100000001" become the same
            // float. Non-numeric text throws NumberFormatException.
            Float val1= new Float(strval1) ;
            Float val2= new Float (strval2) ;

            // Float.equals compares bit patterns, so "NaN" equals "NaN" while "0.0" and "-0.0" are
            // unequal.
            if( val1.equals(val2))
                return true;
            else
                return false;
        }
        else {
            return false;
        }
    }

    /**
     * Returns NSRecord containing metadata about the
     * facets allowed for the specific datatype.
     *
     * @return NSRecord containing the facets for this datatype.
     */
    public NSRecord getFacetsMetadata(){

        // Built on the first call, then the same record is shared by all instances.
        synchronized (WmFloat.class) {
        if (_nsRecord == null) {

            final String [] booleanValues = new String[]{"true", "false"};

            _nsRecord = new NSRecord(null);

            NSField field;

            field = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(field);

            field = new NSField(null, "minInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);

            field = new NSField(null, "minExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);

            field = new NSField(null, "maxInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);

            field = new NSField(null, "maxExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);

            field = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(field);
        }
        }
        return _nsRecord;
    }

    /**
     * Method to return valid facets that the Datatype can take as a part of constraints
     * @return Integer array containg allowed facet keys,
     */
     public int[] getNumValidKeys(){
        return WmFloat._nFacetKeys;
        }

    /**
     * Method to return in-valid facets that apply to the parent Datatype
     * @return Integer array containing in-appropriate facet keys
     */
     public int[] getNumInValidKeys(){
        return WmFloat._invalidFacetKeys;
    }


    /**
     * Method to return primitive datatype type
     * @return int -> Value of the primitive datatype
     */
    public int getPrimitiveType(){
        // Must match pType.
        return 2;
    }
}
