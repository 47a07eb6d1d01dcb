/*
 * A key-to-Values store contract with no transaction context or locking; ValuesHashFactory.create
 * returns implementations of it. add and remove report the outcome as a boolean, while put returns
 * nothing.
 */
package com.wm.util.queue;

import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;

//--------------------------------------------------------------------------------
public interface ValuesHash
{
  public boolean add(String key, Values value)
    throws ValuesHashException;

  public void close()
    throws IOException;

  public Enumeration elements();

  public Values get(String key)
    throws ValuesHashException;

  public Enumeration keys();

  public void put(String key, Values value)
    throws ValuesHashException;

  public boolean remove(String key)
    throws ValuesHashException;
}
