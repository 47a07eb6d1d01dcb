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

public class WmTimeDuration extends Datatype implements
                                           Errors,
                                           ValuesCodable
{
	/**
	 * Fixed-length units in seconds: a 365-day year is 31,536,000, a 30-day month 2,592,000, a day
	 * 86,400 and an hour 3,600.
	 */
	private static final long secOfyear = (long)(3600*24*365);
    private static final long secOfMon = (long)(3600*24*30);
    private static final long secOfDay = (long)(3600*24);
    private static final long secOfHour = (long)(3600);
    

	String[] _enum;                 
    double _minInclusive;                 
    double _minExclusive;                 
    double _maxInclusive;                 
    double _maxExclusive;                 
    
    String _sminInclusive;                 
    String _sminExclusive;
    String _smaxInclusive;
    String _smaxExclusive;
    

    boolean _initialized = false;

    boolean _foundMinI = false, _foundMinE = false;
    boolean _foundMaxI = false, _foundMaxE = false;

    private static NSRecord _nsRecord = null;


    /**
    convert duration string array to seconds array.
    @param isoArray ISO8601 duration string array
    @return seconds array
    */
    final static double[] convertToSecondsArray(String[] isoArray) {
        // Returns null for a null array. An entry that fails to convert is not reported; it stays
        // 0.0 in the result, so the output always has the same length as the input.
        double[] seca = null;
        if(isoArray == null) return null;
        
        seca = new double[isoArray.length];
        for (int index = 0; index < isoArray.length; ++index) {
            try {
                seca[index] =  Datatype.convertToSeconds(isoArray[index]);
            }
            catch (NSException e) {
            }
        }
        return seca;
    }



    /**
    make sure duration string is same.
    @param s1 ISO8601 duration string.
    @param s2 ISO8601 duration string.
    @return true if two strings represent a same duration, otherwise false
    */
    public boolean equals(String s1, String s2) {
        // A null on either side is never equal, not even null against null.
        if(s1 == null || s2 == null) return false;
        try {
            // Both strings are compared in seconds with exact double equality. A parse failure on
            // either side returns false instead of throwing.
            double b1 =  Datatype.convertToSeconds(s1);
            double b2 =  Datatype.convertToSeconds(s2);
            if(b1 == b2) return true;
            else return false;
        }
        catch(NSException nse) {
            return false;
        }
    }

    /**
     * Returns this object as a data.
     */
    public IData getAsData()
    {
        Object[][] o = {
            {"enumeration", _enum},
            {"foundMinI", new Boolean(_foundMinI).toString()},
            {"foundMinE", new Boolean(_foundMinE).toString()},
            {"foundMaxI", new Boolean(_foundMaxI).toString()},
            {"foundMaxE", new Boolean(_foundMaxE).toString()},
            {"initialized", new Boolean(_initialized).toString()},
            {"minInclusive", _initialized && _foundMinI? _sminInclusive: null},
            {"minExclusive", _initialized && _foundMinE? _sminExclusive: null},
            {"maxInclusive", _initialized && _foundMaxI? _smaxInclusive: null},
            {"maxExclusive", _initialized && _foundMaxE? _smaxExclusive: null}
        };
        
        IData data = super.getAsData();
        IDataUtil.merge(IDataFactory.create(o), data);
        return data;
    }
    
/**
    returns the enumerated values.
    @return the enumeration values. Returns null if it is not set.
*/
public String[] getEnumeration() {
    return _enum;
}

/**
 * Gets the valid range of values and states of this Datatype. In addition to
 * the values inherited from {@link Datatype#getFacets()},
 * it adds the following values to the returned IData:
 *
 * <pre><code>
 *   Key             Type        Required Description
 *   -----------------------------------------------------------
 *   enumeration     String[]    no       List of acceptable values
 *     minInclusive    String      no       Minimum value (no greater than)
 *    minExclusive    String      no       Minimum value (greater than)
 *    maxInclusive    String      no       Maximum value (no less than)
 *    maxExclusive    String      no       Maximum value (less than)
 *  </code></pre>
 *
 * @return    An IData containing the valid range of values and states. Returns an
 *             empty IData if none are specified.
 */
public IData getFacets()
{
    Object[][] o = {
        {"enumeration", _enum},
        {"minInclusive", _initialized && _foundMinI? _sminInclusive: null},
        {"minExclusive", _initialized && _foundMinE? _sminExclusive: null},
        {"maxInclusive", _initialized && _foundMaxI? _smaxInclusive: null},
        {"maxExclusive", _initialized && _foundMaxE? _smaxExclusive: null}
    };

    IData val = super.getFacets();
    IDataUtil.merge(IDataFactory.create(o), val);
    return val;
}

    /**
     * Get the metadata which indicates the facets supported by this datatype.
     *
     * @return the metadata record
     */
    public NSRecord getFacetsMetadata() {
         // The metadata record is built once on first use and then shared by every instance
         // through the static field.
         synchronized (WmTimeDuration.class) {
         if (_nsRecord == null) {
           String [] tf = {"true", "false"};

             _nsRecord = new NSRecord(null);
             NSField nsf = null;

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

             nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
             _nsRecord.addField(nsf);
         }
         return _nsRecord;
         }
     }
    /**
returns the maxExclusive value in seconds.
*/
    public double getMaxExclusive() {
        return _maxExclusive;
    }
    /**
returns the maxInclusive value in seconds.
*/
    public double getMaxInclusive() {
        return _maxInclusive;
    }
    /**
returns the minExclusive value in seconds.
*/
    public double getMinExclusive() {
        return _minExclusive;
    }
    /**
returns the minInclusive value in seconds.
*/
    public double getMinInclusive() {
        return _minInclusive;
    }

     /**
      * Get the content of this object in a <code>Values</code> object.
      * <P>Those properties that are accessible via this object but not part
      * of the <code>Values</code> that is set as argument of <code>setValues()</code>
      * are not included in the <code>Values</code> returned. Hence, the
      * <code>Values</code> returned reflect the object's state but do not
      * necessarily contain all the values of its fields. If a specific property
      * is not set, its value is the default value.</P>
      *
      * @return the object's state in a <code>Values</code>
      *
    * @see getView
      */
    public Values getValues()
    {
        Object[][] o = {
            {"enumeration", _enum},
            {"foundMinI", new Boolean(_foundMinI).toString()},
            {"foundMinE", new Boolean(_foundMinE).toString()},
            {"foundMaxI", new Boolean(_foundMaxI).toString()},
            {"foundMaxE", new Boolean(_foundMaxE).toString()},
            {"initialized", new Boolean(_initialized).toString()},
            {"minInclusive", _initialized && _foundMinI? _sminInclusive: null},
            {"minExclusive", _initialized && _foundMinE? _sminExclusive: null},
            {"maxInclusive", _initialized && _foundMaxI? _smaxInclusive: null},
            {"maxExclusive", _initialized && _foundMaxE? _smaxExclusive: null}
        };
    
        return super.getValues().copyFrom(new Values(o));
    }
    /**
returns a Values object that has all the members that is present
to represent an object. 
@return a Values object.
*/
public Values getView()
    {
        Object[][] o = {
            {"enumeration", _enum},
            {"foundMinI", new Boolean(_foundMinI).toString()},
            {"foundMinE", new Boolean(_foundMinE).toString()},
            {"foundMaxI", new Boolean(_foundMaxI).toString()},
            {"foundMaxE", new Boolean(_foundMaxE).toString()},
            {"initialized", new Boolean(_initialized).toString()},
            {"minInclusive", _initialized && _foundMinI? _sminInclusive: null},
            {"minExclusive", _initialized && _foundMinE? _sminExclusive: null},
            {"maxInclusive", _initialized && _foundMaxI? _smaxInclusive: null},
            {"maxExclusive", _initialized && _foundMaxE? _smaxExclusive: null}
        };

        return super.getView().copyFrom(new Values(o));
    }

    /**
     * Demo run: sets maxInclusive to P1Y and validates P2Y against it, printing any NSException
     * thrown while facets are set.
     */
    public static void main(String[] args) {
    WmTimeDuration wr = new WmTimeDuration();
        Object[][] o = {
        {"duration", "P0Y1M"},
        {"period", "P0Y2M"},
        {"minInclusive", null},
        {"minExclusive", null},
        {"maxInclusive", "P1Y"},
        {"maxExclusive", null}
    };

    Values val = new Values(o);
    try{
        wr.setFacets(val);
        dummyWorkSpace context = new dummyWorkSpace();
        wr.validate("P2Y", context);
    }catch(NSException e){
        e.printStackTrace();
    }
    
}
    /**
set the enumeration.
@param sa the enumeration.
*/
public void setEnumeration(String[] sa) {
    _enum=sa;
}

/**
 * Sets the valid range of values and states of this Datatype from an IData.
 * In addition to the values inherited from
 * {@link Datatype#setFacets(IData,Locale)}, it
 * reads the following values to the Datatype:
 *
 * <pre><code>
 *   Key             Type        Required        Description
 *   -----------------------------------------------------------
 *   enumeration     String[]    no                List of acceptable values
 *     minInclusive    String      no              Minimum value (no greater than)
 *    minExclusive    String      no              Minimum value (greater than)
 *    maxInclusive    String      no              Maximum value (no less than)
 *    maxExclusive    String      no              Maximum value (less than)
 *  </code></pre>
 *
 *  @param facets An IData object containing the valid range of values and
 *  states.
 */
public void setFacets(IData facets, Locale loc) throws NSException
{
        // Defaults apply only while the matching found flag is false. The comparisons below are
        // guarded by those flags, so the defaults never take part in them.
        double maxInclusive = Double.MAX_VALUE;
        double maxExclusive = Double.MAX_VALUE;
        double minInclusive = Double.MIN_VALUE;
        double minExclusive = Double.MIN_VALUE;
        Pattern[] patterns = null;
        boolean foundMinI = false, foundMaxI = false,
        foundMinE = false, foundMaxE = false;
    Vector errors = new Vector();
    double value = Double.MIN_VALUE;
        
        super.setFacets(facets, loc);

    _initialized = true;

    // The cursor is destroyed once all keys are read; the reads below are the only use of it.
    IDataCursor ic = facets.getCursor();

        String minI = IDataUtil.getString(ic, "minInclusive");
        String minE = IDataUtil.getString(ic, "minExclusive");
        String maxI = IDataUtil.getString(ic, "maxInclusive");
        String maxE = IDataUtil.getString(ic, "maxExclusive");
     
    // minInclusive and minExclusive are mutually exclusive. If both are given, minInclusive is
    // parsed and kept, minExclusive is never parsed, and foundMinE stays false.
    if (minI != null) {
        foundMinI = true;
        try {
                minInclusive =  Datatype.convertToSeconds(minI);
        }
        catch(NSException e) {
            errors.addElement(e.toString());
        }

        if (minE != null) {
                errors.addElement(
                new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, "")
                 );
            }
    }
    else {
        try {
            if (minE != null) {
                foundMinE = true;
                minExclusive =  Datatype.convertToSeconds(minE);
            }
        }
        catch(NSException e) {
            errors.addElement(e.toString());
        }
    }
    // Same rule for the upper bound: maxInclusive wins and maxExclusive is only reported as a
    // conflict.
    if (maxI != null) {
        foundMaxI = true;
        try {
            maxInclusive = Datatype.convertToSeconds(maxI);
        }
        catch (NSException e) {
            errors.addElement(e.toString());
        }

        if (maxE != null) {
                errors.addElement(new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, ""));
        }
    }   
    else {
        try {
            if (maxE != null) {
                foundMaxE = true;
                maxExclusive =  Datatype.convertToSeconds(maxE);
            }
        }
        catch (NSException e) {
            errors.addElement(e.toString()); 
        }
    }
    // Only a strictly smaller maximum is reported, so an equal minimum and maximum pass this
    // check.
    if (foundMaxI) {
        if (foundMinI && maxInclusive<minInclusive) {
                errors.addElement(new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
            }

            if (foundMinE && maxInclusive<minExclusive) {
                errors.addElement(new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
            
        }
    }   
    
    if (foundMaxE) {
        if (foundMinI && maxExclusive<minInclusive) {
                errors.addElement(new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
            }   
    
            if (foundMinE && maxExclusive<minExclusive) {
                errors.addElement(new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
            }   
    }

    // The enumeration is validated against the bounds parsed above, so the bounds must be read
    // first.
    String[] ss = (String[]) IDataUtil.get(ic, "enumeration");
    
    //compile the patterns used to check the enumeration
    String[] strPatterns = (String[])IDataUtil.get(ic, "pattern");
    if (strPatterns != null) {
        patterns = new Pattern[strPatterns.length];
        for (int i=0; i<strPatterns.length; i++) {
            // Empty pattern strings are skipped and leave a null slot in the array, which is
            // passed on to checkEnumPattern and later stored in _patterns.
            if (strPatterns[i].length() > 0) {
                try {
                    // The compiler is a single shared static in Datatype, so each compile call is
                    // serialized on it.
                    synchronized (Datatype._compiler) {
                        patterns[i] = Datatype._compiler.compile(strPatterns[i]);
                    }
                }
                catch (MalformedPatternException mpe) {
                errors.addElement(
                new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[i])
                 );
                }
            }
        }
    }
    
    // Each enumeration item is checked on its own. A bad duration, an out-of-range value and a
    // pattern mismatch each add a separate message, so one item can produce several.
    if (ss != null) {
        for (int i=0; i<ss.length; i++) {
            String enumerationItem = ss[i];
            try {
                value = Datatype.convertToSeconds(enumerationItem);
            }
            catch (NSException e) {
                errors.addElement(
                    new com.wm.util.LocalizedMessage(
                    DatatypeMessageBundle.class,
                    DatatypeMessageBundle.INVALID_ENUM, "", enumerationItem)
                );
            }
        //check range against maxInclusive, maxExclusive and minInclusive, minExclusive
        if (foundMaxI) {
            if (foundMinI) {
                // With minInclusive and maxInclusive, both ends are closed: value must satisfy min
                // <= value <= max.
                if (value<minInclusive || value>maxInclusive)
                    errors.addElement(
                        new com.wm.util.LocalizedMessage(
                            DatatypeMessageBundle.class,
                            DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumerationItem)
                    );
            }
            else {
                if ((foundMinE && value<=minExclusive) || value>maxInclusive)
                    errors.addElement(new com.wm.util.LocalizedMessage(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumerationItem)
                    );
            }
        }
        else if (foundMaxE) {
            if (foundMinI) {
                // A closed lower bound and an open upper bound: min <= value < max.
                if (value<minInclusive || value>=maxExclusive)
                    errors.addElement(new com.wm.util.LocalizedMessage(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumerationItem)
                    );
            }
            else {
                // Both ends are open here: min < value < max, or value < max without a minimum.
                if ((foundMinE && value<=minExclusive) || value>=maxExclusive)
                    errors.addElement(new com.wm.util.LocalizedMessage(
                        DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumerationItem)
                    );
            }
        }
    
    if (!foundMaxI && !foundMaxE &&
        ((foundMinI && value<minInclusive) || (foundMinE && value<=minExclusive)))
        errors.addElement(new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
            DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", enumerationItem)
        );

    //check pattern
    if (!checkEnumPattern(enumerationItem, patterns)) {
        errors.addElement(new LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "", enumerationItem));
    }
    
            ss[i] = enumerationItem;
        }
    }
    ic.destroy();
    ic = null;

    
    // State changes only when every check passed; otherwise no bound, enumeration or pattern field
    // is assigned and one NSException carries all collected messages. The inherited facets from
    // super.setFacets and _initialized are already set by then.
    if (errors.size() == 0) {
        if (foundMinI) {
                _minInclusive=minInclusive;
				_sminInclusive = minI;
		}
        if (foundMinE) {
                _minExclusive =minExclusive;
				_sminExclusive = minE;
		}
        if (foundMaxI){
                _maxInclusive=maxInclusive;
				_smaxInclusive = maxI;
		}
        if (foundMaxE) {
                _maxExclusive=maxExclusive;
				_smaxExclusive = maxE;
		}
        if (!foundMinI) _sminInclusive = null;
        if (!foundMinE) _sminExclusive = null;
        if (!foundMaxI) _smaxInclusive = null;
        if (!foundMaxE) _smaxExclusive = null;
        _enum = ss;
        _strPatterns = strPatterns;
        _patterns = patterns;
        
        _foundMinI = foundMinI;
        _foundMinE = foundMinE;
        _foundMaxI = foundMaxI;
        _foundMaxE = foundMaxE;
        }
    else {
            Datatype.throwNSException(errors, loc);
        }
}
/**
 * Sets the object model state from the values specified in the data provided.
 *
 * @param data the data object
 * 
 * @see getAsData
 */
 public void setFromData(IData data) {

    String s = null;
    super.setFromData(data);

    IDataCursor idc = data.getCursor();
    
    // The enumeration is replaced only when the key is present. An absent key keeps the current
    // _enum.
    if (idc.first("enumeration")) {
      _enum = IDataUtil.getStringArray(idc);
    }

    _foundMinI = IDataUtil.getBoolean(idc, "foundMinI");
    _foundMinE = IDataUtil.getBoolean(idc, "foundMinE");
    _foundMaxI = IDataUtil.getBoolean(idc, "foundMaxI");
    _foundMaxE = IDataUtil.getBoolean(idc, "foundMaxE");
    _initialized = IDataUtil.getBoolean(idc, "initialized");
    
    // A bound string that fails to convert is dropped to null, but the seconds field keeps its
    // previous value. The flags read above are not adjusted to match.
    try {
        s = IDataUtil.getString(idc, "minInclusive");
        _sminInclusive = s;
        if (s != null) {
            _minInclusive = Datatype.convertToSeconds(s);
        }
    }
    catch(NSException e) {
        _sminInclusive = null;
    }
    
    try {
        s = IDataUtil.getString(idc, "minExclusive");
        _sminExclusive = s;
        if (s != null) {
           _minExclusive = Datatype.convertToSeconds(s);
        }
    }
    catch(NSException e) {
        _sminExclusive = null;
    }

    try {
        s = IDataUtil.getString(idc, "maxInclusive");
        _smaxInclusive = s;
        if (s != null) {
            _maxInclusive = Datatype.convertToSeconds(s);
        }
    }
    catch(NSException e) {
        _smaxInclusive = null;
    }

    try {
        s = IDataUtil.getString(idc, "maxExclusive");
        _smaxExclusive = s;
        if (s != null) {
            _maxExclusive = Datatype.convertToSeconds(s);
        }
    }
    catch(NSException e) {
        _smaxExclusive = null;
    }

    idc.destroy();
    idc = null;
}
/**
set the maxExclusive facet. The getFacets() has a method to get all the facets stored. To set all the facets from an IData object at once, use setFacets().

*/
    public void setMaxExclusive(double maxExclusive) {
        // Sets only the seconds value. The string form and the found flag are unchanged, so this
        // bound is neither exported nor checked in validate.
        _maxExclusive = maxExclusive;
    }
/**
set the maxInclusive facet.
@see setMaxExclusive
*/
    public void setMaxInclusive(double maxInclusive) {
        _maxInclusive = maxInclusive;
    }
/**
set the minExclusive facet.
@see setMaxExclusive
*/
    public void setMinExclusive(double minExclusive) {
        _minExclusive = minExclusive;
    }
/**
set the minInclusive facet.
@see setMaxExclusive
*/
    public void setMinInclusive(double minInclusive) {
        _minInclusive = minInclusive;
    }

    /**
      * Set the content of this object from a <code>Values</code> object.
      * <P>The behaviour of this method is unspecified if the <code>Values</code>
      * parameter does not contain <code>Values</code> as returned by
      * <code>getValues()</code>. As a minimum the <code>Values</code> parameter
      * must contain all the mandatory fields as specified by the object's
      * metadata.</P>
      *
      * @param val       the object's state in an <code>Values</code>
    *
    *@see getValues
      */
public void setValues(Values val)
    {
        String s = null;
        
        super.setValues(val);
    String[] sa = null;
    sa = (String[])val.get("enumeration");
    // A null or absent enumeration keeps the current _enum instead of clearing it.
    if (sa != null) _enum = sa;

        _foundMinI = val.getBoolean("foundMinI");
        _foundMinE = val.getBoolean("foundMinE");
        _foundMaxI = val.getBoolean("foundMaxI");
        _foundMaxE = val.getBoolean("foundMaxE");
        _initialized = val.getBoolean("initialized");
            
        // Same recovery as setFromData: an unparsable bound clears only its string form, and the
        // seconds field keeps its previous value.
        try {
            s = val.getString("minInclusive");
            _sminInclusive = s;
            if (s != null) {
                _minInclusive = Datatype.convertToSeconds(s);
            }
        }
        catch(NSException e) {
            _sminInclusive = null;
        }

        try {
            s = val.getString("minExclusive");
            _sminExclusive = s;
            if (s != null) {
                _minExclusive = Datatype.convertToSeconds(s);
            }
        }
        catch(NSException e) {
            _sminExclusive = null;
        }

        try {
            s = val.getString("maxInclusive");
            _smaxInclusive = s;
            if (s != null) {
                _maxInclusive = Datatype.convertToSeconds(s);
            }
        }
        catch(NSException e) {
            _smaxInclusive = null;
        }
        
        try {
            s = val.getString("maxExclusive");
            _smaxExclusive = s;
            if (s != null) {
                _maxExclusive = Datatype.convertToSeconds(s);
            }
        }
        catch(NSException e) {
            _smaxExclusive = null;
        }
            
        
    }

/**
Validate over enumeration or base type. default validation is always on enumeration value and against
the facets.
@param s the string involed. The input s is assumed to be encoded in unicode.
@param context the validation workspace that collects the errors
@return true if successful. False if validation error.
*/
public boolean validate(String s, Object context) {
    // collapse whitespace
    s = Datatype.handleWhiteSpace(s, 3);

    boolean valid = true;

    // The base type's checks run first; any failure there ends validation without further errors
    // from this class.
    valid = super.validate(s, context);
    
    if (!valid) {
        return false;
    }
    // A null context is treated as a failed validation, because errors would have nowhere to go.
    ValidationWorkspace workspace = (ValidationWorkspace)context;
    if (workspace == null) return false;
    
    double wmDate = 0.0, value2 = 0.0;
    // A value that does not parse as a duration is reported as DT-TimeDuration004 and ends
    // validation before any facet is checked.
    try {
            //convert the duration to seconds
            wmDate = Datatype.convertToSeconds(s);
    }
    catch (NSException e) {
                valid = false;
                workspace.addError ("DT-TimeDuration004", new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.INVALID_VALUE, ""));
            return valid;
    }
    
    // A set enumeration decides the result on its own: a match returns at once and a miss returns
    // with an error. Range and pattern facets are then never checked. Matching is an exact string
    // comparison on the collapsed input, not a comparison in seconds.
    if (_enum != null) {
        for (int i=0; i<_enum.length; i++) {
            if(s.equals(_enum[i])){
                return valid;
            }
        }
        valid=false;
        workspace.addError("DT-TimeDuration001", new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
            return valid;
    }

    //check range
    if (_sminInclusive != null) {
            value2 = _minInclusive;
            if(value2 > wmDate){
                    workspace.addError("DT-TimeDuration002", new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.LESS_THAN_MIN, ""));
                    valid = false;
            }
    }

    //bail out right here if we get min error already
    if (workspace.isCompleted()) return valid;

    if (_sminExclusive != null) {
            value2 = _minExclusive;
            if(wmDate <= value2){
                    workspace.addError("DT-TimeDuration002", new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.LESS_THAN_MIN, ""));
                    valid = false;
            }
    }

    //bail out right here if we get min error already
    if (workspace.isCompleted()) return valid;

    if (_smaxInclusive != null) {
            value2 = _maxInclusive;
            if(value2 < wmDate){
                    workspace.addError("DT-TimeDuration003", new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.GREATER_THAN_MAX, ""));
                    valid = false;
            }
    }

    //bail out right here if we get max error already
    if (workspace.isCompleted()) return valid;

    if (_smaxExclusive != null) {
            value2 = _maxExclusive;
            if(wmDate >= value2){
                    workspace.addError("DT-TimeDuration003", new com.wm.util.LocalizedMessage(
            DatatypeMessageBundle.class,
        DatatypeMessageBundle.GREATER_THAN_MAX, ""));
                    valid = false;
            }
    }

    //bail out right here if we get max error already
    if (workspace.isCompleted()) return valid;


    //check pattern
    if (!checkPattern(s, workspace)) {
        valid = false;
    }

    return valid;
}


}
