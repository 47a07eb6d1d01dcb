package com.wm.validator;

/**
 * An object that holds a value to be checked by a Validator.
 */
public interface Validatable
{
  public Object getValueToValidate();
}
