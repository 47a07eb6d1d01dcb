package com.wm.lang.schema.datatypev2.gcType;

/**
 * The gMonthDay datatype. Its values are compared through the canonical value class of type 11.
 */
public class WmgMonthDay extends CalendarType {

  public int getPrimitiveType()
  {
    return 11;
  }
}
