package com.wm.lang.schema;

import com.wm.lang.ns.Namespace;

/**
 * A compiled schema: the global attributes, elements and types of one target namespace.
 */
public interface Schema
{
  public boolean containsAttribute(String ncName);

  public boolean containsElement(String ncName);

  public boolean containsType(String ncName);

  public WmAttribute getAttribute(String ncName);

  public ComplexType getComplexType(String ncName);

  public WmElement getElement(String ncName);

  /**
   * @return the namespace the schema lives in.
   */
  public Namespace getNamespace();

  public SimpleType getSimpleType(String ncName);

  public String getTargetNamespace();

  public boolean isEmpty();

  /**
   * Adds a type definition.
   *
   * @return the type of the same name it replaces, or null.
   * @exception TNSException when another schema of the target namespace defines the name.
   */
  public ContentType put(ContentType type) throws TNSException;

  public WmAttribute put(WmAttribute attribute) throws TNSException;

  public WmElement put(WmElement element) throws TNSException;

  public void setTargetNamespace(String targetNamespace) throws TNSException;
}
