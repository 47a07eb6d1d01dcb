package com.wm.lang.schema.datatypev2.gcType;

/**
 * The dateTime datatype. Its values are compared through the canonical value class of type 6.
 */
public class WmDateTime extends CalendarType {

  public int getPrimitiveType()
  {
    return 6;
  }
}
