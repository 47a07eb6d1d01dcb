/*
 * Wraps a schema Datatype as a namespace node so it can be saved, loaded and looked up by name.
 * The static create methods read the internalType key from stored data to choose between a plain
 * node and a reference node, or build a new node from a type name. Loading through setFromData or
 * setValues rebuilds the wrapped Datatype from the nested datatype entry, while getAsData and
 * getValues write that entry back together with the internal type. Most SimpleType queries are
 * forwarded straight to the wrapped Datatype.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.W3CKeys;
import com.wm.lang.schema.datatype.Datatype;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.IntEnum;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;

public class NSDatatype extends NSNode implements SimpleType, W3CKeys
{
	public static final String TYPE_KEY = "datatype";
	public static final NSType TYPE = NSType.create(TYPE_KEY);
	
	/**
	 * Internal kind codes, stored as names through internalTypeEnum; create builds nodes only for
	 * instance and reference.
	 */
	static final int DATATYPE_INSTANCE = 1;
	static final int DATATYPE_REFERENCE = 2;
  static final int DATATYPE_LIST = 3;
  static final int DATATYPE_UNION = 4;
	static final int DATATYPE_UNKNOWN = 10;
	
	// for mapping strings to integers and vice versa
	static final IntEnum internalTypeEnum = new IntEnum(0);
	
	/**
	 * Stays null when loading fails; the guarded save methods skip it, but the forwarding getters
	 * and setters dereference it directly.
	 */
	Datatype _datatype;
	int _internalType;
  
  Schema _owner;
	
	public static final String KEY_NSDT_INTERNALTYPE = "internalType";
	public static final String KEY_NSDT_CONTENTTYPE = "contentType";

  NSDatatype(Namespace ns, IData val)
  {
    super(ns, val);
  }
	
	NSDatatype(Namespace ns, NSPackage pkg, NSName nsName, Datatype dt)
	{
		super(ns, pkg, nsName, TYPE);
		_datatype = dt;
		// Marks a freshly built node as a plain instance, so saving writes "instance" under
		// internalType.
		_internalType = DATATYPE_INSTANCE;
  }
  
  NSDatatype(Namespace ns, Values val)
  {
    super(ns, val);
  }  static
	{
		// Each name is used to parse internalType on load and to write it on save; an unregistered
		// code is written as "unknown".
		internalTypeEnum.addInt("instance", DATATYPE_INSTANCE);
		internalTypeEnum.addInt("reference", DATATYPE_REFERENCE);
    internalTypeEnum.addInt("list", DATATYPE_LIST);
    internalTypeEnum.addInt("union", DATATYPE_UNION);
		internalTypeEnum.addInt("unknown", DATATYPE_UNKNOWN);
	}

	/**
	 * Only internalType is read here to pick the class; the whole map goes to the chosen
	 * constructor. Example: "reference" maps to 2 and yields an NSDatatypeRef, while "list" maps
	 * to 3 and returns null.
	 */
	public static NSDatatype create(Namespace ns, IData val) throws NSException
	{
		IDataCursor ic = val.getCursor();
		int internalType = internalTypeEnum.getInt(IDataUtil.getString(ic, KEY_NSDT_INTERNALTYPE), DATATYPE_INSTANCE);
		ic.destroy();

		switch (internalType)
		{
		case DATATYPE_INSTANCE:
			return new NSDatatype(ns, val);

		case DATATYPE_REFERENCE:
			return new NSDatatypeRef(ns, val);

		default:
			return null;
		}
	}

	/**
	 * Same choice as the IData form, reading internalType through the Values cursor.
	 */
	public static NSDatatype create(Namespace ns, Values val) throws NSException
	{
		IDataCursor ic = val.getCursor();
		int internalType = internalTypeEnum.getInt(IDataUtil.getString(ic, KEY_NSDT_INTERNALTYPE), DATATYPE_INSTANCE);
		ic.destroy();

		switch (internalType)
		{
		case DATATYPE_INSTANCE:
			return new NSDatatype(ns, val);

		case DATATYPE_REFERENCE:
			return new NSDatatypeRef(ns, val);

		default:
			return null;
		}
	}

	public static NSDatatype create(String type, Namespace ns) throws NSException
	{
		return create(type, ns, null, null);
	}
	
	/**
	 * Returns null when Datatype.create gives nothing for the type name, so callers must check the
	 * result.
	 */
	public static NSDatatype create(String type, Namespace ns, NSPackage pkg, NSName name) throws NSException
	{
		Datatype dt = Datatype.create(type);
		if (dt != null)
		{
			return new NSDatatype(ns, pkg, name, dt);
		}
		return null;
	}


	public Object deepClone()
  {
    return null;
  }

  
  public static String[] getAllTypeNames()
  {
    return Datatype.getAllTypeNames();
  }
	
	/**
	 * Adds contentType "1", the internalType name, and, when a Datatype is present, its data
	 * nested under the datatype key, all onto the base node's data.
	 */
	public IData getAsData()
	{
		IData values = super.getValues();
		IDataCursor ic = values.getCursor();
		ic.insertAfter(KEY_NSDT_CONTENTTYPE, Integer.toString(1));
		ic.insertAfter(KEY_NSDT_INTERNALTYPE, internalTypeEnum.getString(_internalType, "unknown"));
    if (_datatype != null)
    {
      IDataUtil.put(ic, TYPE_KEY, _datatype.getAsData());
    }
		ic.destroy();

		return values;
	}
  

  public Constraint[] getConstraints()
  {
    return null;
  }
  
  
	public IData getFacets()
  {
		return _datatype.getFacets();
  }

	
	public NSRecord getFacetsMetadata()
  {
		return _datatype.getFacetsMetadata();
  }
  
  
  public IData getFixedFacets()
  {
    return _datatype.getFixedFacets();
  }

  
  public String getName()
  {
    return _datatype.getName();
  }
  
    
  public Schema getOwner()
  {
    return null;
  }
  
  
  public QName[] getPrimitiveQNames()
  {
    return _datatype.getPrimitiveQNames();
  }
  

  public int getPrimitiveType()
  {
    return _datatype.getPrimitiveType();
  }

  
  public QName getQName()
  {
    return _datatype.getQName();
  }
  

  public String getSourceName()
	{
		return _datatype.getSourceName();
	}
	
  
  public NSName getTargetOwnerName()
  {
    return _datatype.getTargetOwnerName();
  }

  
  /**
   * Always 1, the same value written as contentType when saving.
   */
  public int getType()
  {
    return 1;
  }

  
  public HashSet getTypeHeirarchy()
  {
    return null;
  }
  
  
  public String getTypeName()
  {
    return _datatype.getTypeName();
  }
  
  
	public Values getValues()
	{
    // The Datatype's values go in twice: nested under the datatype key and, below, copied flat
    // into the same map.
    Object[][] o = new Object[][] {
      {KEY_NSDT_CONTENTTYPE, Integer.toString(1)},
      {KEY_NSDT_INTERNALTYPE, internalTypeEnum.getString(_internalType, "unknown")},
    	{TYPE_KEY, _datatype != null ? _datatype.getValues() : null}
    };
    Values values = new Values(o);
		if (_datatype != null)
		{
			values.copyFrom(_datatype.getValues());
		}
		// These entries are copied onto the base node's values, so base fields and datatype fields
		// end up in one map.
		return super.getValues().copyFrom(values);
	}

		
  public String getVersion()
  {
    return _datatype.getVersion();
  }
  
  
  public boolean isAbstract()
  {
    return false;
  }
  
	
	public boolean isExpanded()
	{
		return _datatype.isExpanded();
	}
    

  public boolean isListType()
  {
    return _datatype.isListType();
  }
  
  
  public boolean isProxy()
  {
    return false;
  }
    

  public boolean isUnionType()
  {
    return _datatype.isUnionType();
  }
  
  
	public boolean isValidlyDerivedFrom(QName baseName)
  {
    return false;
  }
    
    
  public void setAbstract(boolean isAbstract)
  {
    
  }
  
  
  public void setConstraints(Constraint[] cArray)
  {
    
  }

  
  public void setConstraints(Constraint[] cArray, Locale locale) throws NSException
  {
    
  }
  
  
	public void setExpanded(boolean isExpanded)
	{
		_datatype.setExpanded(isExpanded);
	}
		

	public void setFacets(IData facets) throws NSException
  {
    // The two-argument form does not pass the locale on to the Datatype.
    setFacets(facets, Locale.getDefault());
  }
  

  public void setFacets(IData facets, Locale locale) throws NSException
  {
    _datatype.setFacets(facets);
  }
    
  
  public void setFixedFacets(IData facets) throws NSException
  {
    _datatype.setFixedFacets(facets);
  }
  
  
	public void setFromData(IData val)
	{
		// The base class loads first; then internalType is read, with instance passed as the
		// fallback code.
		super.setFromData(val);
		IDataCursor ic = val.getCursor();
		_internalType = internalTypeEnum.getInt(IDataUtil.getString(ic, KEY_NSDT_INTERNALTYPE), DATATYPE_INSTANCE);

		// Without a nested datatype entry, the whole map is handed to Datatype.create.
		IData in = (IData) IDataUtil.get(ic, TYPE_KEY);
		if (in == null)
		{
			in = val;
		}
		try
		{
			// A failure here leaves _datatype null instead of propagating, so later forwarded
			// calls need a successful load.
			_datatype = Datatype.create(in);
		}
		catch (NSException e)
		{
			_datatype = null;
		}
		ic.destroy();
	}
	
	
  public void setName(String ncName)
  {
	// Renames the wrapped Datatype, which is what getName then reports.
	_datatype.setName(ncName);
  }
	

	public void setNamespace(Namespace ns)
	{
		
	}
		

  public void setOwner(Schema owner)
  {
    _owner = owner;
  }
  
  
  public void setTargetOwnerName(NSName ownerName)
  {
    _datatype.setTargetOwnerName(ownerName);
  }

  
  public void setTypeHeirarchy(HashSet typeHeirarchy)
  {
	
  }
		
    
	public void setValues(Values val)
	{
		// Mirrors setFromData for Values: base first, then internalType, then the nested or whole
		// map.
		super.setValues(val);
		_internalType = internalTypeEnum.getInt(val.getString(KEY_NSDT_INTERNALTYPE), DATATYPE_INSTANCE);

		Values in = val.getValues(TYPE_KEY);
		if (in == null)
		{
			in = val;
		}
		try
		{
			_datatype = Datatype.create(in);
		}
		catch (NSException e)
		{
			_datatype = null;
		}
  }    


	public boolean targetExists()
	{
		// A plain node is its own target; NSDatatypeRef overrides this to check its lookup.
		return true;
	}
    

  public boolean validate(String data, Object context)
  {
    return _datatype.validate(data, context);
  }

  
  public boolean validate(String data, Object node, Object context, String baseLocationPath)
  {
    return false;
  }
    
	
}
