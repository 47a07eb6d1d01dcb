package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;

import java.util.Enumeration;

/**
 * A compiled schema: the global attributes, elements and types of one target namespace.
 */
public interface Schema extends ContentType
{
  public Enumeration attributes();

  public boolean containsAttribute(String ncName);

  public boolean containsComplexType(String ncName);

  public boolean containsElement(String ncName);

  public boolean containsSimpleType(String ncName);

  public boolean containsType(String ncName);

  public Enumeration elements();

  public WmAttribute getAttribute(String ncName);

  public ComplexType getComplexType(String ncName);

  public WmElement getElement(String ncName);

  /**
   * @return the namespace the schema lives in.
   */
  public Namespace getNamespace();

  public SimpleType getSimpleType(String ncName);

  public String getTargetNamespace();

  public ContentType getType(String ncName);

  public IData getURIReferencePrefixPairs();

  public boolean isEmpty();

  public ContentType put(ContentType type) throws TNSException;

  public WmAttribute put(WmAttribute attribute) throws TNSException;

  public WmElement put(WmElement element) throws TNSException;

  public WmAttribute removeAttribute(String ncName);

  public WmElement removeElement(String ncName);

  public ContentType removeType(String ncName);

  public void setTargetNamespace(String targetNamespace) throws TNSException;

  public void setURIReferencePrefixPairs(IData pairs);

  public Enumeration types();
}
