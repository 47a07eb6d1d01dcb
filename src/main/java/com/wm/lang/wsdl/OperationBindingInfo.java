/*
 * Binding details for one operation: a name, the input and output Signatures, a fault Signature
 * array, and extension elements kept in a Vector. create converts the element array through the
 * inherited toVector. The getters return the stored references, except getExtendElements, which
 * copies into a new array. getExtendedElement finds an element by QName identity.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Vector;

/**
 * Represents the WSD OperationBindingInfo component that 
 * specifies binding information for the operation for a particular
 * binding protocol e.g. HTTP.
 *
 */
public class OperationBindingInfo extends WSDComponent {
	String _name;
	Signature _input;
	Signature _output;
	Signature [] _fault;
	Vector _extElements;

/**
* OperationBindingInfo Constructor.
* @see #create
*/
private OperationBindingInfo() {}
	
private OperationBindingInfo( String name, Signature input, Signature output, Signature fault[], Vector extElements )
{
	_name = name;
	_input = input;
	_output = output;
	// The fault array is stored as given, and getFault returns that same array, so changes to it
	// by a caller are visible here.
	_fault = fault;
	_extElements = extElements;
}

public static OperationBindingInfo create( String name,
											Signature input,
											Signature output,
											Signature fault[],
											ExtendedElement[] ea )
{
	Vector extElements = toVector( ea );
	return new OperationBindingInfo( name, input, output, fault, extElements );
}

public int getComponentType()
{
	return 8;
}

public ExtendedElement[] getExtendElements()
{
	if( _extElements == null )
		return null;
	
	ExtendedElement[] eea = new ExtendedElement[_extElements.size()];
	// An empty Vector gives a zero-length array here. Null is returned only when the Vector itself
	// is null.
	_extElements.copyInto( eea );
	return eea;
}

public ExtendedElement getExtendedElement( QName qName )
{
	if( _extElements == null )
		return null;
	ExtendedElement ee = null;
	for( int i=0; i<_extElements.size(); i++ )
	{
		ee = (ExtendedElement)_extElements.elementAt(i);
		// The match is by == on the QName instance and the first match wins. Each entry must be
		// non-null, since a null one throws NullPointerException when getQName is called.
		if( ee.getQName() == qName )
		{
			return ee;
		}
	}
	
	return null;
}

public Signature [] getFault()
{
	return _fault;
}

public Signature getInput()
{
	return _input;
}

public String getName()
{
	return _name;
}

public Signature getOutput()
{
	return _output;
}

public QName getQName()
{
	return null;
}

public boolean hasQName()
{
	return false;
}

}
