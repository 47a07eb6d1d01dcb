/*
 * Implements a long-integer schema datatype that holds an optional enumeration, inclusive or
 * exclusive lower and upper bounds, and regex patterns, and checks string values against them.
 * setFacets parses facet strings into locals, cross-checks them, and copies them to the fields
 * only when no error was collected; otherwise it throws. setValues and setFromData restore the
 * same state from serialized maps. getAsData, getValues, getView and getFacets write it back out
 * as strings, emitting a bound only when it is initialized and flagged as found. validate parses a
 * candidate, then tests the enumeration, each bound and the patterns in turn, stopping early when
 * the workspace reports completion.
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
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

public class WmLong extends Datatype implements Errors, ValuesCodable {
	private static final String ERR001 =   "DT-LONG001", MSG001 =
		     "Value does not conform to datatype ";
	//base attributes

long[] _enumeration;
/**
 * A bound's value is only meaningful while its matching found flag is true; the flags, not these
 * values, decide whether validate applies a bound.
 */
long _maxInclusive;
long _maxExclusive;
long _minInclusive;
long _minExclusive;

/**
 * True once any bound has been supplied; serialization emits bound values only when this and the
 * matching found flag are both set.
 */
boolean _initialized;
/**
 * setFacets sets at most one of the inclusive and exclusive flags for each side, because an
 * exclusive bound is parsed only when the inclusive one is absent.
 */
boolean _foundMinI;
boolean _foundMinE;
boolean _foundMaxI;
boolean _foundMaxE;

/**
 * Facet metadata is the same for every instance, so it is kept once per class; volatile makes the
 * published record visible to other threads.
 */
private static volatile NSRecord _nsRecord;

	public WmLong() {
		super();
		_initialized = false;
		_foundMinI = false;
		_foundMinE = false;
		_foundMaxI = false;
		_foundMaxE = false;
	}


	/**
	 * Returns null for null input so that serialization can emit a null enumeration entry, and an
	 * array of the same length otherwise.
	 */
	String[] convertToStringArray(long[] lint)  {
		if (lint == null) return null;
		
		String[] str = new String[lint.length];
		for (int i = 0; i < str.length; i++) {
			str[i] = Long.toString(lint[i]);
		}
		return str;
	}

	/**
	 * The result can be shorter than the input, because unparsable entries, including null ones,
	 * are dropped. For example {"1","x","3"} becomes {1,3}.
	 */
	long[] convertTolongArray(String[] str)  {
		if (str == null) return null;
		
		// entries that are not valid longs are skipped
		Vector v = new Vector();
		for (int i = 0; i < str.length; i++) {
			try {
				v.addElement(new Long(str[i]));
			}
			catch (NumberFormatException e) {};
		}
		
		long[] lint = new long[v.size()];
		for (int i = 0; i < lint.length; i++) {
			lint[i] = ((Long)v.elementAt(i)).longValue();
		}
		return lint;
	}
	
	/**
	 * Compares numerically rather than textually, so "007" and "7" are equal. Either argument null
	 * gives false; a non-numeric argument makes Long.valueOf throw NumberFormatException to the
	 * caller.
	 */
	public boolean equals(String a, String b) {
	    if (a == null || b == null) {
	        return false;
	    }
		Long al = Long.valueOf(a);
		Long bl = Long.valueOf(b);
    	
    	return al.equals(bl);
	}
	
/**
 * get all the bean properties for WmLong
 * @return IData
 */
	public IData getAsData(){
		// Each bound is written as its decimal string only when initialized and its found flag are
		// both true, and as null otherwise, so unused default values are never exported.
		Object[][] mapping={
		           { "enumeration", convertToStringArray(_enumeration) },
		           { "foundMinI", new Boolean(_foundMinI).toString() },
		           { "foundMinE", new Boolean(_foundMinE).toString() },
		           { "foundMaxI", new Boolean(_foundMaxI).toString() },
		           { "foundMaxE", new Boolean(_foundMaxE).toString() },
		           { "initialized", new Boolean(_initialized).toString() },
		           { "minInclusive",_initialized && _foundMinI ? Long.toString(_minInclusive): null },
		           { "minExclusive", _initialized && _foundMinE ? Long.toString(_minExclusive): null },
		           { "maxInclusive", _initialized && _foundMaxI ? Long.toString(_maxInclusive): null },
		           { "maxExclusive", _initialized && _foundMaxE ? Long.toString(_maxExclusive): null },
		};

		// The parent's properties are fetched first and this class's entries are merged into them,
		// so one IData carries both.
		IData data = super.getAsData();
		IDataUtil.merge(IDataFactory.create(mapping),data);

		return data;
	}

