package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.util.Entry;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Destroyable;
import com.wm.util.IntEnum;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

import java.util.Hashtable;

/**
 * Base class for the element and attribute declarations of the Schema Model.
 */
public abstract class WmTag implements IDataPortable, ValuesCodable, W3CKeys, Entry, Sortable, Showable, Destroyable {

	/**
	 * A tag's state is either read from a data map by setFromData or setValues, or set through the
	 * setters. getAsData and getValues write back only tag type, namespace, name, type, default,
	 * fixed and the expanded flag.
	 */
	String        _ncName;
	ContentType _type;
	String      _default;
	String      _fixed;
	int         _tagType;
	boolean     _isExpanded;
	String      _xmlns;
	Schema      _owner;
	Schema[]    _schemas;
	boolean     _isInTopSymbolSpace;
	boolean     _isAugmentable;
	/**
	 * Holds the default value if there is one, otherwise the fixed value. It is assigned only in
	 * computeAugmentation.
	 */
	String      _CII;
	boolean     _urType;

	/**
	 * Tag types: 1 element, 2 attribute, 3 unknown.
	 */
	public static final int  TAGTYPE_ELEMENT        = 1;
	public static final int  TAGTYPE_ATTRIBUTE      = 2;
	public static final int  TAGTYPE_UNKNOWN        = 3;

	static final IntEnum _tagTypeEnum;
	static {
		_tagTypeEnum = new IntEnum( 0 );
		// A tag-type name not listed here maps to TAGTYPE_UNKNOWN wherever a fallback is given.
		_tagTypeEnum.addInt( "element",     TAGTYPE_ELEMENT );
		_tagTypeEnum.addInt( "attribute",           TAGTYPE_ATTRIBUTE );
		_tagTypeEnum.addInt( "unknown",   TAGTYPE_UNKNOWN );
	}

	public static final String KEY_TAGTYPE     = "tagType";
	public static final String KEY_XMLNS       = "xmlns";
	public static final String KEY_IS_EXPANDED = "isExpanded";

	WmTag() {
		_tagType = TAGTYPE_ELEMENT;
	}

	/**
	 * The owner must be set before setFromData, because the content type built there receives
	 * _owner.
	 */
	WmTag( Schema owner, IData values ) {
		this._owner = owner;
		setFromData( values );
	}

	WmTag( String name ) {
		this._ncName = name;
		this._tagType = TAGTYPE_ELEMENT;
	}

	/**
	 * Default is set before fixed, and each setter recomputes the augmentation. setType runs while
	 * _owner is still null, so the type's owner stays null until setOwner is called.
	 */
	protected WmTag( String name, int tagType, String defaultName, String fixedName, ContentType ct ) {
		this._ncName = name;
		this._tagType = tagType;
		setDefaultValue( defaultName );
		setFixedValue( fixedName );
		setType( ct );
	}

	/**
	 * Tags with a null or empty name are skipped. A later tag with the same name replaces the
	 * earlier entry.
	 */
	public void addTo( Hashtable ht ) {
		String name = getName();
		if( ( name != null ) && ( name.length() > 0 ) ) {
			ht.put( name, this );
		}
	}
	
	public abstract void augment( ElementNode inputParent, NodeWorkspace workspace );

	/**
	 * This method is used to support the ability to sort this class.
	 * Tags are compared by name, ignoring case.
	 *
	 * @param	obj         the object to compare against
	 * @param	ascending   ignored.
	 *
	 * @param   column ignored.
	 *
	 * @return positive, zero, or negative, indicating whether this
	 * object occurs after, the same as, or before the specified
	 * object.
	 */
	public int compare( Sortable obj, boolean ascending, int column ) {
		if( obj instanceof WmTag ) {
			// Both names must be non-null. Any object that is not a WmTag compares as equal.
			return _ncName.toLowerCase().compareTo( ( (WmTag)obj ).getName().toLowerCase() );
		}
		return 0;
	}

	private void computeAugmentation() {
		/**
		 * We should have a _CII attribute, which will either be equal to
		 * the _defaultValue, or the _fixedValue (if _default is null)
		 * or neither (if there is no fixed or default value) in which case
		 * the derived tag cannot be augmented.
		 */
		if( ( _default == null ) && ( _fixed == null ) ) {
			_isAugmentable = false;
			_CII = null;
		} else {
			_isAugmentable = true;
			_CII = ( _default != null ) ? _default : _fixed;
		}
	}

