package com.wm.net.mime;

import com.wm.net.mime.resources.MimeExceptionBundle;

import java.io.Serializable;

/**
 * The class MimePartDataElement is the node element that contain the 
 * key-value pairs for MimePartData Objects.
 */
final class MimePartDataElement implements Serializable {
    static final long serialVersionUID = 8558134258174382699L;
	static final int  version = 1;

    /**
     * prev and next link the nodes of the owning MimePartData held in ivalue. ivalue is null once
     * the node is deleted.
     */
    MimePartDataElement prev;
    MimePartDataElement next;
    MimePartData   ivalue;
    String         key;
    Object         value;
	
    /**
     * MimePartDataElement Constructor
     * param MimePartData value is the Object that is to receive the new element.
     * param String key  is the data key Obect.
     * param Object value1 is the data value Object for the key.
     */
    
    MimePartDataElement(MimePartData value, String key, Object value1) {
        // The node is not linked yet; the caller must follow with addToEnd, addToFront or insert.
        // A null key throws here, before any linking.
        ivalue = value;
        setKey(key);
        setValue(value1);
    }

    
    /* add at end */

    void addToEnd() 
    {
        // size, not first, decides emptiness, so size must always match the list.
        if (ivalue.size == 0) 
        {
            ivalue.first = this;
            ivalue.last  = this;
            next         = null;
            prev         = null;
        }
        else 
        {
            prev = ivalue.last;
            next = null;
            ivalue.last.next = this;
            ivalue.last = this;
        }
        ivalue.size++;
    }

    

    /* add at front */
	
    void addToFront() 
    {
        if (ivalue.size == 0) 
        {
            ivalue.first = this;
            ivalue.last  = this;
            next         = null;
            prev         = null;
        }
        else 
        {
            prev = null;
            next = ivalue.first;
            ivalue.first.prev = this;
            ivalue.first = this;
        }
        ivalue.size++;
    }



        

    /**
     * Unlinks the node and decrements size. next is left set. ivalue becomes null, so delete may
     * run at most once per node.
     */
    public void delete() 
    {
        ivalue.size--;
        if (prev == null)
            ivalue.first = next;
        else
            prev.next = next;
        if (next == null)
            ivalue.last = prev;
        else
            next.prev = prev;
        prev = null;
        ivalue = null;
    } // delete

    

    // Gets the node element data key Obect.
    
    public String getKey() 
    {
        return key;
    }

    

    // Gets the node element data value Object for this key.
    
    public Object getValue() 
    {
        return value;
    }

    

    /**
     * A null afterThis puts data at the front. When data ends up with no successor it becomes the
     * list's last element. Both nodes must belong to ivalue.
     */
    void insert( MimePartDataElement data, MimePartDataElement afterThis ) 
    {
        // handle beginning of list and other cases
        if (afterThis == null) 
        {
            // beginning of list
            data.next = ivalue.first;
            data.prev = null;
            ivalue.first = data;
        }
        else 
        {
            data.next = afterThis.next;
            data.prev = afterThis;
            afterThis.next = data;
        }
        
        if (data.next != null) 
            data.next.prev = data;
        else 
            ivalue.last = data;
        ivalue.size++;
    }


    /**
     * insertAfter(String , Object )
     * Inserts a value after this MimePartDataElement element.
     *   param String key is the key Object value of the new MimPartData.
     *   param Object is the data that is to be attached to this key.    
     * return <CODE>MimePartDataElement</CODE> returnsThe newly created MimePartDataElement.
     */
    
    
    public MimePartDataElement insertAfter(String key, Object value) 
    {
        MimePartDataElement item = new MimePartDataElement( ivalue, key, value );
        insert( item, this );
        return( item );
    } // insertAfter(String, Object) 


        
    /**
     * insertBefore(String , Object )
     * Inserts a value BEFORE this MimePartDataElement element.
     *   param String key is the key Object value of the new MimPartData.
     *   param Object is the data that is to be attached to this key.
     * return <CODE>MimePartDataElement</CODE> returnsThe newly created MimePartDataElement.
     */
        
    public MimePartDataElement insertBefore( String key, Object value ) 
    {
        MimePartDataElement item =  new MimePartDataElement( ivalue, key, value );
        // Inserting after prev places the node before this one. A null prev means this node is
        // first, so the new node goes to the front.
        insert( item, prev );
        return  item;
    } // insertBefore(String, Object)


    /**
     * next(String ) 
     * return <CODE>MimePartDataElement</CODE> the next data element whose key matches this value.
     */
    
    public MimePartDataElement next( String key ) 
    {
        // The search starts after this node. Keys are never null, so a null key never matches and
        // null is returned.
        MimePartDataElement walk = next;
        while ( walk != null ) 
        {
            if ( walk.key == key || walk.key.equals( key ) ) 
            {
                return walk;
            } // if
			walk = walk.next;
        } // while
        return  null;
    } // next(String)


    

    /**
     * setKey 
     * param String key sets the key value.
     */

    public void setKey( String key ) 
    {
        // check for null key
        if (key == null) 
        {
		    // The exception only supplies the localized message; what gets thrown is an
		    // IllegalArgumentException carrying it.
		    MimeDataException e = new MimeDataException( 
								  MimeExceptionBundle.class, MimeExceptionBundle.NULL_DATA_KEY, "");
		    throw new IllegalArgumentException(e.getMessage());
        }
        this.key = key;

    } // setKey



    
    /**
     * setValue sets the value
     * param Object value is this Key's Data.
     */
       
    public void setValue( Object value ) 
    {
        // set value
        this.value = value;
    } // setValue

} // MimePartDataElement
