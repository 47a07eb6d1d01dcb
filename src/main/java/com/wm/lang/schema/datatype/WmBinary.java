/*
 * Models a binary schema datatype whose facets are an encoding name, a fixed length or a minimum
 * and maximum length, and an enumeration of allowed values. setFacets parses and cross-checks
 * facets from an IData record and commits them only if every check passes. setFromData and
 * setValues load stored facets without any checks. getAsData, getFacets, getValues and getView
 * turn the same fields back into string-keyed records layered over the superclass output. validate
 * measures a value as twice its character count and checks it against the enumeration or the
 * length facets, reporting failures to the ValidationWorkspace passed as context.
 */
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
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.Pattern;

public class WmBinary extends Datatype implements Errors, ValuesCodable {
    public static final int HEX_ENCODING = 0;
    public static final int BASE64_ENCODING = 1;

    public static final String HEX    = "Hex";
    public static final String BASE64 = "Base64";

    /*
     *  object variables
     */
    int      _encoding;
    /**
     * -1 marks each length facet as unset. setFacets rejects parsed values below -1, and each
     * record-building getter writes null for a value of -1.
     */
    int      _length;
    int      _minLength = -1;
    int      _maxLength = -1;
    /**
     * Allowed literal values; when non-null, validate accepts only an exact match and never
     * reaches the length facets.
     */
    String[] _enum;

    /**
     * Shared by all instances and built once, on the first call to getFacetsMetadata, under the
     * class lock.
     */
    private static NSRecord _nsRecord = null;

    /**
     * Constructs new <code>WmBinary</code> instance.
     */
    public WmBinary() {
        // Both start unset at -1, matching the -1 defaults that _minLength and _maxLength get at
        // their declarations.
        _length = -1;
        _encoding = -1;
    }

