/*
 * Enumerates the entries of an IData cursor, each distinct key once, with the subclass's getValue
 * deciding what is returned for it. Keys already returned are kept in found, so later entries with
 * a repeated key are skipped. hasMoreElements scans a clone so the real cursor stays put, while
 * nextElement moves the real cursor and returns null, not an exception, when no new key remains.
 */
package com.wm.util;

import com.wm.data.IDataCursor;

import java.util.Enumeration;
import java.util.Hashtable;

abstract class IDataEnumerator implements Enumeration
{
  Hashtable found = new Hashtable();
  IDataCursor cur;

  IDataEnumerator(IDataCursor c)
  {
    cur = c;
  }

  public abstract Object getValue(IDataCursor ic);

  public boolean hasMoreElements()
  {
    // Scan a clone of the cursor so the current position is not moved.
    boolean ret = false;
    IDataCursor cur1 = cur.getCursorClone();
    while (cur1.next())
    {
      String key = cur1.getKey();
      if (key != null && !found.containsKey(key))
      {
        ret = true;
        break;
      }
    }
    cur1.destroy();
    return ret;
  }

  public Object nextElement()
  {
    boolean ret = false;
    while (cur.next())
    {
      String key = cur.getKey();
      if (key != null && !found.containsKey(key))
      {
        found.put(key, "");
        ret = true;
        break;
      }
    }

    if (ret)
      return getValue(cur);
    else
      return null;
  }
}
