/*
 * Keeps one MIME body part as an ordered, doubly linked list of key/value elements, with the
 * content under "content", a header IData under "headers" and an S/MIME flag under "smime". The
 * private get and set methods find a key through a hash cursor over a pooled MimePartDataCursor.
 * getCursor reuses cursors that destroy put back on oldCursors. Stream or String content is read
 * fully into a ByteArrayInputStream when stored, and getContent hands out a fresh copy on each
 * call. setHeaders also records the content type and transfer encoding in fields.
 */
package com.wm.net.mime;

import com.wm.data.DataSharedCursorEmulator;
import com.wm.data.HashCursor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.data.IDataUtil;
import com.wm.data.IndexCursor;
import com.wm.data.TreeCursor;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.List;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/*
 * Standard IData implementation
 */
public class MimePartData implements IData, Serializable 
{
    /**
     * first, last and size are kept up to date by MimePartDataElement when it links or unlinks
     * itself; an empty part has both ends null and size 0.
     */
    static final long serialVersionUID = 932528005360284573L;
	final int version = 1;
    MimePartDataElement first;
    MimePartDataElement last;
    int size;

    /**
     * Pool of cursors given back by destroy. It is transient, so it is null after deserialization,
     * and both getCursor and destroy handle that.
     */
    transient List   oldCursors = new List();
  	
	/**
	 * Set while toString runs, so that a value which leads back to this object prints a marker
	 * instead of recursing without end.
	 */
	private transient boolean recurse_flag = false;

	// common keys used in body parts
	
	public static final String HEADERS = "headers";
	public static final String CONTENT = "content";
	public static final String SMIME = "smime";
	
	// type of the content
	String content_type = "text/plain";
	// encoding of the content
	String encoding = "7bit";
	

    /**
     * Builds a new part with the same keys in the same order by appending one new element per
     * entry; the value objects themselves, such as the header IData or the content stream, are
     * shared by both parts.
     */
    public MimePartData copy() 
    {
		MimePartData copy = new MimePartData();
        for (MimePartDataElement e = first; e != null; e = e.next) 
        {
            MimePartDataElement e2 = new MimePartDataElement(copy, e.key, e.value);
            e2.addToEnd();
        } // for
        return copy;
    } // copy
    


	/**
	 * Reads the whole stream into memory in 32768-byte chunks, then resets the source to its mark
	 * when it supports marks, and ignores any failure to reset. For a ByteArrayInputStream this
	 * returns it to its marked position, so the stored content can be copied again on the next
	 * getContent.
	 */
	private static ByteArrayInputStream copyStream(InputStream input) throws IOException 
    {
        if (input.markSupported() == true)
            input.mark(0);
        
        ByteOutputBuffer out = new ByteOutputBuffer();
        byte[] buffer = new byte[32768];
        int bytesread;
        while ((bytesread = input.read(buffer)) != -1)
            out.write(buffer, 0, bytesread);
        ByteArrayInputStream output = new ByteArrayInputStream(out.toByteArray());
        
        out = null;
        buffer = null;
        if (input.markSupported()) {
            try {
                input.reset();
            } catch (Exception e) {}
        }
        return output;
    }


    
    public static MimePartData create() {
        return( new MimePartData() );
    } // create

    



    /**
     * Returns the value of the first element with this key, or null; a missing key and a stored
     * null value give the same result.
     */
    private Object get( String key )
    {
        // get requested key value and return 
        
        IDataHashCursor idhc = getHashCursor();
        if(idhc.first( key ))
        {
            Object value = idhc.getValue();
            idhc.destroy();
            return value;
        } // if
        else
        {
            idhc.destroy();
            return null;
        } // else
    } // get

    /**
     * Byte-stream content is copied on each call, so after setContent("abc") two calls each return
     * a stream that reads "abc". Any other stored type is returned as it is.
     */
    public Object getContent() throws MimeDataException {
		try {
			Object content = get( CONTENT );
			if(content instanceof ByteArrayInputStream) {
				ByteArrayInputStream bs = (ByteArrayInputStream) content;
				return copyStream(bs);
			} else {
				return content;
			}
		} catch(IOException ioe) {
			throw new MimeDataException(ioe.getMessage());
		}
	} // getContent
    
	
    public IDataCursor getCursor() 
    {
        return getCursor(null);
    } // getCursor

    /**
     * Takes the most recently pooled cursor if there is one and creates a new one otherwise; init
     * then sets its position and owner, so a reused cursor never keeps its old position.
     */
    private MimePartDataCursor getCursor(MimePartDataElement item) 
    {
        MimePartDataCursor ret = null;

        if (oldCursors == null || oldCursors.size() <= 0)
            ret = null;
        else                           
            ret = (MimePartDataCursor)(oldCursors.removeLastElement());

        if (ret == null)
            ret = new MimePartDataCursor(item, this);

        ret.init(item, this);
        return ret;
    } // getCursor

    public IDataHashCursor getHashCursor() 
    {
        return( HashCursor.create( getCursor() ) );
    } // getHashCursor




    public IData getHeaders() 
    {
        return( (IData) get( HEADERS ) );
    } // getHeaders

