/*
 * Holds the fixed names used across the library: element and attribute names of XML signature
 * markup, namespace prefixes and URIs, XPath expressions built from those names, and the property
 * keys that IXSILInit looks up in its init and key manager properties. Every member is a constant
 * except JAVA_ENCODING_ISO88591_, which IXSILInit.initConfiguration overwrites. Several constants
 * are built by joining others, so changing one tag name also changes the derived reference-type
 * and XPath strings.
 */
package iaik.ixsil.init;

/**
 * Stores the IXSIL wide constants
 * 
 */
public class IXSILConstants
{
  
  /**
   * Element local names without prefix; the namespace is supplied separately through
   * NAMESPACE_URI_XMLSIGNATURE_ELEM_ and NAMESPACE_PREFIX_XMLSIGNATURE_ELEM_.
   */
  public static final String Y_TAG_                                = "Y";
  public static final String G_TAG_                                = "G";
  public static final String Q_TAG_                                = "Q";
  public static final String P_TAG_                                = "P";
  public static final String EXPONENT_TAG_                         = "Exponent";
  public static final String MODULUS_TAG_                          = "Modulus";
  public static final String RSA_KEYVALUE_TAG_                     = "RSAKeyValue";
  public static final String DSA_KEYVALUE_TAG_                     = "DSAKeyValue";
  public static final String KEYVALUE_TAG_                         = "KeyValue";
  public static final String X509CRL_TAG_                          = "X509CRL";
  public static final String X509CERTIFICATE_TAG_                  = "X509Certificate";
  public static final String X509SUBJECTNAME_TAG_                  = "X509SubjectName";
  public static final String X509SKI_TAG_                          = "X509SKI";
  public static final String X509SERIALNUMBER_TAG_                 = "X509SerialNumber";
  public static final String X509ISSUERNAME_TAG_                   = "X509IssuerName";
  public static final String X509ISSUERSERIAL_TAG_                 = "X509IssuerSerial";
  public static final String X509DATA_TAG_                         = "X509Data";
  /**
   * Many *_ATTR_ID_ and *_ATTR_ALGORITHM_ constants share the same value ("Id", "Algorithm"), so
   * code comparing against one of them also matches the others.
   */
  public static final String SIGNATUREPROPERTIES_ATTR_ID_          = "Id";
  public static final String SIGNATUREPROPERTIES_TAG_              = "SignatureProperties";
  public static final String SIGNATUREPROPERTY_ATTR_TARGET_        = "Target";
  public static final String SIGNATUREPROPERTY_ATTR_ID_            = "Id";
  public static final String SIGNATUREPROPERTY_TAG_                = "SignatureProperty";
  public static final String MANIFEST_ATTR_ID_                     = "Id";
  public static final String MANIFEST_TAG_                         = "Manifest";
  public static final String XPATH_TAG_                            = "XPath";
  public static final String TRANSFORM_ATTR_ALGORITHM_             = "Algorithm";
  public static final String TRANSFORM_TAG_                        = "Transform";
  public static final String TRANSFORMS_TAG_                       = "Transforms";
  public static final String DIGESTVALUE_TAG_                      = "DigestValue";
  public static final String DIGESTMETHOD_ATTR_ALGORITHM_          = "Algorithm";
  public static final String DIGESTMETHOD_TAG_                     = "DigestMethod";
  public static final String REFERENCE_ATTR_TYPE_                  = "Type";
  public static final String REFERENCE_ATTR_URI_                   = "URI";
  public static final String REFERENCE_ATTR_ID_                    = "Id";
  public static final String REFERENCE_TAG_                        = "Reference";
  public static final String OBJECT_ATTR_ENCODING_                 = "Encoding";
  public static final String OBJECT_ATTR_MIMETYPE_                 = "MimeType";
  public static final String OBJECT_ATTR_ID_                       = "Id";
  public static final String OBJECT_TAG_                           = "Object";
  public static final String KEYINFO_ATTR_ID_                      = "Id";
  public static final String KEYINFO_TAG_                          = "KeyInfo";
  public static final String HMACOUTPUTLENGTH_TAG_                 = "HMACOutputLength";
  public static final String SIGNATUREMETHOD_ATTR_ALGORITHM_       = "Algorithm";
  public static final String SIGNATUREMETHOD_TAG_                  = "SignatureMethod";
  public static final String CANONICALIZATIONMETHOD_ATTR_ALGORITHM_= "Algorithm";
  public static final String CANONICALIZATIONMETHOD_TAG_           = "CanonicalizationMethod";
  public static final String SIGNATUREVALUE_TAG_                   = "SignatureValue";
  public static final String SIGNEDINFO_ATTR_ID_                   = "Id";
  public static final String SIGNEDINFO_TAG_                       = "SignedInfo";
  public static final String SIGNATURE_ATTR_ID_                    = "Id";
  public static final String SIGNATURE_TAG_                        = "Signature";
  /**
   * Only the opening of an id reference; it lacks the closing parentheses, so it suits prefix
   * tests such as startsWith rather than equality checks.
   */
  public static final String XPOINTER_ID_START_                    = "xpointer(id(";
  public static final String XPOINTER_DOCUMENT_                    = "xpointer(/)";
  public static final String XPATH_EXT_FUNC_METHOD_NAME_           = "here";
  /**
   * Method name, class and namespace URI together describe the XPath extension function; the
   * namespace URI is an identifier string, not something fetched.
   */
  public static final String XPATH_EXT_FUNC_IMPLEMENTING_CLASS_    = "iaik.ixsil.util.XPathUtilsImpl";
  public static final String XPATH_EXT_FUNC_NAMESPACE_URI_         = "http://www.iaik.at/#iaik-java-extension";
  /**
   * With the method name "here", this evaluates to "iaik-java-extension:here()" and the next
   * constant to the unprefixed "here()".
   */
  public static final String XPATH_EXT_FUNC_CLASSNAME_HERE_        = "iaik-java-extension:" + XPATH_EXT_FUNC_METHOD_NAME_ + "()";
  public static final String XPATH_EXT_FUNC_NAME_HERE_             = XPATH_EXT_FUNC_METHOD_NAME_ + "()";
  public static final String XPATHEXPRDUMMY_ID_                    = "VALUE";
  /**
   * Evaluates to "id('VALUE')".
   */
  public static final String XPATHEXPR_ID_                         = "id('" + XPATHEXPRDUMMY_ID_ + "')";
  /**
   * Expands to "count(ancestor-or-self::dsig:Signature | here()/ancestor::dsig:Signature[1]) >
   * count(ancestor-or-self::dsig:Signature)". The union adds the Signature that contains here()
   * only when that Signature is not already an ancestor-or-self of the context node, so the test
   * is true exactly for nodes outside that enclosing Signature. The "dsig" prefix and the here()
   * function must both be bound when it is evaluated.
   */
  public static final String XPATHEXPR_ENVELOPED_SIG_              = "count(ancestor-or-self::dsig:" + SIGNATURE_TAG_ + " | "+
                                                                     XPATH_EXT_FUNC_NAME_HERE_ + "/ancestor::dsig:" +
                                                                     SIGNATURE_TAG_ + "[1]) > count(ancestor-or-self::dsig:" + SIGNATURE_TAG_ + ")";
  /**
   * Relative to the context node, selects it and all its descendants plus every attribute and
   * namespace node on them.
   */
  public static final String XPATHEXPR_ALLNODES_                   = "(.//. | .//@* | .//namespace::*)";
  
