package com.wm.lang.wsdl;

import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A Message consists of one or more parts. They can be viewed as
 * Phrases of an interaction between two entities.
 *
 */
public class Message extends WSDComponent {

    QName _name;
    Vector _parts;

    /**
     * Null until setNSRecord is called.
     */
    NSRecord _record = null;

    // URL for the schema from which this Message points at
    Vector _xsdUrl = null;

    /**
     * All flags default to false; _isSoapRpc is false, document style, until setUseSoapRpc(true).
     */
    boolean _useSoapArray = false;
    String _typeNameURI;

    boolean _isHttpGetPost = false;
    boolean _isSoapRpc;

    /**
     * List of PartInfo objects obtained from the NSRecord
     *
     */
    ArrayList /* <PartInfo> */ _partInfoFromRecord;

    /**
     * Message Constructor.
     * @see #create
     */
    private Message() {}

    private Message( QName name, Vector parts )
    {
        _name = name;
        _parts = parts;
    }

    /**
     * Pairs are appended in call order and duplicates are kept.
     */
    public void addXSDUrl(String nsUrl, String locationUrl) {
        if (_xsdUrl == null) {
            _xsdUrl = new Vector(2);
        }
        String pair[] = new String[2];
        pair[0] = nsUrl;
        pair[1] = locationUrl;
        _xsdUrl.addElement(pair);
    }

    /**
     * Message Constructor.
     */
    public static Message create( QName name, Part[] pa )
    {
        Vector parts = toVector( pa );
        return new Message( name, parts );
    }

    public int getComponentType()
    {
        return 6;
    }

    public NSRecord getNSRecord(){
        return _record;
    }

    public String getName()
    {	return null;}

    /**
     * Returns the part with the specified part name. A part is a parameter
     * representation with the Message.
     */
    public Part getPart( String ncName )
    {
        // Returns the first part whose name equals ncName, or null. A null ncName never matches.
        Part[] pa = getParts();

        if( pa != null )
        {
            for( int i=0; i<pa.length; i++ )
            {
                String temp = pa[i].getName();
                if( (temp != null) && temp.equals( ncName ))
                {	return pa[i];}
            }
            return null;
        }
        else
        {
            return null;
        }		
    }

    /**
     * Returns the list exactly as set, not a copy; null until setPartInfoFromRecord.
     */
    public ArrayList getPartInfoFromRecord()
    {    
        return _partInfoFromRecord;
    }

    /**
     * Returns a new array each call, or null when the message has no part list.
     */
    public Part[] getParts( )
    {
        Part[] partArray;	
        if(_parts != null)
        {
            int len = _parts.size();
            partArray = new Part[len];
            _parts.copyInto( partArray );
            return partArray;
        }
        else
        {	return null;}
    }

    public QName getQName()
    {	return _name;}

    public String getTypeNameURI()
    {	return _typeNameURI;}

    /**
     * Returns the internal Vector itself, so changes made by the caller change this message. Null
     * if no pair was added.
     */
    public Vector getXSDUrlPairs() {
        return _xsdUrl;
    }

    public boolean hasQName()
    {	return true;}

    public boolean isUseSoapArray()
    {	return _useSoapArray;}

    public boolean removePart(Part part)
    {	return false;}

    public void setNSRecord(NSRecord NSRecord ){
        _record = NSRecord;
    }

    public void setPartInfoFromRecord(ArrayList partList )
    {
        _partInfoFromRecord = partList;
    }

    public void setTypeNameURI( String uri)
    {	_typeNameURI = uri;}

    public void setUseHttpGetPost( boolean use )
    {   _isHttpGetPost = use; }

    public void setUseSoapArray( boolean use )
    {	_useSoapArray = use;}

    // is this SOAP RPC or document style
    public void setUseSoapRpc( boolean use ) 
    { _isSoapRpc = use; }

    public boolean useHttpGetPost() { return _isHttpGetPost; }

    public boolean useSoapRpc() { return _isSoapRpc; }
}