	/**
	 * Plain case-sensitive string comparison; a null on either side yields false, so two nulls are
	 * not equal.
	 */
	public boolean equals(String instanceValue, String value) {
		if(instanceValue != null && value != null) {
			return instanceValue.equals(value);
		} else {
			return false;
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#getAsData()
	 */
	public IData getAsData() {
		// Unset lengths and an unrecognised encoding map to null. For example, _encoding 1 with
		// _length 6 gives encoding "Base64" and length "6", while minLength and maxLength are
		// null.
		Object[][] data = {
			{"enumeration", _enum},
			{"encoding", (_encoding == HEX_ENCODING ? HEX : (_encoding == BASE64_ENCODING ? BASE64 : null))},
			{"length", (_length > -1? Integer.toString(_length) : null)},
			{"minLength", (_minLength > -1? Integer.toString(_minLength) : null)},
			{"maxLength", (_maxLength > -1? Integer.toString(_maxLength) : null)},
		};

		IData val = super.getAsData();
		// The binary entries are merged into the superclass record, and that record is what gets
		// returned.
		IDataUtil.merge(IDataFactory.create(data), val);
		return val;
	}

    

    /**
     * Gets encoding value.
     *
     * @return encoding
     */
    public int getEncoding() {
        return _encoding;
    } // getEncoding()

    /**
     * Gets encoding value as a string.
     *
     * @return encoding
     */
    public String getEncodingString() {
        if ( _encoding == HEX_ENCODING ) return HEX;
        if ( _encoding == BASE64_ENCODING ) return BASE64;
        return null;
    } // getEncodingString()

    /**
     * Gets enumeration value.
     *
     * @return enumeration
     */
    public String[] getEnumeration() {
        return _enum;
    } // getEnumeration()

    /* (non-Javadoc)
     * @see com.wm.lang.schema.datatype.Datatype#getFacets()
     */
	public IData getFacets() {
		// Same five entries and null rules as getAsData, merged into the superclass facet record.
		Object[][] data = {
			{"enumeration", _enum},
			{"encoding", (_encoding == HEX_ENCODING ? HEX : (_encoding == BASE64_ENCODING ? BASE64 : null))},
			{"length", (_length > -1? Integer.toString(_length) : null)},
			{"minLength", (_minLength > -1? Integer.toString(_minLength) : null)},
			{"maxLength", (_maxLength > -1? Integer.toString(_maxLength) : null)},
		};

		IData val = super.getFacets();
		IDataUtil.merge(IDataFactory.create(data), val);
		return val;
	}

    /* (non-Javadoc)
     * @see com.wm.lang.schema.datatype.Datatype#getFacetsMetadata()
     */
	public NSRecord getFacetsMetadata() {
		// Locking the class object makes the null check and the build one step, so concurrent
		// first calls build the record only once.
		synchronized (WmBinary.class) {
		if ( _nsRecord == null ) {
			String[] trueFalse = {"true", "false"};
			NSField nsf;
			_nsRecord = new NSRecord(null);
			nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);
			nsf = new NSField(null, "encoding", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			nsf = new NSField(null, "length", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			nsf = new NSField(null, "minLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			nsf = new NSField(null, "maxLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
		}

		return _nsRecord;
		}
	}

    /**
     * Gets length value.
     *
     * @return length
     */
    public int getLength() {
        return _length;
    } // getLength()

    /**
     * Gets maxLength value.
     *
     * @return maxLength
     */
    public int getMaxLength() {
        return _maxLength;
    } // getMaxLength()

    /**
     * Gets minLength value.
     *
     * @return minLength
     */
    public int getMinLength() {
        return _minLength;
    } // getMinLength()

    /**
     * Gets values object (facets) for the <code>WmBinary</code>.
     *
     * @return <code>Values</code>
     */
    public Values getValues() {
	Object[][] data = {
		{"enumeration", _enum},
		{"encoding", (_encoding == HEX_ENCODING ? HEX : (_encoding == BASE64_ENCODING ? BASE64 : null))},
		{"length", (_length > -1? Integer.toString(_length) : null)},
		{"minLength", (_minLength > -1? Integer.toString(_minLength) : null)},
		{"maxLength", (_maxLength > -1? Integer.toString(_maxLength) : null)},
	};

	// The binary entries are copied onto the superclass Values, and the result is returned.
	return super.getValues().copyFrom(new Values(data));

    } // getValues()

    /**
     * Gets view values (facets) for <code>WmBinary</code>.
     *
     * @return <code>Values</code>
     */
    public Values getView() {
	Object[][] data = {
		{"enumeration", _enum},
		{"encoding", (_encoding == HEX_ENCODING ? HEX : (_encoding == BASE64_ENCODING ? BASE64 : null))},
		{"length", (_length > -1? Integer.toString(_length) : null)},
		{"minLength", (_minLength > -1? Integer.toString(_minLength) : null)},
		{"maxLength", (_maxLength > -1? Integer.toString(_maxLength) : null)},
	};

	return super.getView().copyFrom(new Values(data));
    } // getView()

    /**
     * This is used for a basic testing.
     */
    public static void main(String args[]) {
	// Exercises setFacets with a fixed length of 6 and every other facet null; a failed check
	// prints the NSException trace.
	WmBinary reader = new WmBinary();
	Object[][] data = {
		{"encoding", null},
		{"length", "6"},
		{"minLength", null},
		{"maxLength", null},
	};

	Values val = new Values(data);

	try {
	    reader.setFacets(val);
	} catch (NSException e) {
	    e.printStackTrace();
	}
    } // main()

    /**
     * Sets encoding.
     *
     * @param  encoding hex or base64
     */
    public void setEncoding(int encoding) {
        _encoding = encoding;
    } // setEncoding()

    /**
     * Sets enumeration.
     *
     * @param  enumeration
     */
    public void setEnumeration(String[] enumeration) {
        _enum = enumeration;
    } // setEnumeration()

    /* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#setFacets(com.wm.data.IData, java.util.Locale)
	 */
	public void setFacets(IData facets, Locale locale) throws NSException {
		// The superclass facets are applied first, and nothing below undoes that call if the
		// binary checks later fail.
		super.setFacets(facets, locale);
		
		//  separate for settting new values.
		int length = -1;
		// Parsed values stay in locals and reach the fields only after every check passes, which
		// leaves the instance unchanged on failure.
		int maxLength = -1;
		int minLength = -1;
		int encoding = -1;
		Pattern[] patterns = null;

		boolean foundLength = false;
		boolean foundMaxLength = false;
		boolean foundMinLength = false;

		// Problems are collected rather than thrown one at a time, so a single NSException can
		// report all of them.
		Vector errors = new Vector();

		IDataCursor ic = facets.getCursor();
		String data = IDataUtil.getString(ic, "length");
		try {
			if (data != null ) {
				// -1 means unset and is accepted silently, and 0 or above counts as found. A value
				// of -2 or below, or a non-number such as "abc", adds INVALID_LENGTH.
				length = Integer.parseInt(data);
				if ( length > -1 ) {
					foundLength = true;
				} else if ( length < -1 ) {
					errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
							DatatypeMessageBundle.INVALID_LENGTH, ""));
				}
			}
		} catch ( NumberFormatException e ) {
			// bad length
			errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
				DatatypeMessageBundle.INVALID_LENGTH, ""));
		}

		data = IDataUtil.getString(ic, "minLength");
		try {
			if (data != null ) {
				// Same rule as length: -1 is unset, and anything below -1 or non-numeric is an
				// error.
				minLength = Integer.parseInt(data);
				if ( minLength > -1 ) {
					foundMinLength = true;
				} else if ( minLength < -1 ) {
					errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
							DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
				}
			}
		} catch ( NumberFormatException e ) {
			// bad minlength
			errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
				DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
		}

		data = IDataUtil.getString(ic, "maxLength");
		try {
			if (data != null ) {
				maxLength = Integer.parseInt(data);
				if ( maxLength > -1 ) {
					foundMaxLength = true;
				} else if ( maxLength < -1 ) {
					errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
							DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
				}
			}
		} catch ( NumberFormatException e ) {
			// bad maxlength
			errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
				DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
		}
		// A fixed length cannot be combined with either bound; for example, length 6 with
		// minLength 2 is rejected.
		if ( foundLength && (foundMinLength || foundMaxLength) ) {
			errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
				DatatypeMessageBundle.NOT_BOTH_FIX_AND_VAR, ""));
		}

		// This is checked only when maxLength is set. An unset minLength of -1 never trips it,
		// while minLength 10 with maxLength 4 does.
		if ( foundMaxLength && maxLength < minLength ) {
			// maxLength smaller than minLength
			errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
				DatatypeMessageBundle.MAXLENGTH_LESS_THAN_MIN, ""));
		}

		//  handle encoding.
		data = IDataUtil.getString(ic, "encoding");
		if( data != null ) {
			// Matching ignores case here, so "hex" or "BASE64" are accepted; a missing entry
			// leaves encoding at -1.
			if ( data.equalsIgnoreCase(HEX) ) {
				encoding = HEX_ENCODING;
			} else if ( data.equalsIgnoreCase(BASE64) ) {
				encoding = BASE64_ENCODING;
			} else {
				// neither Base64 nor Hex. 
				errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
					DatatypeMessageBundle.HEX_OR_BASE, ""));
			}
		}

		//  enumerations with length check.
		String[] enumeration = (String[]) IDataUtil.get(ic, "enumeration");
		if ( enumeration != null ) {
			int len = enumeration.length;
			for (int i = 0; i < len; i++) {
				String value = enumeration[i];
				// Each enumeration value is measured as twice its character count. For example,
				// "ab" counts as 4, so it passes with length 4 and is rejected with length 6.
				int enumlength = value.length()*2;
				if ( length > -1 ) {
					if ( enumlength != length) {
						// parameter has to be of length "+< aLength >";
						errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
							DatatypeMessageBundle.ENUM_NOT_EQUAL_LENGTH, "", value));
					}
				} else {
					// With no fixed length the bounds apply instead; an unset minLength of -1
					// never rejects, since counts are at least 0.
					if ( enumlength < minLength ) {
						// parameter has to be of length or longer than "+< minLength >";
						errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
							DatatypeMessageBundle.ENUM_SHORTER_THAN_LENGTH, "", value));
					}

					if ( maxLength > -1 && enumlength > maxLength) {
						// parameter has to be of length or less than "+< maxLength >";
						errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
							DatatypeMessageBundle.ENUM_LONGER_THAN_LENGTH, "", value));
					}
				}
				if (!Datatype.checkEnumPattern(value, patterns)) {
					errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, 
						DatatypeMessageBundle.ENUM_NOT_MATCH_PATTERN, "", value));
				}
			} //  for each enumeration element end.
		} //  enumeration not null end

		// The cursor is released before the method either commits or throws.
		ic.destroy();

		// All fields are replaced together, so facets absent from the input revert to unset or
		// null rather than keeping their earlier values.
		if( errors.size() == 0 ) {
			_length = length;
			_minLength = minLength;
			_maxLength = maxLength;
			_encoding = encoding;
			_enum = enumeration;
			_patterns = patterns;
		} else {
			// had error! go through these and create NSException..
			Datatype.throwNSException(errors, locale);
		}
	} //  method end

    /* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#setFromData(com.wm.data.IData)
	 */
	public void setFromData(IData val) {
		// Loads stored facets without validation. Encoding must match "Hex" or "Base64" exactly,
		// case included, and any other value or a missing entry resets it to -1.
		super.setFromData(val);

		IDataCursor ic = val.getCursor();
		_enum = (String[]) IDataUtil.get(ic, "enumeration");

		String encodingString = IDataUtil.getString(ic, "encoding");
		if ( encodingString != null ) {
			if ( encodingString.equals(HEX) ) {
				_encoding = HEX_ENCODING;
			} else if ( encodingString.equals(BASE64) ) {
				_encoding = BASE64_ENCODING;
			} else {
				_encoding = -1;
		    }
		} else {
			_encoding = -1;
		}

		// A missing length entry defaults to -1, i.e. unset.
		_length = IDataUtil.getInt(ic, "length", -1);
		_minLength = IDataUtil.getInt(ic, "minLength", -1);
		_maxLength = IDataUtil.getInt(ic, "maxLength", -1);

		ic.destroy();
	} //  method end

    /**
     * Sets length.
     *
     * @param  length
     */
    public void setLength(int length) {
        _length = length;
    } // setLength()

    /**
     * Sets  maxLength.
     *
     * @param  maxLength
     */
    public void setMaxLength(int maxLength) {
        _maxLength = maxLength;
    } // setMaxLength()

    /**
     * Sets  minLength.
     *
     * @param  minLength
     */
    public void setMinLength(int minLength) {
        _minLength = minLength;
    } // setMinLength()

    /**
     * Sets facet values.
     *
     * @param  val
     */
    public void setValues(Values val) {
		// Same loading rules as setFromData, including exact-case encoding matching, but read from
		// a Values object.
		super.setValues(val);

		_enum = (String[]) val.get("enumeration");

		String encodingString = val.getString("encoding");
		if ( encodingString != null ) {
			if ( encodingString.equals(HEX) ) {
				_encoding = HEX_ENCODING;
			} else if ( encodingString.equals(BASE64) ) {
				_encoding = BASE64_ENCODING;
			} else {
				_encoding = -1;
		    }
		} else {
			_encoding = -1;
		}

		_length = val.getInt("length", -1);
		_minLength = val.getInt("minLength", -1);
		_maxLength = val.getInt("maxLength", -1);
	} //  method end

    /* (non-Javadoc)
	 * @see com.wm.lang.schema.datatype.Datatype#validate(java.lang.String, java.lang.Object)
	 */
	public boolean validate(String text, Object context) {
		// Whitespace handling runs before any check, so the base checks and the length count see
		// the processed text.
		text = Datatype.handleWhiteSpace(text, 3);
	
		boolean valid = true;
		ValidationWorkspace workspace;
	
		valid = super.validate(text, context);
		// A failure in the superclass checks ends validation before any binary facet is examined.
		if( !valid ) {
			return false;
		}
		workspace = (ValidationWorkspace)context;
		// Without a workspace there is nowhere to report errors, so the value is rejected
		// outright.
		if (workspace == null) {
			return false;
		}

		// An enumeration takes the place of the length facets. An exact case-sensitive match
		// returns true at once, and no match records DT-Binary001.
		if ( _enum != null ) {
			for ( int i = 0; i < _enum.length; i++ ) {
				if ( text != null && text.equals(_enum[i]) ) {
					return valid;
				}
			}
			valid = false;
			workspace.addError("DT-Binary001", new LocalizedMessage( DatatypeMessageBundle.class, 
					DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
			return valid;
		}

		int length = -1;
		if ( text != null ) {
			// A 5-character value counts as 10, so _length 10 passes while _minLength 12 records
			// DT-Binary002. Null text keeps -1, which fails any fixed length or minLength of 0 or
			// more.
			length = text.length() * 2;
		}
	
		if ( _length > -1 ) {
			if ( _length != length ) {
				valid = false;
				workspace.addError("DT-Binary004", new LocalizedMessage( DatatypeMessageBundle.class, 
					DatatypeMessageBundle.NOT_EQUAL_LENGTH, ""));
			}
		} else {
			if ( _minLength > -1 ) {
				if ( length < _minLength ) {
					valid = false;
					workspace.addError("DT-Binary002", new LocalizedMessage( DatatypeMessageBundle.class, 
						DatatypeMessageBundle.SHORTER_THAN_LENGTH, ""));
				}
			}
		
			// Once the workspace reports itself completed, the maxLength check is skipped and the
			// current result is returned.
			if ( workspace.isCompleted() ) {
				return valid;
			}
		
			if ( _maxLength > -1 ) {
				if ( length > _maxLength ) {
					valid = false;
					workspace.addError("DT-Binary003", new LocalizedMessage( DatatypeMessageBundle.class, 
						DatatypeMessageBundle.LONGER_THAN_LENGTH, ""));
				}
			}
		}
	
		if ( workspace.isCompleted() ) {
			return valid;
		}
	
		return valid;
	} //  method end
} //  class end
