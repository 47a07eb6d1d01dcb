/*
 * Holds a fraction-digits limit as a VDecimal and accepts a candidate whose fractionDigits() does
 * not exceed it. The limit round-trips through getAsData/setFromData and getValues/setValues under
 * FACET_FRACTION_DIGITS_CVALUE, together with a facetFixed flag.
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

public class FFractionDigits extends Facet
{
	VDecimal _cValue = null;
	boolean _isFixed = false;
	
	public final static String FACET_FRACTION_DIGITS_CVALUE = "FacetFDCValue";
	
	public IData getAsData()
	{
		// A limit must have been set first, because _cValue is dereferenced without a check.
		Object[][] o = {
		                 {FACET_FRACTION_DIGITS_CVALUE,_cValue.getAsData()},
		                 {"facetFixed", (_isFixed) ? "true" : "false"}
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
		                 {FACET_FRACTION_DIGITS_CVALUE,_cValue.getValues()},
		                 {"facetFixed", (_isFixed) ? "true" : "false"}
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
			// The pType argument is ignored; the text is always parsed with type code 4 and the
			// result is cast to VDecimal.
			_cValue = (VDecimal)CanonicalValue.createCanonicalValue(4,facetRep);
		}
		catch(NSException e)
		{
			throw new IllegalArgumentException("Invalid fraction digits value: " + facetRep, e);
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
		IData temp = (IData)IDataUtil.get(ic,FACET_FRACTION_DIGITS_CVALUE);
		// Without a stored limit the current _cValue is kept, while facetFixed is reset on every
		// call.
		if(temp != null)
		{
			VDecimal vd = new VDecimal();
			vd.setFromData(temp);
			_cValue = vd;
		}
		ic.destroy();
	}
	
	@SuppressWarnings("deprecation")
	public void setValues(Values value)
	{
		_isFixed = value.getBoolean("facetFixed");
		Values temp = (Values)value.get(FACET_FRACTION_DIGITS_CVALUE);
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
		if(_cValue == null) return false;
			
		// cValue must be non-null. With a limit of 2, a candidate whose fractionDigits() returns 2
		// passes and one that returns 3 fails.
		if(cValue.fractionDigits() <= _cValue.getIntValue())
			valid = true;
		
		
		return valid;
	}
}
