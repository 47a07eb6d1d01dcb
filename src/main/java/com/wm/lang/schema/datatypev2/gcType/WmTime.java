package com.wm.lang.schema.datatypev2.gcType;

/**
 * The time datatype. Its values are compared through the canonical value class of type 7.
 */
public class WmTime extends CalendarType {

  public int getPrimitiveType()
  {
    return 7;
  }
}