  /**
   * The namespace constant is declared further down; referring to it by qualified name is what
   * lets this forward reference compile, and because it is a constant variable its value is
   * inlined, so the result is the full URI followed by "SignatureProperty", never a null prefix.
   */
  public static final String REFERENCETYPE_ATTR_VALUE_SIGNATUREPROPERTY_   = IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_ + SIGNATUREPROPERTY_TAG_;
  public static final String REFERENCETYPE_ATTR_VALUE_SIGNATUREPROPERTIES_ = IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_ + SIGNATUREPROPERTIES_TAG_; 
  public static final String REFERENCETYPE_ATTR_VALUE_OBJECT_              = IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_ + OBJECT_TAG_;
  public static final String REFERENCETYPE_ATTR_VALUE_MANIFEST_            = IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_ + MANIFEST_TAG_;
  
  public static final String SCHEMA_SCHEMA_LOCATION_ATTR_NAME_    = "schemaLocation";
  public static final String NAMESPACE_PREFIX_XMLSIGNATURE_ATTR_  = "";
  public static final String NAMESPACE_PREFIX_XMLSIGNATURE_ELEM_  = "dsig:";
  public static final String NAMESPACE_PREFIX_SCHEMA_INSTANCE_    = "xsi:";
  public static final String NAMESPACE_PREFIX_NAMESPACES_         = "xmlns:";
  /**
   * Null, not a URI, so signature attributes are kept in no namespace while elements use the
   * xmldsig URI below.
   */
  public static final String NAMESPACE_URI_XMLSIGNATURE_ATTR_     = null;
  public static final String NAMESPACE_URI_XMLSIGNATURE_ELEM_     = "http://www.w3.org/2000/09/xmldsig#";
  public static final String NAMESPACE_URI_SCHEMA_INSTANCE_       = "http://www.w3.org/1999/XMLSchema-instance";
  public static final String NAMESPACE_URI_XML_                   = "http://www.w3.org/XML/1998/namespace";
  public static final String NAMESPACE_URI_NAMESPACES_            = "http://www.w3.org/2000/xmlns/";
  
