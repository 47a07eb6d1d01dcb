/*
 * Provides the base for calendar-style datatypes. Subclasses supply getPrimitiveType, which equals
 * uses to parse both strings into canonical values before comparing them. Facet metadata is built
 * lazily into one static record, and the valid and invalid facet key lists are fixed static
 * arrays.
 */
package com.wm.lang.schema.datatypev2.gcType;

import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;

public abstract class CalendarType extends Datatype {

  private static int[] _nFacetKeys = {5, 6, 7, 8, 11};

  private static int[] _invalidFacetKeys = {0, 1, 2, 9, 10};

  /**
   * Stays null until the first getFacetsMetadata call, then holds the one record shared by every
   * instance that uses this class's method.
   */
  private static NSRecord _nsRecord = null;

  /**
   * Compares the parsed values, of the value class getPrimitiveType names. A null on either
   * side, or a string that fails to parse, yields false.
   */
  public boolean equals(String value1, String value2)
  {
    if (value1 != null && value2 != null)
    {
      try
      {
        int type = getPrimitiveType();
        return CanonicalValue.createCanonicalValue(type, value1).equals(CanonicalValue.createCanonicalValue(type, value2));
      }
      catch (NSException ex)
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Builds the record once, so later calls return the same cached record: enumeration and pattern
   * are string arrays, and the four min/max bounds are single strings.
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

  /**
   * Returns the static array itself, not a copy, so every caller shares it.
   */
  public int[] getNumInValidKeys()
  {
    return _invalidFacetKeys;
  }

  public int[] getNumValidKeys()
  {
    return _nFacetKeys;
  }
}
