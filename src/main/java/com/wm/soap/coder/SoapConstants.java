/*
 * Gathers the coder's default switches, namespace names with their preferred prefixes, the fixed
 * envelope text that frames an encoded body, and default types.
 */
package com.wm.soap.coder;

import com.wm.lang.schema.W3CNamespaces;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * This is a collection of the constants in the com.wm.soap.coder
 * package.
 */

public class SoapConstants 
{
  
  static final boolean DEFAULT_USE_XML_DECLARATION = true;
  static final boolean DEFAULT_USE_UTF8 = true;
  static final boolean DEFAULT_USE_MULTIREFERENCES = true;
  static final boolean DEFAULT_MAKE_IT_PRETTY = true;
  static final int INITIAL_PADDING = 4;

  /**
   * webMethods SOAP encoding namespace.
   */
   public static final Name WEBM_SOAP_NS = Name.create("http://www.webMethods.com/2001/10/soap/encoding");
  /**
   * Root's QName.
   */
  static final QName DEFAULT_ROOT =
    QName.create(SoapConstants.WEBM_SOAP_NS, Name.create("Response"));
  /**
   * Opening envelope text up to and including the Body start tag. It binds SOAP-ENV, SOAP-ENC, xsd
   * and xsi, which the encoder's fixed attribute prefixes such as xsi:type and SOAP-ENC:position
   * rely on, and it must be closed by TRAILING_PIECES.
   */
  static final String                UNTIL_BODY =
    "<SOAP-ENV:Envelope\n xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n  <SOAP-ENV:Body>\n"  ;
  static final String                TRAILING_PIECES = "  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n";
  /**
   * Same URI as SOAP_ENCODING_11_NS and as the encodingStyle in UNTIL_BODY.
   */
  static final Name DEFAULT_ENCODING_STYLE =
    Name.create("http://schemas.xmlsoap.org/soap/encoding/");

  /**
   * Taken from W3CNamespaces so that both places share the same default prefix and namespace.
   */
  public static final String      WEBM_DEFAULT_PREFIX_STRING = W3CNamespaces.WEBM_DEFAULT_PREFIX_STRING;
  public static final  Name      WEBM_DEFAULT_NAMESPACE =  W3CNamespaces.WEBM_DEFAULT_NAMESPACE;
  static final Name           WEBM_DEFAULT_PREFIX = W3CNamespaces.WEBM_DEFAULT_PREFIX;

  static final String                DEFAULT_SERIALIZATION_ROOT_PREFIX =
    "ser-root";

  /**
   * Prefix to use for ID attribute.
   */
  static final String                ID_PREFIX = "id";

  /**
   * Prefix to use for each array item.
   */
  static final String                ARRAY_ITEM_NAME = "item";

  static final String PREFIX_FOR_GENERATED_NAMESPACE_PREFIX = "sc";
  

  /**
   * Each namespace is paired with the prefix declared after it; the schema namespace here is the
   * one bound to xsd in UNTIL_BODY.
   */
  static final Name SCHEMA_10_NS = Name.create("http://www.w3.org/2001/XMLSchema");
  static final Name PREFIX_FOR_SCHEMA_10_NS = Name.create("xsd");

  static final Name SCHEMA_10_RELATED_MARKUP = Name.create("http://www.w3.org/2001/XMLSchema-instance");
  static final Name PREFIX_FOR_SCHEMA_10_RELATED_MARKUP = Name.create("xsi");

  /**
   * The earlier schema namespaces get their own prefixes, so they never clash with xsd.
   */
  static final Name SCHEMA_OCTOBER_2000_NS = Name.create("http://www.w3.org/2000/10/XMLSchema");
  static final Name PREFIX_FOR_SCHEMA_OCTOBER_2000_NS = Name.create("xsd-cr");

  static final Name SCHEMA_APRIL_2000_NS = Name.create("http://www.w3.org/1999/XMLSchema");
  static final Name PREFIX_FOR_SCHEMA_APRIL_2000_NS = Name.create("xsd-lc");

  public static final Name SOAP_ENCODING_11_NS = Name.create("http://schemas.xmlsoap.org/soap/encoding/");
  public static final Name PREFIX_FOR_SOAP_ENCODING_11 = Name.create("SOAP-ENC");

  /**
   * Default primitive types for simple and complex coders: a schema string, and data in
   * WEBM_SOAP_NS.
   */
  public static final QName DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE = QName.create(SCHEMA_10_NS, Name.create("string"));
  public static final QName DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE = QName.create(WEBM_SOAP_NS, Name.create("data"));
  
  /**
   * Null, so a comparison against ANONYMOUS is a null check.
   */
  static final String ANONYMOUS = null;

  public static final QName ANY_TYPE = QName.create(SCHEMA_10_NS, Name.create("anyType"));

  static final Name ROOT = Name.create("root");

  public static final Class DEFAULT_IDATA = com.wm.data.ISMemDataImpl.class;
}
