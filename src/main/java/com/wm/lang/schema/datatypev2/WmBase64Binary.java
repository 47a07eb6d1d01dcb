package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.coder.ValuesCodable;

/**
 * WmBase64Binary extends the Datatype class
 * This class has all the methods defined in the Binary datatype
 *
 */
public class WmBase64Binary extends Datatype implements ValuesCodable {

    /**
     * Holds the same value that getPrimitiveType returns, and the two must stay in step.
     */
    int pType = 15;
    /**
     * These static arrays are handed out directly, so a caller that changes one changes it for
     * every instance.
     */
    private static int[] _nFacetKeys = {0, 1, 2, 11};

    private static int[] _invalidFacetKeys = {5, 6, 7, 8, 9, 10};

    private static NSRecord _nsRecord = null;

    /**
     * Base constructor
     *
     * This class acts as a contract
     * for instantiating the datatype and defining the possible facets.
     *
     **/
    public WmBase64Binary () {
    }

    /**
     * Compares two base64Binary String values
     *
     * @param strval1 The first value to compare
     * @param strval2 The second value to compare
     * @return true if the strings are the same, otherwise false
     */
    public boolean equals(String strval1, String strval2) {
        // The encoded text is compared as is. Two encodings of the same bytes that differ only in
        // whitespace compare unequal. A null on either side gives false.
        if (strval1 != null && strval2 != null) {
            if(strval1.equals(strval2))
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
        synchronized (WmBase64Binary.class) {
        if (_nsRecord == null) {

            final String [] booleanValues = new String[]{"true", "false"};

            _nsRecord = new NSRecord(null);

            NSField field;

            field = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(field);

            field = new NSField(null, "length", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);

            field = new NSField(null, "minLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(field);

            field = new NSField(null, "maxLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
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
        return WmBase64Binary._nFacetKeys;
        }

    /**
     * Method to return in-valid facets that apply to the parent Datatype
     * @return Integer array containing in-appropriate facet keys
     */
     public int[] getNumInValidKeys(){
        return WmBase64Binary._invalidFacetKeys;
    }

    /**
     * Method to return primitive datatype type
     * @return int -> Value of the primitive datatype
     */
    public int getPrimitiveType(){
            // Must match pType.
            return 15;
    }
}
