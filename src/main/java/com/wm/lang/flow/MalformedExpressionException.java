/*
 * Signals a malformed flow expression; every constructor passes its arguments straight to
 * LocalizedException, either a bundle class, key, source id and optional substitutions, or a plain
 * message.
 */
package com.wm.lang.flow;

import com.wm.util.LocalizedException;

public class MalformedExpressionException extends LocalizedException
{
  public MalformedExpressionException( Class bundleClass, String bundleKey, String sourceId )
  {
    super( bundleClass, bundleKey, sourceId );
  }

  public MalformedExpressionException( Class bundleClass, String bundleKey, String sourceId, String sub )
  {
    super( bundleClass, bundleKey, sourceId, sub );
  }

  public MalformedExpressionException( Class bundleClass, String bundleKey, String sourceId, Object[] subs )
  {
    super( bundleClass, bundleKey, sourceId, subs );
  }

  public MalformedExpressionException( String message )
  {
    super( message );
  }
}
