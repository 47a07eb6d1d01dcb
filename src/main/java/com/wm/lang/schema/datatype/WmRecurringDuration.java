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

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/** This class represents a WmRecurringDuration.
*/
public class WmRecurringDuration
extends Datatype
implements Errors, ValuesCodable
{
  String      _duration;
  String      _period;
  String[]      _enum;
  String        _minInclusive;
  String        _minExclusive;
  String        _maxInclusive;
  String        _maxExclusive;
  GregorianCalendar        _lmaxInclusive;
  GregorianCalendar        _lmaxExclusive;
  GregorianCalendar        _lminInclusive;
  GregorianCalendar        _lminExclusive;
  private static volatile NSRecord _nsRecord     = null;

    public boolean equals(String value1, String value2) {
	// A null on either side, or a value that fails to parse, gives false instead of an exception.
	if (value1 == null || value2 == null)
	    return false;
	GregorianCalendar valueC1, valueC2;
	try {
	    valueC1 = Datatype.convertToGClender(value1);
	    valueC2 = Datatype.convertToGClender(value2);
	    // Compares the parsed calendars rather than the raw strings.
	    return valueC1.equals(valueC2);
	} catch (NSException e) {
	    return false;
	}
    }

  /** Construct IData which presents the WmRecurringDuration object
  *
  * @return the superclass data merged with this type's facets
  */
  public IData getAsData()
  {
    IData result = null;
    IData idata = null;

    // facet values of this type
    Object[][] tuples = {
      { "enumeration",_enum },
      { "duration", _duration },
      { "period", _period },
      { "minInclusive",_minInclusive },
      { "minExclusive",_minExclusive },
      { "maxInclusive",_maxInclusive },
      { "maxExclusive",_maxExclusive },
    };
    // build the result from the superclass and the object members
    result = super.getAsData();
    // This type's facets are merged over the superclass data, and that combined record is
    // returned.
    idata = IDataFactory.create( tuples );
    IDataUtil.merge( idata, result );

    return result;
  } // end getAsData()


    /**
     * get the duration facet
     * <pre>
     * Usage:  String = obj.getDuration();
     * </pre>
     * returns the duration facet
     */
    public String getDuration() {
	return _duration;
    }


    /**
     * get the Enumeration facet
     * <pre>
     * Usage:  String[] = obj.getEnumeration();
     * </pre>
     * returns the enumeration (list of values) facet
     */
    public String[] getEnumeration() {
	return _enum;
    }

  /** Returns the facets of this type as an IData object.
  *
  * @see #setFacets(IData, Locale)
  */
  public IData getFacets()
  {
    IData result = null;
    IData idata = null;

    // facet values of this type
    Object[][] tuples = {
      { "enumeration",_enum },
      { "duration", _duration },
      { "period", _period },
      { "minInclusive",_minInclusive },
      { "minExclusive",_minExclusive },
      { "maxInclusive",_maxInclusive },
      { "maxExclusive",_maxExclusive },
    };
    // build the result from the superclass and the object members
    result = super.getFacets();
    // Same merge as getAsData, but starting from the superclass facets.
    idata = IDataFactory.create( tuples );
    IDataUtil.merge( idata, result );

    return result;
  } // end getFacets()


   public NSRecord getFacetsMetadata()
   {
      // Built once and shared by all instances; later calls return the same record.
      if (_nsRecord == null) {
	 NSRecord rec = new NSRecord(null);

	 NSField nsf = new NSField(null, "duration", NSField.FIELD_STRING, 
				   NSField.DIM_SCALAR);
	 rec.addField(nsf);
	 nsf = new NSField(null, "period", NSField.FIELD_STRING, 
				   NSField.DIM_SCALAR);
	 rec.addField(nsf);
	 nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, 
				   NSField.DIM_ARRAY);
	 rec.addField(nsf);
	 nsf = new NSField(null, "minInclusive", NSField.FIELD_STRING, 
				    NSField.DIM_SCALAR);
	 rec.addField(nsf);
	 nsf = new NSField(null, "minExclusive", NSField.FIELD_STRING, 
				   NSField.DIM_SCALAR);
	 rec.addField(nsf);
	 nsf = new NSField(null, "maxInclusive", NSField.FIELD_STRING, 
				   NSField.DIM_SCALAR);
	 rec.addField(nsf);
	 nsf = new NSField(null, "maxExclusive", NSField.FIELD_STRING, 
				   NSField.DIM_SCALAR);
	 rec.addField(nsf);
	 nsf = new NSField(null, "pattern", NSField.FIELD_STRING, 
			   NSField.DIM_ARRAY);
	 rec.addField(nsf);
	 _nsRecord = rec;
      }
      return _nsRecord;
   }

    /**
     * get maxExclusive facet
     * <pre>
     * Usage:  String = obj.getMaxExclusive();
     * </pre>
     * returns the MaxExclusive facet
     */
    public String getMaxExclusive() {
	return _maxExclusive;
    }


    /**
     * get the MaxInclusive facet
     * <pre>
     * Usage:  String = obj.getMaxInclusive();
     * </pre>
     * returns the MaxInclusive facet
     */
    public String getMaxInclusive() {
	return _maxInclusive;
    }


    /**
     * get the minExclusive facet
     * <pre>
     * Usage:  String = obj.getMinExclusive();
     * </pre>
     * returns the minExclusive facet
     */
    public String getMinExclusive() {
	return _minExclusive;
    }


    /** get the minInclusive facet 
     * <pre>
     * Usage:  String = obj.getMinInclusive();
     * </pre>
     * returns the minInclusive facet
     */
    public String getMinInclusive() {
	return _minInclusive;
    }


    /** get the period facet 
     * <pre>
     * Usage:  String = obj.getPeriod();
     * </pre>
     * returns the period facet
     */
    public String getPeriod() {
	return _period;
    }


  /** Construct Values to represent the object instance.
  *
  * @see #setValues(Values)
  */
  public Values getValues()
  {
    // facet values of this type
    Object[][] tuples = {
      { "enumeration",_enum },
      { "duration", _duration },
      { "period", _period },
      { "minInclusive",_minInclusive },
      { "minExclusive",_minExclusive },
      { "maxInclusive",_maxInclusive },
      { "maxExclusive",_maxExclusive },
    };
    // build the result from the superclass and the object members
    return super.getValues().copyFrom( new Values( tuples ) );
  } // end getValues()

    /**
     * Get the GregorianCalendar object  correponding to MaxExclusive facet 
     * <pre>
     * Usage:  GregorianCalendar = obj.getlMaxExclusive();
     * </pre>
     * returns the GregorianCalendar object  correponding to MaxExclusive facet 
     */
    public GregorianCalendar getlMaxExclusive() {
	return _lmaxExclusive;
    }
    /**
     * Get the GregorianCalendar object  correponding to MaxInclusive facet 
     * <pre>
     * Usage:  GregorianCalendar = obj.getlMaxInclusive();
     * </pre>
     * returns the GregorianCalendar object  correponding to MaxInclusive facet 
     */
    public GregorianCalendar getlMaxInclusive() {
	return _lmaxInclusive;
    }

    /**
     * Get the GregorianCalendar object  correponding to MinExclusive facet 
     * <pre>
     * Usage:  GregorianCalendar = obj.getlMinExclusive();
     * </pre>
     * returns the GregorianCalendar object  correponding to MinExclusive facet 
     */
    public GregorianCalendar getlMinExclusive() {
	return _lminExclusive;
    }
    /**
     * Get the GregorianCalendar object  correponding to MinInclusive facet 
     * <pre>
     * Usage:  GregorianCalendar = obj.getlMinInclusive();
     * </pre>
     * returns the GregorianCalendar object  correponding to MinInclusive facet 
     */
    public GregorianCalendar getlMinInclusive() {
	return _lminInclusive;
    }


    public static void main(String[] args){
	WmRecurringDuration rdt1 = new WmRecurringDuration();
      // Sample facets, with a minInclusive and a maxExclusive; a rejected set is printed, not
      // rethrown.
      Object[][] tuples = {
	  { "duration","P0Y1M" },
	  { "period","P0Y2M" },
	  { "minInclusive","02:23:22-03:22" },
	  { "maxExclusive", "08:12:25Z" },
      };
      Values val = new Values( tuples );
      try {
	  rdt1.setFacets(val);

      } catch (NSException nse) {
	  nse.printStackTrace();
      }
    }


    /**
     * set the duration facet 
     * <pre>
     * Usage:  obj.setDuration(duration);
     * </pre>
     * param: duration element value
     */
    public void setDuration(String duration) {
	_duration = duration;
    }


    /**
     * set the enumeration (list of values) facet
     * <pre>
     * Usage:  obj.setEnumeration(enumeration);
     * </pre>
     * param: enumeration element value
     */
    public void setEnumeration(String[] enumeration) {
	_enum = enumeration;
    }


  /** Construct the object instance from the facets in the given IData.
   * Conflicting or out-of-range facets are collected and reported
   * together as an NSException.
    */
    public void setFacets(IData facets, Locale locale) 
    throws NSException{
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

	// Superclass facets are applied first, before any of this type's checks.
	super.setFacets(facets, locale);
	IDataCursor c = facets.getCursor(); 
	try {

      String duration_str = IDataUtil.getString( c, "duration");
      String period_str = IDataUtil.getString( c, "period");
      String minInclusive_str = IDataUtil.getString( c, "minInclusive");
      String minExclusive_str = IDataUtil.getString( c, "minExclusive");
      String maxInclusive_str = IDataUtil.getString( c, "maxInclusive");
      String maxExclusive_str = IDataUtil.getString( c, "maxExclusive");


      if(minInclusive_str != null){	
	  foundMinI = true;
	  try {
	      minInclusive = Datatype.convertToGClender(minInclusive_str);
	  } catch (NSException e) {
	  // A malformed bound aborts at once with its own exception, while conflicts found below are
	  // collected in errors and reported together at the end.
	  throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_I_WITH_SUB, "", e.toString());
	  }

	  // When minInclusive is given, minExclusive is never parsed and foundMinE stays false, so
	  // later checks use only the inclusive bound; giving both is still recorded as an error.
	  if (minExclusive_str != null) {
	      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
				 					DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, ""));
	  }
      } else {
	try {
	  if (minExclusive_str != null) {
	      foundMinE = true;
	      minExclusive = Datatype.convertToGClender(minExclusive_str);
	  }
      } catch (NSException e) {
	  throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_E_WITH_SUB, "", e.toString());
	  }
      }

      if (maxInclusive_str != null) {
	  foundMaxI = true;
	  try {
	      maxInclusive = Datatype.convertToGClender(maxInclusive_str);
	  } catch (NSException e) {
	      throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_I_WITH_SUB, "", e.toString());
	  }
	  // Same precedence on the upper side: maxInclusive wins, and maxExclusive is only flagged as
	  // conflicting, never parsed.
	  if (maxExclusive_str != null) {
	      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
				 					DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, ""));
	  }
	  } else {
	  try {
	  if (maxExclusive_str != null) {
	      foundMaxE = true;
	      maxExclusive = Datatype.convertToGClender(maxExclusive_str);
	  }
	  } catch (NSException e) {
	      throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_E_WITH_SUB, "", e.toString());
	  }
	  }

	  // Only a strictly earlier max is rejected, so equal bounds pass here even when one of them
	  // is exclusive.
	  if (foundMaxI) {
	  if (foundMinI && maxInclusive != null && minInclusive != null && maxInclusive.before(minInclusive)) {
	      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
						DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
	  }
	  if (foundMinE && maxInclusive != null && minExclusive != null && maxInclusive.before(minExclusive)) {
	      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
						DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
	  }
      }
      if (foundMaxE) {
	  if (foundMinI && maxExclusive != null && minInclusive != null && maxExclusive.before(minInclusive)) {
	      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
						DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
	  }
	  if (foundMinE && maxExclusive != null && minExclusive != null && maxExclusive.before(minExclusive)) {
	      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
						DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
	  }
      }// if (foundMaxE) {



	String[] pat = (String[]) IDataUtil.get(c, "pattern");
	if (pat != null) {
	    patterns = new Pattern[pat.length];

	    // Empty pattern strings are skipped and leave a null slot in patterns at that index.
	    for (int i=0; i< pat.length; i++) {
		if (pat[i].length() > 0)
		{
		    try {
			// The compiler is shared through Datatype, so compilation is serialized on it.
			synchronized(Datatype._compiler) {
			    patterns[i] = Datatype._compiler.compile(pat[i]);
			}
		    } catch (MalformedPatternException me) {
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
					DatatypeMessageBundle.INVALID_REGEX, "", pat[i]));
		    }
		}
	    }

	}

    String[] enumerations =(String[]) IDataUtil.get(c, "enumeration");
    if (enumerations != null){
	for (int i=0; i<enumerations.length; i++) {
	    String s1 = enumerations[i];
	    try 
		{	
		    // Every enumeration entry must parse; the first that does not throws at once and
		    // discards any errors already collected.
		    value = convertToGClender(s1);

		} catch (NSException e) {
		throw new NSException(DatatypeMessageBundle.class, 
				      DatatypeMessageBundle.DURATION_INVALID_ENUM, 
				      "", e.toString());
		}

	    // Range checks on the enumeration use the bounds that are present; a single bound is
	    // checked after the pairs.
	    if (foundMaxI) {
		if (foundMinI){
		    // Both ends inclusive: a value equal to minInclusive or maxInclusive is accepted.
		    if(value.before(minInclusive) || 
			value.after(maxInclusive))
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", s1));
		}
		else if (foundMinE){
		    if(value.before(minExclusive) || value.equals(minExclusive) ||
			value.after(maxInclusive))
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", s1));
		}

	    }
	    else if (foundMaxE) {
		if (foundMinI){
		    if(value.before(minInclusive) || 
			value.after(maxExclusive) || value.equals(maxExclusive))
		    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", s1));
		}
		else if (foundMinE){
		    // Both ends exclusive: a value equal to either bound is out of range.
		    if(value.before(minExclusive ) || value.equals(minExclusive) || 
			value.after(maxExclusive) || value.equals(maxExclusive))
			errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", s1));
		}

	    }

	    if ((!foundMinI && !foundMinE && ((foundMaxI && value.after(maxInclusive)) || (foundMaxE && (value.after(maxExclusive) || value.equals(maxExclusive)))))
		|| (!foundMaxI && !foundMaxE && ((foundMinI && value.before(minInclusive)) || (foundMinE && (value.before(minExclusive) || value.equals(minExclusive))))))
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE, "", s1));

      // patterns is null when no pattern facet was given.
      if (!Datatype.checkEnumPattern(s1, patterns))
	    {
		errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, 
						DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "", s1));
	    }
	    enumerations[i] = s1;
	    
	    
	}

    }
    
	// Facets of this type are stored only when nothing was collected, so a rejected call leaves
	// them unchanged. super.setFacets has already run by now and is not undone.
	if (errors.size() == 0) {
	  _duration = duration_str;
	  _period = period_str;
	  _minInclusive = minInclusive_str;
	  _minExclusive = minExclusive_str;
	  _maxInclusive = maxInclusive_str;
	  _maxExclusive = maxExclusive_str;
	  _lmaxInclusive = maxInclusive;
	  _lmaxExclusive = maxExclusive;
	  _lminInclusive = minInclusive;
	  _lminExclusive = minExclusive;
	  _enum = enumerations;
	  // Pattern strings and their compiled forms are replaced together, keeping their indexes
	  // aligned.
	  _strPatterns = pat;
	  _patterns = patterns;
      }
	else {
	    Datatype.throwNSException(errors, locale);
	}
	} finally {
	    c.destroy();
	}
    }


  /** Construct the object instance from an IData object.
  *
  * @see #getAsData()
  * @see #getFacets()
  * @see #getValues()
  */
  public void setFromData(IData data)
  {
    String[] enumerations = null;
    String  value = null;

    super.setFromData(data);

    IDataCursor c = data.getCursor();

    // check for facet information
    // check for enumerations
    enumerations = (String[])IDataUtil.get(c, "enumeration");
    // Duration, period and enumeration keep their current values when absent from the data.
    if (enumerations != null)
      _enum = enumerations;

      value = IDataUtil.getString( c, "duration" );
      if (value != null)
	  _duration = value;

      value = IDataUtil.getString( c,"period" );
      if (value != null)
	  _period = value;

      // The bound strings are always overwritten, including with null when absent.
      _minInclusive = IDataUtil.getString( c, "minInclusive" );
      _minExclusive = IDataUtil.getString( c, "minExclusive" );
      _maxInclusive = IDataUtil.getString( c, "maxInclusive" );
      _maxExclusive = IDataUtil.getString( c, "maxExclusive" );

      // When a bound string is absent, its calendar field is left as it was.
      if(_minInclusive != null) {
	  try{
	      _lminInclusive = Datatype.convertToGClender(_minInclusive);
	  } catch (Exception e){
	      _lminInclusive = null;
	  }
      }
      if (_minExclusive != null) {
	    try {
	    _lminExclusive = Datatype.convertToGClender(_minExclusive);
         } catch (Exception e) {
	     _lminExclusive = null;
	  }
      }
    if (_maxInclusive != null) {
       try {
	   _lmaxInclusive = Datatype.convertToGClender(_maxInclusive);
       } catch (Exception e) {
	   _lmaxInclusive = null;
       }
    }

    if (_maxExclusive != null) {
       try {
	   _lmaxExclusive = Datatype.convertToGClender(_maxExclusive);
       }
       catch (Exception e) {
	   _lmaxExclusive = null;
       }
    }
    c.destroy();
    } // end setFromData()

    /**
     * set maxExclusive facet
     * <pre>
     * Usage:   obj.setMaxExclusive(maxEx);
     * </pre>
     * param: MaxExclusive facet
     */
    public void setMaxExclusive(String maxEx) {
	_maxExclusive = maxEx;
    }
    /**
     * set the MaxInclusive facet
     * <pre>
     * Usage:  obj.setMaxInclusive(maxIn);
     * </pre>
     * param: MaxInclusive Facet
     */
    public void setMaxInclusive(String maxIn) {
	_maxInclusive = maxIn;
    }

    /**
     * set the minExclusive facet
     * <pre>
     * Usage:  obj.setMinExclusive(minEx);
     * </pre>
     * param: minExclusive facet
     */
    public void setMinExclusive(String minEx) {
	_minExclusive = minEx;
    }
    /**
     * set the minInclusive facet 
     * <pre>
     * Usage:  obj.setMinInclusive(minIn);
     * </pre>
     * param: minInclusive facet
     */
    public void setMinInclusive(String minIn) {
	_minInclusive = minIn;
    }
    /**
     * set the period facet 
     * <pre>
     * Usage:  obj.setPeriod(porod);
     * </pre>
     * param: period facet
     */
    public void setPeriod(String porod) {
	_period = porod;
    }


    /**
     *  Construct the object instance from an ordered set of Values.
     *  @see com.wm.util.Values
     *  @see #getAsData()
     */
		    public void setValues(Values values) {
			    String  value = null;

			    super.setValues(values);

			// check for facet information
			// check for enumerations
			    String[] enumerations = (String[])values.get("enumeration");
			    // Same rules as setFromData: duration, period and enumeration are kept when
			    // absent, and the bound strings are always replaced.
			    if (enumerations != null)
				_enum = enumerations;

			    value = values.getString( "duration" );
			    if (value != null)
				_duration = value;

			    value = values.getString("period");
			    if (value != null)
				_period = value;

			    _minInclusive = values.getString( "minInclusive" );
			    _minExclusive = values.getString( "minExclusive" );
			    _maxInclusive = values.getString( "maxInclusive" );
			    _maxExclusive = values.getString( "maxExclusive" );

			    if(_minInclusive != null) {
				try{
				    _lminInclusive = Datatype.convertToGClender(_minInclusive);
				} catch (Exception e){
				    _lminInclusive = null;
				}
			    }
			    if (_minExclusive != null) {
				try {
				    _lminExclusive = Datatype.convertToGClender(_minExclusive);
				} catch (Exception e) {
				    _lminExclusive = null;
				}
			    }
			    if (_maxInclusive != null) {
				try {
				    _lmaxInclusive = Datatype.convertToGClender(_maxInclusive);
				} catch (Exception e) {
				    _lmaxInclusive = null;
				}
			    }

			    if (_maxExclusive != null) {
				try {
				    _lmaxExclusive = Datatype.convertToGClender(_maxExclusive);
				} catch (Exception e) {
				    _lmaxExclusive = null;
				}
			    }
			} // end setValues()


    public void setlMaxExclusive(GregorianCalendar max) {
	_lmaxExclusive = max;
    }
    public void setlMaxInclusive(GregorianCalendar max) {
	_lmaxInclusive = max;
    }
    public void setlMinExclusive(GregorianCalendar min) {
	_lminExclusive = min;
    }
    public void setlMinInclusive(GregorianCalendar min) {
	_lminInclusive = min;
    }

    public boolean validate(String value, Object context){
	value = Datatype.handleWhiteSpace(value, 3);
	boolean retVal = true;;
	retVal = super.validate(value,context);						// base type checks
	if (!retVal)
	    return retVal;
	
	// A null workspace fails validation without recording any error.
	ValidationWorkspace vws = (ValidationWorkspace) context;
	if (vws == null)
	    return false;

	GregorianCalendar valueLocal = null;
	// With an enumeration present, only an exact string match after whitespace handling counts;
	// bound and pattern checks are skipped entirely.
	if (_enum != null){

	    for (int i = 0; i < _enum.length; i++)				// check each of the items in the enumeration list 
		{
		    if (value.equals(_enum[i]))							// if one matches, we are done...
		    return retVal;
		}

	    retVal = false;

	    vws.addError("DT-RecurringDuration001", new LocalizedMessage(DatatypeMessageBundle.class, 
		    DatatypeMessageBundle.NO_MATCH_CHOICE, ""));

	    return retVal;
	}
	else{
	    try{
		// Bounds are compared as calendars, so the value must parse first; a parse failure stops
		// here with a single error.
		valueLocal = convertToGClender(value);				// convert the string based value to the correct type 
	    } catch (Exception e) {									// easier to do ranges/compares if they are compatible types
		retVal = false;
		vws.addError("DT-RecurringDuration004",new LocalizedMessage(DatatypeMessageBundle.class, 
		    DatatypeMessageBundle.INVALID_VALUE, ""));
		return retVal;
	    }
	    
	    // The string field gates the check but the calendar field is compared. If that calendar is
	    // null, before and after return false, and the bound is not enforced.
	    if(_minInclusive != null){  
	      if (valueLocal.before( _lminInclusive)){
		    vws.addError("DT-RecurringDuration002",new LocalizedMessage(DatatypeMessageBundle.class, 
			    DatatypeMessageBundle.LESS_THAN_MIN, ""));
		    retVal = false;
		}
	    }
	    // Each check is followed by this test so the workspace can stop validation after the first
	    // recorded error.
	    if (vws.isCompleted())
		return (retVal);

	    if (_minExclusive != null){
		// Equal to the exclusive minimum counts as too small.
		if (valueLocal.before( _lminExclusive) || valueLocal.equals(_lminExclusive)){
		    vws.addError("DT-RecurringDuration002",new LocalizedMessage(DatatypeMessageBundle.class, 
			    DatatypeMessageBundle.LESS_THAN_MIN, ""));
		    retVal = false;
		}
	    }
	    if (vws.isCompleted())
		return (retVal);

	    if (_maxInclusive != null){
		if (valueLocal.after(_lmaxInclusive)){ 
		    vws.addError("DT-RecurringDuration003",new LocalizedMessage(DatatypeMessageBundle.class, 
			    DatatypeMessageBundle.GREATER_THAN_MAX, ""));
		    retVal = false;
		}
	    }
	    if (vws.isCompleted())
		return (retVal);

	    if (_maxExclusive != null){
		// Equal to the exclusive maximum counts as too large.
		if (valueLocal.after(_lmaxExclusive) || valueLocal.equals(_lmaxExclusive)){
		    vws.addError("DT-RecurringDuration003",new LocalizedMessage(DatatypeMessageBundle.class, 
			    DatatypeMessageBundle.GREATER_THAN_MAX, ""));
		    retVal = false;
		}
	    }
	}
	if (vws.isCompleted())
	    return (retVal);

	// The pattern check runs last, and only when no enumeration is set.
	if (!checkPattern(value, vws))
	    retVal = false;

	return retVal;
    }

} // end WmRecurringDuration
