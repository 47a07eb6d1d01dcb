/*
 * A WSDL extension element made of a QName, attributes in a Hashtable looked up by QName, and
 * child elements in a Vector. create builds these collections from arrays. The array getters
 * return a new array, or null when the collection is null or empty. getChildByQName finds a child
 * by QName identity.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the WSD ExtendedElement component that specifies protocol
 * and or data format specifc information related to a binding or port.
 *
 */
public class ExtendedElement extends WSDComponent {
	QName _qName;
	Hashtable _attr;
	Vector _children;

/**
* ExtendedElement Constructor.
* @see #create
*/
private ExtendedElement() {}
	
private ExtendedElement( QName qName, Hashtable attr, Vector children )
{
	_qName = qName;
	_attr = attr;
	_children = children;
}

public static ExtendedElement create( QName qName, ExtendedAttribute[] aa, ExtendedElement[] children )
{
	Hashtable attr = toHashtable( aa );
	Vector ch = toVector( children );
	return new ExtendedElement( qName, attr, ch );
}

public ExtendedElement getChildByQName( QName qName )
{	
	if(_children != null && _children.size() != 0)
	{
		QName childQName = null;
		ExtendedElement child = null;
		for( int i=0;i<_children.size();i++) 
		{
			if(_children.elementAt( i )!= null) 
			{
				child = (ExtendedElement)_children.elementAt( i );
				childQName = child.getQName();
				// The QNames are compared with ==, so a match needs the very same QName instance.
				// Equal content is not enough, and the first match wins.
				if( childQName == qName ) 
				{
					return child;
				}
			}		
		} 		
		return null;
	}
	else 
	{
		return null;
	}
}

public ExtendedElement[] getChildren()
{
	// An empty child list yields null rather than a zero-length array, so callers must check for
	// null in both cases.
	if(_children != null && _children.size() != 0)
	{
		ExtendedElement[] ees = new ExtendedElement[_children.size()];
		_children.copyInto( ees );
		return ees;
	}
	else return null;
}

public int getComponentType()
{
	return 10;
}

public ExtendedAttribute getExtAttr( QName qname ) 
{
	// When the table exists, a null qname makes Hashtable.get throw NullPointerException.
	return this._attr != null ? (ExtendedAttribute)_attr.get(qname) : null;
}
public ExtendedAttribute[] getExtendAttributes()
{
	if(_attr != null && _attr.size() != 0)
	{
		ExtendedAttribute[] aa = new ExtendedAttribute[_attr.size()];
		hashCopyInto( _attr, aa );
		return aa;
	}
	else
	{
		return null;
	}
}

public String getName()
{
	return null;
}


public QName getQName()
{
	return _qName;
}

public boolean hasQName()
{
	return true;
}

public boolean isRequired()
{
	return false;
}

}
