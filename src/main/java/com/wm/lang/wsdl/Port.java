package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * Represents the WSD Port component that specifies an endpoint of
 * an address or a single atomic service by specifing the address for
 * a binding.
 *
 */
public class Port extends WSDComponent {
	String _name;
	Binding _binding;
	ExtendedElement _extElement;

/**
* Port Constructor.
* @see #create
*/
private Port() {}
	
/**
 * A port is identified by its name, not a QName. extElement holds at most one element and may be
 * null.
 */
private Port( String name, Binding binding, ExtendedElement extElement )
{
	_name = name;
	_binding = binding;
	_extElement = extElement;
}

public static Port create( String name, Binding binding, ExtendedElement ea )
{
	return new Port(name, binding, ea );
}
/**
 * Returns the binding which the port implements.
 */
public Binding getBinding()
{
	return _binding;
}

public int getComponentType()
{
	return 2;
}

public ExtendedElement getExtendedElement()
{
	return _extElement;
}

public String getName()
{
	return _name;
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
