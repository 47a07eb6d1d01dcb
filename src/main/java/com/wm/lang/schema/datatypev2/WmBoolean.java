package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/**
 * WmBoolean extends the Datatype class
 * This class has all the methods defined in the boolean datatype
 *
 */
public class WmBoolean extends Datatype implements Errors{

    /**
     * Holds the same value that getPrimitiveType returns.
     */
    int pType = 1;

    /**
     * These arrays are instance fields, unlike the static ones in the other datatypes, so each
     * instance has its own copy.
     */
    int[] _nFacetKeys = {11};

    int[] _invalidFacetKeys = {0, 1, 2, 4, 5, 6, 7, 8, 9, 10};

	private static NSRecord _nsRecord = null;

    /**
     * Base constructor
     *
     * This class acts as a contract
     * for instantiating the datatype and defining the possible facets.
     *
     **/
    public WmBoolean (){
    }

    /*
     * Compares two boolean values
     *
     * @param strval1 The first value to compare
     * @param strval2 The second value to compare
     * @return true if the strings are the same, otherwise false
     */
    public boolean equals(String strval1, String strval2) {
        if (strval1 != null && strval2 != null) {
            // Only "true"/"1" and "false"/"0" are recognized, ignoring case, so "TRUE" equals "1".
            // Any other first value gives false even when both strings are identical, e.g. "yes"
            // and "yes".
            if(strval1.equalsIgnoreCase("true") || strval1.equalsIgnoreCase("1")){
                //Check if other is true
                if(strval2.equalsIgnoreCase("true") || strval2.equalsIgnoreCase("1"))
                    return true;
                else
                    return false;
             }else if(strval1.equalsIgnoreCase("false") || strval1.equalsIgnoreCase("0")){
                if(strval2.equalsIgnoreCase("false") || strval2.equalsIgnoreCase("0"))
                    return true;
                else
                    return false;
            }else{
                return false;
            }
        }
        else {
            // A null on either side gives false.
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

        // Only the pattern facet is described, built once and shared by all instances.
        synchronized (WmBoolean.class) {
        if (_nsRecord == null) {
            _nsRecord = new NSRecord(null);
            NSField field = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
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
         return _nFacetKeys;
    }

    /**
     * Method to return in-valid facets that apply to the parent Datatype
     * @return Integer array containing in-appropriate facet keys
     */
     public int[] getNumInValidKeys(){
        return _invalidFacetKeys;
    }


    /**
     * Method to return primitive datatype type
     * @return int -> Value of the primitive datatype
     */
    public int getPrimitiveType(){
        // Must match pType.
        return 1;
    }
}
