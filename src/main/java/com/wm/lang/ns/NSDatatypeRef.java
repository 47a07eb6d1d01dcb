/*
 * Stands in for a datatype held elsewhere in the namespace, saved as the target's name under
 * datatypeRef. The target is looked up on first use and cached, and reads and validation go to it,
 * while facet updates are dropped. Loading restores the target name after the base class has
 * loaded the shared node fields and internalType.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;

public class NSDatatypeRef extends NSDatatype
{
	/**
	 * Name passed to the namespace lookup and written under datatypeRef.
	 */
	NSName _targetName;
	/**
	 * Cached target; null until resolved unless given to the constructor.
	 */
	NSDatatype _realDatatype;
	String _ncName;
	
	public static final String KEY_NSDT_REFERENCE = "datatypeRef";
	
	public NSDatatypeRef(Namespace ns, IData values)
	{
		super(ns, values);
	}

	public NSDatatypeRef(Namespace ns, NSDatatype dt, String ncName, NSName targetName)
	{
		// The base constructor first sets the code to instance; it is overwritten below so saving
		// writes "reference".
		super(ns, null, null, null);
		_realDatatype = dt;
		_ncName = ncName;
		_targetName = targetName;
		_internalType = DATATYPE_REFERENCE;
	}

	public static NSDatatypeRef createNSDatatypeRef(Namespace ns, IData val) throws NSException
	{
		return new NSDatatypeRef(ns, val);
	}

	public static NSDatatypeRef createNSDatatypeRef(Namespace ns, Values val) throws NSException
	{
		return new NSDatatypeRef(ns, val);
	}

	public IData getAsData()
	{
		IData val = super.getAsData();

		IDataCursor ic = val.getCursor();
		// Stores the NSName object itself under datatypeRef, after the fields written by the base
		// class.
		ic.insertAfter(KEY_NSDT_REFERENCE, _targetName);
		ic.destroy();

		return val;
	}

	public IData getFacets()
  {
		return getNSDatatype().getFacets();
  }

	
	public NSRecord getFacetsMetadata()
  {
		return getNSDatatype().getFacetsMetadata();
  }
  

  // resolves the target lazily, falling back to a plain string datatype
  public NSDatatype getNSDatatype()
  {
    // Once found or replaced by the string fallback, the result is cached and later namespace
    // changes are not seen. If creating the fallback throws, null is kept and returned, so the
    // next call retries the lookup.
    if (_realDatatype == null)
    {
      _realDatatype = (NSDatatype)getNamespace().getNode(_targetName);
      if (_realDatatype == null)
      {
        try
        {
          _realDatatype = NSDatatype.create("string", getNamespace());
        }
        catch (NSException e)
        { 
        }
      }
    }

    return _realDatatype;
  }

  
  public QName getQName()
  {
    return getNSDatatype().getQName();
  }
  

  public String getSourceName()
	{
		return getNSDatatype().getSourceName();
	}
	

  public String getTypeName()
  {
    return getNSDatatype().getTypeName();
  }
	
  
	public Values getValues()
	{
    Object[][] o = new Object[][] {
      {KEY_NSDT_REFERENCE, _targetName}
	      };
    Values values = new Values(o);
    // Only datatypeRef is added; the inherited save supplies contentType, internalType and the
    // datatype entry.
    return super.getValues().copyFrom(values);
	}
  

  public boolean isProxy()
  {
    return true;
  }

  
	public void setFacets(IData facets) throws NSException
  {
  	// drop
  }
  

  public void setFacets(IData facets, Locale locale) throws NSException
  {
  	// drop
  }
    

	public void setFromData(IData val)
	{
		// Base fields and internalType load first, then the target name is read as a string and
		// turned into an NSName.
		super.setFromData(val);
		
		IDataCursor ic = val.getCursor();
		_targetName = NSName.create(IDataUtil.getString(ic, KEY_NSDT_REFERENCE));
		ic.destroy();
	}
	
	    
	public void setValues(Values val)
	{
		super.setValues(val);
		_targetName = NSName.create(val.getString(KEY_NSDT_REFERENCE));
	}
		

  public boolean targetExists()
  {
  	// Returns false only when both the lookup and the string fallback fail.
  	return getNSDatatype() != null;
  }


  public boolean validate(String data, Object context)
  {
    return getNSDatatype().validate(data, context);
  }
  

}
