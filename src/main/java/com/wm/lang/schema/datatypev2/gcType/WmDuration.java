/*
 * Defines the duration datatype on top of CalendarType. Equality parses both strings into
 * VDuration values and compares those. The facet methods return this class's own static record and
 * key arrays, which hide the parent's fields of the same name, and its primitive type is 5.
 */
package com.wm.lang.schema.datatypev2.gcType;

import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.datatypev2.cv.gc.VDuration;

public class WmDuration extends CalendarType {
  
  /**
   * Instance field holding 5, the same value getPrimitiveType returns.
   */
  int pType = 5;

  private static int[] _nFacetKeys = {5, 6, 7, 8, 11};

  private static int[] _invalidFacetKeys = {0, 1, 2, 9, 10};

  /**
   * Separate from the parent's cached record, so duration builds and caches its own on the first
   * getFacetsMetadata call.
   */
  private static NSRecord _nsRecord = null;

  /**
   * Parses each string with setCanonicalValue on a fresh VDuration; a null argument, or an
   * NSException from either parse, gives false rather than an error.
   */
  public boolean equals(String value1, String value2) {
    if (value1 != null && value2 != null) {
      try {
        VDuration duration1 = new VDuration();
        duration1.setCanonicalValue(value1);
        VDuration duration2 = new VDuration();
        duration2.setCanonicalValue(value2);
        return duration1.equals(duration2);
      } catch (NSException ex) {
        return false;
      }
    }
    return false;
  }
  
  /**
   * Return NSRecord of facets allowed for this type.
   */
  public NSRecord getFacetsMetadata()
  {
    if (_nsRecord == null)
    {
      String[] tf = {"true", "false"};
      _nsRecord = new NSRecord(null);
      NSField nsf = new NSField(null, "enumeration",NSField.FIELD_STRING,NSField.DIM_ARRAY);
      _nsRecord.addField(nsf);
      nsf = new NSField(null, "minInclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
      _nsRecord.addField(nsf);
      nsf = new NSField(null, "minExclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
      _nsRecord.addField(nsf);
      nsf = new NSField(null, "maxInclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
      _nsRecord.addField(nsf);
      nsf = new NSField(null, "maxExclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
      _nsRecord.addField(nsf);
      nsf = new NSField(null, "pattern",NSField.FIELD_STRING,NSField.DIM_ARRAY);
      _nsRecord.addField(nsf);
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

  public int getPrimitiveType(){
    return 5;
  }

}
