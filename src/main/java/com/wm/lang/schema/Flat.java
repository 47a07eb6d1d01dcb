package com.wm.lang.schema;

import com.wm.util.QName;

/**
 * This interface provides the semantics for a flattended model.
 */

public interface Flat
{

  /*
   * @return the symbol for this flat item.
   */
  public QName getSymbol();

  /**
   * @return whether this model symbol matches anything.
   */
  public boolean isAny();

  /**
   * @return whether this flat item can occur one or more times.
   */
  public boolean isRepeatable();

  /**
   * @return whether this flat item must occur at least once in the model.
   */  
  public boolean isRequired();

  /**
   * FlatImpl renders the symbol followed by an occurrence marker.
   */
  public String toString();
}