	/**
	 * contentType 1 builds a simple type and 2 builds a complex type. A missing key (-1) or any
	 * other value gives null, and so does an NSException from the datatype factory.
	 */
	private static final ContentType createContentType( Schema owner, IData values ) {
		int contentType = -1;

		IDataCursor ic = values.getCursor();
		contentType = IDataUtil.getInt( ic, "contentType", contentType );
		ic.destroy();

		ContentType ct = null;
		switch( contentType ) {
		case 1:
			try {
				SimpleType st = DatatypeFactory.create( values );
				st.setOwner( owner );
				ct = st;
			} catch( NSException e ) {}
			break;
		case 2:
			ComplexType cType = WmComplexType.create( owner, values );
			ct = cType;
			break;
		default:
			break;
		}
		return ct;
	}

	/**
	 * @return	the identifier created by this tag.
	 */
	public abstract Integer createID();

	/**
	 * Creates the field representing this tag.
	 * @param builder The builder that is requesting the field.
	 * @param context The context of the build operation.
	 *
	 * @return	the created field.
	 */
	public abstract NSField createRecord( Builder builder, Context context );

	/**
	 * Dispatches on the tag-type name found under KEY_TAGTYPE. An unrecognised or missing name returns
	 * null.
	 */
	public static final WmTag createTag( Schema owner, IData values ) {
		int tagType = TAGTYPE_UNKNOWN;

		IDataCursor ic = values.getCursor();
		tagType = _tagTypeEnum.getInt( IDataUtil.getString( ic, KEY_TAGTYPE ), TAGTYPE_UNKNOWN );
		ic.destroy();

		switch( tagType ) {
		case TAGTYPE_ELEMENT:
			return WmElement.create( owner, values );
		case TAGTYPE_ATTRIBUTE:
			return WmAttribute.create( owner, values );
		default:
			return null;
		}
	}

	/**
	 * The copy goes through the data form, so schemas, the top-symbol-space flag and the ur-type
	 * flag are not carried over. The result can be null.
	 */
	public Object deepClone() {
		IData    values =  getAsData();
		WmTag clone  =  createTag( getOwner(), values );
		return clone;
	}

	/**
	 * @param obj the object to compare against
	 */
	public boolean equals( Object obj ) {
		// A tag equals only itself or a QName equal to its own QName. Two distinct tags with the
		// same QName are not equal.
		if( obj == null ) {
			return false;
		}

		if( this == obj ) {
			return true;
		}

		if( obj instanceof QName ) {
			return getQName().equals( obj );
		}
		return false;
	}

	public IData getAsData() {
		// Absent values are stored as null, and isExpanded is written only when true. This layout
		// must stay in step with getValues, setFromData and setValues.
		final Object[][] o = { { KEY_TAGTYPE, _tagTypeEnum.getString( _tagType, "unknown" ) },
							   { KEY_XMLNS,       _xmlns },
							   { "name",       _ncName },
							   { "type",         _type != null ? _type.getValues() : null },
							   { "default",      _default },
							   { "fixed",        _fixed },
							   { KEY_IS_EXPANDED, _isExpanded ? "true" : null },
		};
		return IDataFactory.create( o );
	}

	/**
	 * @return the default value if one is set, otherwise the fixed value.
	 */
	public String getCII() {
		return _CII;
	}

	/**
	 * If this is an item of data-bound memory, then this is storage for the default value.
	 *
	 * @return    the default value.
	 */
	public String getDefaultValue() {
		return _default;
	}

	/**
	 * If this is an item of data-bound memory, then this is storage for the fixed default value.
	 *
	 * @return    the fixed default value.
	 */
	public String getFixedValue() {
		return _fixed;
	}

	/**
	 * @return    the name of the input tag.
	 */
	public String getName() {
		return _ncName;
	}

	public String getNamespaceURI() {
		return _xmlns;
	}

	public Schema getOwner() {
		return _owner;
	}

