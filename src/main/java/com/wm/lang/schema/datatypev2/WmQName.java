/*
 * Describes a datatype whose primitive type code is 17. It reports that code, compares two strings
 * by exact equality, and exposes its fixed arrays of valid and invalid facet keys.
 * getFacetsMetadata builds one static record of facet fields (enumeration, length, minLength,
 * maxLength and pattern) the first time it is asked for, under a lock on the class. It then
 * returns that same record to every instance and caller.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.NSRecord;

public class WmQName extends Datatype
{
  int  pType = 17;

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
    return 17;
  }

  /**
   * Null on either side gives false, so two null strings do not count as equal.
   */
  public boolean equals(String s1, String s2)
  {
    if ((s1 == null) || (s2 == null))
      return false;

    return s1.equals(s2);
  }

  public NSRecord getFacetsMetadata()
  {
    synchronized (WmQName.class) {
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
