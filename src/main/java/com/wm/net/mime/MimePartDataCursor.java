package com.wm.net.mime;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.List;

/**
 * Cursor over a MimePartData list. now == null is the home position before the first entry; from
 * there next() moves to the first entry and previous() to the last.
 */
class MimePartDataCursor implements IDataCursor {
    MimePartDataElement now;
    MimePartData   data;
    
    MimePartDataCursor( MimePartDataElement now, MimePartData data ) {
        init( now, data );
    } // MimePartDataCursor
	
    


    /**
     * Moves to the first element from walk onward whose key matches by identity or equals. The
     * position is unchanged on a miss. Element keys are never null because setKey rejects them, so
     * a null key fails at the first element.
     */
    private boolean _next( MimePartDataElement walk, String key ) 
    {
        for(;walk != null; walk = walk.next ) 
        {
			if (key != null && walk.key != null) {
            if (!(walk.key == key || walk.key.equals(key))) {
                    continue;
                }
            } else { 
                 if  (key != walk.key) 
                     return false;
            }
            now = walk;
            return true;
        }
        return false;
    }
	

    
    /**
     * Backward counterpart of _next, with the same matching rules and the same result for a null
     * key.
     */
    private boolean _previous(MimePartDataElement walk, String key) 
    {

        for(;walk != null; walk = walk.prev ) {
			if (key != null && walk.key != null) 
			{
                if (!(walk.key == key || walk.key.equals(key))) 
                {
                    continue;
                }
            } 
            else 
            { 
                if  (key != walk.key) 
                    return false;
            }
            now = walk;
            return true;
        } 
        
        return false;
    }

	

    /*
     *IDataCursor interface
     */

    /** 
      * Delete the key-value pair associated with the cursor and 
      * moves the cursor to the next key-value pair, or to the previous one if there is no next.
      * @return <CODE>true</CODE> if the deleted entry has following key-value pairs.
      * @return <CODE>false</CODE> otherwise.
      */
    public boolean delete() {
        // With no next element the cursor falls back to the previous one, and deleting the only
        // element sends it home. Returns true only when a following element existed.
        if (now == null) return false;
        MimePartDataElement hold = now;
        boolean more = hold.next == null ? false : true;
        if (more) 
            now = hold.next;
        else 
            now = hold.prev;
        hold.delete();
        return more;
    }

    
    /**
     * destroy() - returns this cursor to the pool of reusable cursors of its data object.
     */
    public void destroy() 
    {
        // The contains check keeps a cursor destroyed twice from entering the pool twice and being
        // handed to two callers. Clearing now keeps pooled cursors from holding a removed element.
        if (data.oldCursors == null) 
        {
            data.oldCursors = new List();
        }        
        else if (data.oldCursors.contains(this)) 
        {
            return;
        }
            
        now = null;
        data.oldCursors.addElement(this);
    }



    /**
     * first() - move cursor to the first key-value pair.
     * @return <CODE>true</CODE> if the cursor location has a key-value pair
     * @return <CODE>false</CODE> otherwise.
     */
    
    
    public boolean first() 
    {
        now = data.first;
        return now != null;
    }

    
    
    /**
     * first(String key) - find a specific position in the content.
     * @return <CODE>true</CODE> if the cursor location has a key-value pair
     * @return <CODE>false</CODE> otherwise.
     */
    
    public boolean first( String key ) 
    {
        return _next( data.first, key );
    }

    

    /**
     * getCursor Clone
     * @return IDataCursor clone
     */
    
    
    public IDataCursor getCursorClone() 
    {
        // The clone is a new cursor, not a pooled one, and starts at the same element.
        return new MimePartDataCursor( now, data );
    }

    

    /**
     * getKey returns the key from the current cursor position. 
     * @return <CODE>String</CODE> key from current cursor position.
     * 
     * If the cursor is not pointing to a key-value pair, null is returned.
     */
    
    public String getKey() 
    {
        if (now == null) return null;
        return now.key;
    }


    /**
     * Errors are never recorded, so this is always null and hasMoreErrors is always false.
     */
    public DataException getLastError() 
    {
        return null;
    }
    

    
    /**
     * getValue returns the data value from the current cursor position. 
     * @return <CODE>Object </CODE> Data Object value from current cursor position.
     * 
     * If the cursor is not pointing to a key-value pair, null is returned.
     */
    
    
    public Object getValue() 
    {
        if (now == null) 
            return null;
        else
            return now.value;
    }


