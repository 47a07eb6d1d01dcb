/*
 * A small Dictionary built from two parallel Vectors, where the key at index i belongs to the
 * value at the same index of the other Vector, and entryCount tracks how many pairs there are.
 * Every lookup uses Vector.indexOf, which compares with equals and scans the keys from the start.
 * put, get and remove are synchronized on the map.
 */
package com.solrator.toolkit.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

public class Map extends Dictionary
{
  private int entryCount;
  private Vector valueVector;
  private Vector keyVector;

  public int size()
  {
    return entryCount;
  }

  public synchronized Object remove(Object key)
  {
    // Removing an entry shifts every later key and value down by one, which keeps both Vectors
    // aligned.
    int index = keyVector.indexOf(key);
    Object victim = null;
    if (index == -1)
      return null;
    else if (index >= 0 && index < entryCount)
    {
      victim = valueVector.elementAt(index);
      valueVector.removeElementAt(index);
      keyVector.removeElementAt(index);
      entryCount--;
      return victim;
    }
    else
      return null;
  }

  /**
   * A new key is appended to both Vectors, so keys() and elements() list entries in insertion
   * order. Putting an existing key swaps only its value and keeps its position.
   */
  public synchronized Object put(Object key, Object value)
  {
    int index = keyVector.indexOf(key);
    Object oldValue = null;
    if (index == -1)
    {
      keyVector.addElement(key);
      valueVector.addElement(value);
      entryCount++;
      return null;
    }
    else if (index >= 0 && index < entryCount)
    {
      oldValue = valueVector.elementAt(index);
      valueVector.setElementAt(value, index);
      return oldValue;
    }
    else
      return null;
  }

  public Enumeration keys()
  {
    return keyVector.elements();
  }

  public boolean isEmpty()
  {
    if (entryCount != 0)
      return false;
    else
      return true;
  }

  public synchronized Object get(Object key)
  {
    int index = keyVector.indexOf(key);
    if (index == -1 || index > entryCount)
      return null;
    else
      return valueVector.elementAt(index);
  }

  public Enumeration elements()
  {
    return valueVector.elements();
  }

  public Map()
  {
    keyVector = new Vector();
    valueVector = new Vector();
    entryCount = 0;
  }
}
