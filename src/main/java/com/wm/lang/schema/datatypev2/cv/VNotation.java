/*
 * Holds a NOTATION value as a QName and reports type code 18. The QName is either set directly or
 * computed from a lexical form and an element node, and equals, size and toString all read that
 * stored QName.
 */
package com.wm.lang.schema.datatypev2.cv;

import com.wm.lang.ns.NSException;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

public class VNotation extends CanonicalValue 
{
        
	QName _value = null;

	public boolean equals(CanonicalValue cValue) 
	{
		if (_value != null) 
		{
			// The other value is equal only if it reports code 18 and holds an equal QName.
			if (cValue == null || cValue.getType() != 18)
				return false;
				
			QName qn = ((VNotation)cValue).getQName();
			
			return _value.equals(qn);
		}
		
		return true;
	}

	public QName getQName() 
	{
		return _value;
	}
			
	public int getType() 
	{
		return 18;
	}

	public void setCanonicalValue(QName qname) throws NSException
	{
		_value = qname;
	}

	public void setCanonicalValue(String lexRep) throws NSException
	{
	}

	public void setCanonicalValue(String lexRep, ElementNode eNode) throws NSException
	{
		// A null text or node leaves the current value as it is instead of failing.
		if (lexRep == null || eNode == null)
			return;
		try 
		{
			_value = QName.computeQName(lexRep, eNode);
		} 
		catch (WMDocumentException e) 
		{
			throw new NSException(e.toString());
		} 
		catch (RuntimeException e) 
		{
			throw new NSException(e.toString());
		}
	}
	
	public int size() 
	{
        if (_value != null) 
			return _value.size();
		else
			return -1;
	}
	
	public String toString() 
	{
		if (_value != null)
		{
			String xmlns = _value.getNamespace();
			String ncName = _value.getNCName();
	        // Renders the local name followed by the namespace in braces, e.g. local name a and
	        // namespace ns give "a {ns}", and no namespace gives "a {}".
	        String displayName = new StringBuffer(String.valueOf(ncName)).append(" {").append(xmlns!=null?xmlns:"").append("}").toString();
	        return displayName;
		}	
		return null;

	}
	
}