/**
 * Get the value of _enumeration
 * @return long[]
 */
	public long[] getEnumeration(){
		return _enumeration;
	}

/**
 * get all the facets for WmLong
 * @return IData
 */
public IData getFacets(){
		// Only the enumeration and the four bounds are added here; the pattern facet is supplied
		// by the parent's facets.
		Object[][] mapping={
		           { "enumeration", convertToStringArray(_enumeration)},
		           { "minInclusive",_initialized && _foundMinI ? Long.toString(_minInclusive): null },
		           { "minExclusive",_initialized && _foundMinE ? Long.toString(_minExclusive): null },
		           { "maxInclusive",_initialized && _foundMaxI ? Long.toString(_maxInclusive): null },
		           { "maxExclusive",_initialized && _foundMaxE ? Long.toString(_maxExclusive): null },
		};

        IData val = super.getFacets();
        IDataUtil.merge(IDataFactory.create(mapping),val);

		return val;
	}

    /**
     * Describes the facets supported by WmLong; built once and shared.
     *
     * @return NSRecord
     *
     */
    public NSRecord getFacetsMetadata() {
        // The record is built on the first call and reused afterwards. Two threads arriving
        // together may each build one, but the records are identical.
        if (_nsRecord == null) {
            NSRecord rec = new NSRecord(null);
            NSField nsf;
            nsf = new NSField(null,"enumeration",NSField.FIELD_STRING,NSField.DIM_ARRAY);
            rec.addField(nsf);
            nsf = new NSField(null,"minInclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null,"minExclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null,"maxInclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null,"maxExclusive",NSField.FIELD_STRING,NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null,"pattern",NSField.FIELD_STRING,NSField.DIM_ARRAY);
            rec.addField(nsf);
            _nsRecord = rec;
        }
        return _nsRecord;
    }


/**
 * Get the value of _maxExclusive
 * @return long
 */
public long getMaxExclusive(){
    return _maxExclusive;
}

/**
 * Get the value of _maxInclusive
 * @return long
 */
public long getMaxInclusive(){
    return _maxInclusive;
}

/**
 * Get the value of _minExclusive
 * @return long
 */
public long getMinExclusive(){
    return _minExclusive;
}

/**
 * Get the value of _minInclusive
 * @return long
 */
public long getMinInclusive(){
    return _minInclusive;
}

	/**
 * Get all the values for long
 * @return Values
 */
	public Values getValues(){
		Object[][] mapping={
		           { "enumeration", convertToStringArray(_enumeration) },
		           { "foundMinI", new Boolean(_foundMinI).toString() },
		           { "foundMinE", new Boolean(_foundMinE).toString() },
		           { "foundMaxI", new Boolean(_foundMaxI).toString() },
		           { "foundMaxE", new Boolean(_foundMaxE).toString() },
		           { "initialized", new Boolean(_initialized).toString() },
		           { "minInclusive",_initialized && _foundMinI ?  Long.toString(_minInclusive): null },
		           { "minExclusive", _initialized && _foundMinE ? Long.toString(_minExclusive): null },
		           { "maxInclusive", _initialized && _foundMaxI ? Long.toString(_maxInclusive): null },
		           { "maxExclusive", _initialized && _foundMaxE ? Long.toString(_maxExclusive): null },
		};

		// Overlays this class's entries onto the parent's Values, giving the same keys as
		// getAsData.
		return super.getValues().copyFrom(new Values(mapping));
	}

	/**
 * Get the values for long
 * @return Values
 */
	public Values getView(){
		Object[][] mapping={
		           { "enumeration", convertToStringArray(_enumeration) },
		           { "foundMinI", new Boolean(_foundMinI).toString() },
		           { "foundMinE", new Boolean(_foundMinE).toString() },
		           { "foundMaxI", new Boolean(_foundMaxI).toString() },
		           { "foundMaxE", new Boolean(_foundMaxE).toString() },
		           { "initialized", new Boolean(_initialized).toString() },
		           { "minInclusive",_initialized && _foundMinI ? Long.toString(_minInclusive): null },
		           { "minExclusive", _initialized && _foundMinE ? Long.toString(_minExclusive): null },
		           { "maxInclusive", _initialized && _foundMaxI ? Long.toString(_maxInclusive): null },
		           { "maxExclusive", _initialized && _foundMaxE ? Long.toString(_maxExclusive): null },
		};

		// Produces the same entries as getValues, layered on the parent's view instead.
		return super.getView().copyFrom(new Values(mapping));
	}

	/**
 * Test the long datatype
 * @param String[] args
 * @return void
 */
	public static void main(String[] args){
		// Sets maxInclusive to -1015 and validates -1025. Since -1025 is below -1015, the upper
		// bound does not reject it; the printed result also depends on the parent's checks.
		WmLong c = new WmLong();
		Object[][] mapping={
		           { "minInclusive", null},
		           { "minExclusive", null},
				   { "maxInclusive", Long.toString(-1015) },
				   { "maxExclusive", null,},
		};

		Values val = new Values(mapping);
		try {
			c.setFacets(val);
		} catch(NSException e) {
			e.printStackTrace();
		}
		dummyWorkSpace context = new dummyWorkSpace();
		boolean b = true;
		
		b = c.validate("-1025", context);
		System.out.println(b);
	}

	/**
 * Set the value of _enumeration
 * @param long[] val
 * @return void
 */
	public void setEnumeration(long[] val){
		_enumeration=val;
	}


	/**
 * Set the facets object and perform data value validation
 * @param IData
 * @return void
 * @throw  NSException
 */
	 	public  void   setFacets(IData p0, Locale loc)  throws NSException {


	// Unset bounds start at the extremes of the long range, so a missing bound never narrows the
	// comparisons below.
	long maxInclusive=Long.MAX_VALUE, maxExclusive=Long.MAX_VALUE,
	     minInclusive=Long.MIN_VALUE, minExclusive=Long.MIN_VALUE;
		 long enumerationItem = Long.MIN_VALUE;
	long[] enumeration = null;
	Pattern[] patterns = null;
	
	boolean initialized = false;
	boolean foundMinI = false;
	boolean foundMinE = false;
	boolean foundMaxI = false;
	boolean foundMaxE = false;

    // Every problem is collected here rather than thrown at once, so one call reports all facet
    // errors together.
    Vector errors= new Vector ();

	// The parent's facets are applied before this class's own parsing.
	super.setFacets(p0,loc);
	IData iData = p0;

	IDataCursor ic = iData.getCursor();
    String minI, minE, maxI, maxE;
    	// Starts from any stored "initialized" flag; it is forced to true below as soon as a bound
    	// is present.
    	if (ic.first("initialized"))
                initialized = IDataUtil.getBoolean(ic);
        else
        	initialized = false;
        
        minI = IDataUtil.getString (ic,"minInclusive");
        minE = IDataUtil.getString (ic,"minExclusive");
        maxI = IDataUtil.getString (ic,"maxInclusive");
        maxE = IDataUtil.getString (ic,"maxExclusive");


        // When minInclusive is present, minExclusive is never parsed; supplying both adds an error
        // instead.
        if (minI != null) {
			foundMinI = true;
			initialized = true;
			
			try {
				minInclusive = Long.valueOf(minI).longValue();
			}
			 catch ( NumberFormatException ne) {
		    	errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_I,"") );
		    }
			 // An unparsable minInclusive and a conflicting minExclusive can both be reported in
			 // the same call.
			 if (minE != null)
		    	errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE,"") );
		} else {
			try {	
				if (minE != null) {
					foundMinE = true;
					initialized = true;
					minExclusive = Long.valueOf (minE).longValue();
				}
			 }
			 catch ( NumberFormatException ne) {
		    	errors.addElement( new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_E,"") );
		    }
		}

        // Mirrors the lower-bound handling: maxInclusive takes precedence and maxExclusive
        // alongside it is an error.
        if (maxI != null) {
			foundMaxI = true;
			initialized = true;
			try {
				maxInclusive = Long.valueOf (maxI).longValue();
			}
			 catch ( NumberFormatException ne) {
		    	errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_I,"") );
		    }
			 if (maxE != null)
		    	errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE,"") );
		} else {
			try {
				if (maxE != null) {
					foundMaxE = true;
					initialized = true;
					maxExclusive = Long.valueOf (maxE).longValue();
				}
			 }
			 catch ( NumberFormatException ne) {
		    	errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class,  DatatypeMessageBundle.INVALID_MAX_E,"") );
		    }
		}
	//cross check

		if (foundMaxI) {
			// Equal bounds are allowed here. For example, minInclusive 5 and maxInclusive 5 pass,
			// while maxInclusive 4 with minInclusive 5 is reported.
			if (foundMinI && (maxInclusive < minInclusive))
				errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINI,"") );
			if (foundMinE && (maxInclusive < minExclusive))
				errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class,DatatypeMessageBundle.MAXI_LESS_THAN_MINE,"") );
		}
		if (foundMaxE) {
			if (foundMinI && (maxExclusive < minInclusive))
				errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINI,"") );
			if (foundMinE && (maxExclusive < minExclusive))
				errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINE,"") );
		}

        // Patterns are compiled up front so that enumeration items can be checked against them
        // below and the compiled forms can be stored on success.
        String[] strPatterns = (String[]) IDataUtil.get(ic, "pattern");
       	if (strPatterns != null) {
			patterns = new Pattern[strPatterns.length];
	        for (int i = 0; i < strPatterns.length; i++) {
	        	// An empty pattern string leaves a null entry in the compiled array instead of
	        	// compiling.
	        	if (strPatterns[i].length() > 0) { 
		         try {
					// The compiler is shared, so compilation is serialized on it.
					synchronized (_compiler) {
		            	patterns[i] = _compiler.compile(strPatterns[i]);
		        	}
		         }
		         catch (MalformedPatternException mpe) {
		         	errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX,"", strPatterns[i]) );
		         }
	        	}
	        }
	     }
	     	
		// enumeration
		String[] strEnum = (String[]) IDataUtil.get(ic,"enumeration");
	if (strEnum != null) {
		// The array keeps the input length, with one slot for each string item.
		enumeration = new long[strEnum.length];
		for (int i = 0; i < strEnum.length; i++) {
			String strEnumItem = strEnum[i];
			//verify the value conforms to the type
			try {
				enumerationItem = Long.valueOf(strEnumItem).longValue();
			}catch ( NumberFormatException ne) {
		    	errors.addElement( new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_NOT_CONFORM_TYPE, "", strEnumItem) );
		    }

			//verify the value conforms the min/max
			if (foundMaxI) {
				if (foundMinI) {
					if ((enumerationItem < minInclusive) || (enumerationItem > maxInclusive))
						errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem) );
				} else if (foundMinE) {
					if ((enumerationItem <= minExclusive) || (enumerationItem > maxInclusive))
						errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem) );
				}
			} else if (foundMaxE) {
				if (foundMinI) {
					if ((enumerationItem < minInclusive) || (enumerationItem >= maxExclusive))
						errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem) );
				} else if (foundMinE) {
					if ((enumerationItem <= minExclusive) || (enumerationItem >= maxExclusive))
						errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem) );
				}
			}

			// Covers the one-sided cases that the nested checks above skip. For example, with only
			// maxExclusive 5, item 5 is rejected, and with only minInclusive 0, item -1 is
			// rejected.
			if ((!foundMinI && !foundMinE && ((foundMaxI && enumerationItem > maxInclusive) || (foundMaxE && enumerationItem >= maxExclusive)))
					|| (!foundMaxI && !foundMaxE && ((foundMinI && enumerationItem < minInclusive) || (foundMinE && enumerationItem <= minExclusive))))
				errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", strEnumItem) );

		   // verify the enum item matched the pattern
		   if (!checkEnumPattern(strEnumItem, patterns)) {
		   		errors.addElement(new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "", strEnumItem) );
		   }
		   // The slot is filled even when errors were recorded; the array is only kept if the
		   // error list ends up empty.
		   enumeration[i] = enumerationItem;
		}
	}       	

	// The cursor is released before either committing or throwing.
	ic.destroy();

	// State changes only when every facet passed, so a rejected call leaves the previous facets in
	// force. Bounds not supplied keep their old field values, but their cleared found flags make
	// them inactive.
	if (errors.size() == 0) {
	        if (foundMinI) _minInclusive = minInclusive;
	        if (foundMinE) _minExclusive = minExclusive;
	        if (foundMaxI) _maxInclusive = maxInclusive;
	        if (foundMaxE) _maxExclusive = maxExclusive;

	        _enumeration = enumeration;
	        _strPatterns = strPatterns;
	        _patterns = patterns;
			_initialized = initialized;
			_foundMinI = foundMinI;
			_foundMinE = foundMinE;
			_foundMaxI = foundMaxI;
			_foundMaxE = foundMaxE;
	 }
	 else throwNSException (errors, loc);
	}


	/**
 * Restore the datatype from an IData. Besides the parent's properties, the
 * "enumeration" string array, the found flags and the min/max facets are read.
 * @param IData data
 * @return void
 */
	public void setFromData(IData data){
		// The parent restores its own properties first.
		super.setFromData(data);

		IDataCursor ic = data.getCursor();
		// enumeration
		if (ic.first("enumeration"))
			_enumeration = convertTolongArray(IDataUtil.getStringArray(ic));

		_foundMinI = IDataUtil.getBoolean(ic, "foundMinI");
		_foundMinE = IDataUtil.getBoolean(ic, "foundMinE");
		_foundMaxI = IDataUtil.getBoolean(ic, "foundMaxI");
		_foundMaxE = IDataUtil.getBoolean(ic, "foundMaxE");
		_initialized = IDataUtil.getBoolean(ic, "initialized");

		// An absent bound key leaves the field unchanged, while an unparsable one resets it to the
		// extreme of the long range for that side.
		try {
			if (ic.first("minInclusive")) _minInclusive = Long.valueOf(IDataUtil.getString(ic)).longValue();
		}catch (NumberFormatException e) { _minInclusive = Long.MIN_VALUE;}
		try {
			if (ic.first("minExclusive")) _minExclusive = Long.valueOf(IDataUtil.getString(ic)).longValue();
		}catch (NumberFormatException e) { _minExclusive = Long.MIN_VALUE;}
		try {
			if (ic.first("maxInclusive")) _maxInclusive = Long.valueOf(IDataUtil.getString(ic)).longValue();
		}catch (NumberFormatException e) { _maxInclusive = Long.MAX_VALUE;}
		try {
			if (ic.first("maxExclusive")) _maxExclusive = Long.valueOf(IDataUtil.getString(ic)).longValue();
		}catch (NumberFormatException e) { _maxExclusive = Long.MAX_VALUE;}


		ic.destroy();
	}

