/*
 * Holds a WSDL binding: its QName, the port type as a Folder, OperationBindingInfo entries in
 * insertion order, and extension elements in a Hashtable looked up by QName. create turns the
 * given arrays into these collections through the inherited toVector and toHashtable helpers. Each
 * getter that returns an array builds a new one from the collection, or returns null when the
 * collection is null. getProtocol picks a code from whichever extension key is present.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the WSD Binding component that specifies the binding of
 * a  portType to a protocol, implies transmission format. A binding only
 * contains the protocol specific information.
 *
 */
public class Binding extends WSDComponent {
	QName _bindingName;
	Folder _type;
	Vector _boperations;
	Hashtable _extElements;
/**
* Binding Constructor.
* @see #create
*/
private Binding() {}

private Binding( QName bindingName, Folder type, Vector opers, Hashtable extElements )
{
	_bindingName = bindingName;
	_type = type;
	_boperations = opers;
	_extElements = extElements;
}

public void addOperation(OperationBindingInfo o)
{
	// The Vector may be null after construction, so the first add creates it.
	if( _boperations != null )
	{
		_boperations.addElement( o );
	}
	else
	{
		_boperations = new Vector();
		_boperations.addElement( o );
	}
}

public boolean removeOperation(OperationBindingInfo o)
{
	return false;
}

public static Binding create( QName bindingName, Folder type, OperationBindingInfo[] oa, ExtendedElement[] ea )
{
	Vector opers = toVector( oa );
	Hashtable extElements = toHashtable( ea );
	return new Binding( bindingName, type, opers, extElements );
}

public int getComponentType()
{
	return 3;
}

public ExtendedElement[] getExtendElements()
{
	if( _extElements == null )
		return null;
	
	ExtendedElement[] eea = new ExtendedElement[_extElements.size()];
	hashCopyInto( _extElements, eea );
	return eea;
}

public ExtendedElement getExtendedElement( QName qName )
{

	return this._extElements != null ? (ExtendedElement)_extElements.get(qName) : null;

}

public String getName()
{
	return null;
}
/**
 * Returns the OperationBindingInfo which is part of the Binding.
 *
 */
public OperationBindingInfo getOperationInfo( String ncName )
{
	// Linear search that returns the first entry whose name equals ncName. A fresh array is copied
	// on each call.
	OperationBindingInfo[] oa = getOperationInfos();
	
	if( oa != null )
	{
		OperationBindingInfo o = null;
		String temp = null;
		for( int i=0; i<oa.length; i++ )
		{
			o = oa[i];
			if( o != null )
			{	temp=o.getName();}
			// A null entry leaves temp holding the previous name, which already failed to match,
			// so null entries are in effect skipped.
			if( (temp != null) && temp.equals( ncName ))
			{	return o;}
		}
		return null;
	}
	else
	{
		return null;
	}		
}

public OperationBindingInfo[] getOperationInfos()
{
	OperationBindingInfo[] oa;
	
	if(_boperations != null)
	{
		int len = _boperations.size();
		oa = new OperationBindingInfo[len];
		_boperations.copyInto( oa );
		return oa;
	}
	else
	{	return null;}
}

public Folder getPortType()
{
	return _type;
}

/**
 * Returns the protocol used to send a request. For example, SOAP,
	HTTP GET, etc.
*/
public int getProtocol()
{
	// The keys are tested in a fixed order, so a table holding both the SOAP 1.1 and HTTP keys
	// yields 2. 5000 comes back both with no table and with no known key.
	if( this._extElements == null )
		return 5000;
	if( this._extElements.containsKey(WSDLKeys.SOAP_BINDING_1_1) )
	{
		return 2;
	}
	else if( this._extElements.containsKey(WSDLKeys.HTTP_BINDING) )
	{
		return 1;
	}
	else if( this._extElements.containsKey(WSDLKeys.MIME_BINDING) )
	{
		return 3;
	}
	else
	{
		return 5000;
	}
}

public QName getQName()
{
	return _bindingName;
}

public boolean hasQName()
{
	return true;
}

}
