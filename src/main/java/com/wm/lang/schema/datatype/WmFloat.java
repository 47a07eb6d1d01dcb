/*
 * Models the XML Schema float type: it holds facet values (an enumeration list, the four inclusive
 * and exclusive bounds, and the superclass regular expressions), checks and commits them from an
 * IData in setFacets, and tests candidate strings against them in validate. The _foundXxx flags
 * record which bounds are in force, and _initialized marks that setFacets has run; getFacets,
 * getValues and getView emit a bound only when both are true. getAsData/setFromData and
 * getValues/setValues turn the same state into name-value maps and back, with floats carried as
 * strings and flags as "true" or "false". Each of these methods combines its result with the
 * superclass's, so inherited state travels alongside.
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

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * Subclass of Datatype to model float type as in XSD
 */
public class WmFloat extends Datatype implements Errors, ValuesCodable {
    // float facet
    float[] _enumeration;
    /**
     * Bound values. Each counts only while its matching _foundXxx flag is set, and validate reads
     * them directly, so a stale value from an earlier call has no effect while its flag is false.
     */
    float _maxInclusive;
    float _maxExclusive;
    float _minInclusive;
    float _minExclusive;
    
    /**
     * _initialized becomes true once setFacets runs, and the four flags say which bounds that call
     * supplied. setFacets never sets both minimum flags or both maximum flags, because giving both
     * keys is reported as an error.
     */
    boolean _initialized = false;
    boolean _foundMinI = false;
    boolean _foundMinE = false;
    boolean _foundMaxI = false;
    boolean _foundMaxE = false;
    
    private static final String ERR001 = "DT-FLOAT001";
    private static final String MSG001 = "Value is not a float number";

    /**
     * Turns each float into its Float.toString text, so 2.5f gives "2.5" and 1f gives "1.0". A
     * null array gives null, so an absent enumeration stays absent.
     */
    String[] convertToStringArray(float[] sa) {
        if (sa == null)
          return null;
        String[] as = new String[sa.length];
        for (int i = 0; i < as.length; i++)
          as[i] = Float.toString(sa[i]);
        return as;
    }

    /**
     * Unparseable entries are silently dropped, so the result can be shorter than the input:
     * {"1.5", "abc", "2"} gives {1.5f, 2.0f}. A null array gives null.
     */
    float[] convertTofloatArray(String[] as) {
        if (as == null)
          return null;
        Vector temp = new Vector();
        for (int i = 0; i < as.length; i++) {
            try {
                temp.addElement(new Float(as[i]));
            } catch(NumberFormatException nfe) { }
        }
        float[] sa = new float[temp.size()];
        for (int i = 0; i < sa.length; i++)
            sa[i] = ((Float)temp.elementAt(i)).floatValue();
        return sa;
    }

    /**
     * Parses both strings and compares the Float objects, which compare bit patterns: "1" and
     * "1.0" are equal, "0.0" and "-0.0" are not, and "NaN" equals "NaN". A null argument gives
     * false; text that is not a float throws NumberFormatException from Float.valueOf.
     */
    public boolean equals(String s1, String s2) {
        if ((s1 == null) || (s2 == null)) return false;
        Float d1 = Float.valueOf(s1);
        Float d2 = Float.valueOf(s2);
        // we use the equal in objects.Float
        return d1.equals(d2);
    }

	
	/**
	 * Method returns the data type as an IData
	 *
	 * @return the data type as an IData
	 * @see Datatype#getAsData()
	 */
	public IData getAsData()
	{
    	// Starts from the superclass map and appends this type's state. Unlike getFacets, all four
    	// bounds are written whether or not their flag is set, so setFromData can restore them
    	// exactly; the flags are written alongside as strings.
    	IData data = super.getAsData();
    	IDataCursor cursor = data.getCursor();
    	cursor.insertAfter("enumeration", convertToStringArray(_enumeration));
		IDataUtil.put( cursor, "foundMinI", new Boolean(_foundMinI).toString());
		IDataUtil.put( cursor, "foundMinE", new Boolean(_foundMinE).toString() );
		IDataUtil.put( cursor, "foundMaxI", new Boolean(_foundMaxI).toString() );		
		IDataUtil.put( cursor, "foundMaxE", new Boolean(_foundMaxE).toString());
		IDataUtil.put( cursor, "initialized", new Boolean(_initialized).toString());
		cursor.insertAfter("maxInclusive", Float.toString(_maxInclusive));
		cursor.insertAfter("maxExclusive", Float.toString(_maxExclusive));
    	cursor.insertAfter("minInclusive", Float.toString(_minInclusive));
    	cursor.insertAfter("minExclusive", Float.toString(_minExclusive));
   
		cursor.destroy();

		return data;
	}

