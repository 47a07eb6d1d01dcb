package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSDatatype;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Copies of simple types for use in another place: a derivation, a field, a restriction.
 */
public class SimpleTypeUtil
{
  /**
   * A copy of the named simple type: the one a registered schema of its target namespace
   * defines, else the built-in of that name (or, where the datatype library has no class for
   * it, of its nearest built-in base). Null when there is neither.
   */
  public static SimpleType clone(Namespace ns, QName name)
  {
    if (name == null)
      return null;
    NSName[] schemas = (ns != null) ? SchemaRegistry.resolve(name.getNamespace()) : null;
    try
    {
      for (int i = 0; schemas != null && i < schemas.length; i++)
      {
        NSNode node = ns.getNode(schemas[i]);
        if (node instanceof Schema)
        {
          SimpleType type = ((Schema)node).getSimpleType(name.getNCName());
          if (type != null)
            return cloneSmartly(ns, type);
        }
      }
    }
    catch (NSException e)
    {
    }
    // a built-in the datatype library lacks is made as the nearest base it has
    QName[] hierarchy = BuiltIns.current().getTypeHeirarchy(name);
    for (int i = (hierarchy != null) ? hierarchy.length - 1 : -1; i >= 0; i--)
    {
      try
      {
        SimpleType type = DatatypeFactory.create(Name.create(name.getNamespace()), hierarchy[i].getNCName());
        if (type != null)
        {
          type.setNamespace(ns);
          return type;
        }
      }
      catch (NSException e)
      {
      }
    }
    return null;
  }

  /**
   * The content type of a field holding the named simple type: as clone.
   */
  public static SimpleType create(Namespace ns, QName name)
  {
    return clone(ns, name);
  }

  /**
   * A copy of the type that resolves its references in the given namespace. A namespace node
   * is copied through the datatype it holds, a reference through its data and owner schema.
   */
  public static SimpleType cloneSmartly(Namespace ns, SimpleType type) throws NSException
  {
    if (type == null)
      return null;
    SimpleType copy;
    if (type instanceof NSDatatype)
    {
      IDataCursor cursor = type.getAsData().getCursor();
      IData data = (IData)IDataUtil.get(cursor, NSDatatype.TYPE_KEY);
      cursor.destroy();
      copy = (data != null) ? DatatypeFactory.create(data) : null;
    }
    else if (type.isProxy())
    {
      copy = DatatypeFactory.create(type.getAsData());
      copy.setOwner(type.getOwner());
    }
    else
      copy = (SimpleType)type.deepClone();
    if (copy != null)
      copy.setNamespace(ns);
    return copy;
  }

  public static SimpleType deriveFrom(SimpleType type) throws NSException
  {
    return DatatypeFactory.deriveFrom(type);
  }
}
