package com.wm.lang.schema.datatypev2.gcType;

/**
 * The gMonth datatype. Its values are compared through the canonical value class of type 13.
 */
public class WmgMonth extends CalendarType {

  public int getPrimitiveType()
  {
    return 13;
  }
}
