package com.wm.lang.wsdl;

import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.util.QName;

public class Part extends WSDComponent {
	QName _element;
	QName _type;
	String _name;
/**
* Part Constructor.
* @see #create
*/
private Part() {}

private Part( String name, QName element, QName type )
{
	_name = name;
	_element = element;
	_type = type;
}

/**
 * element and type are mutually exclusive: both set throws, but both null is allowed.
 */
public static Part create( String name, QName element, QName type ) throws WSDException
{
	if( (element != null) && (type != null) )
	{
		throw new WSDException( WSDMessageBundle.class , 
								WSDMessageBundle.ELEMENT_AND_TYPE_CANNOT_COEXIST, "" );
	}
	
	return new Part( name, element, type );
}

public int getComponentType()
{
	return 7;
}

/**
* Return the element QName
*/
public QName getElement()
{
	return _element;
}

public String getName()
{
	return _name;
}

public QName getQName()
{
	return null;
}

/**
* Return the type QName
*/
public QName getType()
{
	return _type;
}

/**
* Returns true if the part has an element QName.
*/
public boolean hasElement()
{
	return ( _element != null );
}

public boolean hasQName()
{
	return false;
}

/**
* Returns true if the part has a type QName.
*/
public boolean hasType()
{
	return ( _type != null );
}

}
