/*
 * Holds one enumeration value as a CanonicalValue, either a single value or a VList, and accepts a
 * candidate only when it equals that value. The setFacetValue overloads parse lexical text into
 * the value. getAsData and getValues write it out as type code, lexical form, list flag, optional
 * QName and list item type, and setFromData and setValues rebuild it from those same keys. When
 * _isList is true, _cValue must be a VList, because both writers cast to it.
 */
package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.cv.VList;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;
import com.wm.util.Values;

public class FEnumeration extends Facet
{
	/**
	 * Null until a setter succeeds.
	 */
	CanonicalValue _cValue = null;
	boolean _isList = false;
	
	public static String IS_lIST_TYPE = "isList";
	
	public IData getAsData()
	{		
		// -1 marks an absent code and is written out as a null entry rather than a number.
		int pType = -1;
		int itemType = -1;
		String lexRep = null;
		QName qn = null;
		if(_cValue != null)
		{
			pType = _cValue.getType();
			if(_isList)
				itemType = ((VList)_cValue).getItemType();
			lexRep = _cValue.toString();
			qn = _cValue.getQName();
		}
		// Codes are stored as strings; setFromData reads them back with getInt and defaults to -1
		// when they are absent.
		Object[][] o= {
					   {"primitiveType",(pType != -1) ? Integer.toString(pType): null},
		               {"lexRep",lexRep},
		               {IS_lIST_TYPE,(_isList) ? "true": "false"},
		               {"enumQName",(qn != null) ? qn.getAsData() : null},
		               {"lItemType",(itemType != -1) ?  Integer.toString(itemType): null}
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
		int itemType = -1;
		String lexRep = null;
		QName qn = null;
		if(_cValue != null)
		{
			pType = _cValue.getType();
			if(_isList)
				itemType = ((VList)_cValue).getItemType();
			lexRep = _cValue.toString();
			qn = _cValue.getQName();
		}
		Object[][] o= {
					   {"primitiveType",(pType != -1) ? Integer.toString(pType): null},
		               {"lexRep",lexRep},
		               {IS_lIST_TYPE,(_isList) ? "true": "false"},
		               {"enumQName",(qn != null) ? qn.getValues() : null},
		               {"lItemType",(itemType != -1) ?  Integer.toString(itemType): null}
					  };
		return new Values(o);
	}
	
	public boolean isFixed()
	{		
		return false;
	}
	
	public void setFacetValue(String facetRep, int pType)
	{		
		try
		{
			// If parsing throws, the error is passed on to the caller and the previous value stays.
			_cValue = CanonicalValue.createCanonicalValue(pType,facetRep);
		}
		catch(NSException e)
		{
			throw new IllegalArgumentException("Invalid enumeration value: " + facetRep, e);
		}

	}
	
	/**
	 * Only codes 17 and 18 pass the element node and QName to the parser; every other code falls
	 * back to the two-argument overload, which drops both.
	 */
	public void setFacetValue(String facetRep, int pType,ElementNode eNode,QName qname)
	{		
		switch(pType)
		{
			case 17:
			case 18:
				try
				{
					_cValue = CanonicalValue.createCanonicalValue(pType,facetRep,eNode,qname);
				}
				catch(NSException e)
				{
					throw new IllegalArgumentException("Invalid enumeration value: " + facetRep, e);
				}
				break;
			
			default:
				setFacetValue(facetRep,pType);
		
		}
	}
	
	public void setFacetValue(String facetReps, int pType,ElementNode eNode,QName qname,boolean isList)
	{
		// Null text returns without change, and a false isList also leaves the facet unchanged.
		if(facetReps == null) return;
		if(isList)
		{
			try
			{
				VList list = new VList();
				list.setCanonicalValue(facetReps,pType,eNode,qname);
				_cValue = list;
				// The flag is raised only after parsing succeeds, so a failure leaves both fields
				// as they were.
				_isList = true;
			}
			catch(NSException e)
			{
				throw new IllegalArgumentException("Invalid enumeration value: " + facetReps, e);
			}
		}
	}

	public void setFixed(boolean fix)
	{
		// Do nothing
	}
	
	@SuppressWarnings("deprecation")
	public void setFromData(IData value)
	{
		IDataCursor ic = value.getCursor();
		if(ic.first(IS_lIST_TYPE))
		{
			// Without this key the facet is treated as a single value.
			_isList = IDataUtil.getBoolean(ic);
		}
		else
		{
			_isList = false;
		}
		int pType = IDataUtil.getInt(ic,"primitiveType", -1);
		int itemType = IDataUtil.getInt(ic,"lItemType", -1);
		String lexRep = (String)IDataUtil.get(ic,"lexRep");
		QName qn = null;
		IData temp = (IData)IDataUtil.get(ic,"enumQName");
		if(temp != null)
		{
			qn = QName.create(temp);
		}
		// Both the type code and the text are needed; otherwise _cValue keeps its previous value.
		if(pType != -1 && lexRep != null)
		{
			try
			{
				if(!_isList)
				{
					if(qn != null)
						_cValue = CanonicalValue.createCanonicalValue(pType,lexRep,null,qn);
					else
						_cValue = CanonicalValue.createCanonicalValue(pType,lexRep);
				}
				else
				{
					// The VList is assigned before parsing, so if parsing fails and the exception
					// is ignored, that VList stays in place. List items are parsed with lItemType,
					// not primitiveType.
					_cValue = new VList();
					if(qn != null)
						_cValue.setCanonicalValue(lexRep,itemType,null,qn);
					else
						_cValue.setCanonicalValue(lexRep,itemType);
				}
			}
			catch(NSException ignored){}
		}
		ic.destroy();
	}	
		
	@SuppressWarnings("deprecation")
	public void setValues(Values value)
	{
		_isList = value.getBoolean(IS_lIST_TYPE);
		int pType = value.getInt("primitiveType");
		int itemType = value.getInt("lItemType");
		String lexRep = value.getString("lexRep");
		QName qn = null;
		Values temp = (Values)value.get("enumQName");
		if(temp != null)
		{
			qn = QName.create(temp);
		}
		if(pType != -1 && lexRep != null)
		{
			try
			{
				if(!_isList)
				{
					if(qn != null)
						_cValue = CanonicalValue.createCanonicalValue(pType,lexRep,null,qn);
					else
						_cValue = CanonicalValue.createCanonicalValue(pType,lexRep);
				}
				else
				{
					_cValue = new VList();
					if(qn != null)
						_cValue.setCanonicalValue(lexRep,itemType,null,qn);
					else
						_cValue.setCanonicalValue(lexRep,itemType);
				}
			}
			catch(NSException ignored){}
		}
	}
	
	public boolean validate(String lexicalRep,CanonicalValue cValue)
	{		
		boolean valid = false;
		// A value must have been set, because equals is called on _cValue. Acceptance is equality
		// of canonical values, not of the lexical text.
		if(_cValue.equals(cValue))
			valid = true;
		
		return valid;
	}	
}
