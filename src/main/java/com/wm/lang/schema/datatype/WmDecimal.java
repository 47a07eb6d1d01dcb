package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * Built-in decimal datatype.
 * <br><b>Facets:</b><ul>
 * <li>precision</li>
 * <li>scale</li>
 * <li>maxInclusive</li>
 * <li>maxExclusive</li>
 * <li>minInclusive</li>
 * <li>minExclusive</li></ul>
 */
public class WmDecimal extends Datatype implements Errors,ValuesCodable {

	// Default min and max values
	/**
	* The default minimum value for decimal datatype
	*/
	private static final String DFLT_MIN = "-99999999999999.9999";
	/**
	* The default maximum value for decimal datatype
	*/
	private static final String DFLT_MAX = "99999999999999.9999";
	/**
	* The default scale value for decimal datatype
	*/
	private static final int DFLT_SCALE = -1;
	/**
	* The default precision value for decimal datatype
	*/
	private static final int DFLT_PRECISION = -1;

	BigDecimal[] _enum; // fixed values.
	int _precision;     // maximum number of digits in the number.
	int _scale;         // Maximum number of digits after the decimal point.
	BigDecimal _maxInclusive;   // maximum value (inclusive)
	BigDecimal _maxExclusive;   // maximum value (exclusive)
	BigDecimal _minInclusive;   // minimum value (inclusive)
	BigDecimal _minExclusive;   // minimum value (exclusive)	
	
	
	/**
	 * Set by setFacets when the corresponding key is present, and never cleared by this class.
	 */
	boolean _foundMinI = false;
	boolean _foundMinE = false;
	boolean _foundMaxI = false;
	boolean _foundMaxE = false;
	
	/**
	* <code>NSRecord</code> to contain metadata for this datatype 
	*/
	private static NSRecord _nsRecord = null;	

	/**
	* WmDecimal constructor
	* Creates an empty instance
	*/
	public WmDecimal() {
		super();
		// -1 marks precision and scale as unset; every check and serializer here tests for > -1.
		_precision = DFLT_PRECISION;
		_scale = DFLT_SCALE;
	}


	/**
	* Converts an array of Strings to an array of BigDecimal.
	*/
	private BigDecimal[] convertToBdArray(String[] s) {
		// A null array yields null. An entry that does not parse becomes a null slot rather than
		// failing the whole conversion.
		if(s == null)
			return null;

		BigDecimal[] bda = new BigDecimal[s.length];
		for(int i=0; i<s.length ;i++) {
			try {
				bda[i] = new BigDecimal(s[i]);
			} catch(NumberFormatException e) {
				// leave the entry null
			}
		}

		return bda;
	}

	/**
	* Converts an array of BigDecimals to an array of Strings.
	*/
	private String[] convertToStringArray(BigDecimal[] bda) {
		if(bda == null)
			return null;

		String[] s = new String[bda.length];
		for(int i=0; i<s.length; i++) {
			// Every entry must be non-null; a null slot throws NullPointerException here.
			s[i] = bda[i].toString();
		}

		return s;
	}
	
	/**
	* For this type, equivalence is based on whether the values are equal. Everything else can
	* be ignored. 
	*/
	public boolean equals(String value1, String value2){
		// Null on either side gives false, even when both are null. An unparsable string throws
		// NumberFormatException.
		if(value1 == null || value2 == null){
			return false;
		}
		BigDecimal value1BD = new BigDecimal(value1);
		BigDecimal value2BD = new BigDecimal(value2);
		// compareTo ignores scale, so "1.0" equals "1.00".
		if(value1BD.compareTo(value2BD) == 0){
			return true;
		}else{
			return false;
		}
	}
	
	
 	 /**
	 * Gets the string representation of this instance as an IData
	 * @return String representation as an IData
	 */
	public IData getAsData() {
		// Unset bounds, and a precision or scale of -1, map to null entries.
		Object[][] oo = new Object[][] {
			{"enumeration", convertToStringArray(_enum)},
			{"minInclusive", (_minInclusive != null ? _minInclusive.toString() : null)},
			{"minExclusive", (_minExclusive != null ? _minExclusive.toString() : null)},
			{"maxInclusive", (_maxInclusive != null ? _maxInclusive.toString() : null)},
			{"maxExclusive", (_maxExclusive != null ? _maxExclusive.toString() : null)},
			{"precision", (_precision > -1 ? Integer.toString(_precision) : null)},
			{"scale", (_scale > -1 ? Integer.toString(_scale) : null)},
		};

		// This class's facets are merged into the superclass's IData, which is what is returned.
		IData output = super.getAsData();
		IData merge = IDataFactory.create(oo);
		IDataUtil.merge(merge, output);
		return output;
	}