	/**
	 * An explicit namespace wins. Otherwise a top-level declaration takes the owner's target
	 * namespace, which requires a non-null owner. A local declaration gets a null namespace.
	 */
	public QName getQName() {
		if( _xmlns != null ) {
			return QName.create( _xmlns, getName() );
		} else if( _isInTopSymbolSpace ) {
			return QName.create( _owner.getTargetNamespace(), getName() );
		} else {
			return QName.create( null, getName() );
		}
	}

	public Schema[] getSchemas() {
		return _schemas;
	}

	public int getTagType() {
		return _tagType;
	}

	/**
	 * If this is a data-bound instance, then this is the SimpleType or ComplexType reference
	 * that contains the information about how to bind this data.
	 *
	 * @return  Returns the SimpleType or ComplexType instance.
	 */
	public ContentType getType() {
		return _type;
	}

	public Values getValues() {
		final Object[][] o = { { KEY_TAGTYPE, _tagTypeEnum.getString( _tagType, "unknown" ) },
							   { KEY_XMLNS,       _xmlns },
							   { "name",       _ncName },
							   { "type",         _type != null ? _type.getValues() : null },
							   { "default",      _default },
							   { "fixed",        _fixed },
							   { KEY_IS_EXPANDED, _isExpanded ? "true" : null },
		};
		return new Values( o );
	}

	/* (non-Javadoc)
	 * @see com.wm.util.Showable#getView()
	 */
	public Values getView() {
		final Object[][] o = { { "name",       _ncName },
							   { "type",         _type != null ? ((Showable) _type).getView() : null },
							   { "default",      _default },
							   { "fixed",        _fixed },
		};
		return new Values( o );
	}

	public boolean isAugmentable() {
		return _isAugmentable;
	}

	public boolean isDestroyed() {
		return _isDestroyed;
	}

	public boolean isExpanded() {
		return _isExpanded;
	}

	protected boolean isInTopSymbolSpace() {
		return _isInTopSymbolSpace;
	}

	public boolean isProxy() {
		return false;
	}

	/**
	 * @return boolean true if this tag has been flagged as having the ur-type.
	 */
	public boolean isURType() {
		return _urType;
	}

	public void resetIsInTopSymbolSpace() {
		_isInTopSymbolSpace = false;
	}

	public void setDefaultValue( String nem ) {
		_default = nem;
		computeAugmentation();
	}

	boolean _isDestroyed = false;
	public void setDestroyed() {
		_isDestroyed = true;
	}

	public void setExpanded( boolean newVal ) {
		_isExpanded = newVal;
	}

	/**
	 * Set the fixed default value.
	 * @param nem the fixed default value.
	 */
	public void setFixedValue( String nem ) {
		_fixed = nem;
		computeAugmentation();
	}

	/**
	 * Only a Values instance under "type" is turned into a content type. Anything else clears the
	 * type.
	 */
	public void setFromData( IData values ) {
		IDataCursor ic = values.getCursor();
		_tagType = _tagTypeEnum.getInt( IDataUtil.getString( ic, KEY_TAGTYPE ), TAGTYPE_UNKNOWN );
		_xmlns = IDataUtil.getString( ic, KEY_XMLNS );
		_ncName = IDataUtil.getString( ic, "name" );

		Object in = IDataUtil.get( ic, "type" );
		if( ( in != null ) && ( in instanceof Values ) ) {
			setType( createContentType( _owner, (IData) in ) );
		} else {
			_type = null;
		}

		// Default comes before fixed so that the CII ends up preferring the default.
		setDefaultValue( IDataUtil.getString( ic, "default" ) );
		setFixedValue( _fixed = IDataUtil.getString( ic, "fixed" ) );
		String isExpanded = IDataUtil.getString( ic, KEY_IS_EXPANDED );
		// Only "true", in any letter case, marks the tag as expanded. A missing value reads as
		// false.
		_isExpanded = ( isExpanded != null ) && isExpanded.equalsIgnoreCase( "true" );
		ic.destroy();
	}

	public void setIsInTopSymbolSpace() {
		_isInTopSymbolSpace = true;
	}

	/**
	 * Set the symbolic name for this entity.
	 * @param ncName the symbolic name.
	 */
	public void setName( String ncName ) {
		this._ncName = ncName;
	}

