package com.wm.soap.coder;

import com.wm.data.IData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The value classes that may be multi-referenced: containers whose one instance can stand under
 * several keys, so the encoder writes it once with an id and refers to it with href after that.
 * These are the IData implementations, Vector, Hashtable and the arrays of objects. Simple values
 * (strings, numbers, byte[]) are written in full every time.
 */
class MutableTypes
{
  boolean contains(Class clazz)
  {
    if (clazz == null)
      return false;
    if (clazz.isArray())
      return !clazz.getComponentType().isPrimitive();
    return IData.class.isAssignableFrom(clazz)
        || Vector.class.isAssignableFrom(clazz)
        || Hashtable.class.isAssignableFrom(clazz);
  }
}
