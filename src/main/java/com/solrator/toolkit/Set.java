/*
 * Keeps distinct objects, compared with equals, that must all be instances of a content class
 * given at construction. They sit in a Vector in insertion order. Subtract, intersect and union
 * clone this set and give the clone a fresh Vector, so the result keeps the receiver's type and
 * content class. Every lookup is a linear scan, and the synchronized methods lock only the
 * receiver, not the argument set.
 */
package com.solrator.toolkit;

import java.util.Enumeration;
import java.util.Vector;

public class Set implements Cloneable {

  protected Vector m_set;

  protected Class m_class;

  public final synchronized Set apply(Selector selector)
      throws NullPointerException, ClassCastException {
    return selector.applyTo(this);
  }

  /**
   * Keeps, in this set's order, each element not equal to any element of set, so {a, b, c} minus
   * {b} gives {a, c}. The clone is shallow and would share the Vector, hence the new one.
   */
  public final synchronized Set substract(Set set)
      throws NullPointerException {
    if (set == null)
      throw new NullPointerException();
    Set set2;
    try {
      set2 = (Set) clone();
    } catch (CloneNotSupportedException e) {
      throw new NullPointerException("clone not supported!");
    }
    set2.m_set = new Vector();
    Enumeration enum1 = m_set.elements();
label0:
    do {
      boolean notInOtherSet;
      if (!enum1.hasMoreElements())
        break;
      Object o1 = enum1.nextElement();
      notInOtherSet = true;
      Enumeration enum2 = set.m_set.elements();
      while (enum2.hasMoreElements())
        if (o1.equals(enum2.nextElement())) {
          notInOtherSet = false;
          continue label0;
        }
      if (notInOtherSet)
        set2.addElement(o1);
    } while (true);
    return set2;
  }

  /**
   * Keeps each element of this set that equals some element of set, so {a, b, c} with {c, b} gives
   * {b, c}, in this set's order.
   */
  public final synchronized Set intersect(Set set)
      throws NullPointerException {
    if (set == null)
      throw new NullPointerException();
    Set set2;
    try {
      set2 = (Set) clone();
    } catch (CloneNotSupportedException e) {
      throw new NullPointerException("clone not supported!");
    }
    set2.m_set = new Vector();
    Enumeration enum1 = m_set.elements();
label0:
    do {
      if (!enum1.hasMoreElements())
        break;
      Object o1 = enum1.nextElement();
      Enumeration enum2 = set.m_set.elements();
      do {
        if (!enum2.hasMoreElements())
          continue label0;
      } while (!o1.equals(enum2.nextElement()));
      set2.addElement(o1);
    } while (true);
    return set2;
  }

  /**
   * The argument's content class must equal this one or be a subtype of it. Elements of this set
   * come first, and addElement drops duplicates from set, so {a, b} with {b, c} gives {a, b, c}.
   */
  public final synchronized Set union(Set set)
      throws NullPointerException, ClassCastException {
    if (set == null)
      throw new NullPointerException();
    if (!m_class.isAssignableFrom(set.m_class))
      throw new ClassCastException();
    Set set2;
    try {
      set2 = (Set) clone();
    } catch (CloneNotSupportedException e) {
      throw new NullPointerException("clone not supported!");
    }
    set2.m_set = new Vector();
    Enumeration enum1 = m_set.elements();
    while (enum1.hasMoreElements()) {
      Object o1 = enum1.nextElement();
      set2.addElement(o1);
    }
    Enumeration enum2 = set.m_set.elements();
    while (enum2.hasMoreElements()) {
      Object o = enum2.nextElement();
      set2.addElement(o);
    }
    return set2;
  }

  public final int size() {
    return m_set.size();
  }

  /**
   * Enumerates the backing Vector itself without locking, while getElements returns a copy.
   */
  public final Enumeration elements() {
    return m_set.elements();
  }

  public final synchronized Object[] getElements() {
    Object result[] = new Object[m_set.size()];
    m_set.copyInto(result);
    return result;
  }

  public final void removeAll() {
    m_set.removeAllElements();
  }

  /**
   * An object of the wrong class returns false here, whereas addElement throws.
   */
  public final synchronized boolean removeElement(Object o)
      throws NullPointerException {
    if (o == null)
      throw new NullPointerException();
    if (!m_class.isInstance(o))
      return false;
    for (Enumeration enumeration = m_set.elements(); enumeration.hasMoreElements();) {
      Object o2 = enumeration.nextElement();
      if (o2.equals(o)) {
        m_set.removeElement(o2);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns false and leaves the set unchanged when an equal element is already present.
   */
  public final synchronized boolean addElement(Object o)
      throws NullPointerException, ClassCastException {
    if (o == null)
      throw new NullPointerException();
    if (!m_class.isInstance(o))
      throw new ClassCastException();
    for (Enumeration enumeration = m_set.elements(); enumeration.hasMoreElements();)
      if (enumeration.nextElement().equals(o))
        return false;

    m_set.addElement(o);
    return true;
  }

  public Class getContentClass() {
    return m_class;
  }

  public Set(Class contentClass)
      throws NullPointerException {
    m_set = new Vector();
    if (contentClass == null) {
      throw new NullPointerException();
    } else {
      m_class = contentClass;
      return;
    }
  }

}
