package com.wm.lang.schema.datatypev2.gcType;

/**
 * The date datatype. Its values are compared through the canonical value class of type 8.
 */
public class WmDate extends CalendarType {

  public int getPrimitiveType()
  {
    return 8;
  }
}
