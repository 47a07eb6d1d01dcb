package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.math.BigDecimal;

/**
 * WmDecimal extends the Datatype class
 * This class has all the methods defined in the decimal datatype
 *
 */
public class WmDecimal extends Datatype {

    int pType = 4;
    /**
     * Range and digit facets apply, but the length facets 0 to 2 do not.
     */
    private static int[] _nFacetKeys = {5, 6, 7, 8, 9, 10, 11};

    private static int[] _invalidFacetKeys = {0, 1, 2};

	private static NSRecord _nsRecord = null;

    /**
     * Base constructor
     *
     * This class acts as a contract
     * for instantiating the datatype and defining the possible facets.
     *
     **/
    public WmDecimal(){
    }

    /**
     * Compares two decimal values
     *
     * @param strval1 The first value to compare
     * @param strval2 The second value to compare
     * @return true if the strings are the same, otherwise false
     */
    public boolean equals(String strval1, String strval2) {

        if (strval1 != null && strval2 != null) {

            // Text that is not a decimal number throws NumberFormatException from the BigDecimal
            // constructor, and it is not caught here.
            BigDecimal val1= new BigDecimal(strval1) ;
            BigDecimal val2= new BigDecimal(strval2) ;

            // compareTo ignores scale, so "1.0" equals "1.00". BigDecimal.equals would report them
            // unequal.
            if( val1.compareTo(val2) == 0)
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
        synchronized (WmDecimal.class) {
        if (_nsRecord == null) {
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
            field = new NSField(null, "totalDigits", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);
            field = new NSField(null, "fractionDigits", NSField.FIELD_STRING, NSField.DIM_SCALAR);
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
        return WmDecimal._nFacetKeys;
        }

    /**
     * Method to return in-valid facets that apply to the parent Datatype
     * @return Integer array containing in-appropriate facet keys
     */
     public int[] getNumInValidKeys(){
        return WmDecimal._invalidFacetKeys;
    }

    /**
     * Method to return primitive datatype type
     * @return int -> Value of the primitive datatype
     */
    public int getPrimitiveType(){
            // Must match pType.
            return 4;
    }
}
