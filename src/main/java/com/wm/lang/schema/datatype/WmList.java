package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.xsd.graph.XSNode;
import com.wm.xsd.graph.XSNonTerminal;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An XML Schema list simple type whose values are whitespace-separated items of an item datatype.
 * For each length facet, -1 means the facet is not set.
 */
public class WmList
	extends InterDatatype
	implements Errors, XSNonTerminal
{
	/**
	 * Exact item count; -1 when unset.
	 */
	int _length;
	/**
	 * Lowest item count; -1 when unset.
	 */
	int _minLength;
	/**
	 * Highest item count; -1 when unset.
	 */
	int _maxLength;
	/**
	 * Allowed list values, each a whitespace-separated string of items; null when there is no
	 * enumeration.
	 */
	String[] _enum;
	NSRecord _nsRecord = null;

	/**
	 * Holds datatype reference in there IData object
	 */
	public static final String KEY_DTR_TARGET = "targetName";

	/**
	 * Creates a anonymous List
	 *
	 */
	public WmList()
	{
		this((QName)null);
	}

	/**
	 * Creates a anonymous List based on the values in the IData object
	 *
	 */
	WmList( IData values )
	{
		setFromData( values );
		// The internal type is set after setFromData; the length facets default to -1 there when
		// missing.
		_internalType = 3;
	}

	/**
	 * Creates a List from a base type
	 *
	 */
	public WmList(Datatype targetType)
	{
		super ( targetType );
		_length = -1;
		_minLength = -1;
		_maxLength = -1;
		_internalType = 3;
	}

	/**
	 * Creates a List from a qname
	 *
	 */
	public WmList(QName targetName)
	{
		super (targetName, 3 );
		_length = -1;
		_minLength = -1;
		_maxLength = -1;
	}

	/**
	 * Create a List from a namespace and ncname
	 *
	 */
	public WmList(String targetNS, String ncName)
	{
		this (QName.create( targetNS, ncName ));
	}

	// XSNonTerminal implementation

	/**
	 * Returns edges to other SOM Components.
	 */
	public XSNode[] edges()
	{
		// The graph edges are the base type, the item type, and one LegacyFacet for each facet
		// key.
		List	nodes = new ArrayList();
		IData	facets	= getFacets();
		String 	facetKeys[] = getFacetKeys();

		Datatype baseType = getBase();

			// get the item datatype, if its not a proxy and
			// not a built-in then add it to the list of nodes.
			//
		if( baseType != null && !baseType.isProxy() )
			nodes.add( baseType );

		Datatype	itemType = getDatatype();
		// Proxies are left out. A named item type is added only if it is not a built-in simple
		// type, while an anonymous item type is always added.
		if( itemType != null && !itemType.isProxy() ) {
			QName	qName	= itemType.getQName();
			if( qName != null && !BuiltInSimpleTypes.isBuiltIn(qName) )
				nodes.add( itemType );
			if( qName == null )
				nodes.add( itemType );
		}

			// for each facet value, create a legacy facet. Put
			// the (legacy) facet into the list of nodes.
		IDataCursor fc	= facets.getCursor();
		for (int i = 0; i < facetKeys.length; i++) {
			String key 		= facetKeys[i];
			Object value 	= IDataUtil.get(fc,facetKeys[i]);
			nodes.add(new LegacyFacet( key, value ));
		}
		fc.destroy();

		// convert the list to an array.
		XSNode[] edges = new XSNode[nodes.size()];
		nodes.toArray( edges );

		return( edges );
	}

	/**
	 * Returns this simple type, including its facets, as a IData object
	 *
	 * @return the simple type as a IData object
	 */	
	public IData getAsData()
	{
		Object [][]facets = {
			{"enumeration",  _enum},
			{"length", (_length > -1 ? Integer.toString(_length) :  null)},
			{"minLength", (_minLength > -1 ? Integer.toString(_minLength) :  null)},
			{"maxLength", (_maxLength > -1 ? Integer.toString(_maxLength) :  null)}};
		// The four list facets are merged into the superclass data; unset lengths appear as null,
		// not -1.
		IData val = super.getAsData();
		IDataUtil.merge(IDataFactory.create(facets), val );

		return val;
	}

	/**
	 * Returns this simple type facets as a IData object
	 *
	 * @return the facets as a IData object
	 */	
	public IData getFacets()
	{
		// Unset lengths become null, so they can be told apart from a set value of 0.
		Object [][]facets = {
			{"enumeration",  _enum},
			{"length", (_length > -1 ? Integer.toString(_length) :  null)},
			{"minLength", (_minLength > -1 ? Integer.toString(_minLength) :  null)},
			{"maxLength", (_maxLength > -1 ? Integer.toString(_maxLength) :  null)}};
		return IDataFactory.create(facets);
	}

 	/**
 	 * Returns the data type facets metadata.
 	 * This method gets called whenever the server wants to
 	 * return metadata for this node.
 	 * @return an NSRecord object
 	 */
 	public NSRecord getFacetsMetadata()
 	{
 		// TODO - for lists the facets should be validated. The enumeration
 		// needs to be matched to the list type (WMList), for example
 		// abc or
 		// a b or
 		// a b b d ..
 		getDatatype();
		// The record is built on the first call and the same instance is returned on later calls.
		if ( _nsRecord == null )
		{
			_nsRecord = new NSRecord(null);
			NSField nsf = null;

			nsf = new NSField(null,"enumeration",NSField.FIELD_STRING,NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);
			nsf = new NSField(null,"length",NSField.FIELD_STRING,NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			nsf = new NSField(null,"minLength",NSField.FIELD_STRING,NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			nsf = new NSField(null,"maxLength",NSField.FIELD_STRING,NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
		}

 		return _nsRecord;
 	}

	/**
	 * Returns the data type of a list item definition.
	 *
	 * @return the list type's item data type constraint.
	 */
	public QName getItemTypeName()
	{
		Datatype datatype = getDatatype();
		if (datatype != null)
		{		
			return datatype.getQName();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns this simple type name 
	 *
	 * @return the ncname
	 */	
	public String getName()
	{
		// An empty name counts as absent, so the source name is used instead.
		if(_ncName != null && _ncName.length() > 0)
		{
			return _ncName;
		}
		else
		{
			return getSourceName();
		}
	}

	/**
	 * Returns this simple type as a Values object which is used in the UI
	 * contains enumeration, length, minLength, maxLength
	 * @return values object 
	 */
	public Values getValues()
	{
		Object [][]facets = {
			{"enumeration",  _enum},
			{"length", (_length > -1 ? Integer.toString(_length) :  null)},
			{"minLength", (_minLength > -1 ? Integer.toString(_minLength) :  null)},
			{"maxLength", (_maxLength > -1 ? Integer.toString(_maxLength) :  null)}};
		Values val = super.getValues();
		return val.copyFrom(new Values(facets));
	}

	/**
	 * Returns this simple type as a View object which is used in the UI
	 * contains enumeration, length, minLength, maxLength 
	 * @return view object
	 */
	public Values getView()
	{
		Object [][]facets = {
			{"enumeration",  _enum},
			{"length", (_length > -1 ? Integer.toString(_length) :  null)},
			{"minLength", (_minLength > -1 ? Integer.toString(_minLength) :  null)},
			{"maxLength", (_maxLength > -1 ? Integer.toString(_maxLength) :  null)}};
		Values val = super.getView();
		return val.copyFrom( new Values(facets) );
	}

	public boolean isListType()
	{
		return true;
	}
	
	/**
	 * Returns true if this datatype is a proxy.
	 * Proxies are used as placeholders for forward references to
	 * Datatypes (or later redefinitions of them)
	 * @return boolean
	 */
	public boolean isProxy()
	{
		return false;
	}


	/**
	 * Sets the facets from a IData object
	 * @param facets facets as IData object
	 * @param locale locale for the error messages
	 * @exception NSException
	 */
	public void setFacets(IData facets, Locale locale) throws NSException
	{
		// The values are held in locals and found flags so that a bad value never reaches the
		// fields. -1 stands for a facet that is absent.
		int	length = -1, maxLength = -1, minLength = -1;
		boolean	foundLength = false,	foundMaxLength = false, foundMinLength = false;
	
		Vector errors = new Vector();

		// The superclass facets are applied first; if that throws, none of the list facets below
		// are touched.
		super.setFacets(facets, locale);

		IDataCursor ic = facets.getCursor();

		String e;
		// Check whether Datatype qualifier is correct
		 //And we here do not use the definite value of length/minlength/maxlength. 
		    //When all the check are passed, we assign this value to _length/_minlength/_maxlength.
			//This is a check for the Facet's value, not for the range! 

		// The length
		e = IDataUtil.getString(ic, "length");
		try
		{
			if (e != null)
			{
				length = Integer.parseInt(e);
				if (length > -1)
				{
					foundLength = true;
				}
				else if (length < -1)
				{
					// A length of -1 is accepted as "no length facet", so only values below -1 are
					// rejected here.
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_LENGTH,""));
				}
			}
		}
		catch (NumberFormatException ex)
		{
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_LENGTH,""));
		}

		// The minLength
		e = IDataUtil.getString(ic, "minLength");
		try
		{
			if (e != null)
			{
				minLength = Integer.parseInt(e);
				if (minLength > -1)
				{
					foundMinLength = true;
				}
				else if (minLength < -1)
				{
					// As with length and maxLength, -1 for minLength means unset and only values
					// below -1 are rejected.
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_LENGTH,""));
				}
			}
		}
		catch (NumberFormatException ex)
		{
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_LENGTH,""));
		}

		// The maxLength
		e = IDataUtil.getString(ic, "maxLength");
		try
		{
			if (e != null)
			{
				maxLength = Integer.parseInt(e);
				if (maxLength > -1)
				{
					foundMaxLength = true;
				}
				else if (maxLength < -1)
				{
					// As with length, -1 for maxLength means unset and only values below -1 are
					// rejected.
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_LENGTH,""));
				}
			}
		}
		catch (NumberFormatException ex)
		{
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_LENGTH,""));
		}


		// Length qualifier and minLength or maxLength is not allowed to occur simultaneously
		if (foundLength && (foundMinLength || foundMaxLength))
		{
			// An exact length cannot be combined with either minLength or maxLength.
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_FIX_AND_VAR,""));
		}

		// Check the minLength and maxLength range
		if (foundMaxLength && maxLength < minLength)
		{
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXLENGTH_LESS_THAN_MIN,""));
		}

		// Now it is the enumerations
		String[] enumeration = (String[]) IDataUtil.get(ic, "enumeration"); 
		if (enumeration != null)
		{
			int len = -1;
			String s = null;
			boolean valid = false;

			dummyWorkSpace context = new dummyWorkSpace();
			Datatype datatype = getDatatype();
			int i;
			for (i = 0; i < enumeration.length; i++)
			{
				// Each enumeration entry is one whole list value, split on whitespace into items.
				// For example, "a b c" counts as 3 items and fails a length of 2.
				StringTokenizer st = new StringTokenizer(enumeration[i]);
				len = st.countTokens();
				// Check the length
				if (foundLength && length != len)
				{
					// The length of the enumeration must be equal to length value
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LIST_ENUM_NOT_EQUAL_LENGTH,""));
				}

				if (foundMinLength && minLength > len)
				{
					// The length of the enumeration must not be less than the minLength value
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LIST_ENUM_SHORTER_THAN_LENGTH,""));
				}

				if (foundMaxLength && maxLength < len)
				{
					// The length of the enumeration must not exceed the maxLength value
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LIST_ENUM_LONGER_THAN_LENGTH,""));
				}

				//Every token in this token should be valid, based on the item dataType
				if(datatype != null && datatype.getBase() != null)
				{
					try
					{
						while (st.hasMoreTokens())
						{
							//s is each enumerate item
							s = st.nextToken();
							valid = datatype.validate(s, context);

							if (!valid)
							{
								// Report error that enumeration is invalid
								errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM,"", s));
							}
						}
					}
					catch (NoSuchElementException ex) {}
				}
			}
		}

		// The fields are assigned only after every check passes, so a rejected facet set leaves
		// the previous facets in place.
		if (errors.size() == 0)	//All validations is ok.
		{
			// Now it is safe to set all controls
			_length = length;
			_minLength = minLength;
			_maxLength = maxLength;
			_enum = enumeration;
		}
		else
		{
			ic.destroy();
			Datatype.throwNSException(errors,locale);
		}
		
		ic.destroy();

	}

	/**
	 * Sets this simple type from a IData object
	 *
	 * @param val the IData object holding the simple type
	 */		
	public void setFromData(IData val)
	{
		IDataCursor ic = val.getCursor();
		super.setFromData( val );
		// Missing length facets default to -1, which means unset.
		_enum = (String[]) IDataUtil.get(ic, "enumeration");
		_length = IDataUtil.getInt(ic, "length", -1 );
		_minLength = IDataUtil.getInt(ic,"minLength", -1);
		_maxLength = IDataUtil.getInt(ic,"maxLength", -1);

		ic.destroy();
	}

	/**
	 * Sets this simple type from a Values object from the UI
	 *
	 */	
	public void setValues(Values val)
	{
		super.setValues ( val );
		_enum = (String[]) val.get("enumeration");
		// Missing entries default to -1, matching the unset convention.
		_length = val.getInt("length", -1 );
		_minLength = val.getInt("minLength", -1 );
		_maxLength = val.getInt("maxLength", -1 );
	}

	/**
	 * Validates a value against this simple type
	 *
	 * @param s the string encoded value
	 * @param context  the workspace
	 * @return true or false
	 */		
	public boolean validate( String s, Object context )
	{
		//Whitespace processing first
		s = handleWhiteSpace(s, 3);
		
		boolean valid = true;

		//Do super call first
		valid = super.validate(s, context);
		//If super fail return immediately
		if (!valid)
			return false;


		ValidationWorkspace workspace = (ValidationWorkspace) context;
		// A null workspace fails validation, but only after the superclass check has run on the
		// value.
		if (workspace == null) return false;
		// Once the workspace reports completion, validation stops and returns the result so far.
		// The same check recurs after each stage.
		if (workspace.isCompleted())
			return valid;


		//Because this is a List Datatype, the validation should firstly handle the length facet

		//Whether I got the string tokens satisfy the length facet
		int length = -1;		 //The number of string tokens.
		StringTokenizer st = new StringTokenizer(s);
		// Items are whitespace-separated tokens, so "1  2\t3" counts as 3 items.
		length = st.countTokens();
		// An exact length takes precedence; minLength and maxLength are checked only when length
		// is unset.
		if(_length > -1)
		{
			if(_length != length)
			{
				valid = false;
				workspace.addError("DT-List005",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_EQUAL_LENGTH,""));
			}
		}
		else
		{
			// With minLength unset at -1, no token count is below it, so this check only applies
			// when minLength is set.
			if(length < _minLength)
			{
				//List string token count shorter than _minLength;
				valid = false;
				workspace.addError("DT-List002",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.SHORTER_THAN_LENGTH,""));
			}
			if (workspace.isCompleted())
				return valid;

			if (_maxLength > -1)
			{
				if(length > _maxLength)
				{
					//List string token count longer than _maxLength
					valid = false;
					workspace.addError("DT-List003",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LONGER_THAN_LENGTH,""));
				}
			}
		}

		if (workspace.isCompleted())
			return valid;

		//Then we come to the Item type validation
		//Whether the string tokens all are valid based on the item datatype
		Datatype datatype = getDatatype();
		if(datatype == null)
		{
			valid = false;
			workspace.addError("DT-List004",
						new LocalizedMessage(
						DatatypeMessageBundle.class,
						DatatypeMessageBundle.LIST_NO_DATATYPE_DEFINATION_MSG,""));
			return valid;
		}
		if (workspace.isCompleted())
			return valid;

		boolean isValid = false;
		try
		{
			while(st.hasMoreTokens())
			{
				// Every item is checked, so each invalid item adds its own error.
				isValid = datatype.validate(st.nextToken(), context);
				if(!isValid)
				{
					valid = false;
					workspace.addError("DT-List006",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,""));
				}

			}
		}
		catch(NoSuchElementException nsee)
		{
		}
		if (workspace.isCompleted())
			return valid;

		//Finally, validate all items based on enumeration value
		//Because it depends on the Item type to support ==
		st = new StringTokenizer(s);
		// The array is sized from the count taken earlier from the same string, so it holds every
		// item.
		String[] sArray = new String[length];
		int i = 0, j = 0, l = 0;
		try
		{
			while (st.hasMoreTokens())
			{
				sArray[j] = st.nextToken();
				j++;
			}
		}
		catch (NoSuchElementException ex)
		{
		}

		isValid = false;
		String temp = null;
		if (_enum != null)
		{
			for (i = 0; i < _enum.length; i++)
			{
				// Only exactly same string will pass
				if (s.equals(_enum[i]))
				{
					return valid;
				}

				// Otherwise the entry matches only if it has the same number of items and each
				// pair is equal under the item type's equals.
				st = new StringTokenizer(_enum[i]);
				l = -1;
				if (sArray.length == st.countTokens())
				{
					try
					{
						int k = 0;
						// l counts the matching items for the current entry and is reset before
						// each comparison.
						l = 0;
						while (st.hasMoreTokens())
						{
							temp = st.nextToken();
							if (!datatype.equals(temp, sArray[k]))
							{
								// Break inner loop if not satisfied
								break;
							}
							else
							{
								l++;
							}
							k++;
						}
					}
					catch (NoSuchElementException ex1)
					{
					}
				}

				if (l == sArray.length)
				{
					break;
				}
			}

			// i reaches the end only when no entry matched, because a match either returns or
			// breaks out early.
			if(i >= _enum.length)
			{
				valid = false;
				workspace.addError("DT-List001",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE,""));
			}
		}

		if (workspace.isCompleted())
			return valid;

		return valid;
	

	}
}
