/*
 * Models a WSDL service as a QName plus Vectors of Port objects and extension elements, all built
 * by create from arrays. getPorts copies the ports into a new array, or returns null when there is
 * no Vector. getPort searches that copy by name and returns the first match.
 */
package com.wm.lang.wsdl;

import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents the WSD Service component that aggregates related Ports that
 * implement a common interface.
 *
 */
public class Service extends WSDComponent {

QName _svcName;
Vector _ports;
Vector _extElements;


private Service() {}

private Service( QName svcName, Vector ports, Vector extElements )
{
	_svcName = svcName;
	_ports = ports;
	_extElements = extElements;
}

/**
 * Return an enumeration of  Port objects
 */
public Enumeration Ports() 
{
	return null;
}

public void addPort( Port port )
{

}

public static Service create( QName svcName, Port[] pa, ExtendedElement[] ea )
{
	Vector ports = toVector( pa );
	Vector extElements = toVector( ea );
	
	return new Service( svcName, ports, extElements );
}

public int getComponentType()
{
	return 1;
}

public ExtendedElement[] getExtendElements()
{

	return null;
}

public ExtendedElement getExtendedElement( QName qName )
{

	return null;
}

public String getName()
{
	return null;
}

/**
 * Returns the port with the specified name.
 */
public Port getPort( String ncName )
{

	Port[] pa = getPorts();
	
	if( pa != null )
	{
		Port p = null;
		String temp = null;
		for( int i=0; i<pa.length; i++ )
		{
			p = pa[i];
			// A null entry leaves temp holding the previous name, which already failed to match,
			// so null ports are effectively skipped.
			if( p != null )
			{	temp=p.getName();}
			if( (temp != null) && temp.equals( ncName ))
			{	return p;}
		}
		return null;
	}
	else
	{
		return null;
	}
}

/**
 * Returns an array of Port objects
 */
public Port[] getPorts()
{
	Port[] partArray;	
	if(_ports != null)
	{
		int len = _ports.size();
		partArray = new Port[len];
		// A new array is built on each call, so a caller that changes it does not change the
		// service's own list.
		_ports.copyInto( partArray );
		return partArray;
	}
	else
	{	return null;}
}

public QName getQName()
{
	return _svcName;
}

public boolean hasQName()
{
	return true;
}

public void removePort( Port port )
{

}

}
