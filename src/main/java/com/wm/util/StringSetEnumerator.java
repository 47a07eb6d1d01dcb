/*
 * StringSetEnumerator walks the bucket array of a StringSet, scanning buckets from the highest
 * index down and following each chain through next. hasMoreElements and nextElement share index
 * and entry: either one can move to the next non-empty bucket, and nextElement returns the name as
 * a String and then steps along the chain.
 */
package com.wm.util;

import com.wm.util.resources.UtilExceptionBundle;

import java.util.Enumeration;

class StringSetEnumerator
    implements Enumeration
{
    int index;
    StringSetEntry[] table;
    StringSetEntry   entry;
    
    StringSetEnumerator(StringSetEntry[] table)
    {
        this.table = table;
        // index starts one past the last bucket because both methods decrement it before reading.
        this.index = table.length;
    }
    public boolean hasMoreElements()
    {
        // An entry left over from an earlier call is returned without moving index, so calling
        // hasMoreElements several times in a row skips nothing.
        if (entry != null)
            return (true);
        while(index-- > 0) 
        {
            if ((entry = table[index]) != null)
            {
                return (true);
            }
        }
        return false;
    }
    public Object nextElement()
    {
        /* Consume all empty buckets. */
        if (entry == null)
        {
            while(index-- > 0 && (entry = table[index]) == null);
        }
        
        if (entry != null)
        {
            StringSetEntry e = entry;
            entry = e.next;    
            return e.name.toString();
        } 
        else {
            // This is reached only after index has run below zero with no entry pending.
            throw(new LocalizedNoSuchElementException(
                          UtilExceptionBundle.class,
                          UtilExceptionBundle.STRINGSET_NOSUCHELMENT, ""));
        }
    }
}