	public void setNamespaceURI( String newKey ) {
		_xmlns = newKey;
	}

	/**
	 * Passes the new owner on to the current simple or complex type.
	 */
	public void setOwner( Schema newOwner ) {
		_owner = newOwner;
		if( _type != null ) {
			int typeFlag;
			// 2: complex type, 1: simple type
			if( ( typeFlag = _type.getType() ) == 2 ) {
				((ComplexType)_type).setOwner( _owner );
			} else if( typeFlag == 1 ) {
				((SimpleType)_type).setOwner( _owner );
			}
		}
	}

	public void setSchemas( Schema[] schemas ) {
		this._schemas = schemas;
	}

	protected void setTagType( int tagType ) {
		this._tagType = tagType;
	}

	/**
	 * Set the data type that strongly binds the element data described by this WmTag.
	 * Types other than simple and complex types are ignored.
	 *
	 * @param newType  the type information that strongly binds the element data described by this WmTag.
	 */
	public void setType( ContentType newType ) {
		// A type whose kind is neither 1 nor 2 is ignored and the current type stays.
		if( newType != null ) {
			switch( newType.getType() ) {
			case 1: // simple type
				((SimpleType)newType).setOwner( _owner );
				break;
			case 2: // complex type
				((ComplexType)newType).setOwner( _owner );
				break;
			case 3:
			default:
				return;
			}
		}

		// The replaced type is detached and marked destroyed, so it must not be used after being
		// replaced. Any old type that is not kind 1 is treated as complex.
		if( _type != null ) {
			if( _type.getType() == ContentType.SIMPLE ) {
				((SimpleType)_type).setOwner( null );
			} else {
				((ComplexType)_type).setOwner( null );
			}
			if( _type instanceof Destroyable ) {
				((Destroyable)_type).setDestroyed();
			}
		}
		_type = newType;
	}

	public void setURTypeFlag() {
		_urType = true;
	}

	/**
	 * Mirrors setFromData for the Values form. _owner must already be set for the content type to
	 * receive it.
	 */
	public void setValues( Values values ) {
		_tagType = _tagTypeEnum.getInt( values.getString( KEY_TAGTYPE ), TAGTYPE_UNKNOWN );
		_xmlns = values.getString( KEY_XMLNS );
		_ncName = values.getString( "name" );

		Object in = values.get( "type" );
		if( ( in != null ) && ( in instanceof Values ) ) {
			setType( createContentType( _owner, (Values) in ) );
		} else {
			_type = null;
		}

		setDefaultValue( values.getString( "default" ) );
		setFixedValue( _fixed = values.getString( "fixed" ) );
		_isExpanded = values.getBoolean( KEY_IS_EXPANDED );
	}

	public String toString() {
		StringBuffer sb = new StringBuffer( ":" );
		sb.append( new StringBuffer( " ncName = " ).append( _ncName         ).append( ';' ).toString() );
		sb.append( new StringBuffer( " tagType = " ).append( _tagTypeEnum.getString( _tagType, "unknown" )  ).append( ';' ).toString() );
		sb.append( new StringBuffer( " type = [" ).append( _type            ).append( "];" ).toString() );
		sb.append( new StringBuffer( " default = " ).append( _default        ).append( ';' ).toString() );
		sb.append( new StringBuffer( " fixed = " ).append( _fixed          ).append( ';' ).toString() );
		return sb.toString();
	}

	public boolean useSoapArray() {
		return false;
	}

	/**
	 * Validates an element node against this tag.
	 *
	 * @param inputParent The element node being validated.
	 * @param workSpace    NodeWorkspace where traversal context is passed around.
	 * @param fieldName the formatted field name through which we are traversing.
	 */
	public abstract void validate( ElementNode inputParent, NodeWorkspace workSpace, String fieldName );

	/**
	 * Validates an attribute against this tag.
	 *
	 * @param input The attribute being validated.
	 * @param workSpace    NodeWorkspace where traversal context is passed around.
	 * @param fieldName the formatted field name through which we are traversing.
	 */
	public abstract void validate( Attribute input, NodeWorkspace workSpace, String fieldName );

}
