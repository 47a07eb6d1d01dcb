package com.wm.lang.schema.datatypev2.gcType;

/**
 * The gYearMonth datatype. Its values are compared through the canonical value class of type 9.
 */
public class WmgYearMonth extends CalendarType {

  public int getPrimitiveType()
  {
    return 9;
  }
}