    /**
     * At home, true when the list has any entry; otherwise true only when an element follows the
     * current one.
     */
    public boolean hasMoreData() 
    {
        if (now == null) {
            if (data.first == null) 
                return false;
            else
                return true;
        }
        else {
            if (now.next == null) 
                return false;
            else
                return true;
        }
    }


    public boolean hasMoreErrors() 
    {
        return false;
    }


    /**
     * home pushes the cursor back to its initial (empty) state.
     */

    public void home() 
    {
        now = null;
    }

	void init( MimePartDataElement now, MimePartData data ) 
	{
        this.now = now;
        this.data = data;
    }


    /**
     * insertAfter(String key, Object value) 
     * - insert the elements key and value after the current element.
     */

    public void insertAfter( String key, Object value ) 
    {
        // At home the new element goes to the front of the list, not the end. Either way the
        // cursor moves onto it.
        if (now != null) 
            now = now.insertAfter(key, value);
        else 
        {
            now = new MimePartDataElement( data, key, value );
            now.addToFront();
        }
    }



    /**
     * insertBefore(String key, Object value 
     * - insert the elements key and value before the current element.
     */    
    
    public void insertBefore( String key, Object value ) 
    {
        // As in insertAfter, at home the new element goes to the front and becomes current.
        if (now != null) now = now.insertBefore(key, value);
        else {
            now = new MimePartDataElement( data, key, value );
            now.addToFront();
        }
    }

    


    /**
     * insertDataAfter - insert a new MimePartData object after the current cursor location.
     * @return <CODE>IData</CODE> is the newly inserted object.
     */    
    
    public IData insertDataAfter( String key ) {
        // The value is a new empty MimePartData, returned so the caller can fill it.
        IData     nd;
        nd = MimePartData.create();
        insertAfter( key, nd );
        return nd;
    }



    /**
     * insertDataBefore - insert a new MimePartData object before the current cursor location.
     * @return <CODE>IData</CODE> is the newly inserted object.
     */    
    
    public IData insertDataBefore( String key ) {
        IData     nd = MimePartData.create();
        insertBefore(key, nd);
        return nd;
    }


    /**
     * last() - moves the cursor to the last key-value pair
     * @return <CODE>true</CODE> if the cursor location has a key-value pair
     * @return <CODE>false</CODE> otherwise.
     */
    public boolean last() 
    {
        now = data.last;
        return now != null;
    }

    /**
     * last(String key) 
     * @return <CODE>true</CODE> if the cursor location has a key-value pair
     * @return <CODE>false</CODE> otherwise.
     */
    
    public boolean last( String key ) 
    {
        return _previous( data.last, key );
    }
    
    /**
     * next().  Moves the cursor by one and
     * @return <CODE>true</CODE> if the key-value pair exists in the current cursor location
     * @return <CODE>false</CODE> otherwise.
     */

    public boolean next() 
    {
        // At the last element this returns false and stays there rather than going home.
        MimePartDataElement newnow;
        if (now == null) 
        {
            newnow = data.first;
        }
        else 
        {
            newnow = now.next;
        }
        
        if (newnow == null) 
            return false;
            
        now = newnow;
        
        return( now != null );
    }



    /**
     * The search starts after the current element, so the current one is never matched again.
     */
    public boolean next( String key ) 
    {
        if (now == null) 
        {
			return _next( data.first, key );
        }
        else 
        {
            return _next( now.next, key );
        }
    }

    
    /**
     * From home this goes to the last element. At the first element it returns false and stays
     * put.
     */
    public boolean previous() 
    {
        MimePartDataElement newnow = null;
        if (now == null) 
        {
            newnow = data.last;
        }
		else 
        {
            newnow = now.prev;
        }
        
        if (newnow == null) 
        {
            return false;
        }
        
        now = newnow;
        
        return  now != null;
    }



    public boolean previous( String key ) 
    {
        if (now == null) 
        {
            return _previous( data.last, key );
        }
        else 
        {
            return _previous( now.prev, key );
        }
    }
    

    
    /**
     * Error modes are ignored.
     */
    public void setErrorMode(int errmode) 
    {
    }




    public void setKey( String key ) 
    {
        // Sets the key of the current element; the element rejects a null key.
        if (now == null) return;
        now.setKey( key );
    }

    

    /**
     * setValue set the current cursor location data object value.
     */
    
    public void setValue(Object value) 
    {
        // sets the data value in the element referenced by the cursor
        if (now == null) return;
        // A null value is stored as is.
        now.value = value;
    }


    public String toString() 
    {
        if ( now == null ) 
            return "IDataCursor:null";
        return  new StringBuffer("IDataCursor:").append(now.key).toString();
    }
}
