package com.wm.soap.coder.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Exceptions thrown by the SOAP coder.
 *
 * Facility:   76
 *
 */


public class SoapCoderRuntimeExceptionBundle extends B2BListResourceBundle {

  /**
   * Runtime message numbers use the 92xx range, and 9207 is not used here. Each key needs a
   * matching row in contents.
   */
  public static final String NO_ENCODING_STYLE =     String.valueOf(9201);
  public static final String RUNTIME_EXCEPTION =     String.valueOf(9202);
  public static final String NUMBER_FORMAT_EXCEPTION =     String.valueOf(9203);
  public static final String TYPE_MISMATCH_DUPLICATES = String.valueOf(9204);
  public static final String NCNAME = String.valueOf(9205);
  public static final String NO_ENCODING_REGISTRY = String.valueOf(9206);
  public static final String NO_TYPE_CODER = String.valueOf(9208);
  public static final String CREATE_ARRAY = String.valueOf(9209);
  public static final String INVALID_ARRAY_TYPE = String.valueOf(9210);
  public static final String TYPE_MISMATCH_MISSING = String.valueOf(9211);
  public static final String TYPE_MISMATCH_EXTRAS = String.valueOf(9212);

  /**
   * A mapping of message numbers to message text
   */
  static final Object[][] contents = {
   { NO_ENCODING_STYLE,     "SOAP Message Coder cannot decode message; no encoding style is specified"},
   { RUNTIME_EXCEPTION,     "SOAP Message Coder failure; a RuntimeException was thrown in the SOAP Coder"},
   { NUMBER_FORMAT_EXCEPTION,"SOAP Message Coder cannot decode message; Invalid number {0}" },
   { TYPE_MISMATCH_DUPLICATES, "SOAP Message Coder cannot encode output data; pipeline does not match output signature, duplicate variable {0} in pipeline"},
   { NCNAME,                    "SOAP Message Coder cannot encode variable {0}; variable does not have a valid XML name"},
   { NO_ENCODING_REGISTRY,      "SOAP Message Coder error; no coder is registered for encoding style {0} "},
   { NO_TYPE_CODER,   "SOAP Message Coder cannot decode message; cannot determine type of element {0}"},
   { CREATE_ARRAY,              "SOAP Message Coder cannot decode message; unable to create array for arrayType attribute value {0}"},
   { INVALID_ARRAY_TYPE,        "SOAP Message Coder cannot decode message; arrayType attribute value {0} is malformed"},
   { TYPE_MISMATCH_MISSING,     "SOAP Message Coder cannot encode output data; pipeline does not match output signature, required variable {0} is missing"},
   { TYPE_MISMATCH_EXTRAS,      "SOAP Message Coder cannot encode output data; pipeline does not match output signature, extra variable {0} in pipeline"},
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
    // This is the same facility as SoapCoderExceptionBundle. The two bundles only stay distinct
    // because their 91xx and 92xx numbers differ.
    return 76;
  }

}
