package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Flat;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.WmTag;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Enumeration;

/**
 * General helper for Builder classes.
 */
abstract class BuilderImpl implements Builder {
	private static final boolean debug = false;
	protected static final String STAR_BODY = "*body";
	protected static final String DOCTYPE_PREFIX = "docType_";
	private static final QName QNAME_OF_URSIMPLETYPE
		= QName.create( 
			"http://www.w3.org/1999/XMLSchema", 
			"urSimpleType" );

	/**
	 * Without a current flat model the field is left unchanged. A non-required particle makes the
	 * field optional, and a repeatable one makes it a one-dimensional array.
	 */
	protected void applyFlatModel( final NSField nsf, final Context context ) {
		Flat flatModel = context.getCurrentFlatModel();
		if( flatModel == null ) {
			return;
		}

		if( !flatModel.isRequired() ) {
			nsf.setOptional( true );
		}
		if( flatModel.isRepeatable() ) {
			nsf.setDimensions( NSField.DIM_ARRAY );
		}
	}

	/**
	 * Attributes are left untouched. Any other tag must be a WmElement, or the cast fails.
	 */
	protected void applyNillable( final WmTag tag, final NSField nsf ) {
		if( tag.getTagType() == WmTag.TAGTYPE_ATTRIBUTE ) {
			return;
		}

		WmElement wmElem = (WmElement) tag;

		nsf.setNillable( wmElem.isNullable() );
	}

	public abstract NSField build( WmTag tag, Context context );

	protected String computeName( final WmTag tag, Context context ) {
		boolean isAttribute = tag.getTagType() == WmTag.TAGTYPE_ATTRIBUTE;

		QName name = tag.getQName();
		StringBuffer sb = new StringBuffer();
		if( isAttribute ) {
			sb.append( context.getAttributePrefix() );
		}

		String xmlns = name.getNamespace();

		if( xmlns != null ) {
			String prefix = context.resolveURIReferenceToPrefix( xmlns );
			if( prefix != null ) {
				sb.append( prefix );
				context.addUsedPrefixURIPair( prefix, xmlns );
				sb.append( ':' );
			}
		}

		// decode the NCName only when the context asks for it
		sb.append(
			context.useNCNameDecoder()
				? NCName.decode( name.getNCName() )
				: name.getNCName() );
		
		return sb.toString();
	}

	protected String computeNamespaceName( WmTag tag, Context context ) {
		String name = computeName( tag, context );
		name = name.replace( ':', '_' );
		return name;
	}

	protected NSField createField(
		final Namespace ns,
		final WmTag tag,
		final String name ) {
		// field type 1, no dimensions
		NSField field = new NSField( ns, name, NSField.FIELD_STRING, NSField.DIM_SCALAR );
		QName qname = tag.getQName();
		Name xmlns = qname.getNamespaceName();
		Util.setXmlNamespace( field, xmlns );
		return field;
	}

	/**
	 * Create a closed record for the tag.
	 * @param ns the namespace of the record
	 * @param tag the tag the record is created for
	 * @param name the record name
	 * @return the created record
	 */
	protected NSRecord createRecord(
		final Namespace ns,
		final WmTag tag,	
		final String name ) {
		// The record's schema type name comes from getTypeQName and may be null.
		NSRecord nsr = new NSRecord( ns );
		nsr.setName( name );
		QName qname = tag.getQName();
		Name xmlns = qname.getNamespaceName();
		Util.setXmlNamespace( nsr, xmlns );
		nsr.setClosed( true );
		Util.setSchemaTypeName( nsr, getTypeQName( tag ) );

		return nsr;
	}

	protected NSRecordRef createRecordRef(
		final Namespace ns,
		final WmTag tag,
		final String fieldName,
		final NSRecord target ) {
		NSRecordRef rec = 
			new NSRecordRef( 
				ns,
				fieldName,
				target,
				0 );

		QName qname = tag.getQName();
		Name xmlns = qname.getNamespaceName();
		Util.setXmlNamespace( rec, xmlns );

		return rec;
	}

	/**
	 * Extract SimpleType information from the WmTag. If the WmTag has a complex type,
	 * then get its corresponding SimpleType.
	 * @param tag The 'tag' (component) of the Schema Model from which type information is extracted.
	 * @param context the context of the build operation
	 * @return a SimpleType object corresponding to the WmTag or null if it has none.
	 */
	protected SimpleType createSimpleType(
		final WmTag tag,
		final Context context ) {
		// Any type that is not kind 1 is cast to ComplexType, and its simple content is used.
		ContentType type = tag.getType();

		SimpleType simpleType = null;
		if( type != null ) {
			if( type.getType() == ContentType.SIMPLE ) {
				simpleType = (SimpleType) type;
			}
			else { /* type instanceOf ComplexType */
				ComplexType complexType = (ComplexType) type;
				simpleType = complexType.getSimpleType();
			}
		}

		if( simpleType != null ) {
			try {
				simpleType =
					SimpleTypeUtil.cloneSmartly(
						context.getNamespace(),
						simpleType);
				String fixedValue = tag.getFixedValue();
				// Exceptions are swallowed, so the returned type may lack the enumeration facet,
				// or may be the uncloned type if cloning failed.
				if( fixedValue != null ) {
					// a fixed value is the only allowed enumeration value
					final String[] ss = {
						fixedValue, };

					IData facets = simpleType.getFacets();
					IDataCursor ic = facets.getCursor();
					IDataUtil.put( ic, "enumeration", ss );
					ic.destroy();
					simpleType.setFacets( facets, context.getLocale() );
				}
			}
			catch (Exception e) {
			}
		}
		return simpleType;
	}

	/**
	 * @param tag the tag whose type name is looked up
	 * @return Returns encoding type if an array.
	 */
	private QName getTypeQName( WmTag tag ) {
		ContentType ct = tag.getType();

		// If the name of the first array element's complex type cannot be read, the normal lookup
		// below is used.
		if( tag.useSoapArray() ) {
			/**
			 * The type name is taken from the complex type of the
			 * first element of the array type.
			 */
			QName typeQ = null;
			try {
				ComplexType ctype = (ComplexType)ct;
				// get the first element
				Enumeration elements = ctype.elements();
				WmElement element = (WmElement)elements.nextElement();
				ComplexType ctype2 = (ComplexType)element.getType();
				typeQ = ctype2.getQName();
			}
			catch( Exception e ) { 
				e.printStackTrace(); 
			}

			if( typeQ != null) {
				return typeQ;

			}
			else {
				System.out.println( "########################"  );
				System.out.println( "########################"  );
				System.out.println( "getTypeQName : useSoapArray" );
				System.out.println( "COULD NOT GET ENCODING TYPE NAME" );
				System.out.println( "########################"  );
				System.out.println( "########################"  );
			}
		}

		if( ct != null && ct.getType() == ContentType.SIMPLE ) {
			SimpleType st = (SimpleType)ct;
			return st.getQName();
		}
		else if( ct != null && ct.getType() == ContentType.COMPLEX ) {
			TypeDef st = (TypeDef)ct;
			return st.getQName();
		}

		return null;
	}
	
	public void setUsingBuilder( Builder builder ) {
		// ignored
	}

	/**
	 * Returns 1 for every name.
	 */
	public static int xsdTypeToFieldType( final QName schemaTypeName ) {
		return 1;
	}
}
