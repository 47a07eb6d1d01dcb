/*
 * Defines a schema datatype for period values. It holds bound, enumeration and duration facets,
 * validates candidate strings against them, and converts those facets to and from IData and
 * Values. Each bound is kept twice: as its source string and as a GregorianCalendar parsed by
 * convertToGClender, and every date comparison here uses the calendar form. setFacets checks a
 * whole facet set and commits it only when no error was found, while setFromData and setValues
 * restore stored facets without raising errors. validate uses the string fields to decide which
 * bounds apply and the calendar fields to compare against them.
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

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

public class WmTimePeriod extends Datatype implements Errors, ValuesCodable {

	String _duration;
	/**
	 * The period is fixed at "P0Y": setFacets rejects any other value, and neither setFromData nor
	 * setValues reads it back, so it keeps this value.
	 */
	String _period = "P0Y";
	String[] _enum;
	String _minInclusive;
	String _minExclusive;
	String _maxInclusive;
	String _maxExclusive;
	/**
	 * Parsed forms of the four bound strings. validate reads each one only when its matching
	 * string field is non-null.
	 */
	GregorianCalendar _lmaxInclusive;
	GregorianCalendar _lmaxExclusive;
	GregorianCalendar _lminInclusive;
	GregorianCalendar _lminExclusive;
	
	/**
	 * Shared by all instances and built once, on first request, under the class lock in
	 * getFacetsMetadata.
	 */
	private static NSRecord _nsRecord = null;
	
	public WmTimePeriod() {
		 _period = "P0Y";
	}
	
	/**
	 * Compares the two strings as parsed calendars rather than as text. GregorianCalendar.equals
	 * also compares calendar settings as well as the instant. A null argument or an unparseable
	 * string gives false rather than an exception.
	 */
	public boolean equals(String val1, String val2){
		if(val1 != null && val2 != null)
		try{
			GregorianCalendar gc1 = convertToGClender(val1);
			GregorianCalendar gc2 = convertToGClender(val2);
			return gc1.equals(gc2);
		}catch(NSException e){
			return false;
		}
		return false;
	}

	/**
	 * Builds the same seven facet entries as getValues and merges them with the base class's data.
	 * Unset facets appear under their keys with null values.
	 */
	public IData getAsData(){
		Object[][] facetPairs = {
				{"enumeration", _enum},
				{"duration", _duration},
				{"period", _period},
				{"minInclusive", _minInclusive},
				{"minExclusive", _minExclusive},
				{"maxInclusive", _maxInclusive},
				{"maxExclusive", _maxExclusive}};
		IData val = super.getAsData();
		IDataUtil.merge(IDataFactory.create(facetPairs),val);
		return val;
	}
	
	public String getDuration(){
		return _duration;
	}
	
	public String[] getEnumeration(){
		return _enum;
	}
	
	/**
	 * Appends this type's facets through a cursor on the base class's facet record. The cursor is
	 * destroyed before the record is returned.
	 */
	public IData getFacets(){
		IData val = super.getFacets();
		IDataCursor ic = val.getCursor();
		
		ic.insertAfter("enumeration", _enum);
		ic.insertAfter("duration", _duration);
		ic.insertAfter("period", _period);
		ic.insertAfter("minInclusive", _minInclusive);
		ic.insertAfter("minExclusive",_minExclusive);
		ic.insertAfter("maxInclusive",_maxInclusive);
		ic.insertAfter("maxExclusive",_maxExclusive);
		ic.destroy();
		
		return val;
	}
	
	/**
	 * The metadata record is built lazily under the class lock, so concurrent first calls create
	 * only one record. Later calls return that same shared instance.
	 */
	public NSRecord getFacetsMetadata() {
		synchronized (WmTimePeriod.class) {
		if (_nsRecord == null) {
			_nsRecord = new NSRecord(null);
			
			NSField nsf = new NSField(null, "duration", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);

            nsf = new NSField(null, "period", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            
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
			
			// "pattern" is listed in the metadata and is accepted by setFacets, but the facet
			// accessors in this class do not emit it.
			nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);
		}
		return _nsRecord;
		}
	}
	
	public String getMaxExclusive(){
		return _maxExclusive;
	}
	
	public String getMaxInclusive() {
		return _maxInclusive;
	}
	
	public String getMinExclusive() {
		return _minExclusive;
	}
	
	public String getMinInclusive() {
		return _minInclusive;
	}
	
	/**
	 * Returns the base class's Values with this type's seven facet entries copied in.
	 */
	public Values getValues(){
		Object[][] facetPairs = {
				{"enumeration", _enum},
				{"duration", _duration},
				{"period", _period},
				{"minInclusive", _minInclusive},
				{"minExclusive", _minExclusive},
				{"maxInclusive", _maxInclusive},
				{"maxExclusive", _maxExclusive}};
		return super.getValues().copyFrom(new Values(facetPairs));
	}
	
	public GregorianCalendar getlMaxExclusive(){
		return _lmaxExclusive;
	}
	
	public GregorianCalendar getlMaxInclusive() {
		return _lmaxInclusive;
	}
	
	public GregorianCalendar getlMinExclusive() {
		return _lminExclusive;
	}
	
	public GregorianCalendar getlMinInclusive() {
		return _lminInclusive;
	}

	/**
	 * Small demonstration: sets a duration, a minInclusive and a maxExclusive, then validates one
	 * string against a dummyWorkSpace and prints the result.
	 */
	public static void main(String[] args){
		WmTimePeriod wtp = new WmTimePeriod();
		Object[][] facetPairs = {
									{"duration", "P0Y1M"},
									{"minInclusive", "1999-05-01"},
									{"minExclusive", null},
									{"maxInclusive", null},
									{"maxExclusive", "2022-03"}};
		

		Values val = new Values(facetPairs);

		try{
			wtp.setFacets(val);
		}catch(NSException e){
			e.printStackTrace();
		}

		dummyWorkSpace context = new dummyWorkSpace();
		boolean pass = wtp.validate("-2034-05-12", context);
		System.out.println(pass);
	}

	public void setDuration(String duration){
		_duration = duration;
	}
	
	public void setEnumeration(String[] sa){
		_enum = sa;
	}
	
	/**
	 * Checks a complete facet set before storing any of it. Recoverable problems are collected in
	 * errors and raised together through Datatype.throwNSException. An unparseable bound string is
	 * raised at once, wrapped with the message for that bound. Fields change only when the whole
	 * set passes.
	 */
	public void setFacets(IData facets, Locale locale) throws NSException{
		//Setup variables
		GregorianCalendar maxInclusive = null;
		GregorianCalendar maxExclusive = null;
		GregorianCalendar minInclusive = null;
		GregorianCalendar minExclusive = null;
		Pattern[] patterns = null;
		boolean foundMinI = false;
		boolean foundMaxI = false;
		boolean foundMinE = false;
		boolean foundMaxE = false;
		Vector errors = new Vector();
		GregorianCalendar value = null;

		// Base-class facets are applied first, so a failure there surfaces before any of the
		// checks below run.
		super.setFacets(facets, locale);

		IDataCursor ic = facets.getCursor();
		String duration =IDataUtil.getString(ic,"duration");
		String period =IDataUtil.getString(ic, "period");

		// Any period other than "P0Y" is refused. Leaving the key absent is allowed.
		if(period != null && !period.equals("P0Y"))
			errors.addElement("period value is fixed, you can't modify it ");
		
		String minI = IDataUtil.getString(ic, "minInclusive");
		String minE = IDataUtil.getString(ic, "minExclusive");
		String maxI = IDataUtil.getString(ic, "maxInclusive");
		String maxE = IDataUtil.getString(ic, "maxExclusive");
		
		// When minInclusive is present, minExclusive is never parsed and foundMinE stays false.
		// Giving both records NOT_BOTH_MINI_AND_MINE, so a committed facet set never holds both
		// minimum bounds. The maximum pair below follows the same rule.
		if(minI != null){
			foundMinI = true;
        	try{
        		minInclusive = convertToGClender(minI);
			}catch(NSException e){
 				// The cursor is destroyed before the wrapped exception is thrown, because this
 				// path leaves the method early.
 				ic.destroy();
 				throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_I_WITH_SUB , "", e.toString());
			}
        	
        	if(minE != null)
        		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, ""));
		}else{
			try{
        	if(minE != null){
        		foundMinE = true;
        		minExclusive = convertToGClender(minE);
			}
        }catch(NSException e){
				ic.destroy();
				throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_E_WITH_SUB , "", e.toString());
			}
		}
		
		if(maxI != null){
			foundMaxI = true;
        	try{
        		maxInclusive = convertToGClender(maxI);
			}catch(NSException e){
				ic.destroy();
				throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_I_WITH_SUB , "", e.toString());
			}
        if(maxE != null)
        		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, ""));
		}else{
          try{
        	     if(maxE != null)
        	     {
        		    foundMaxE = true;
        		    maxExclusive = convertToGClender(maxE);
        	     }              
          }catch(NSException e){
				ic.destroy();
				throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_E_WITH_SUB , "", e.toString());
        	 }
		}
		// before() is strict, so equal bounds pass. For example, minInclusive and maxInclusive
		// both "2000-01-01" raise no ordering error; only a maximum strictly earlier than a
		// minimum does.
		if(foundMaxI){
			if((foundMinI)&&(maxInclusive != null && minInclusive != null)&&(maxInclusive.before(minInclusive))){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
			}
			if((foundMinE)&&(maxInclusive != null && minExclusive != null)&&(maxInclusive.before(minExclusive))){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
			}
		}
		if(foundMaxE){
			if((foundMinI)&&(maxExclusive != null && minInclusive != null)&&(maxExclusive.before(minInclusive))){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
			}
			if((foundMinE)&&(maxExclusive != null && minExclusive != null)&&(maxExclusive.before(minExclusive))){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
			}
		}
		
		String[] ss = (String[])IDataUtil.get(ic, "enumeration");

		String[] strPatterns = (String[])IDataUtil.get(ic, "pattern");
		// Empty pattern strings are skipped, so their slots in patterns stay null. A malformed
		// pattern is recorded as INVALID_REGEX and its slot is also left null.
		if(strPatterns != null){
			patterns = new Pattern[strPatterns.length];
			for(int i=0;i<strPatterns.length;i++){
				if(strPatterns[i].length() > 0){
					try{
						// The pattern compiler comes from the base class and may be shared, so
						// compilation holds its lock.
						synchronized(this._compiler){
							patterns[i] = _compiler.compile(strPatterns[i]);
						}
					}catch(MalformedPatternException e){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[i]));
					}
				}
			}
		}
		
		if(ss != null){
			for(int i=0;i<ss.length;i++){
				String enumerationItem = ss[i];

				// An unparseable item is recorded as INVALID_ENUM and its value becomes null. That
				// skips every range check below, but the item is still tested against the
				// patterns.
				try{
					value = convertToGClender(enumerationItem);
				}catch(NSException e){
					value = null;
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM,"",enumerationItem));
				}

				// An enumeration item is range-checked against the bounds that are set; a single
				// bound is checked after the pairs. Inclusive bounds allow equality and exclusive
				// bounds also reject it. For example, with minExclusive "2000-01-01", the item
				// "2000-01-01" is out of range.
				if(value != null && foundMaxI){
					if((foundMinI)){
						if(value.before(minInclusive) || value.after(maxInclusive)){
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
						}
					}else if((foundMinE)){
						if((value.before(minExclusive)) || (value.equals(minExclusive)) || (value.after(maxInclusive))){
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
						}
					}
				}else if(value != null && foundMaxE){
					if((foundMinI)){
						if((value.before(minInclusive)) || (value.after(maxExclusive)) || (value.equals(maxExclusive))){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
						}
					}else if((foundMinE)){
						if((value.before(minExclusive)) || (value.equals(minExclusive)) || (value.after(maxExclusive)) || (value.equals(maxExclusive))){
							errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
						}
					}
				}

				// Covers an item when only one side is bounded. For example, with only
				// maxExclusive "2022-03-01", the item "2022-03-01" equals the bound and is
				// rejected, and with only minInclusive "1999-05-01", the item "1999-04-30" is
				// rejected as before it.
				if(value != null && ((!foundMinI && !foundMinE && ((foundMaxI && value.after(maxInclusive)) || (foundMaxE && (value.after(maxExclusive) || value.equals(maxExclusive)))))
						|| (!foundMaxI && !foundMaxE && ((foundMinI && value.before(minInclusive)) || (foundMinE && (value.before(minExclusive) || value.equals(minExclusive)))))))
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));

				if(!(checkEnumPattern(enumerationItem, patterns)))				
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "", enumerationItem));
				ss[i] = enumerationItem;
			}
		}
		ic.destroy();

		// All facets are stored together only when no error was collected, so a rejected call
		// leaves every earlier facet in place.
		if(errors.size() == 0){
			_duration = duration;
			_minInclusive = minI;
			_minExclusive = minE;
			_maxInclusive = maxI;
			_maxExclusive = maxE;
			_lmaxInclusive = maxInclusive;
			_lmaxExclusive = maxExclusive;
			_lminInclusive = minInclusive;
			_lminExclusive = minExclusive;
			_enum = ss;
			_strPatterns = strPatterns;
			_patterns = patterns;
		}else{
			Datatype.throwNSException(errors, locale);
		}
	}
	
	/**
	 * Restores stored facets without validation. enumeration and duration change only when present
	 * in val.
	 */
	public void setFromData(IData val){
		String s = null;
		
		super.setFromData(val);

		String[] sa = null;
		IDataCursor ic = val.getCursor();

		sa = (String[])IDataUtil.get(ic,"enumeration");
		if(sa != null)
			_enum = sa;
		
		s = IDataUtil.getString(ic, "duration");
		if(s != null)
			_duration = s;
		
		// The bound strings are always overwritten, so a bound missing from val becomes null and
		// is no longer applied by validate.
		_minInclusive = IDataUtil.getString(ic, "minInclusive");
		_minExclusive = IDataUtil.getString(ic, "minExclusive");
		_maxInclusive = IDataUtil.getString(ic, "maxInclusive");
		_maxExclusive = IDataUtil.getString(ic, "maxExclusive");
		
		ic.destroy();

		// A bound that fails to parse leaves its calendar null instead of throwing. A bound that
		// is absent leaves its calendar field unchanged. In both cases the string field decides
		// whether validate uses the calendar.
		if(_minInclusive != null){
			try{
				_lminInclusive = convertToGClender(_minInclusive);
			}catch(Exception e){
				_lminInclusive = null;
			}
		}
		if(_minExclusive != null){
			try{
				_lminExclusive = convertToGClender(_minExclusive);
			}catch(Exception e){
				_lminExclusive = null;
			}
		}
		if(_maxInclusive != null){
			try{
				_lmaxInclusive = convertToGClender(_maxInclusive);
			}catch(Exception e){
				_lmaxInclusive = null;
			}
		}
		if(_maxExclusive != null){
			try{
				_lmaxExclusive = convertToGClender(_maxExclusive);
			}catch(Exception e){
				_lmaxExclusive = null;
			}
		}
	}
	
	public void setMaxExclusive(String maxExclusive){
		_maxExclusive = maxExclusive;
	}
	
	public void setMaxInclusive(String maxInclusive) {
		_maxInclusive = maxInclusive;
	}
	
	public void setMinExclusive(String minExclusive) {
		_minExclusive = minExclusive;
	}
	
	public void setMinInclusive(String minInclusive) {
		_minInclusive = minInclusive;
	}
	
	/**
	 * Same restore as setFromData, reading from a Values object instead of an IData cursor. It
	 * does not destroy any cursor.
	 */
	public void setValues(Values val){
		String s = null;
		
		super.setValues(val);

		String[] sa = null;

		sa = (String[])val.get("enumeration");
		if(sa != null)
			_enum = sa;
		
		s = val.getString("duration");
		if(s != null)
			_duration = s;
		
		_minInclusive = val.getString("minInclusive");
		_minExclusive = val.getString("minExclusive");
		_maxInclusive = val.getString("maxInclusive");
		_maxExclusive = val.getString("maxExclusive");
		
		if(_minInclusive != null){
			try{
				_lminInclusive = convertToGClender(_minInclusive);
			}catch(Exception e){
				_lminInclusive = null;
			}
		}
		if(_minExclusive != null){
			try{
				_lminExclusive = convertToGClender(_minExclusive);
			}catch(Exception e){
				_lminExclusive = null;
			}
		}
		if(_maxInclusive != null){
			try{
				_lmaxInclusive = convertToGClender(_maxInclusive);
			}catch(Exception e){
				_lmaxInclusive = null;
			}
		}
		if(_maxExclusive != null){
			try{
				_lmaxExclusive = convertToGClender(_maxExclusive);
			}catch(Exception e){
				_lmaxExclusive = null;
			}
		}
	}
	
	public void setlMaxExclusive(GregorianCalendar lMaxExclusive) {
		_lmaxExclusive = lMaxExclusive;
	}
	
	public void setlMaxInclusive(GregorianCalendar lMaxInclusive) {
		_lmaxInclusive = lMaxInclusive;
	}
	
	public void setlMinExclusive(GregorianCalendar lMinExclusive) {
		_lminExclusive = lMinExclusive;
	}
	
	public void setlMinInclusive(GregorianCalendar lminInclusive) {
		_lminInclusive = lminInclusive;
	}
	
	/**
	 * Checks, in order: base-class rules, enumeration membership, parseability, each bound, then
	 * patterns. Every failure is recorded in the workspace under a DT-TimePeriod code.
	 */
	public boolean validate(String value, Object context){
		// Whitespace handling runs before every other check, so the enumeration comparison and the
		// date parse both see the processed string.
		value = handleWhiteSpace(value, 3);
		boolean valid = true;
		valid = super.validate(value,context);
		if(!valid) return false;
		ValidationWorkspace workspace = (ValidationWorkspace)context;
		// A null context gives false without recording any error.
		if(workspace == null) return false;
		// When an enumeration is set, it decides the result on its own: membership is an exact
		// string match, and the range and pattern checks are skipped.
		if(_enum != null){
			for(int i=0;i<_enum.length;i++){
				if(value.equals(_enum[i])) return valid;
			}
			valid = false;
			workspace.addError("DT-TimePeriod002",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
			return valid;
		}
			
		GregorianCalendar gc;
		try{
			gc = convertToGClender(value);
		}catch(Exception e){
			valid = false;
			workspace.addError("DT-TimePeriod001",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
			return valid;
		}
		// If the bound failed to parse in setFromData or setValues, its calendar is null.
		// Calendar.before(null) is false, so that bound rejects nothing.
		if(_minInclusive != null && gc.before(_lminInclusive)){
			workspace.addError("DT-TimePeriod003",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN, ""));
			valid = false;
		}
		// After each range failure, the workspace may report that it is completed. In that case
		// the result is returned and the remaining checks are skipped.
		if(workspace.isCompleted()) return valid;
		
		if(_minExclusive != null && (gc.before(_lminExclusive) || gc.equals(_lminExclusive))){
			workspace.addError("DT-TimePeriod003",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN, ""));
			valid = false;
		}
		if(workspace.isCompleted()) return valid;
		
		if(_maxInclusive != null && gc.after(_lmaxInclusive)){
			workspace.addError("DT-TimePeriod004",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX, ""));
			valid = false;
		}
		if(workspace.isCompleted()) return valid;
		
		if(_maxExclusive != null && (gc.after(_lmaxExclusive) || gc.equals(_lmaxExclusive))){
			workspace.addError("DT-TimePeriod004",new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX, ""));
			valid = false;
		}
		if(workspace.isCompleted()) return valid;
		// Pattern matching runs last. It can turn a value that passed every bound check into a
		// failure.
		if(!checkPattern(value,workspace)) valid = false;
		return valid;
	}
}