/**
 * Set the value of _maxExclusive
 * @param long val
 */
public void setMaxExclusive(long val){
    _maxExclusive=val;
}

/**
 * Set the value of _maxInclusive
 * @param long val
 */
public void setMaxInclusive(long val){
    _maxInclusive=val;
}

/**
 * Set the value of _minExclusive
 * @param long val
 */
public void setMinExclusive(long val){
    _minExclusive=val;
}

/**
 * Set the value of _minInclusive
 * @param long val
 */
public void setMinInclusive(long val){
    _minInclusive=val;
}
 

/**
 * Load the values into the datatype
 * @param Values val
 * @return void
 */
	public void setValues(Values val){
		// The later read of the stored "initialized" entry replaces this value.
		_initialized = true;
		
		// WmLong stuff
		String str = null;
		super.setValues(val);

		// enumeration
		String[] strEnum = (String[])val.get("enumeration");
		// Entries that do not parse as longs are dropped by the conversion, so the enumeration can
		// be shorter than the stored array.
		if (strEnum != null)
			_enumeration = convertTolongArray(strEnum);

		_foundMinI = val.getBoolean("foundMinI");
		_foundMinE = val.getBoolean("foundMinE");
		_foundMaxI = val.getBoolean("foundMaxI");
		_foundMaxE = val.getBoolean("foundMaxE");
		_initialized = val.getBoolean("initialized");

		// A null string leaves the bound unchanged, and an unparsable one resets it to the long
		// range's extreme for that side, as in setFromData.
		try {
			str = val.getString("minInclusive");
			if (str != null) _minInclusive = Long.valueOf(str).longValue();
		}catch (NumberFormatException e) { _minInclusive = Long.MIN_VALUE; }
		try {
			str = val.getString( "minExclusive");
			if (str != null) _minExclusive = Long.valueOf(str).longValue();
		}catch (NumberFormatException e) { _minExclusive = Long.MIN_VALUE; }
		try {
			str = val.getString("maxInclusive");
			if (str != null) _maxInclusive = Long.valueOf(str).longValue();
		}catch (NumberFormatException e) { _maxInclusive = Long.MAX_VALUE; }
		try {
			str = val.getString("maxExclusive");
			if (str != null) _maxExclusive = Long.valueOf(str).longValue();
		}catch (NumberFormatException e) { _maxExclusive = Long.MAX_VALUE; }

	}


