package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The registry of the schemas by target namespace: for each namespace, the names of the
 * registered schemas that define components in it. Schemas without a target namespace are
 * not registered. A client replaces the whole registry with the server's copy (setIData).
 */
public class SchemaRegistry
{
  static SchemaRegistry _current = new SchemaRegistry();

  /** target namespace to a Vector of NSName */
  Hashtable _table = new Hashtable();

  public static SchemaRegistry current()
  {
    return _current;
  }

  /**
   * Adds the schema under its target namespace and marks it registered.
   *
   * @return false when the schema has no target namespace or was already registered.
   */
  public static boolean register(NSSchema schema)
  {
    String tns = schema.getTargetNamespace();
    NSName name = schema.getNSName();
    if (tns == null || name == null)
      return false;
    boolean added;
    Hashtable table = _current._table;
    synchronized (table)
    {
      Vector names = (Vector)table.get(tns);
      if (names == null)
      {
        names = new Vector(1);
        table.put(tns, names);
      }
      added = !names.contains(name);
      if (added)
        names.addElement(name);
    }
    schema.setRegistration();
    return added;
  }

  /**
   * Removes the schema from its target namespace and marks it unregistered.
   *
   * @return false when the schema was not registered there.
   */
  public static boolean unregister(NSSchema schema)
  {
    String tns = schema.getTargetNamespace();
    NSName name = schema.getNSName();
    if (tns == null || name == null)
      return false;
    boolean removed;
    Hashtable table = _current._table;
    synchronized (table)
    {
      Vector names = (Vector)table.get(tns);
      removed = names != null && names.removeElement(name);
      if (names != null && names.isEmpty())
        table.remove(tns);
    }
    if (removed)
      schema.clearRegistration();
    return removed;
  }

  /**
   * @return the names of the schemas registered for the target namespace, or null.
   */
  public static NSName[] resolve(String tns)
  {
    if (tns == null)
      return null;
    Hashtable table = _current._table;
    synchronized (table)
    {
      Vector names = (Vector)table.get(tns);
      if (names == null || names.isEmpty())
        return null;
      NSName[] result = new NSName[names.size()];
      names.copyInto(result);
      return result;
    }
  }

  /**
   * Replaces the registry with the given copy: each key a target namespace, each value the
   * schema names (String[], NSName[] or a single String).
   */
  public static void setIData(IData data)
  {
    Hashtable table = new Hashtable();
    IDataCursor cursor = data.getCursor();
    while (cursor.next())
    {
      Object value = cursor.getValue();
      Object[] list = (value instanceof Object[]) ? (Object[])value : new Object[] { value };
      Vector names = new Vector(list.length);
      for (int i = 0; i < list.length; i++)
      {
        NSName name = (list[i] instanceof NSName) ? (NSName)list[i]
                      : (list[i] != null ? NSName.create(list[i].toString()) : null);
        if (name != null && !names.contains(name))
          names.addElement(name);
      }
      if (!names.isEmpty())
        table.put(cursor.getKey(), names);
    }
    cursor.destroy();
    _current._table = table;
  }

  /**
   * One line per target namespace: the namespace and its schema names.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    Hashtable table = _table;
    synchronized (table)
    {
      for (Enumeration e = table.keys(); e.hasMoreElements(); )
      {
        Object tns = e.nextElement();
        sb.append(tns).append(" = ").append(table.get(tns)).append('\n');
      }
    }
    return sb.toString();
  }
}
