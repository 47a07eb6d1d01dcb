package com.wm.lang.schema;

import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.util.Name;

/**
 * The namespace given to components that have none, and the prefix declared for it in
 * generated documents. The namespace is the XSD compiler's (property
 * watt.server.ws.defaultNamespace); Names are interned, so callers compare them with ==.
 */
public interface W3CNamespaces
{
  public static final String WEBM_DEFAULT_NAMESPACE_STRING = XSDCompiler.WEBM_DEFAULT_NAMESPACE_STRING;

  public static final Name WEBM_DEFAULT_NAMESPACE = XSDCompiler.WEBM_DEFAULT_NAMESPACE;

  public static final String WEBM_DEFAULT_PREFIX_STRING = "dflt";

  public static final Name WEBM_DEFAULT_PREFIX = Name.create(WEBM_DEFAULT_PREFIX_STRING);
}