/**
 * Validate the data against the datatype facets
 * @param Object
 * @return boolean
 */
	public boolean validate(String val, Object workspace) { 
		// Whitespace is normalized before parsing, so surrounding spaces do not cause a
		// NumberFormatException.
		val = handleWhiteSpace (val,3);
		boolean includeDatatype = true;
		
		long testValue = 0;
		//perform datatype validation for the parent first
	  	includeDatatype = super.validate(val, workspace);

	  	// A value that fails the parent's checks is rejected without any of the checks below.
	  	if (!includeDatatype) return false;

	  	// The workspace collects errors; without one the value is rejected with nothing recorded.
	  	ValidationWorkspace vw=(ValidationWorkspace) workspace;
  		if (vw == null) {
	    	return false;
  		}

		// Any string that Long.valueOf cannot parse, including one outside the long range, fails
		// with code DT-Long004.
		try {
	    	testValue = Long.valueOf(val).longValue();
		} 		catch (NumberFormatException e) {
	    	includeDatatype = false;
	    	vw.addError ("DT-Long004", new LocalizedMessage (DatatypeMessageBundle.class,  DatatypeMessageBundle.INVALID_VALUE, "") );
	    	return includeDatatype;
	  	}

		// Only exact membership matters here, and success returns at once, so bounds and patterns
		// are not consulted.
		if (_enumeration != null) {
			for (int i = 0; i < _enumeration.length; i++) {
				if (testValue == _enumeration[i]) return includeDatatype;
			}
			 	includeDatatype = false;
			vw.addError ("DT-Long001", new LocalizedMessage (DatatypeMessageBundle.class,  DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
			
			return includeDatatype;
			
		} else if (_foundMinI && (testValue < _minInclusive)) {
	    	vw.addError ("DT-Long002", new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN, "") );
	    	includeDatatype = false;
  		}
  		// After each bound check, a completed workspace stops validation, so later checks add no
  		// further errors.
  		if (vw.isCompleted()) return includeDatatype;
		

		if (_foundMinE && (testValue <= _minExclusive)) {
	    	vw.addError ("DT-Long002", new LocalizedMessage (DatatypeMessageBundle.class,  DatatypeMessageBundle.LESS_THAN_MIN, "") );
	    	includeDatatype = false;
  		}
  		if (vw.isCompleted()) return includeDatatype;
  		

		if (_foundMaxI && (testValue > _maxInclusive)) {
	    	vw.addError ("DT-Long003",  new LocalizedMessage (DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX, "") );
	    	includeDatatype = false;
  		}
  		if (vw.isCompleted()) return includeDatatype;

  		
		// For example, with maxExclusive 100 a value of 100 fails with DT-Long003, while 99
		// passes.
		if (_foundMaxE && (testValue >= _maxExclusive)) {
			
	    	vw.addError ("DT-Long003", new LocalizedMessage (DatatypeMessageBundle.class,  DatatypeMessageBundle.GREATER_THAN_MAX, ""));
	    	includeDatatype = false;
  		}
  		if (vw.isCompleted()) return includeDatatype;


  		// validate the pattern	
  		if (!checkPattern (val, vw)) includeDatatype = false;
  		
  		// The result is false if any bound check or the pattern check failed, even though later
  		// checks still ran.
  		return includeDatatype;
	}



} // WmLong
