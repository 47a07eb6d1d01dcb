package com.wm.lang.schema.datatypev2.gcType;

/**
 * The gDay datatype. Its values are compared through the canonical value class of type 12.
 */
public class WmgDay extends CalendarType {

  public int getPrimitiveType()
  {
    return 12;
  }
}