    public float[] getEnumeration() { return _enumeration; }

    /**
     * Reports the facets as a user would have supplied them. A bound is included only when
     * setFacets has run and that bound was found; otherwise its key maps to null. The values are
     * merged with the IData the superclass returns, and that IData is what this method hands back.
     */
    public IData getFacets() {
        Object o[][] = {
            {"enumeration", convertToStringArray(_enumeration)},
            {"minInclusive", _initialized && _foundMinI ? Float.toString(_minInclusive) : null},
            {"minExclusive", _initialized && _foundMinE ? Float.toString(_minExclusive) : null},
            {"maxInclusive", _initialized && _foundMaxI ? Float.toString(_maxInclusive) : null},
            {"maxExclusive", _initialized && _foundMaxE ? Float.toString(_maxExclusive) : null},
        };
        IData data = super.getFacets();
        IDataUtil.merge(IDataFactory.create(o), data);        
        return data;
    }

    private static NSRecord _nsRecord = null;
    /**
     * Builds the shared field description once, under the class lock so that concurrent first
     * calls don't each create a record; later calls return the same instance. Its fields match the
     * keys setFacets reads: two string arrays (enumeration, pattern) and four scalar strings for
     * the bounds.
     */
    public NSRecord getFacetsMetadata() {
        synchronized (WmFloat.class) {
        if (_nsRecord == null) {
            String[] tf = {"true", "false"};
            _nsRecord = new NSRecord( null );
            NSField nsf;
            nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField( nsf );
            nsf = new NSField(null, "minInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField( nsf );
            nsf = new NSField(null, "minExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField( nsf );
            nsf = new NSField(null, "maxInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField( nsf );
            nsf = new NSField(null, "maxExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField( nsf );
            nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField( nsf );
        }
        return _nsRecord;
        }
    }

    /**
     * Raw field values; each is meaningful only when the matching flag is set.
     */
    public float getMaxExclusive() {
        return _maxExclusive;
    }

    public float getMaxInclusive() {
        return _maxInclusive;
    }

    public float getMinExclusive() {
        return _minExclusive;
    }

    public float getMinInclusive() {
        return _minInclusive;
    }
    
    /**
     * Same content as getView, laid over the superclass Values by copyFrom. Flags are always
     * written, but bounds only when set, so setValues leaves an unset bound's field untouched when
     * it reads the result back.
     */
    public Values getValues()
    {
        Object o[][] = {
            {"enumeration", convertToStringArray(_enumeration)},
            {"foundMinI", new Boolean(_foundMinI).toString()},
            {"foundMinE", new Boolean(_foundMinE).toString()},
            {"foundMaxI", new Boolean(_foundMaxI).toString()},
            {"foundMaxE", new Boolean(_foundMaxE).toString()},
            {"initialized", new Boolean(_initialized).toString()},
            {"minInclusive", _initialized && _foundMinI ? Float.toString(_minInclusive) : null},
            {"minExclusive", _initialized && _foundMinE ? Float.toString(_minExclusive) : null},
            {"maxInclusive", _initialized && _foundMaxI ? Float.toString(_maxInclusive) : null},
            {"maxExclusive", _initialized && _foundMaxE ? Float.toString(_maxExclusive) : null},
        };
        return super.getValues().copyFrom(new Values(o));
    }
    
    public Values getView()
    {
        Object o[][] = {
            {"enumeration", convertToStringArray(_enumeration)},
            {"foundMinI", new Boolean(_foundMinI).toString()},
            {"foundMinE", new Boolean(_foundMinE).toString()},
            {"foundMaxI", new Boolean(_foundMaxI).toString()},
            {"foundMaxE", new Boolean(_foundMaxE).toString()},
            {"initialized", new Boolean(_initialized).toString()},
            {"minInclusive", _initialized && _foundMinI ? Float.toString(_minInclusive) : null},
            {"minExclusive", _initialized && _foundMinE ? Float.toString(_minExclusive) : null},
            {"maxInclusive", _initialized && _foundMaxI ? Float.toString(_maxInclusive) : null},
            {"maxExclusive", _initialized && _foundMaxE ? Float.toString(_maxExclusive) : null},
        };
        return super.getView().copyFrom(new Values(o));
    }

    /**
     * Stores the caller's array itself, with no range or pattern checks, and leaves the flags
     * alone.
     */
    public void setEnumeration(float[] sa) { _enumeration = sa; }

    /**
     * Parses and cross-checks all facets from data, collecting every problem in errors rather than
     * stopping at the first, and commits nothing unless the list ends empty. For example,
     * minInclusive "5" with maxExclusive "3" parses fine but records MAXE_LESS_THAN_MINI, so the
     * old bounds, flags and enumeration stay in place and the messages go to
     * Datatype.throwNSException.
     */
    public void setFacets(IData data, Locale locale) throws NSException {
        float max_inclusive = Float.MAX_VALUE;
        float max_exclusive = Float.MAX_VALUE;
        float min_inclusive = Float.MIN_VALUE;
        float min_exclusive = Float.MIN_VALUE;
        float current_enumeration = Float.MIN_VALUE;
        String current_enumerationStr;        
        float[] enumeration = null;
        Pattern[] pattern = null;
        Vector errors = new Vector();
        // Nothing below undoes what this superclass call does; the rollback further down restores
        // only this class's flags.
        super.setFacets(data, locale);

        // Snapshot of the flags so a failed call can put them back. The flags are cleared next so
        // that each one reflects only keys present in this call's data.
        boolean wasInitialized = _initialized, wasMinI = _foundMinI, wasMinE = _foundMinE, wasMaxI = _foundMaxI, wasMaxE = _foundMaxE;
        _initialized = true;
        _foundMinI = _foundMinE = _foundMaxI = _foundMaxE = false;
        String item;
        
        IDataCursor ic = data.getCursor();
        item = IDataUtil.getString(ic, "minInclusive");
		if (item != null) {
			// The flag is set before parsing, so an unparseable value still counts as found; the
			// parse error then blocks the commit.
			_foundMinI = true;

			try {
				min_inclusive = new Float(item).floatValue();
			} catch (NumberFormatException nfe) {
				// invalid_min_I
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.INVALID_MIN_I,
								""));
			}
			// Checked only for presence: when both minimum keys are given, minExclusive is never
			// parsed and its flag stays false.
			item = IDataUtil.getString(ic, "minExclusive");
			if (item != null) {
				// not_b_mini_amd_mine
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE,
								""));
			}

		} else {

			try {
				item = IDataUtil.getString(ic, "minExclusive");
				if (item != null) {
					_foundMinE = true;
					min_exclusive = new Float(item).floatValue();
				}
			} catch (NumberFormatException nfe) {
				// invalid_min_E
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.INVALID_MIN_E,
								""));
			}

		}

		// The maximum is handled like the minimum above: maxInclusive takes precedence, and a
		// maxExclusive given with it is only reported as an error.
		item = IDataUtil.getString(ic, "maxInclusive");
		if (item != null) {
			_foundMaxI = true;

			try {
				max_inclusive = new Float(item).floatValue();
			} catch (NumberFormatException nfe) {
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.INVALID_MAX_I,
								""));
			}

			item = IDataUtil.getString(ic, "maxExclusive");
			if (item != null) {
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE,
								""));
			}
		} else {
			item = IDataUtil.getString(ic, "maxExclusive");
			try {
				if (item != null) {
					_foundMaxE = true;
					max_exclusive = new Float(item).floatValue();
				}
			} catch (NumberFormatException nfe) {
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.INVALID_MAX_E,
								""));
			}
		}

		// Only a strictly smaller maximum is an error, so maxInclusive 5 with minExclusive 5
		// passes this check.
		if (_foundMaxI) {
			if (_foundMinI && max_inclusive < min_inclusive) {
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.MAXI_LESS_THAN_MINI,
								""));
			}
			if (_foundMinE && max_inclusive < min_exclusive) {
				
				errors
						.addElement(new LocalizedMessage(
								DatatypeMessageBundle.class,
								DatatypeMessageBundle.MAXI_LESS_THAN_MINE,
								""));
			}
		}

		if (_foundMaxE) {
			if (_foundMinI && max_exclusive < min_inclusive) {
				 errors.addElement(new LocalizedMessage( DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINI, "")); 
			}
			if (_foundMinE && max_exclusive < min_exclusive) {
				errors.addElement(new LocalizedMessage(	DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
			}
		}

		// An empty string leaves its slot null in pattern, so the compiled array keeps the same
		// length and indexes as patterns.
		String[] patterns = (String[]) IDataUtil.get(ic, "pattern");

		if (patterns != null) {
			pattern = new Pattern[patterns.length];
			for (int i = 0; i < pattern.length; i++) {
				if(patterns[i].length() > 0) {
				    try {
					// _compiler is a field rather than a local, and each compile is serialized on
					// it. A malformed expression is reported together with its text, and its slot
					// stays null.
					synchronized(_compiler) {
						pattern[i] = _compiler.compile(patterns[i]);
					}
				    } catch(MalformedPatternException mpe) {
                            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX, "", patterns[i]));
				    }
				}
			}
		}
        
        String[] enumStr = (String[]) IDataUtil.get(ic, "enumeration");

        if (enumStr != null) {
            // One slot per input string. Unlike convertTofloatArray, nothing is dropped, since any
            // bad entry makes the whole call fail.
            enumeration = new float[enumStr.length];
            for (int i = 0; i < enumeration.length; i++) {
                current_enumerationStr = enumStr[i];

                try {
                    // If parsing fails, current_enumeration keeps the previous entry's value
                    // (Float.MIN_VALUE for the first entry), and that number is what the range
                    // checks below see; the error already recorded keeps it from being committed.
                    current_enumeration = new Float(current_enumerationStr)
                            .floatValue();
                } catch (NumberFormatException nfe) {
                    // invalid_enum_not_conform_type
                    errors
                            .addElement(new LocalizedMessage(
                                    DatatypeMessageBundle.class,
                                    DatatypeMessageBundle.INVALID_ENUM_NOT_CONFORM_TYPE,
                                    "", current_enumerationStr));
                }

                // Enumeration values are range-checked against the bounds that are set. For example,
                // with minInclusive 1 and maxExclusive 10, 1 is accepted and 10 is reported out of
                // range. A single bound is checked after the pairs.
                if (_foundMaxI) {
                    if (_foundMinI) {
                        if (current_enumeration < min_inclusive
                                || current_enumeration > max_inclusive) {
                            errors
                                    .addElement(new LocalizedMessage(
                                            DatatypeMessageBundle.class,
                                            DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                                            "", current_enumerationStr));
                        }

                    } else {
                        if (_foundMinE) {
                            // Exclusive bounds use <= and >=, so with minExclusive 0 and
                            // maxInclusive 10, 0 is out of range and 10 is in.
                            if (current_enumeration <= min_exclusive
                                    || current_enumeration > max_inclusive) {
                                errors
                                        .addElement(new LocalizedMessage(
                                                DatatypeMessageBundle.class,
                                                DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                                                "", current_enumerationStr));
                            }
                        }
                    }

                } else {
                    if (_foundMaxE) {
                        if (_foundMinI) {
                            if (current_enumeration < min_inclusive
                                    || current_enumeration >= max_exclusive) {
                                errors.addElement(new LocalizedMessage(
                                                DatatypeMessageBundle.class,
                                                DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                                                "",	current_enumerationStr));
                            }
                        } else {
                            if (_foundMinE) {
                                if (current_enumeration <= min_exclusive
                                        || current_enumeration >= max_exclusive) {
                                    errors
                                            .addElement(new LocalizedMessage(
                                                    DatatypeMessageBundle.class,
                                                    DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                                                    "", current_enumerationStr));
                                }
                            }
                        }
                    }
                }
                // Covers bounds on one side only. With just minExclusive 0, the value 0 fails
                // through the second clause; with just maxInclusive 10, 10.5 fails through the
                // first. When bounds exist on both sides this test is false, so no value is
                // reported twice.
                if ((!_foundMinI && !_foundMinE && ((_foundMaxI && current_enumeration > max_inclusive) || (_foundMaxE && current_enumeration >= max_exclusive)))
                        || (!_foundMaxI && !_foundMaxE && ((_foundMinI && current_enumeration < min_inclusive) || (_foundMinE && current_enumeration <= min_exclusive)))) {
                    errors.addElement(new LocalizedMessage(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                            "", current_enumerationStr));
                }
                // check enumeration against the patterns
                if (!checkEnumPattern(current_enumerationStr, pattern)) {
                    // The raw string is tested, not the parsed float, so "1" and "1.0" may fare
                    // differently against a pattern.
                    errors
                            .addElement(new LocalizedMessage(
                                    DatatypeMessageBundle.class,
                                    DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN,
                                    "", current_enumerationStr));
                }

                // Stored even when an error was recorded for this entry; the array is discarded
                // unless errors ends up empty.
                enumeration[i] = current_enumeration;
            }
        }

		ic.destroy();
		// Commit: only bounds found in this call are overwritten, while _enumeration and both
		// pattern fields are replaced outright. A call without enumeration or pattern keys
		// therefore clears the earlier ones.
		if (errors.size() == 0) {
			if (_foundMinI)
				_minInclusive = min_inclusive;
			if (_foundMinE)
				_minExclusive = min_exclusive;
			if (_foundMaxI)
				_maxInclusive = max_inclusive;
			if (_foundMaxE)
				_maxExclusive = max_exclusive;
			_enumeration = enumeration;
            _strPatterns = patterns;
			_patterns = pattern;
		} else {
			// Failure path: the flags return to their earlier values, and the bound fields and
			// enumeration were never touched, so the previous facets remain in force.
			_initialized = wasInitialized;
			_foundMinI = wasMinI;
			_foundMinE = wasMinE;
			_foundMaxI = wasMaxI;
			_foundMaxE = wasMaxE;
			Datatype.throwNSException(errors, locale);
		}
    }

        /**
         * Reads back what getAsData writes. The enumeration is replaced only when its key exists,
         * and a missing bound key leaves that field as it is. An unparseable bound falls back to
         * Float.MIN_VALUE for a minimum or Float.MAX_VALUE for a maximum. No cross-checks run, so
         * any flag combination the data holds is taken as is.
         */
        public void setFromData(IData data)
    {
        String s = null;
        super.setFromData(data);
    	IDataCursor idc = data.getCursor();

    	if (idc.first("enumeration"))
        	_enumeration = convertTofloatArray(IDataUtil.getStringArray(idc));

		_foundMinI = IDataUtil.getBoolean( idc, "foundMinI" );
		_foundMinE = IDataUtil.getBoolean( idc, "foundMinE" );
		_foundMaxI = IDataUtil.getBoolean( idc, "foundMaxI" );
		_foundMaxE = IDataUtil.getBoolean( idc, "foundMaxE" );
		_initialized = IDataUtil.getBoolean( idc, "initialized" );
		try {
			s = IDataUtil.getString( idc, "minInclusive" );
			if (s != null)
				_minInclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_minInclusive = Float.MIN_VALUE;
		}
		try {
			s = IDataUtil.getString( idc, "minExclusive" );
			if (s != null)
				_minExclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_minExclusive = Float.MIN_VALUE;
		}
		try {
			s = IDataUtil.getString( idc, "maxInclusive" );
			if (s != null)
				_maxInclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_maxInclusive = Float.MAX_VALUE;
		}
		try {
			s = IDataUtil.getString( idc, "maxExclusive" );
			if (s != null)
				_maxExclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_maxExclusive = Float.MAX_VALUE;
		}	
    	idc.destroy();
    }

    public void setMaxExclusive(float f) {
        _maxExclusive = f;
    }

    public void setMaxInclusive(float f) {
        _maxInclusive = f;
    }

    public void setMinExclusive(float f) {
        _minExclusive = f;
    }

    public void setMinInclusive(float f) {
        _minInclusive = f;
    }

   
    /**
     * Mirror of setFromData for Values. Because getValues writes null for bounds whose flag is
     * off, those fields keep whatever value this object already had, and enumeration entries that
     * don't parse are dropped by convertTofloatArray.
     */
    public void setValues(Values val)
    {
        String s = null;
        super.setValues(val);
		String sa[] = (String[])val.get("enumeration");
        if (sa != null)
        	_enumeration = convertTofloatArray(sa);
		
    	_foundMinI = val.getBoolean("foundMinI");
		_foundMinE = val.getBoolean("foundMinE");
		_foundMaxI = val.getBoolean("foundMaxI");
		_foundMaxE = val.getBoolean("foundMaxE");
		_initialized = val.getBoolean("initialized");
		try {
			s = val.getString("minInclusive");
			if (s != null)
				_minInclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_minInclusive = Float.MIN_VALUE;
		}
		try {
			s = val.getString("minExclusive");
			if (s != null)
				_minExclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_minExclusive = Float.MIN_VALUE;
		}
		try {
			s = val.getString("maxInclusive");
			if (s != null)
				_maxInclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_maxInclusive = Float.MAX_VALUE;
		}
		try {
			s = val.getString("maxExclusive");
			if (s != null)
				_maxExclusive = new Float(s).floatValue();
		} catch (NumberFormatException nfe) {
			_maxExclusive = Float.MAX_VALUE;
		}		
    }
    
    /**
     * Checks one lexical value. The superclass checks run first, then the text must parse as a
     * float. If an enumeration is set, the value only has to equal one entry, and bounds and
     * patterns are not consulted. Otherwise each set bound and then the patterns are checked, with
     * each failure adding an error to the workspace.
     */
    public boolean validate(String value, Object context)
    {
    	// The value is normalized here, before both the superclass check and the pattern check see
    	// it.
    	value = Datatype.handleWhiteSpace(value, 3);
        boolean valid = true;

        valid = super.validate(value, context);

        if (valid == false)
            return false;

        ValidationWorkspace workspace = (ValidationWorkspace)context;
        // A null context makes the value invalid with no error recorded.
        if (workspace == null)
            return false;

        float f = 0.0f;
        try {
	  // Float.valueOf accepts Java float syntax, so text such as "1e3", "NaN" or "Infinity" passes
	  // this step; any exception is reported as DT-Float004.
	  f = Float.valueOf(value).floatValue();
        } catch(Exception e) {
	    valid = false;
	    workspace.addError("DT-Float004", new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_VALUE,""));
	    return valid;
        }

        if (_enumeration != null) 
        {
            valid = false;
            for (int i = 0; i < _enumeration.length; i++) 
            {
              // Plain == comparison: 0.0 matches an entry of -0.0, and NaN never matches, not even
              // a NaN entry.
              if (f == _enumeration[i])
              {
                valid = true;
                break;
              }
            }
            if (!valid)
            {
              workspace.addError("DT-Float001", new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.NO_MATCH_CHOICE,""));
              return valid;
            }
      	}
         else {
          if (this._foundMinI) {
              if (f < _minInclusive) {
                  workspace.addError("DT-Float002", new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.LESS_THAN_MIN, ""));
                  valid = false;
              }
            }
          // When the workspace reports it is completed, the remaining checks are skipped and the
          // result so far is returned.
          if (workspace.isCompleted()) return valid;
          if (this._foundMinE) {
              // A failed exclusive minimum reuses code DT-Float002 and the same message as the
              // inclusive one; DT-Float003 likewise serves both maxima.
              if (f <= _minExclusive) {
                  workspace.addError("DT-Float002", new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.LESS_THAN_MIN,""));
                  valid = false;
              }
            }
		
          if (workspace.isCompleted()) return valid;
          if (this._foundMaxI) 
          {
            if (f > _maxInclusive) {
                workspace.addError("DT-Float003", new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.GREATER_THAN_MAX,""));
                valid = false;
                          }
          }
          if (workspace.isCompleted()) return valid;
          if (this._foundMaxE) 
          {
            if (f >= _maxExclusive) {
				workspace.addError("DT-Float003", new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.GREATER_THAN_MAX, ""));
				valid = false;
            }
          }
          if (workspace.isCompleted()) return valid;
          // Patterns are checked only when no enumeration is set, and against the normalized text
          // rather than the parsed number.
          if (!checkPattern(value, workspace)) valid = false;
        }       

        return valid;
    }   
	
}