    public IDataIndexCursor getIndexCursor() 
    {
        return( IndexCursor.create( getCursor() ) );
    } // getIndexCursor
        
    public IDataSharedCursor getSharedCursor() 
    {
        return( DataSharedCursorEmulator.create( getCursor() ) );
    } // getSharedCursor



    public IDataTreeCursor getTreeCursor() 
    {
        return( TreeCursor.create( getCursor() ) );
    } // getTreeCursor

    

	/**
	 * Only a stored String that equals "true" in any case gives true; a missing key gives false.
	 */
	public boolean isSMime() {
		String value = (String) get( SMIME );
		if(value != null && value.equalsIgnoreCase("true")) return true;
		else return false;
	} // isSMime
	
	/**
	 * Reads the file named by the first argument into a part's content, then reads the content
	 * back as a stream.
	 */
	public static void main(String[] args) {
		try {
			MimePartData mpd = new MimePartData();
			// the file to read is the first argument, "textfile" without one
			InputStream in = new BufferedInputStream(new FileInputStream(args.length > 0 ? args[0] : "textfile"));
			try {
				ByteArrayInputStream bis = copyStream(in);
				mpd.setContent(bis);
			} finally {
				in.close();
			}
			in = (InputStream) mpd.getContent();
		} catch(Exception mde) {
			System.err.println("Caught exception: "+ mde.getMessage());
		}
	}

    
	/**
	 * Replaces the value of the first element with the key; when there is none, the pair is added
	 * through the cursor's insertAfter.
	 */
	private void set( String key, Object value ) {
    // set key to the objects value

        IDataHashCursor idhc = getHashCursor();
        if(idhc.first( key ))
            idhc.setValue( value );
        else
            idhc.insertAfter( key, value );
    } // set


	/**
	 * The whole stream is buffered in memory. An IOException is rethrown as a MimeDataException
	 * that carries only its message.
	 */
	public void setContent(InputStream in) throws MimeDataException {
		try {
			ByteArrayInputStream content = copyStream(in);
			set(CONTENT, content);
		} catch(IOException ioe) {
			throw new MimeDataException(ioe.getMessage());
		}
	} // setContent
	
		
	/**
	 * A null argument leaves any existing content in place. Streams are copied, Strings become
	 * bytes from EncUtil.getNetBytes, and any other object is stored as it is, so getContent
	 * returns it unchanged.
	 */
	public void setContent(Object content) throws MimeDataException {
		if(content==null) {
			return;
		}
		try {
			if(content instanceof InputStream) {
				InputStream in = (InputStream) content;
				ByteArrayInputStream contentcopy = copyStream(in);
				set(CONTENT, contentcopy);
			} else {
				if(content instanceof String) {
					String strContent = (String)content;
					ByteArrayInputStream bis = new ByteArrayInputStream(EncUtil.getNetBytes(strContent));
					set( CONTENT, bis );
				} else {
					set(CONTENT, content);
				}
			}
		} catch(IOException ioe) {
			throw new MimeDataException(ioe.getMessage());
		}
	} // setContent
	
	
	public void setContent(String content) {
		if(content==null) {
			return;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(EncUtil.getNetBytes(content));
		set( CONTENT, bis );
	} // setContent
	
	
	/**
	 * The headers are copied into a new IData before they are stored. The scan runs over the
	 * caller's object and matches keys in any case, so the last content-type or
	 * content-transfer-encoding entry wins; without one, the field keeps its earlier value.
	 */
	public void setHeaders( IData headers ) 
	{
		IData dstHdr = IDataFactory.create();
		IDataUtil.copy( headers, dstHdr );

		set( HEADERS, dstHdr );
        
		// remember content type and encoding
        IDataCursor idc = headers.getCursor();
        while( idc.next() ) 
        {
            if ( idc.getKey().equalsIgnoreCase( "content-type" ) )
            {
                content_type = (String) idc.getValue() ;
            } // if
            if ( idc.getKey().equalsIgnoreCase( "content-transfer-encoding" ) )
            {
                encoding = (String) idc.getValue() ;
            } // if
        } // while
	} // setHeaders


	
	/**
	 * Stored as the string "true" or "false", which is the form isSMime reads.
	 */
	public void setSMime(boolean value) {
		if(value) {
			set(SMIME, "true");
		} else {
			set(SMIME, "false");
		}
	} // setSMime
	
	

    /**
     * Prints the pairs in list order, for example ">>>MimePartData:headers=...,content=...<<<".
     */
    public String toString() 
    {
        if (recurse_flag)
            return " >>> IData object recursed <<< ";
        recurse_flag = true;

        MimePartDataElement  de   = first;
        StringBuffer sb = new StringBuffer();
        sb.append(">>>MimePartData:");
        
		while ( de != null ) 
        {
            sb.append(de.key);
            sb.append("=");
            sb.append(de.value);
            de = de.next;
            if ( de == null ) 
                break;
            sb.append(",");
        } // while
        sb.append("<<<");
        recurse_flag = false;
        return  sb.toString();
    } // toString

} // MimePartData
