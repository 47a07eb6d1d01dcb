package com.wm.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The BooleanList class represents an ordered set of <code>boolean's</code> that 
 * allows duplicate values.
 *
 */
public class BooleanList implements Serializable
{

/**
 * Capacity is list.length. curPtr is both the element count and the next write index.
 */
boolean[] list;
int     curPtr = 0;

/**
 * Create an empty boolean list
 *
 */
public BooleanList() 
{
    this(10);
}

/**
 * Create an empty boolean list
 *
 */
public BooleanList(int size)
{
    list = new boolean[size];
}

/**
 * Create a boolean list from the elements returned by the e Enumeration
 *
 */
public BooleanList(Enumeration e)
{
    this();
    
    if(e == null)
		return;

    while (e.hasMoreElements())
    {
        // Each element must be a non-null Boolean.
        addBoolean(((Boolean)e.nextElement()).booleanValue());
    }
}

/**
 * Create a boolean list from the elements returned by the o boolean[]
 *
 */
public BooleanList(boolean[] o)
{
    this();

    if(o != null)
    {
        for(int i = 0; i < o.length; i++)
        {
        	addBoolean(o[i]);
        }
    }
}

/**
 * Add just the boolean o to the list
 *
 */
public void addBoolean(boolean o)
{
    // Writing first and doubling as soon as the array is full keeps curPtr < list.length. For
    // example, the 10th add into capacity 10 grows it to 20.
    if(list.length == 0)
        list = new boolean[1];
    list[curPtr++] = o;

	if(curPtr >= list.length)
	{
	    boolean[] newlist = new boolean[list.length*2];
		System.arraycopy(list, 0, newlist, 0, list.length);
		list = newlist;
	}
}

/**
 * Returns the boolean indicated by index 
 *
 * @exception ArrayIndexOutOfBoundsException If the index is < 0 or >= the size of the list
 */
public boolean booleanAt(int index)
{
    if(index < 0 || index >= curPtr)
        throw new ArrayIndexOutOfBoundsException(index);

    return(list[index]);
}

/**
 * Copy the the contents of this list into the boolean[] o. The booleans
 * are copied in the same order that they are returned by the Enumeration
 * returned by elements().
 *
 * @see #elements
 */
public void copyInto(boolean[] o)
{
    // o must have room for at least size() elements.
    System.arraycopy(list, 0, o, 0, curPtr);
}

/**
 * Return an Enumeration of the objects stored in this list. Each call to
 * nextElement() will return a boolean.
 *
 */
public Enumeration elements()
{
	return new BooleanListEnumerator(this);
}

/**
 * Return true if the list is empty, false otherwise.
 *
 */
public final boolean isEmpty()
{
    return(curPtr == 0);
}

/**
 * Get the last boolean in the list or throw NoSuchElementException if there
 * are no items in the list
 *
 */
public boolean lastBoolean()
{
	if(curPtr > 0)
    	return(list[curPtr-1]);
	else
	    throw new NoSuchElementException();
}

/**
 * Remove the boolean at index from the list.  This operation will reorder
 * the list accordingly.
 *
 */
public void removeBooleanAt(int index)
{
	if(curPtr <= 0 || index < 0 || index >= curPtr)
        throw new ArrayIndexOutOfBoundsException(index);

	if(index >= 0)
	{
	    // list[i+1] stays in range because curPtr is always below list.length.
	    for(int i = index; i < curPtr; i++)
        {
            list[i] = list[i+1];
        }
	}
    curPtr--;
}

/**
 * Reset the array to be used
 *
 */
public final void reset()
{
	// Keeps the capacity and the old values. Only the count is cleared.
	curPtr = 0;
}

/**
 * Replace the boolean contained at index with o.
 *
 * @exception ArrayIndexOutOfBoundsException If the index is < 0 or >= the size of the list
 */
public void setBooleanAt(boolean o, int index)
{
    if(index >= 0 && index < curPtr)
    {
        list[index] = o;
        return;
	}
    throw new ArrayIndexOutOfBoundsException(index);
}

/**
 * Return the size of the list
 *
 */
public int size()
{
    return curPtr;
}

/**
 * Create a string representation of the boolean list
 *
 */
public String toString()
{
    StringBuffer sb = new StringBuffer("{");

    for(int i = 0; i < curPtr; i++)
    {
        if(i < (curPtr-1))
            sb.append(list[i] + ", ");
        else
            sb.append(String.valueOf(list[i]));
    }
    sb.append("}");

    return(sb.toString());
}
}
