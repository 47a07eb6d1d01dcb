package com.wm.util;

import java.util.Enumeration;

/**
 * A wrapper on an enumeration that provides a bi-directional scrolling
 * cursor over a set of objects.
 *
 * <P>Example:
 *
 <pre>
 List l = new List();
 for (int i = 0; i < 100; i++)
   l.addElement(Integer.toString(i));
 ScrollableEnumeration s = new ScrollableEnumeration(l.elements());
 System.err.println("first = " + s.firstElement());
 for (int i = 0; i < 10; i++)
   System.err.println("next = " + s.nextElement());
 System.err.println();
 System.err.println("last = " + s.lastElement());
 for (int i = 0; i < 10; i++)
   System.err.println("previous = " + s.previousElement());
 </pre>
*/

public class ScrollableEnumeration implements Enumeration
{
  // the enumeration that was passed into the constructor
  Enumeration remaining;
  // objects that we've already read as part of beign scrolled back over
  List alreadyRead = new List();
  // and the index of the current object
  int current;

  /**
   * current starts at -1 so the first nextElement returns index 0. Nothing is read from the source
   * until a method needs an element.
   */
  public ScrollableEnumeration(Enumeration e)
  {
    remaining = e;
    current = -1;
  }

  // get an arbitrary element
  public Object elementAt(int idx)
  {
    fillTo(idx);
    // fillTo stops when the source runs out, so a buffer no longer than idx means idx is past the
    // end; current is left unchanged then.
    if (alreadyRead.size() <= idx)
      return null;
    // otherwise
    current = idx;
    return alreadyRead.elementAt(idx);
  }

  // read in objects from 'remaining' until we hit idx, copying
  // each one to alreadyRead as we go.
  private int fillTo(int idx)
  {
    int i;
    // Reading resumes after what is already buffered, so each source element is read once. The
    // return equals the buffered size: with 3 buffered and 5 in the source, fillTo(4) reads 2 and
    // returns 5.
    for (i = alreadyRead.size(); i <= idx && remaining.hasMoreElements(); i++) {
      Object o = remaining.nextElement();
          alreadyRead.addElement(o);
    }
    return i;
  }

  // get the first element in the enumeration
  public Object firstElement()
  {
    current = -1;
    return nextElement();
  }

  public boolean hasMoreElements()
  {
    // Buffered elements ahead of current answer without touching the source.
    return current < (alreadyRead.size() - 1) ? true : remaining.hasMoreElements();
  }

  // go to the last element in the enumeration, and return it
  public Object lastElement()
  {
    // size() drains the whole source. With 100 elements current becomes 98, and nextElement then
    // returns index 99.
    current = size() - 2;
    return nextElement();
  }

  public static void main(String args[])
  {
    List l = new List();
    for (int i = 0; i < 100; i++)
      l.addElement(Integer.toString(i));
    ScrollableEnumeration s = new ScrollableEnumeration(l.elements());
    System.err.println("first = " + s.firstElement());
    for (int i = 0; i < 10; i++)
      System.err.println("next = " + s.nextElement());
    System.err.println();
    System.err.println("last = " + s.lastElement());
    for (int i = 0; i < 10; i++)
      System.err.println("previous = " + s.previousElement());
  }

  public Object nextElement()
  {
    int next_current = current + 1;
    int i = fillTo(next_current);
    // A buffered size above next_current means that index exists; otherwise null is returned and
    // current stays put.
    if ( i > next_current )
    {
		current = next_current;
		return alreadyRead.elementAt(next_current);
    }
    //otherwise
    return null;
    
  }

  public Object previousElement()
  {
    // Returns the element at current and then steps back. After firstElement, this returns element
    // 0 and sets current to -1, so the next call returns null.
    return current < 0 ? null : alreadyRead.elementAt(current--);
  }

  public int size()
  {
    // Reads every remaining element into the buffer before counting.
    while (remaining.hasMoreElements())
      alreadyRead.addElement(remaining.nextElement());
    return alreadyRead.size();
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append("current: ").append(current).append("\n");
    s.append("alreadyRead: ").append(alreadyRead).append("\n");
    s.append("Remaining: ").append(remaining).append("\n");
    return s.toString();
  }
}
