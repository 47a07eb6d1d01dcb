package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Flat;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Locale;

/**
 * State shared by the builders across one conversion of schema tags into fields.
 */
public interface Context {

	/**
	 * Prefix for attribute field names.
	 */
	final static String ATTR_PREFIX = "@";


	public void addError( final String wmTagName, final LocalizedMessage error );

	public void addError( final String wmTagName, final String error );

	public void addNamespaceRecord( final NSRecord nsRecord );

	/**
	 * computeName calls this for every prefix it puts into a field name.
	 */
	public void addUsedPrefixURIPair( String prefix, String xmlns );

	/**
	 *
	 * @param nemonic the key of the remote record
	 * @return true if a remote record is registered under the key.
	 */
	public boolean containsRemoteRecord( String nemonic );

	/**
	 * Prepended to the names of attribute fields.
	 */
	public String getAttributePrefix();

	/**
	 * May be null, in which case builders leave the optional flag and dimensions unchanged.
	 */
	public Flat getCurrentFlatModel();

	public IData[] getErrors();

	public String getInterfaceName();

	/**
	 * Used when a fixed value is written back into a simple type's facets.
	 */
	public Locale getLocale();

	public NSPackage getNSPackage();
	
	/**
	 * Namespace into which builders place the simple types they clone.
	 */
	public Namespace getNamespace();

	public IData getPrefixURIReferencePairs();

	public String getRecordName();

	public NSRecord getRemoteRecord( String xmlns );

	public Schema[] getSchemas();

	public IData getUsedPrefixURIPairs();

	/**
	 * @return boolean true while a remote record is being built.
	 */
	public boolean isCreatingRemoteRecord();

	/**
	 * @param qName the name to check
	 * @return boolean true if the name is one of the repeating names.
	 */
	public boolean isRepeatingQName( QName qName );

	/**
	 * @return	True if this callback object recorded no builder errors.
	 */
	public boolean isSuccessful();

	public NSRecord[] namespaceRecords();

	/**
	 * Registers a remote record under the given key.
	 * @param nemonic the key of the record
	 * @param nsRecord the record
	 */
	public void putRemoteRecord( String nemonic, NSRecord nsRecord );

	public void resetCreatingRemoteRecord();

	/**
	 * A null result makes computeName leave the name unprefixed.
	 */
	public String resolveURIReferenceToPrefix( String anyURI );

	public void setAttributePrefix( String attr );

	/**
	 * Marks that a remote record is being built.
	 */
	public void setCreatingRemoteRecord();

	public void setCurrentFlatModel( Flat flatModel );

	/**
	 * @param name the interface name
	 */
	public void setInterfaceName( String name );

	/**
	 * This method sets the locale used when converting schemas into Flow Documents.
	 *
	 * @param locale the locale result.
	 */
	public void setLocale( Locale locale );

	public void setNSPackage( NSPackage pk );

	/**
	 * @param name the namespace
	 */
	public void setNamespace( Namespace name );

	public void setRecordName( String recName );

	/**
	 * @param repeatingQNames the repeating names
	 */
	public void setRepeatingQNames( HashSet repeatingQNames );

	public void setSchemas( Schema[] schemas );

	public void setURIReferencePrefixPairs( IData prefixURIReferencePairs );

	/**
	 * @return true if NCNames are to be decoded.
	 */
	public boolean useNCNameDecoder();
	
	/**
	 * Controls whether computeName decodes NCNames.
	 */
	public void setUseNCNameDecoder(boolean useNCNameDecoder);
}
