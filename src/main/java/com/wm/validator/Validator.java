/*
 * Contract for locale-aware validators that check a plain object or a Validatable and report
 * ValidationResults.
 */
package com.wm.validator;

import java.util.Locale;

/**
 * Validator interface.
 */

public interface Validator 
{      
  public void setLocale(Locale l);
  public Locale getLocale();
  public ValidationResults validate(java.lang.Object anObject);
  public ValidationResults validate(Validatable aValidatable);
  public boolean isNumeric();
  
}
