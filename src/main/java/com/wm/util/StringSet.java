/*
 * StringSet is a set of Name objects kept in a separately chained hash table, and it can also be
 * saved and restored as a list of strings through the Codable getValue/setValue pair under the key
 * "elements". The insert, contains and remove methods all find a bucket with the same
 * masked-modulo rule, so capacity and the table length must stay equal. insert grows the table
 * with rehash once count reaches threshold. elements() hands the current bucket array to a
 * StringSetEnumerator, which walks it from the last bucket to the first.
 */
package com.wm.util;

import com.wm.util.coder.Codable;

import java.util.Enumeration;
import java.util.Vector;

public
class StringSet implements Codable
{
    /**
     * Each bucket holds a chain of entries linked through next, and new entries are pushed onto
     * the head of a chain.
     */
    private StringSetEntry[] table;
    /**
     * Counts distinct names: insert adds one only after contains reports the name absent, and
     * remove subtracts one for each entry it unlinks.
     */
    private int              count;
    /**
     * When count reaches this value, the next insert calls rehash first; with the initial capacity
     * of 101 it is (int)75.75 = 75.
     */
    private int              threshold;
    private float            loadFactor = 0.75f;
    /**
     * This is the modulus for every bucket index, so it must always equal table.length; rehash
     * updates both together.
     */
    private int              capacity = 101;
    
    public
    StringSet()
    {
        table =	new StringSetEntry[capacity];
	    threshold = (int)(capacity * loadFactor);
    }
    
    public
    boolean contains(Name name)
    {
        int			hash = name.hashCode();
    	// Masking clears the sign bit, so a negative hashCode still gives an index in
    	// 0..capacity-1.
    	int			index = (hash & 0x7FFFFFFF) % capacity;
        StringSetEntry entry;
        
	    for (entry = table[index]; entry != null; entry = entry.next)
	    {
	        // Names are matched by reference, so a lookup by String finds an entry only when
	        // Name.create returns the same Name object that was inserted.
	        if (entry.name == name)
    	    {
                return true;
    	    }
	    }
        
	    return false;
    }
    
    public
    boolean contains(String s)
    {
        return contains(Name.create(s));
    }
    
    public
    Enumeration elements() 
    {
    	// The enumerator keeps this array reference, so if a later rehash replaces table, the
    	// enumerator still reads the old buckets.
    	return new StringSetEnumerator(table);
    }

    public Object getValue(String key)
    {
        if (key.equals("elements") == false)
            return null;
        Vector v = new Vector();
        // Buckets are read from last to first and each chain from head to tail, so the Vector
        // follows bucket layout rather than insertion order.
        int i = capacity;
        while (i-- > 0)
        {
            StringSetEntry entry = table[i];
            while(entry != null)
            {
                v.addElement(entry.name.toString());
                entry = entry.next;
            }
        }
        return v;

    }
    public String[] getValueKeys()
    {
        String[] keys = new String[1];
        keys[0] = "elements";
        return keys;
    }
    
    public
    void insert(Name name)
    {
        synchronized(this)
        {
            // Because a duplicate is skipped here, count and the chains never hold the same Name
            // twice.
            if (contains(name) == false)
            {
                // rehash runs before the index is computed, because it changes capacity and so
                // changes the bucket a hash maps to.
                if (count >= threshold)
                    rehash();
                /* Compute the hashcode of this key. */
                int hash = name.hashCode();
                /* modulate the index to be in range. */
                int index = (hash & 0x7FFFFFFF) % capacity;
                StringSetEntry entry = new StringSetEntry();
                entry.name = name;
                entry.next = table[index];
                table[index] = entry;
                count++;
            }
        }
    }

    public
    void insert(String s)
    {
        insert(Name.create(s));
    }
   
    public
    static 
    void main(String[] args)
    { 
        // The demo needs at least one argument, since it reads args[0]; it prints "true" after
        // inserting, prints "false" only if removal failed, then lists what remains.
        StringSet bs = new StringSet();
        for(int i = 0 ; i < args.length ; i++) {
            bs.insert(args[i]);
        }
        if (bs.contains(args[0])) {
            System.out.println("true");
        }
        bs.remove(args[0]);
        if(bs.contains(args[0])) {
            System.out.println("false");     
        }
        for(Enumeration e = bs.elements() ; e.hasMoreElements() ;) {
    	    System.out.println((String)e.nextElement());
        }
    }
    
    private
    void rehash()
    {
        int			oldcapacity = capacity;
        // The table grows to 2n+1 buckets, for example 101 to 203 with threshold (int)152.25 =
        // 152, and then to 407 with threshold 305.
        capacity = capacity * 2 + 1;
        StringSetEntry[] newtable = new StringSetEntry[capacity];
	    threshold = (int)(capacity * loadFactor);
        
        /* Pick through all of the buckets, rehashing all the */
        /* old entries into the new table. */
        for (int index = oldcapacity; index-- > 0 ;) 
        {
            StringSetEntry entry;
            for(entry = table[index]; entry != null;) 
            {
                // The next link is saved before current is relinked, because relinking overwrites
                // current.next.
                StringSetEntry current = entry;
                entry = entry.next;

                int hash = current.name.hashCode();
                int newindex = (hash & 0x7FFFFFFF) % capacity;
                /* insert at front of the new bucket list. */
                current.next = newtable[newindex];
				newtable[newindex] = current;
			}
		}
		// The new array becomes table only after every entry has moved, so insert and remove use
		// the new capacity only with the matching array.
		table = newtable;
    }
   
   /*
    * checks to see if name in bucket. 
    * if found, remove that entry, and return name of removed key.
    */

    public
    Name remove(Name name)
    {
        Name result = null;
        synchronized(this)
        {
            /* Compute the hash code of this name. */
            int			hash = name.hashCode();
            int			index = (hash & 0x7FFFFFFF) %capacity;
            StringSetEntry	entry = table[index];
            StringSetEntry	prev = null;
        
	        while(entry != null)
            {
    	        // The entry is found by the same identity test as in contains, and the loop breaks
    	        // after the first match, which is enough because insert allows no duplicates.
    	        if (entry.name == name)
    	        {
        	        if(prev != null)
        	        {
            	        /* in the middle of a list. */
            	        prev.next = entry.next;
        	        }
        	        else 
                    {
                        /* entry is at the head of the bucket list. */
                        table[index] = entry.next;
        	        }
                    count--;
                    result = name;
                    break;
                }
                prev = entry;
                entry = entry.next;
            }
        }
        // The result is null when the name was not found, otherwise the Name that was passed in.
        return(result);
    }
    public String remove(String s)
    {
        // Turns the removed Name back into a string, or returns null when it was not present.
        Name removed = remove(Name.create(s));
        return(removed == null ? null : removed.toString());
    }

    public void setValue(String key, Object value)
    {
        // Any key other than "elements", or a value that is not a Vector, is ignored; each element
        // is cast to String, so any other element type throws ClassCastException.
        if (key.equals("elements") == false)
            return;
        if (!(value instanceof Vector))
            return;
        Vector v = (Vector)value;
        int l = v.size();
        for(int i = 0; i < l; ++i)
        {
            // Entries go through insert, so duplicates in the Vector collapse and the table grows
            // as needed.
            insert((String)v.elementAt(i));
        }
    }

    public
    int size()
    {
        return(count);
    }
}
