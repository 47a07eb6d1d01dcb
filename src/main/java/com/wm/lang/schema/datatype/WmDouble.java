/*
 * Defines a double-precision number datatype whose facets (enumeration, inclusive and exclusive
 * lower and upper bounds, and regex patterns) constrain which strings count as valid. setFacets
 * parses and cross-checks a facet record, staging every value in locals and committing only when
 * no error was collected. getAsData, getValues and getView serialize the same state as strings,
 * and setFromData and setValues read it back. validate parses the input, then checks it against
 * the enumeration, the active bounds and finally the patterns. The four _found flags decide which
 * bound fields are live; a bound's stored value is ignored wherever its flag is false.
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

public class WmDouble extends Datatype implements Errors, ValuesCodable {

//	Error codes
	private static final String ERR001 = "DT-Double001";
	/**
	 * Holds the error code that validate reports when the input matches no enumeration entry.
	 */
	private static final String MSG001 = "Value is not a Double number";

	/**
	 * When non-null, validate accepts only these exact values and skips the bound and pattern
	 * checks entirely.
	 */
	double [] _enumeration;
	double _maxInclusive;
	double _maxExclusive;
	double _minInclusive;
	double _minExclusive;
	/**
	 * Set to true by setFacets; bounds are serialized only when this and the matching _found flag
	 * are both true.
	 */
	boolean _initialized = false;
	/**
	 * Each flag marks whether its bound is active; setFacets allows at most one of MinI/MinE and
	 * one of MaxI/MaxE.
	 */
	boolean _foundMinI = false ;
	boolean _foundMinE = false ;
	boolean _foundMaxI = false ;
	boolean _foundMaxE = false ;

	/**
	 * Facet metadata record shared by every instance and built lazily in getFacetsMetadata.
	 */
	private static NSRecord _nsRecord = null;

	/**
	 * Returns null for null input so that serialized state keeps "no enumeration" distinct from an
	 * empty one.
	 */
	String [] convertToStringArray (double[] doubleArray)
	{
		if (doubleArray==null)
			return null;

		String[] stringArray = new String[doubleArray.length];
		for (int i=0; i<stringArray.length; i++)
		{
			stringArray[i] = Double.toString(doubleArray[i]);
		}
		return stringArray;
	}

	/**
	 * Silently drops entries that fail to parse, so the result can be shorter than the input:
	 * {"1.5","x","2"} gives {1.5, 2.0}. Entries are collected in a Vector first because the final
	 * length is not known until all have been tried.
	 */
	double [] convertTodoubleArray (String[] stringArray)
	{
		if (stringArray==null)
			return null;

		Vector temp = new Vector ();

		for (int i=0; i<stringArray.length; i++)
		{
			try {
				temp.addElement(new Double(stringArray[i]));
			} catch (NumberFormatException e) {
			}
		}

		double[] doubleArray = new double[temp.size()];
		for  (int i=0;i<doubleArray.length; i++)
		{
			doubleArray[i] = ((Double) temp.elementAt (i)).doubleValue();
		}
		return doubleArray;
	}

	/**
	 * Compares numerically rather than textually, so "1.0" and "1" are equal. Double.equals
	 * compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ. A non-numeric string
	 * makes Double.valueOf throw NumberFormatException, which propagates to the caller.
	 */
	public boolean equals(String s1, String s2)
	{
		if (s1==null || s2==null)
		{
			return false;
		}
		Double d1 = Double.valueOf(s1);
		Double d2 = Double.valueOf(s2);

		return d1.equals(d2);
	}

	public IData getAsData()
	{
		// Flags are written as "true"/"false" strings and each bound as a string only when active;
		// otherwise the entry is null. setFromData reads this same layout back.
		Object[][] entries = {
				{"enumeration", convertToStringArray(_enumeration)},
				{"foundMinI", new Boolean (_foundMinI).toString()},
				{"foundMinE", new Boolean (_foundMinE).toString()},
				{"foundMaxI", new Boolean (_foundMaxI).toString()},
				{"foundMaxE", new Boolean (_foundMaxE).toString()},
				{"initialized", new Boolean (_initialized).toString()},
				{"minInclusive", _initialized && _foundMinI ? Double.toString(_minInclusive) : null},
				{"minExclusive", _initialized && _foundMinE ? Double.toString(_minExclusive) : null},
				{"maxInclusive", _initialized && _foundMaxI ? Double.toString(_maxInclusive) : null},
				{"maxExclusive", _initialized && _foundMaxE ? Double.toString(_maxExclusive) : null}
		};
		IData data = super.getAsData();
		// Merges these entries into the base class's data, so the superclass fields and these
		// facets end up in one record.
		IDataUtil.merge(IDataFactory.create(entries), data);

		return data;
	}

	public double[] getEnumeration()
	{
		return _enumeration;
	}

	public IData getFacets()
	{
		// Unlike getAsData, this exposes only the facet values and omits the _found flags and
		// _initialized.
		Object[][] entries = {
				{"enumeration", convertToStringArray(_enumeration)},
				{"minInclusive", _initialized && _foundMinI ? Double.toString(_minInclusive) : null},
				{"minExclusive", _initialized && _foundMinE ? Double.toString(_minExclusive) : null},
				{"maxInclusive", _initialized && _foundMaxI ? Double.toString(_maxInclusive) : null},
				{"maxExclusive", _initialized && _foundMaxE ? Double.toString(_maxExclusive) : null},
		};
		IData data = super.getFacets();
		IDataUtil.merge(IDataFactory.create(entries), data);

		return data;
	}

	public NSRecord getFacetsMetadata()
	{
		NSField nsf;
		// The class lock ensures that concurrent first calls build the shared record only once.
		synchronized (WmDouble.class)
		{
		if (_nsRecord==null)
		{
			final String[] tf = {"true", "false"};
			_nsRecord = new NSRecord(null);

			nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);

			nsf = new NSField(null, "minInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);

			nsf = new NSField(null, "minExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);

			nsf = new NSField(null, "maxInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);

			nsf = new NSField(null, "maxExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);

			// The record also lists a pattern field, since setFacets reads "pattern" from the same
			// facet input.
			nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);
		}
		}

		return _nsRecord;
	}

	public double getMaxExclusive()
	{
		return _maxExclusive;
	}

	public double getMaxInclusive()
	{
		return _maxInclusive;
	}

	public double getMinExclusive()
	{
		return _minExclusive;
	}
	
	public double getMinInclusive()
	{
		return _minInclusive;
	}

	public Values getValues()
	{
		Object[][] entries = {
				{"enumeration", convertToStringArray(_enumeration)},
				{"foundMinI", new Boolean (_foundMinI).toString()},
				{"foundMinE", new Boolean (_foundMinE).toString()},
				{"foundMaxI", new Boolean (_foundMaxI).toString()},
				{"foundMaxE", new Boolean (_foundMaxE).toString()},
				{"initialized", new Boolean (_initialized).toString()},
				{"minInclusive", _initialized && _foundMinI ? Double.toString(_minInclusive) : null},
				{"minExclusive", _initialized && _foundMinE ? Double.toString(_minExclusive) : null},
				{"maxInclusive", _initialized && _foundMaxI ? Double.toString(_maxInclusive) : null},
				{"maxExclusive", _initialized && _foundMaxE ? Double.toString(_maxExclusive) : null}
		};
		// Entries from this class are copied over the superclass values, so they take precedence
		// on any shared key.
		return super.getValues().copyFrom(new Values(entries));
	}

	public Values getView()
	{
		Object[][] entries = {
				{"enumeration", convertToStringArray(_enumeration)},
				{"foundMinI", new Boolean (_foundMinI).toString()},
				{"foundMinE", new Boolean (_foundMinE).toString()},
				{"foundMaxI", new Boolean (_foundMaxI).toString()},
				{"foundMaxE", new Boolean (_foundMaxE).toString()},
				{"initialized", new Boolean (_initialized).toString()},
				{"minInclusive", _initialized && _foundMinI ? Double.toString(_minInclusive) : null},
				{"minExclusive", _initialized && _foundMinE ? Double.toString(_minExclusive) : null},
				{"maxInclusive", _initialized && _foundMaxI ? Double.toString(_maxInclusive) : null},
				{"maxExclusive", _initialized && _foundMaxE ? Double.toString(_maxExclusive) : null}
		};
		return super.getView().copyFrom(new Values(entries));
	}

	public void setEnumeration(double [] enumeration)
	{
		_enumeration = enumeration;
	}

	public void setFacets(IData facets, Locale locale) throws NSException
	{
		// The locals start at the extremes and are copied into the fields only if every check
		// below passes, so a rejected facet set leaves the previous bounds in place.
		double maxInclusive = Double.MAX_VALUE;
		double maxExclusive = Double.MAX_VALUE;
		double minInclusive = Double.MIN_VALUE;
		double minExclusive = Double.MIN_VALUE;
		double enumerationItem = Double.MIN_VALUE;
		double [] enumeration=null;

		Pattern[] patterns= null;

		Vector errors = new Vector();
		// Calls the superclass setFacets before any field here changes, so an exception thrown
		// there leaves this object untouched.
		super.setFacets(facets,locale);

		IDataCursor cursor = facets.getCursor();

		String minI = IDataUtil.getString (cursor, "minInclusive");
		String minE = IDataUtil.getString (cursor, "minExclusive");
		String maxI = IDataUtil.getString (cursor, "maxInclusive");
		String maxE = IDataUtil.getString (cursor, "maxExclusive");

		// The current flags are saved because they are cleared below and must be restored if any
		// error is collected.
		boolean oldMinI = _foundMinI, oldMinE = _foundMinE, oldMaxI = _foundMaxI, oldMaxE = _foundMaxE;
		_initialized = true;
		_foundMinI = _foundMinE = _foundMaxI = _foundMaxE = false;
		// The inclusive bound wins when both lower bounds are given: MinI is marked found and the
		// pair is reported as an error. The same rule applies to the upper bounds below.
		if (minI!=null)
		{
			_foundMinI = true;

			try {
				minInclusive = Double.valueOf(minI).doubleValue();
			} catch (NumberFormatException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_I, ""));
			}
			if (minE!=null)
			{
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, ""));
			}
		} else {
			try {
				if (minE!=null)
				{
					_foundMinE = true;
					minExclusive = Double.valueOf(minE).doubleValue();
				}
			} catch (NumberFormatException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_E, ""));
			}
		}

		if (maxI!=null)
		{
			_foundMaxI = true;
			try {
				maxInclusive = Double.valueOf(maxI).doubleValue();
			} catch (NumberFormatException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_I, ""));
			}

			if (maxE!=null)
			{
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, ""));
			}
		} else {
			try {
				if (maxE!=null)
				{
					_foundMaxE = true;
					maxExclusive = Double.valueOf(maxE).doubleValue();
				}
			} catch (NumberFormatException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_E, ""));
			}
		}

		// Cross-checks run only for the flags that are set. With minInclusive "10" and
		// maxExclusive "5", the test 5 < 10 adds MAXE_LESS_THAN_MINI. Equal bounds are not
		// rejected here.
		if (_foundMaxI)
		{
			if (_foundMinI && maxInclusive<minInclusive)
			{
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
			}
			if (_foundMinE && maxInclusive<minExclusive)
			{
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
			}
		}
		if (_foundMaxE)
		{
			if (_foundMinI && maxExclusive<minInclusive)
			{
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
			}
			if (_foundMinE && maxExclusive<minExclusive)
			{
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
			}
		}

		// Each pattern is compiled once at this point, so later validation only has to match.
		String[] strPatterns = (String[]) IDataUtil.get(cursor, "pattern");
		if (strPatterns!=null)
		{
			patterns = new Pattern[strPatterns.length];
			for (int i=0; i<strPatterns.length; i++)
			{
				// Empty pattern strings leave a null slot in the array instead of being compiled.
				if (strPatterns[i].length()>0)
				{
					try {
						// _compiler is shared, so compilation is serialized on it.
						synchronized (_compiler)
						{
							patterns[i] = _compiler.compile(strPatterns[i]);
						}
					} catch (MalformedPatternException e) {
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[i]));
					}
				}
			}
		}

		String[] strEnum = (String[]) IDataUtil.get(cursor, "enumeration");

		// The cursor is released only after the last read from facets, the enumeration.
		cursor.destroy();

		// Each enumeration entry must parse, fall inside the active bounds and match the patterns.
		// With minExclusive 0 and maxInclusive 10, the entry 0 fails (0 <= 0) and the entry 10
		// passes.
		if (strEnum!=null)
		{
			enumeration = new double[strEnum.length];

			for (int i=0; i<strEnum.length; i++)
			{
				String strEnumItem = strEnum[i];

				try {
					enumerationItem = Double.valueOf(strEnumItem).doubleValue();
				} catch (NumberFormatException e) {
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_NOT_CONFORM_TYPE, "", strEnumItem));
				}
				if (_foundMaxI)
				{
					if (_foundMinI)
					{
						if ((enumerationItem < minInclusive) || (enumerationItem > maxInclusive))
						{
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
						}
					} else if (_foundMinE)
					{
						if ((enumerationItem <= minExclusive) || (enumerationItem > maxInclusive))
						{
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
						}
					} else if (enumerationItem > maxInclusive)
					{
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
					}
				} else if (_foundMaxE)
				{
					if (_foundMinI)
					{
						if ((enumerationItem < minInclusive) || (enumerationItem >= maxExclusive))
						{
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
						}
					} else if (_foundMinE)
					{
						if ((enumerationItem <= minExclusive) || (enumerationItem >= maxExclusive))
						{
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
						}
					} else if (enumerationItem >= maxExclusive)
					{
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
					}
				} else if (_foundMinI)
				{
					if (enumerationItem < minInclusive)
					{
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
					}
				} else if (_foundMinE)
				{
					if (enumerationItem <= minExclusive)
					{
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem));
					}
				}
				// Enumeration entries must also satisfy the patterns, since validate accepts an
				// enumerated value without checking patterns again.
				if (checkEnumPattern(strEnumItem, patterns)==false)
				{
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "", strEnumItem));
				}
				enumeration[i] = enumerationItem;
			}
		}

		// The commit happens only on success. A bound whose flag is false keeps its old stored
		// value, and that value is ignored because the flag is false.
		if (errors.size()==0)
		{
			if (_foundMinI)
				_minInclusive = minInclusive;
			if (_foundMinE)
				_minExclusive = minExclusive;
			if (_foundMaxI)
				_maxInclusive = maxInclusive;
			if (_foundMaxE)
				_maxExclusive = maxExclusive;

			_enumeration = enumeration;
			// Pattern strings and compiled patterns are replaced together so the two stay aligned.
			_strPatterns =strPatterns;
			_patterns = patterns;
		} else {
//			at least one error occured in setFacets
			_foundMinI = oldMinI; _foundMinE = oldMinE; _foundMaxI = oldMaxI; _foundMaxE = oldMaxE;
			// The collected messages are reported together in one NSException, localized to the
			// given locale.
			throwNSException (errors, locale);
		}
	}

	public void setFromData(IData data)
	{
		String [] stringArray = null;
		super.setFromData(data);
		IDataCursor cursor = data.getCursor();

		// A missing "enumeration" key leaves stringArray null, which clears the enumeration.
		if (cursor.first("enumeration"))
		{
			stringArray = (String[]) cursor.getValue();
		}

		_enumeration = convertTodoubleArray(stringArray);

		// The flags are restored as stored, independent of whether the matching bound strings are
		// present.
		_foundMinI = IDataUtil.getBoolean (cursor, "foundMinI");
		_foundMinE = IDataUtil.getBoolean (cursor, "foundMinE");
		_foundMaxI = IDataUtil.getBoolean (cursor, "foundMaxI");
		_foundMaxE = IDataUtil.getBoolean (cursor, "foundMaxE");
		_initialized = IDataUtil.getBoolean (cursor, "initialized");
		try {
			// A missing or unparseable bound is reset to the Double extreme that setFacets also
			// uses as its starting value.
			if (cursor.first("minInclusive"))
				_minInclusive = Double.valueOf(IDataUtil.getString(cursor)).doubleValue();
			else
				_minInclusive = Double.MIN_VALUE;
		} catch (NumberFormatException e) {
			_minInclusive = Double.MIN_VALUE;
		}
		try {
			if (cursor.first("minExclusive"))
				_minExclusive = Double.valueOf(IDataUtil.getString(cursor)).doubleValue();
			else
				_minExclusive = Double.MIN_VALUE;
		} catch (NumberFormatException e) {
			_minExclusive = Double.MIN_VALUE;
		}
		try {
			if (cursor.first("maxInclusive"))
				_maxInclusive = Double.valueOf(IDataUtil.getString(cursor)).doubleValue();
			else
				_maxInclusive = Double.MAX_VALUE;
		} catch (NumberFormatException e) {
			_maxInclusive = Double.MAX_VALUE;
		}
		try {
			if (cursor.first("maxExclusive"))
				_maxExclusive = Double.valueOf(IDataUtil.getString(cursor)).doubleValue();
			else
				_maxExclusive = Double.MAX_VALUE;
		} catch (NumberFormatException e) {
			_maxExclusive = Double.MAX_VALUE;
		}
		cursor.destroy();
	}

	public void setMaxExclusive (double maxExclusive)
	{
		_maxExclusive = maxExclusive;
	}

	public void setMaxInclusive (double maxInclusive)
	{
		_maxInclusive = maxInclusive;
	}

	public void setMinExclusive (double minExclusive)
	{
		_minExclusive = minExclusive;
	}

	public void setMinInclusive (double minInclusive)
	{
		_minInclusive = minInclusive;
	}

	/**
	 * Unlike setFromData, this replaces a field only when its key is present and parses. A missing
	 * enumeration or bound keeps the current value.
	 */
	public void setValues(Values val)
	{
		String s = null;
		super.setValues(val);

		String [] sa = (String []) val.get("enumeration");
		if(sa != null)
			_enumeration = convertTodoubleArray(sa);

		_foundMinI = val.getBoolean ("foundMinI");
		_foundMinE = val.getBoolean ("foundMinE");
		_foundMaxI = val.getBoolean ("foundMaxI");
		_foundMaxE = val.getBoolean ("foundMaxE");
		_initialized = val.getBoolean ("initialized");
		try {
			s = val.getString("minInclusive");
			if (s!=null)
				_minInclusive = Double.valueOf(s).doubleValue();
		} catch (NumberFormatException e) {}
		try {
			s = val.getString("minExclusive");
			if (s!=null)
				_minExclusive = Double.valueOf(s).doubleValue();
		} catch (NumberFormatException e) {}
		try {
			s = val.getString("maxInclusive");
			if (s!=null)
				_maxInclusive = Double.valueOf(s).doubleValue();
		} catch (NumberFormatException e) {}
		try {
			s = val.getString("maxExclusive");
			if (s!=null)
				_maxExclusive = Double.valueOf(s).doubleValue();
		} catch (NumberFormatException e) {}

	}

	public boolean validate(String s, Object context)
	{
		boolean valid = true;
		// Whitespace is normalized before both the superclass checks and the numeric parse.
		s = handleWhiteSpace(s, 3);
		// A failure in the superclass checks ends validation here, before any checks of this class
		// are run.
		valid = super.validate(s, context);
		if (valid == false)
			return false;

		ValidationWorkspace c = (ValidationWorkspace) context;
		// Without a workspace, errors cannot be recorded, so the value is rejected outright.
		if (c==null)
		{
			return false;
		}

		double fInput;
		try {
			fInput = Double.valueOf(s).doubleValue();
		}catch (NumberFormatException e) {
			valid = false;
			// A non-numeric value is reported as DT-Double004 and stops further checks.
			c.addError("DT-Double004", new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,""));
			return valid;
		}

		if (_enumeration!=null)
		{
			// Matching uses ==, so a NaN input never matches and 0.0 matches -0.0. A match returns
			// at once and skips the bound and pattern checks.
			for (int i=0; i<_enumeration.length; i++)
			{
				if (fInput==_enumeration[i])
				{
					return valid;
				}
			}

			valid = false;
			c.addError(ERR001,
				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE,""));

			return valid;
		}

		// Both lower-bound failures share the code DT-Double002 and both upper-bound failures
		// share DT-Double003. Only the active bound of each pair is tested.
		if (_foundMinI && fInput<_minInclusive)
		{
			c.addError("DT-Double002",
				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN,""));
				valid = false;
		}

		// After each failed or passed bound the workspace may report completion, which stops
		// further checks and returns the result so far.
		if (c.isCompleted()) return valid;
		if (_foundMinE && fInput<=_minExclusive)
		{
			c.addError("DT-Double002",
				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN,""));
			valid = false;
		}

		if (c.isCompleted()) return valid;
		if (_foundMaxI && fInput>_maxInclusive)
		{
			c.addError("DT-Double003",
				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX,""));
			valid = false;
		}

		if (c.isCompleted()) return valid;
		// The exclusive bound rejects equality: with maxExclusive 5, the input 5 fails because 5
		// >= 5.
		if (_foundMaxE && fInput>=_maxExclusive)
		{
			c.addError("DT-Double003",
				new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX,""));
			valid = false;
		}
		if (c.isCompleted()) return valid;
		// Patterns are checked against the normalized string rather than the parsed number, so
		// "1.0" and "1" can differ here.
		if (checkPattern(s, c)==false)
			valid = false;

		return valid;
	}
}