	/**
	 * Get a count of how many digits are in the BigDecimal value.
	 */
	private int getDigitCount(BigDecimal bd) {
		// Counts the digits in bd.toString(), minus the zeros at the end of the fraction; the sign
		// and the point are not digits. Example: "-12.300" has 5 digits and 2 trailing fractional
		// zeros, giving 3. In "1.020" the non-zero 2 resets the zero run, giving 4 - 1 = 3.
		// Leading zeros count, so "0.05" gives 3.
		String num = bd.toString();
		boolean foundPoint = false;
		int digitCount = 0;
		int zeroCount = 0;
		for(int i=0, len=num.length(); i<len ;i++) {
			char chr = num.charAt(i);
			if(Character.isDigit(chr)) {
				digitCount++;
				if(foundPoint) {
					// keep track of the number of zeros to the right
					// of the decimal point
					if(chr == '0')
						zeroCount++;
					else
						zeroCount = 0;
				}
			} else if(chr == '.') {
				foundPoint = true;
			}
		}

		// Take away the number of zeros to the right of the decimal point
		return digitCount - zeroCount;
	}

	/**
	 * Gets the enumeration
	 */
	public BigDecimal[] getEnumeration() {
		return _enum;
	}

	/**
	 * Gets the facets for the WmDecimal
	 */
	public IData getFacets() {
		IData val = super.getFacets();
		IDataCursor ic = val.getCursor();
		// enumeration is always inserted, as null when unset; the other facets are inserted only
		// when set.
		ic.insertAfter("enumeration", convertToStringArray(_enum));
		if(_minInclusive != null) ic.insertAfter("minInclusive", _minInclusive.toString());
		if(_minExclusive != null) ic.insertAfter("minExclusive", _minExclusive.toString());
		if(_maxInclusive != null) ic.insertAfter("maxInclusive", _maxInclusive.toString());
		if(_maxExclusive != null) ic.insertAfter("maxExclusive", _maxExclusive.toString());
		if(_precision > -1) ic.insertAfter("precision", Integer.toString(_precision));
		if(_scale > -1) ic.insertAfter("scale", Integer.toString(_scale));
		ic.destroy();
		return val;
	}

