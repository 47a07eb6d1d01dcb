package com.wm.lang.schema.datatypev2.gcType;

/**
 * The gYear datatype. Its values are compared through the canonical value class of type 10.
 */
public class WmgYear extends CalendarType {

  public int getPrimitiveType()
  {
    return 10;
  }
}
