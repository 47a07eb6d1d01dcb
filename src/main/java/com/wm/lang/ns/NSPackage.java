package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.IntEnum;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

/**
 * NSPackages are groups containing other nodes such as Interfaces and Services. A package has a name and a package type
 * (java or native).
 *
 * @see NSService
 * @see NSInterface
 * @see Namespace
 */
public abstract class NSPackage implements Sortable, ValuesCodable, IDataPortable
{
	public static final int PKG_UNKNOWN = -1;
	public static final int PKG_JAVA = 1;
	public static final int PKG_NATIVE = 2;
	
	static final IntEnum typeEnum = new IntEnum( 0 );
	
	static
	{
		typeEnum.addInt( "java", PKG_JAVA );
		typeEnum.addInt( "native", PKG_NATIVE );
	}

	String name;
	
	int pkgType;
	
	public static final String KEY_PKG_TYPE = "pkg_type";
	
	public static final String KEY_PKG_NAME = "pkg_name";
	
	protected NSPackage( IData values )
	{
		setFromData( values );
	}

	protected NSPackage( Values values )
	{
		setValues( values );
	}

	/**
	 * Packages created by name default to the java type.
	 */
	protected NSPackage( String name )
	{
		this.name = name;
		this.pkgType = PKG_JAVA;
	}

	/**
	 * compare
	 * Compare this package with another in order to sort them.
	 *
	 * @param cmp  Comparison profile.
	 * @param reverse  Whether to sort forwards or backwards.
	 * @param mask  Sorting criteria.
	 */
	public int compare( Sortable cmp, boolean reverse, int mask )
	{
		if (cmp instanceof NSPackage)
		{
			NSPackage pkg = (NSPackage) cmp;
			int result = 0;
			// Case-sensitive name order that requires a non-null name. Non-package arguments
			// compare equal.
			result = name.compareTo( pkg.getName() );
			if (reverse)
				result = -result;
			return result;
		}

		return 0;
	}

	public IData getAsData()
	{
		Object[][] pairs = { { KEY_PKG_NAME, name }, { KEY_PKG_TYPE, getPackageTypeString() } };
		return IDataFactory.create( pairs );
	}

	/**
	 * getName
	 * Return the name of this package.
	 *
	 * @return The name of this package
	 */
	public String getName()
	{
		return name;
	}

	public int getPackageType()
	{
		return pkgType;
	}
	
	public String getPackageTypeString()
	{
		return typeEnum.getString( pkgType, "unknown" );
	}
	
	public Values getValues()
	{
		Object[][] pairs = { { KEY_PKG_NAME, name }, { KEY_PKG_TYPE, getPackageTypeString() } };
		return new Values( pairs );
	}
	
	public void setFromData( IData values )
	{
		// values must not be null. A missing or unrecognized type becomes PKG_UNKNOWN, which
		// getPackageTypeString writes as "unknown" and which reads back as PKG_UNKNOWN.
		IDataCursor cursor = values.getCursor();
		name = IDataUtil.getString( cursor, KEY_PKG_NAME );
		setPackageType( typeEnum.getInt( IDataUtil.getString( cursor, KEY_PKG_TYPE ), PKG_UNKNOWN ) );
		cursor.destroy();
	}
	
	public void setPackageType( int pkgType )
	{
		this.pkgType = pkgType;
	}
	
	public void setPackageType( String pType )
	{
		this.pkgType = typeEnum.getInt( pType, PKG_UNKNOWN );
	}

	/**
	 * Set the properties of this package from a Values object.
	 *
	 * @param values  The Values object with which to set properties
	 */
	public void setValues( Values values )
	{
		this.name = values.getString( KEY_PKG_NAME );
		setPackageType( typeEnum.getInt( values.getString( KEY_PKG_TYPE ), PKG_UNKNOWN ) );
	}

	/**
	 * toString
	 * Return the name of this package, prefixed with its kind
	 * 
	 * @return The prefixed name of this package
	 */
	public String toString()
	{
		// Only native packages are marked; java and unknown types both print as "PKG:name".
		return new StringBuffer( pkgType == PKG_NATIVE ? "PKG(native):" : "PKG:" ).append( name ).toString();
	}
}
