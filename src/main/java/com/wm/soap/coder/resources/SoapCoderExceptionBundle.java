package com.wm.soap.coder.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Exceptions thrown by the SOAP coder.
 *
 * Facility:   76
 *
 */

public class SoapCoderExceptionBundle extends B2BListResourceBundle {

  /**
   * Keys are message numbers as strings, and each must match a row in contents. Messages with {0}
   * expect one argument, the encoding style or type name.
   */
  public static final String DUPLICATE_ENTRY            = String.valueOf(9101);
  public static final String DUPLICATE_JAVATYPE_CODER   = String.valueOf(9102);
  public static final String DIFFERENT_SCHEMATYPE_CODER = String.valueOf(9103);
  public static final String UNREGISTERED_JAVA_TYPE     = String.valueOf(9104);
  public static final String UNREGISTERED_SCHEMA_TYPE   = String.valueOf(9105);

  /**
   * A mapping of message numbers to message text
   */
  static final Object[][] contents = {

  /* Coder Exceptions */
   { DUPLICATE_ENTRY,            "SOAP Encoding Registrar cannot register encoding style {0}; encoding style already exists."},
   { DUPLICATE_JAVATYPE_CODER,   "SOAP Encoding Registrar cannot register Java type {0}; Java type already exists." },
   { DIFFERENT_SCHEMATYPE_CODER, "SOAP Encoding Registrar cannot register Schema type {0}; Schema type already exists." },
   { UNREGISTERED_JAVA_TYPE,     "SOAP Encoding Registrar cannot unregister Java type {0}; doesn't exist in the registry" },
   { UNREGISTERED_SCHEMA_TYPE,   "SOAP Encoding Registrar cannot unregister Schema type {0}; doesn't exist in the registry"},
  };

  /**
   * Returns the contents of this resource bundle as an Object[][].
   *
   * See java.util.ListResourceBundle for usage.
   *
   * @return a mapping of SOAP message numbers to a text description of the error.
   */
  public Object[][] getContents() {
    // Returns the shared static array itself, so a change to it would affect every user of the
    // bundle.
    return contents;
  }

  /**
   * Returns the facility code for this resource bundle.
   *
   * @return The facility identifier, which is used internally to create unique
   * message identifiers.
   */
  public int getFacility() {
    // This is the same facility as SoapCoderRuntimeExceptionBundle. The 91xx and 92xx ranges keep
    // the message numbers of the two bundles apart.
    return 76;
  }

}
