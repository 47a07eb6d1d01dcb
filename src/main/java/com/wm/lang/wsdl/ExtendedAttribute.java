package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * Represents the WSD Extended Attributes component that specifies parameter
 * format of ExtendedElements.
 *
 */
public class ExtendedAttribute extends WSDComponent {
	QName _attrName;
	String _value;

/**
* ExtendedAttribute Constructor.
* @see #create
*/
private ExtendedAttribute() {}

private ExtendedAttribute( QName name, String value )
{
	_attrName = name;
	_value = value;
}

/**
 * Accepts any name and value, including null; nothing is validated.
 */
public static ExtendedAttribute create( QName attrName, String value )
{
	return new ExtendedAttribute( attrName, value );
}

public int getComponentType()
{
	return 11;
}

public String getName()
{
	return null;
}

public QName getQName()
{
	return _attrName;
}

public String getValue()
{
	return _value;
}

public boolean hasQName()
{
	return true;
}

}