	/**
	 * Retrieve the record containing metadata about the facets of this datatype
	 * @return <code>NSRecord</code> containing metadata
	 */
	public NSRecord getFacetsMetadata(){
	
		// Built on first call and then shared by all instances through the static field.
		synchronized (WmDecimal.class) {
		if ( _nsRecord == null ){
		
			NSField nsf;
		
			_nsRecord = new NSRecord((Namespace)null);
			
			nsf = new NSField((Namespace)null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);
			
			nsf = new NSField((Namespace)null, "minInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			
			nsf = new NSField((Namespace)null, "minExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);	
			
			nsf = new NSField((Namespace)null, "maxInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
			
			nsf = new NSField((Namespace)null, "maxExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);
				
			nsf = new NSField((Namespace)null, "precision", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);

			nsf = new NSField((Namespace)null, "scale", NSField.FIELD_STRING, NSField.DIM_SCALAR);
			_nsRecord.addField(nsf);						
						
			// Add the properties from our superclass		
			nsf = new NSField((Namespace)null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
			_nsRecord.addField(nsf);


		}
		return _nsRecord;
		}
	}
				
	public BigDecimal getMaxExclusive() {
		return _maxExclusive;
	}

	public BigDecimal getMaxInclusive() {
		return _maxInclusive;
	}

	public BigDecimal getMinExclusive() {
		return _minExclusive;
	}

	public BigDecimal getMinInclusive() {
		return _minInclusive;
	}

	public int getPrecision() {
	   return _precision;
	}

	public int getScale() {
	   return _scale;
	}

	/**
	* Get a Values instance containing the properties of this instance
	* If any property is null, it is removed from the values.
	*/
	public Values getValues() {

		// Add the datatype properties from this class
		Object[][] oo = new Object[][] {
			{"enumeration", convertToStringArray(_enum)},
			{"minInclusive", (_minInclusive != null ? _minInclusive.toString() : null)},
			{"minExclusive", (_minExclusive != null ? _minExclusive.toString() : null)},
			{"maxInclusive", (_maxInclusive != null ? _maxInclusive.toString() : null)},
			{"maxExclusive", (_maxExclusive != null ? _maxExclusive.toString() : null)},
			{"precision", (_precision > -1 ? Integer.toString(_precision) : null)},
			{"scale", (_scale > -1 ? Integer.toString(_scale) : null)},
		};

		return super.getValues().copyFrom(new Values(oo));
	}

	/**
	* Get a Values instance containing the properties of this instance
	* If any property is null, it is removed from the values.
	* In addition, any properties from the build-in datatypes that are
	* hidden, should be removed.
	*/
	public Values getView() {

		// Add the datatype properties from this class
		Object[][] oo = new Object[][] {
			{"enumeration", convertToStringArray(_enum)},
			{"minInclusive", (_minInclusive != null ? _minInclusive.toString() : null)},
			{"minExclusive", (_minExclusive != null ? _minExclusive.toString() : null)},
			{"maxInclusive", (_maxInclusive != null ? _maxInclusive.toString() : null)},
			{"maxExclusive", (_maxExclusive != null ? _maxExclusive.toString() : null)},
			{"precision", (_precision > -1 ? Integer.toString(_precision) : null)},
			{"scale", (_scale > -1 ? Integer.toString(_scale) : null)},
		};

		// We know the properties of the builtin type don't need to be removed in this case

		// Merge in the properties of our super class.
		// The superclass will remove any properties from the datatypes
		// that are not meant to be exposed and will add its own properties.
		return super.getView().copyFrom(new Values(oo));
	}

	/**
	 * Migrates old-style builtin values to new ones. Modify
	 * an IData passed into setFromData().
	 */
	private static final void migrate(IData values) {
		IDataCursor cursor = values.getCursor();

		// First handle the case where old datatypes have old properties
		String[] enums = (String[]) IDataUtil.get(cursor, "enum");
		// Old keys are copied, not removed. Each new key receives its old key's value even when
		// that old key is absent.
		IDataUtil.put(cursor, "enumeration", enums);

		// The old maximum and minimum become the inclusive bounds
		String value = IDataUtil.getString(cursor, "maximum");
		IDataUtil.put(cursor, "maxInclusive", value);

		value = IDataUtil.getString(cursor, "minimum");
		IDataUtil.put(cursor, "minInclusive", value);

		cursor.destroy();
	}

	/**
	 * Migrates old-style builtin values to new ones. Modify
	 * a Values passed into setValues().
	 */
	private static final void migrate(Values values) {

		// First handle the case where old datatypes have old properties
		String[] enums = values.getStringArray("enum");
		values.put("enumeration", enums);

		String value = values.getString("maximum");
		values.put("maxInclusive", value);

		value = values.getString("minimum");
		values.put("minInclusive", value);

	}

	/**
	 * Sets the enumeration
	 */
	public void setEnumeration(BigDecimal[] sa) {
		_enum = sa;
	}

	/**
	* Sets all the facets, verifying the values
	* Aggregates errors for reporting
	*/
	public void setFacets(IData data, Locale loc) throws NSException {

		int i = 0;
	
		// local variables to store potential new values.
		// Only make this instance's variables point to these if there are no errors.
		
		BigDecimal cMinInclusive = null;
		BigDecimal cMinExclusive = null;
		BigDecimal cMaxInclusive = null;
		BigDecimal cMaxExclusive = null;
		int        cLen          = -1;
		int        cPrecision    = -1;
		int        cScale        = -1;
		
		// Temp holding place for individual values from the IData support arrays
		String     minI 		 = null;
		String     minE		     = null;
		String     maxI          = null;
		String     maxE          = null;
		String     s             = null;
		BigDecimal[] cEnum		 = null;
		
		Vector errors = new Vector();
		Pattern[] cPatterns = null;
		
		// Initialize fields for our parent
		super.setFacets(data, loc);
			
		// Reached only if the superclass accepted its facets. An absent precision or scale reads
		// as -1, meaning unset.
		IDataCursor ic = data.getCursor();
		cPrecision = IDataUtil.getInt(ic, "precision", -1 );
		cScale     = IDataUtil.getInt(ic, "scale", -1 );
	
		// Convert all values to BigDecimal. If any of them can't be converted, add a generic
		// error.  We'll validate their content later.
		minI = IDataUtil.getString(ic, "minInclusive");
		minE = IDataUtil.getString(ic, "minExclusive");
		maxI = IDataUtil.getString(ic, "maxInclusive");
		maxE = IDataUtil.getString(ic, "maxExclusive");
	
		// An inclusive minimum takes precedence. When it is present, minE is never parsed or kept,
		// and supplying both is reported as an error.
		if ( minI != null ){
			_foundMinI = true;
			try {
				cMinInclusive = new BigDecimal(minI);
			} catch ( NumberFormatException nfe ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.INVALID_MIN_I, 
						  ""));
			}
			
			if ( minE != null ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, 
						  ""));				
			}
			
		} else { 
			try {
				if ( minE != null ){
					_foundMinE = true;
					 cMinExclusive = new BigDecimal(minE);
				}
			} catch ( NumberFormatException nfe ){
			   errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.INVALID_MIN_E, 
						  ""));				  
			}
		}
	
