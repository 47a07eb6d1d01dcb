/*
 * Holds an exclusive upper bound as a CanonicalValue of any primitive type and accepts a candidate
 * only when the bound's greaterThan holds against it. Both setFacetValue overloads parse lexical
 * text into the bound. The writers store the bound as its type code and lexical form plus a
 * facetFixed flag, and setFromData and setValues rebuild it by parsing that text again with the
 * same code.
 */
package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Values;

public class FMaxExclusive extends Facet
{
	CanonicalValue _cValue = null;
	boolean _isFixed = false;
	
	public IData getAsData()
	{
		// -1 means no bound and becomes a null primitiveType entry, which the readers treat as
		// nothing to restore.
		int pType = -1;
		String lexRep = null;
		if(_cValue != null)
		{
			pType = _cValue.getType();
			lexRep = _cValue.toString();
		}
		Object[][] o= {
					   {"facetFixed",(_isFixed) ? "true" : "false"},
					   {"primitiveType",(pType != -1) ? Integer.toString(pType) : null},
		               {"lexRep",lexRep}
					  };
		return IDataFactory.create(o);
	}
	
	public CanonicalValue getValue()
	{
		return _cValue;
	}
	
	public Values getValues()
	{
		int pType = -1;
		String lexRep = null;
		if(_cValue != null)
		{
			pType = _cValue.getType();
			lexRep = _cValue.toString();
		}
		Object[][] o= {
					   {"facetFixed",(_isFixed) ? "true" : "false"},
					   {"primitiveType",(pType != -1) ? Integer.toString(pType) : null},
		               {"lexRep",lexRep}
					  };
		return new Values(o);
	}
	
	public boolean isFixed()
	{		
		return _isFixed;
	}
	
	public void setFacetValue(String facetRep, int pType)
	{		
		try
		{
			_cValue = CanonicalValue.createCanonicalValue(pType,facetRep);
		}
		catch(NSException e){ throw new IllegalArgumentException(e.getMessage(), e); }

	}
	
	public void setFacetValue(String facetRep, int pType,ElementNode eNode)
	{
		// Codes 17 and 18 are parsed with the element node; every other code goes through the
		// two-argument overload without it.
		switch(pType)
		{
			case 17:
			case 18:
				try
				{
					_cValue = CanonicalValue.createCanonicalValue(pType,facetRep,eNode);
				}
				catch(NSException e){ throw new IllegalArgumentException(e.getMessage(), e); }
				break;
			default:
				setFacetValue(facetRep,pType);				
		}
	}
	
	public void setFixed(boolean fix)
	{
		_isFixed = fix;
	}
	
	@SuppressWarnings("deprecation")
	public void setFromData(IData value)
	{
		IDataCursor ic = value.getCursor();
		if(ic.first("facetFixed"))
		{
			_isFixed = IDataUtil.getBoolean(ic);
		}
		else
		{
			_isFixed = false;
		}
		int pType = IDataUtil.getInt(ic,"primitiveType", -1);
		String lexRep = (String)IDataUtil.get(ic,"lexRep");
		// A missing type or text, or text that fails to parse, leaves the previous bound
		// untouched; only facetFixed is reset on every call.
		if(pType != -1 && lexRep != null)
		{
			try
			{
				_cValue = CanonicalValue.createCanonicalValue(pType,lexRep);
			}
			catch(NSException ignored){}
		}
		ic.destroy();
	}	
	
	@SuppressWarnings("deprecation")
	public void setValues(Values value)
	{
		_isFixed = value.getBoolean("facetFixed");
		int pType = value.getInt("primitiveType");
		String lexRep = value.getString("lexRep");
		if(pType != -1 && lexRep != null)
		{
			try
			{
				_cValue = CanonicalValue.createCanonicalValue(pType,lexRep);
			}
			catch(NSException ignored){}
		}
	}
	
	public boolean validate(String lexicalRep,CanonicalValue cValue)
	{
		boolean valid = false;
		// An unset bound rejects every candidate. With a bound of 10, 9 passes and 10 fails.
		if(_cValue != null && _cValue.greaterThan(cValue))
			valid = true;		
		return valid;
	}
}
