/*
 * Holds a namespace node of a type the base class does not know, keeping a copy of its full data
 * beside the NSNode fields so that unknown keys are kept. The constructors copy the input once,
 * and getAsData and getValues fold the base fields into that copy.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class NSPlugin extends NSNode implements ValuesCodable, IDataPortable
{
	Values _dataVal;
	IData _dataIData;
	
	protected NSPlugin(Namespace ns, IData data)
	{
		super(ns, data);

		if (data != null)
		{
			// Cloned so that later edits to the caller's data do not reach this node.
			this._dataIData = IDataUtil.clone( data );
			this._dataVal = Values.use( this._dataIData );
		}
	}

	protected NSPlugin(Namespace ns, Values values)
	{
		super(ns, values);

		if (values != null)
		{
			this._dataVal = (Values) values.clone();
			this._dataIData = this._dataVal.getIData();
		}
	}

	public static NSPlugin create(Namespace ns, IData data)
	{
		return new NSPlugin(ns, data);
	}

	public static NSPlugin create(Namespace ns, Values val)
	{
		return new NSPlugin(ns, val);
	}

	public IData getAsData()
	{
		IData val = super.getAsData();

		if (_dataIData != null)
		{
			IDataUtil.merge( val, _dataIData );
			// Returns the stored copy, now merged with the base fields, rather than val.
			return _dataIData;
		}
		
		return val;
	}
	
	public Values getValues()
	{
		if (_dataVal != null)
			return _dataVal.copyFrom( super.getValues() );

		return super.getValues();
	}

	/**
	 * Updates only the base fields; the stored copy keeps the constructor's data.
	 */
	public void setFromData(IData val)
	{
		super.setFromData(val);
	}

	public void setValues(Values val)
	{
		super.setValues(val);
	}

}
