/*
 * Holds a maximum length as a VDecimal and accepts a candidate whose size() is at most that limit.
 * The limit and a facetFixed flag round-trip under FACET_MAX_LENGTH_CVALUE and facetFixed through
 * getAsData/setFromData and getValues/setValues.
 */
package com.wm.lang.schema.datatypev2.facet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.datatypev2.cv.CanonicalValue;
import com.wm.lang.schema.datatypev2.cv.VDecimal;
import com.wm.util.Values;

public class FMaxLength extends Facet
{
	VDecimal _cValue = null;
	boolean _isFixed = false;
	public final static String FACET_MAX_LENGTH_CVALUE = "FMaxLenCValue";
	
	public IData getAsData()
	{
		// A limit must already be set, because _cValue is used here without a null check.
		Object[][] o = {
                         {FACET_MAX_LENGTH_CVALUE,_cValue.getAsData()},
                         {"facetFixed",(_isFixed) ? "true" : "false"}
   	               };
		return IDataFactory.create(o);
	}
	
	public CanonicalValue getValue()
	{
		return _cValue;
	}
	
	public Values getValues()
	{
		Object[][] o = {
                         {FACET_MAX_LENGTH_CVALUE,_cValue.getValues()},
                         {"facetFixed",(_isFixed) ? "true" : "false"}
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
			// The limit text is always parsed with type code 4, whatever pType says, and cast to
			// VDecimal.
			_cValue = (VDecimal)CanonicalValue.createCanonicalValue(4,facetRep);
		}
		catch(NSException e){ throw new IllegalArgumentException(e.getMessage(), e); }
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
		IData temp = (IData)IDataUtil.get(ic,FACET_MAX_LENGTH_CVALUE);
		// The cursor is closed before the nested VDecimal is rebuilt; an absent entry keeps the
		// current limit.
		ic.destroy();
		if(temp != null)
		{
			VDecimal vd = new VDecimal();
			vd.setFromData(temp);
			_cValue = vd;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setValues(Values value)
	{
		_isFixed = value.getBoolean("facetFixed");
		Values temp = (Values)value.get(FACET_MAX_LENGTH_CVALUE);
		if(temp != null)
		{
			VDecimal vd = new VDecimal();
			vd.setValues(temp);
			_cValue = vd;
		}
	}
	
	public boolean validate(String lexicalRep, CanonicalValue cValue)
	{
		boolean valid = false;
		int length = -1;
		if(cValue == null) return false;
		length = cValue.size();
		
		// A null candidate, a size() of -1 or an unset limit gives false. With a limit of 5, sizes
		// 0 to 5 pass and 6 fails.
		if(_cValue != null && length != -1)
		{
			if(_cValue.getIntValue() >= length)
				valid = true;
		}
		return valid;				
	}
}