		// Handle max values	  
		if ( maxI != null ){
			// Same precedence as for the minimum: maxE is ignored when maxI is present, and both
			// together are an error.
			_foundMaxI = true;
			try {
				cMaxInclusive = new BigDecimal(maxI);
			} catch ( NumberFormatException nfe ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.INVALID_MAX_I, 
						  ""));
			}
				
			if ( maxE != null ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, 
						  ""));			
			}
		} else { 
			try {
				if ( maxE != null ){
					_foundMaxE = true;
					cMaxExclusive = new BigDecimal(maxE);
				}
			} catch ( NumberFormatException nfe ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.INVALID_MAX_E, 
						  ""));
			}
		}
		
		// Check that min and max values are not conflicting
		if ( cMaxInclusive != null ) {
			// Ordering checks run only on bounds that parsed. Only a strictly smaller maximum is
			// an error, so equal bounds pass even when one side is exclusive.
			if ( cMinInclusive != null && cMaxInclusive.compareTo(cMinInclusive) < 0 ){
			 errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.MAXI_LESS_THAN_MINI, 
						  ""));			
			}
			if ( cMinExclusive != null && cMaxInclusive.compareTo(cMinExclusive) < 0 ){
			    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.MAXI_LESS_THAN_MINE, 
						  ""));  			
			}
		}
		if ( cMaxExclusive != null ) {
			if ( cMinInclusive != null && cMaxExclusive.compareTo(cMinInclusive) < 0 ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.MAXE_LESS_THAN_MINI, 
						  ""));				
			}
			if ( cMinExclusive != null && cMaxExclusive.compareTo(cMinExclusive) < 0 ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.MAXE_LESS_THAN_MINE, 
						  ""));		
			}
		}
		
		// Check if min and max values exceed defined scale
		if ( cScale > -1 ) {
			// A bound whose scale() exceeds the scale facet is an error, trailing zeros included.
			// With scale 2, "10.500" is rejected.
			if ( cMinInclusive != null && cMinInclusive.scale() > cScale ){
			 	errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_SCALE_MIN_I, 
						  ""));			
			}
			if ( cMinExclusive != null && cMinExclusive.scale() > cScale ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_SCALE_MIN_E, 
						  ""));			
			}
			if ( cMaxInclusive != null && cMaxInclusive.scale() > cScale ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_SCALE_MAX_I, 
						  ""));		
			}
			if ( cMaxExclusive != null && cMaxExclusive.scale() > cScale ){
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_SCALE_MAX_E, 
						  ""));	
			}
			
			// Check that the bounds can take the given scale
			try {
				// The rescaled values are discarded. setScale without a rounding mode throws
				// ArithmeticException when digits would be lost, and that becomes INVALID_SCALE.
				// The first throw skips the remaining bounds.
				if ( cMinInclusive != null ) cMinInclusive.setScale(cScale);
				if ( cMinExclusive != null ) cMinExclusive.setScale(cScale);
				if ( cMaxInclusive != null ) cMaxInclusive.setScale(cScale);
				if ( cMaxExclusive != null ) cMaxExclusive.setScale(cScale);
			} catch (ArithmeticException ne) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
					  DatatypeMessageBundle.INVALID_SCALE, 
					  ""));
			} catch (IllegalArgumentException e) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
					  DatatypeMessageBundle.INVALID_SCALE,
					  "")); 
			}
			
		}
		
		// Check if min and max values exceed defined precision
		if ( cPrecision > -1 ) {
			// Precision uses getDigitCount, so trailing fractional zeros on a bound do not count
			// against it.
			if ( cMaxInclusive != null && getDigitCount(cMaxInclusive) > cPrecision){
			 	errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_PRECISION_MAX_I, 
						  ""));			
			}
			if( cMinInclusive != null && getDigitCount(cMinInclusive) > cPrecision) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_PRECISION_MIN_I, 
						  ""));		
			}
			if ( cMaxExclusive != null && getDigitCount(cMaxExclusive) > cPrecision ){
			 	errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_PRECISION_MAX_E, 
						  ""));			
			}
			if( cMinExclusive != null && getDigitCount(cMinExclusive) > cPrecision) {
				errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.EXCEEDS_PRECISION_MIN_E, 
						  ""));		
			}						
		}
		
		// Compile regular expression patterns
		String[] cStrPatterns = (String[]) IDataUtil.get(ic, "pattern");
		if ( cStrPatterns != null ){
			cPatterns = new Pattern[cStrPatterns.length];
			for ( int j = 0; j < cStrPatterns.length; j++ ){
				// Empty pattern strings are skipped and leave a null slot in cPatterns.
				if ( cStrPatterns[j].length() > 0 ){			
					try { 
						// _compiler is used under its own lock, so concurrent callers compile one
						// pattern at a time.
						synchronized (_compiler) {
							cPatterns[j] = _compiler.compile(cStrPatterns[j]);
						}
					} catch (MalformedPatternException mpe){
						errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
							  DatatypeMessageBundle.INVALID_REGEX, 
							  "", cStrPatterns[j]));					
					}
				}
			 }
		}
		
		// Now check the enumerated values. First convert them to BigDecimal so we can do a numberic comparison
		// with minima and maxima, etc. Pattern matching will be done by using the original String values
		String[] enumAsString = (String[]) IDataUtil.get(ic, "enumeration");
		// Each enumerated value must parse and satisfy every new bound, the scale, the precision
		// and the new patterns. The pattern test uses the original string. Each bad value adds its
		// own INVALID_ENUM message carrying that string.
		if ( enumAsString != null ){
			cLen = enumAsString.length;
			for ( i = 0; i < cLen; i++ ){
				s = enumAsString[i];
				try {
					BigDecimal bd = new BigDecimal(s);
					if ( (cMinInclusive != null && bd.compareTo(cMinInclusive) < 0 )  ||
						 (cMinExclusive != null && bd.compareTo(cMinExclusive) <= 0 ) ||
						 (cMaxInclusive != null && bd.compareTo(cMaxInclusive) > 0)   ||
						 (cMaxExclusive != null && bd.compareTo(cMaxExclusive) >= 0 ) ||
						 (cScale > -1 && bd.scale() > cScale ) ||
						 (cPrecision > -1 && getDigitCount(bd) > cPrecision ) ||
						 ! Datatype.checkEnumPattern(s, cPatterns) ) {
						 	errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
								DatatypeMessageBundle.INVALID_ENUM, 
								"", s));	
					}
				} catch ( NumberFormatException nfe ){
					errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
								DatatypeMessageBundle.INVALID_ENUM, 
								"", s));	
				}
			}			
		}
			
		ic.destroy();

		// Facets are committed only when no error was collected, so a failed call leaves the
		// previous bounds, precision, scale, enumeration and patterns in place. The _found flags
		// are not covered by this; they were set as soon as their key was present.
		if ( errors.size() == 0 ){
			// Every enumerated string parsed above, so the converted array has no null entries
			// here.
			_enum = convertToBdArray(enumAsString);			
			_minInclusive = cMinInclusive;
			_maxInclusive = cMaxInclusive;
			_minExclusive = cMinExclusive;
			_maxExclusive = cMaxExclusive;
			_precision = cPrecision;
			_scale = cScale;
			_strPatterns = cStrPatterns;
			_patterns = cPatterns;		
		} else {
			// there were errors, throw an exception
			Datatype.throwNSException(errors, loc);
		} 	
	}

	/**
	 * Set the values from the given IData. The format of the IData is expected
	 * to be the same as that returned by return by getAsData(). The IData may also contain
	 * values in the previous format.
	 * @param value IData containing values
	 */
	public void setFromData(IData value) {

		IDataCursor cursor = value.getCursor();
		// The presence of any one old key triggers migration. Each new key is then overwritten
		// with its old counterpart's value, absent ones included.
		if(IDataUtil.get(cursor, "enum") != null || IDataUtil.get(cursor, "maximum") != null
			|| IDataUtil.get(cursor, "minimum") != null) {
			// the input data has the old properties;
			// convert to the current format
			migrate(value);
		}
		// Migration runs before super.setFromData so the superclass reads the already-converted
		// IData.
		super.setFromData(value);

		// Set values for the new properties

		if(cursor.first("enumeration")) {
			// Enumeration entries that do not parse become null slots.
			_enum = convertToBdArray(IDataUtil.getStringArray(cursor));
		}
		// An absent bound key leaves the current field unchanged, unlike precision and scale
		// below, which reset to -1. A bound that does not parse throws NumberFormatException. None
		// of the consistency checks from setFacets run here.
		if(cursor.first("minInclusive")) {
			_minInclusive = new BigDecimal(IDataUtil.getString(cursor));
		}
		if(cursor.first("minExclusive")) {
			_minExclusive = new BigDecimal(IDataUtil.getString(cursor));
		}
		if(cursor.first("maxInclusive")) {
			_maxInclusive = new BigDecimal(IDataUtil.getString(cursor));
		}
		if(cursor.first("maxExclusive")) {
			_maxExclusive = new BigDecimal(IDataUtil.getString(cursor));
		}

		_precision = IDataUtil.getInt(cursor, "precision", -1);
		_scale = IDataUtil.getInt(cursor, "scale", -1);
		cursor.destroy();
	}

	public void setMaxExclusive(BigDecimal maxExc) {
		_maxExclusive = maxExc ;
	}

	public void setMaxInclusive(BigDecimal maxInc) {
		_maxInclusive = maxInc;
	}

	public void setMinExclusive(BigDecimal minExc) {
		_minExclusive = minExc;
	}

	public void setMinInclusive(BigDecimal minInc) {
		_minInclusive = minInc;
	}

	public void setPrecision(int prec) {
		_precision = prec;
	}

	public void setScale(int scale) {
		_scale = scale;
	}

	/**
	* Set values using a Values instace.
	* @param value Values instance containing the value to set.
	*/
	public void setValues (Values value) {
		
		String s = null;		
		// As in setFromData, any old key triggers migration of all three.
		if(value.get("enum") != null || value.get("maximum") != null
			|| value.get("minimum") != null) {
			// the input data has the old properties;
			// convert to the current format
			migrate(value);
		}
  	
		// Migration runs before super.setValues so the superclass sees the converted Values.
		super.setValues(value);
		String[] sa = (String[])value.get("enumeration");	
		if ( sa != null ) {
			_enum = convertToBdArray(sa);
		}
		// Absent bounds keep their current value, while precision and scale reset to -1 below. An
		// unparsable bound throws NumberFormatException.
		s = value.getString("minInclusive");
		if(s != null) {
		   _minInclusive = new BigDecimal(s);
		}
		s = value.getString("minExclusive");
		if(s != null) {
			_minExclusive = new BigDecimal(s);
		}
		s = value.getString("maxInclusive");
		if(s != null) {
			_maxInclusive = new BigDecimal(s);
		}
		s = value.getString("maxExclusive");
		if(s != null) {
			_maxExclusive = new BigDecimal(s);
		}

		_precision = value.getInt("precision", -1);
		_scale = value.getInt("scale", -1);
	}

	public boolean validate(String value, Object context) 
	{
		boolean ret = true;
		// Whitespace is processed before any check, so enumeration matching, parsing and pattern
		// matching all see the processed string.
		value = Datatype.handleWhiteSpace(value, 3);
		boolean valid = true;
		valid = super.validate(value, context);
		if(! valid)
			return false;
		ret = super.validate(value, context);
		if(!ret) {
			return false; // value does not match simpleType error
		}		
		
		ValidationWorkspace workspace = (ValidationWorkspace)context;
		// A null context returns false without recording any error.
		if (workspace == null)
		{
			return false;
		}
		
		// When an enumeration is set, it alone decides the result.
		if (_enum != null)
		{
			int s;
			
			for (s = 0; s < _enum.length; s++)
			{
				// Enumeration matching compares strings against each BigDecimal's toString(), not
				// numeric values. With an enumerated 1.50 the input "1.5" does not match, although
				// equals(String,String) would call them equal. A match returns at once and skips
				// the bounds, precision, scale and pattern checks.
				if (value.equals(_enum[s].toString()))
				{
					return ret;
				}
			}
				
			// Also reached when _enum is empty, so an empty enumeration rejects every value.
			if (s == _enum.length)
			{
				workspace.addError("DT-Decimal001", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.NO_MATCH_CHOICE, 
						  ""));
				ret = false;
			}
			return ret;
		}

		BigDecimal bdValue;
		try {
			// Any parse failure, not only NumberFormatException, is reported as DT-Decimal002.
			bdValue = new BigDecimal(value);
		} catch (Exception e) {
			workspace.addError("DT-Decimal002", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.INVALID_VALUE, 
						  ""));
			ret = false;
			return ret;
		}

		// Checks run in a fixed order and stop at the first failure, so at most one error is added
		// per call. Inclusive and exclusive minima share DT-Decimal003, and maxima share
		// DT-Decimal004.
		if (_minInclusive != null)
		{
			if (bdValue.compareTo(_minInclusive) < 0)
			{
				workspace.addError("DT-Decimal003", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.LESS_THAN_MIN, 
						  ""));
				ret = false;
				return ret;
			}
		}
		if (_minExclusive != null)
		{
			if (bdValue.compareTo(_minExclusive) <= 0)
			{
				workspace.addError("DT-Decimal003", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.LESS_THAN_MIN, 
						  ""));
				ret = false;
				return ret;
			}
		}
		if (_maxInclusive != null)
		{
			if (bdValue.compareTo(_maxInclusive) > 0)
			{
				workspace.addError("DT-Decimal004", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.GREATER_THAN_MAX, 
						  ""));
				ret = false;
				return ret;
			}
		}
		if ( _maxExclusive != null) {
			if (bdValue.compareTo(_maxExclusive) >= 0)
			{
				workspace.addError("DT-Decimal004", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.GREATER_THAN_MAX, 
						  ""));
				ret = false;
				return ret;
			}	
		}
		
		if (_precision > -1)
		{
			if (getDigitCount(bdValue) > _precision)
			{
				workspace.addError("DT-Decimal005", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.VALUE_EXCEED_PRECISION, 
						  ""));
				ret = false;
				return ret;
			}
		}

		if (_scale > -1)
		{
			// Unlike the precision count, scale() includes trailing zeros. With a scale facet of
			// 2, "1.500" (scale 3) is rejected even though its digit count is only 2.
			if (bdValue.scale() > _scale)
			{
				workspace.addError("DT-Decimal006", new LocalizedMessage(DatatypeMessageBundle.class, 
						  DatatypeMessageBundle.VALUE_EXCEED_SCALE, 
						  ""));
				ret = false;
				return ret;
			}
		}
		
		// Patterns are matched against the processed string, not the parsed number.
		if ( ! checkPattern(value, workspace)){
			// No message added, as checkPatterns has already done that for us
			ret = false;
			return ret;
		}

		return ret;
	}
}