  /**
   * Lookup keys for the key manager properties; they must match the entries in that file exactly
   * as written here, spelling included.
   */
  public static final String KEYMANAGERPROP_X509_DEFAULT_TRUSTMANAGER_PASSWORD_     = "KeyProviderImplX509Data.X509TrustManagerDefautlImplPassword";
  public static final String KEYMANAGERPROP_X509_DEFAULT_TRUSTMANAGER_INITPATH_     = "KeyProviderImplX509Data.X509TrustManagerDefautlImplInitPath";
  public static final String KEYMANAGERPROP_X509_DEFAULT_TRUSTMANAGER_IMPL_         = "KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass";
  /**
   * Read by IXSILInit.initConfiguration through getInitProperty and passed to IXSILException.init
   * and IXSILRuntimeException.init; a failure there becomes InitException "Init.07".
   */
  public static final String INITPROP_EXECPTION_COUNTRY_CODE_                       = "IXSILException.ISOCountryCode";
  public static final String INITPROP_EXECPTION_LANGUAGE_CODE_                      = "IXSILException.ISOLanguageCode";
  /**
   * For both property sets the filename key is checked first; the URL key is used only when no
   * filename is set, and with neither present init fails ("Init.08" or "Init.09"). A filename is
   * made absolute against the init properties path, which is empty when init was given a stream.
   */
  public static final String INITPROP_KEYMANAGER_PROPS_URL_                         = "url.keyManagerProperties";
  public static final String INITPROP_ALGORITHM_PROPS_URL_                          = "url.algorithmsProperties";
  public static final String INITPROP_KEYMANAGER_PROPS_FILE_                        = "filename.keyManagerProperties";
  public static final String INITPROP_ALGORITHM_PROPS_FILE_                         = "filename.algorithmsProperties";
  /**
   * Keys in the init properties naming implementing classes; IXSILInit itself does not read them.
   */
  public static final String INITPROP_KEYMANAGER_                                   = "VerifierKeyManager.ImplementingClass";
  public static final String INITPROP_DOMUTILS_REPORT_FATALERRORS_                  = "DOMUtils.ErrorHandler.reportFatalErrors";
  public static final String INITPROP_DOMUTILS_REPORT_ERRORS_                       = "DOMUtils.ErrorHandler.reportErrors";
  public static final String INITPROP_DOMUTILS_REPORT_WARNINGS_                     = "DOMUtils.ErrorHandler.reportWarnings";
  public static final String INITPROP_DOMUTILS_SIGNATURE_SCHEMA_  	             	  = "DOMUtils.SignatureSchema";
  public static final String INITPROP_EXERNALREFRESOLVER_                           = "ExternalReferenceResolver.ImplementingClass";
  public static final String INITPROP_XPATHUTILS_                                   = "XPathUtils.ImplementingClass";
  public static final String INITPROP_DOMUTILS_                                     = "DOMUtils.ImplementingClass";
  public static final String INITPROP_C14NUTILS_                                    = "CanonicalizationUtils.ImplementingClass";
  public static final String INITPROP_ALGFACTORY_                                   = "AlgorithmFactory.ImplementingClass";
  
  /**
   * A compile-time constant, so classes that test it have the value inlined; changing it only
   * takes effect after recompiling those classes.
   */
  public static final boolean TESTING_DEBUG_MODE_ = false;
  
  /**
   * Deliberately not final. Before IXSILInit runs it holds "ISO8859_1"; initConfiguration first
   * sets it to "UTF8", then to "iso_8859-1" or else "iso8859-1", whichever String.getBytes accepts
   * first, and leaves "UTF8" if neither is supported. Code reading it before initialization sees
   * the initial value.
   */
  public static String JAVA_ENCODING_ISO88591_ = "ISO8859_1";
  public static final String JAVA_ENCODING_UTF8_ = "UTF8"; // this encoding should be supported by any
                                                           // java runtime environment

  public static final String EXCEPTION_MSG_BUNDLE_BASENAME_ = "exceptionMessages";

  /**
   * Read once when the class loads, so later changes to the line.separator system property are not
   * reflected; it is null if that property is unset.
   */
  public static final String NL_ = System.getProperty("line.separator");
}
